/*
 * Drive backups through BackupService and GoogleDriveService against the Drive stand-in, started
 * on an ephemeral loopback port and reached through the googleDriveRootUrl setting, signed in
 * with a stored token as the sign-in flow leaves it. Uploads are listed newest first and come back
 * byte for byte; an upload that arrives altered (other bytes, or one byte more) is refused and
 * removed from Drive.
 */
package com.example.demo.utilities;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.demo.stubs.drive.DriveStandIn;
import com.google.api.client.auth.oauth2.StoredCredential;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.model.File;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs GoogleDriveService against a DriveStandIn over local HTTP; the folder, uploads and
 * credentials stay in place for both tests.
 */
class BackupServiceTest {

    private static HttpServer server;
    /** Applied to the body of every upload chunk on its way into the stand-in. */
    private static volatile UnaryOperator<InputStream> transit = in -> in;

    @BeforeAll
    static void standIn() throws Exception {
        AppPaths.ensureDirectories();
        DatabaseManager.initializeSchema();
        // Binding to loopback with port 0 lets the OS pick a free port, which is read back when
        // the root URL setting is written.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        DriveStandIn drive = new DriveStandIn(Files.createTempDirectory("drive-standin"));
        // One DriveStandIn serves every path, and only the /upload/ context gets the filter;
        // HttpServer routes a request to the longest matching context, so upload requests go
        // through the filter.
        server.createContext("/", drive);
        server.createContext("/upload/", drive).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                // Only PUT request bodies, the upload chunks, are rewritten; passing null as the
                // output stream keeps the response stream as it was.
                if (exchange.getRequestMethod().equals("PUT")) {
                    exchange.setStreams(transit.apply(exchange.getRequestBody()), null);
                }
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "upload transit";
            }
        });
        server.start();
        SettingsStore.setProperty("googleDriveRootUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // Stores an access token under the key "user" in the google_credentials folder, so
        // GoogleDriveService finds a signed-in user without going through a sign-in flow.
        StoredCredential.getDefaultDataStore(new FileDataStoreFactory(AppPaths.baseDir.resolve("google_credentials").toFile()))
                .set("user", new StoredCredential().setAccessToken("standin-token"));
    }

    @AfterAll
    static void stop() {
        // Stops the server, clears the stored credentials and unsets the root URL, so later tests
        // do not reach a closed port.
        server.stop(0);
        GoogleDriveService.clearCredentials();
        SettingsStore.setProperty("googleDriveRootUrl", null);
    }

    @Test
    void uploadedBackupsAreListedNewestFirstAndDownloadIntact(@TempDir Path dir) throws Exception {
        GoogleDriveService drive = new GoogleDriveService();
        String folderId = drive.findOrCreateBackupFolder();
        // A second call returns the same id, so an existing folder is found rather than created
        // again.
        assertEquals(folderId, drive.findOrCreateBackupFolder());
        BackupService service = new BackupService(drive, folderId);

        // The progress callback is ignored; the second call's password makes that backup
        // encrypted.
        BackupService.BackupResult plain = service.createBackup((message, percent) -> { });
        BackupService.BackupResult encrypted = service.createBackup((message, percent) -> { }, "kalima1".toCharArray());

        List<File> files = service.listBackups();
        // The encrypted backup was uploaded second and is listed first, so the list is newest
        // first.
        assertEquals(List.of(encrypted.getId(), plain.getId()), files.stream().map(File::getId).toList());
        assertTrue(files.get(0).getName().endsWith(".abak"));
        // The size Drive reports for the plain backup equals the size the upload returned.
        assertEquals(plain.getFileSize(), files.get(1).getSize());
        assertEquals(encrypted.getFileName(), SettingsStore.getLastDriveBackupName());
        // The first element of the storage usage is at least the two uploads combined.
        assertTrue(service.getStorageUsage()[0] >= plain.getFileSize() + encrypted.getFileSize());

        Path copy = dir.resolve("copy.zip");
        service.downloadBackup(plain.getId(), copy.toFile());
        // The local copy of the plain backup sits in the backups folder under baseDir; the
        // download must match it byte for byte.
        Path local = AppPaths.baseDir.resolve("النسخ الأحتياطية").resolve(plain.getFileName());
        assertArrayEquals(Files.readAllBytes(local), Files.readAllBytes(copy));
    }

    @Test
    void anUploadThatArrivesAlteredIsRefusedAndRemoved(@TempDir Path dir) throws Exception {
        GoogleDriveService drive = new GoogleDriveService();
        String folderId = drive.findOrCreateBackupFolder();
        // A local file of 5000 zero bytes, so any change made in transit is easy to produce.
        Path local = Files.write(dir.resolve("backup_altered.zip"), new byte[5000]);
        // Two ways to alter an upload: flip the lowest bit of the first byte each chunk body
        // yields, or append one extra zero byte at its end.
        List<UnaryOperator<InputStream>> alterations = List.of(
                in -> new FilterInputStream(in) {
                    private boolean first = true;

                    @Override
                    public int read(byte[] b, int off, int len) throws IOException {
                        int n = super.read(b, off, len);
                        if (n > 0 && first) {
                            // XOR with 1 turns the first zero byte into 1 while keeping the length
                            // the same.
                            b[off] ^= 1;
                            first = false;
                        }
                        return n;
                    }
                },
                in -> new SequenceInputStream(in, new ByteArrayInputStream(new byte[1])));
        // The finally block restores the identity transform, so later uploads arrive unaltered
        // even when an assertion fails.
        try {
            for (UnaryOperator<InputStream> alteration : alterations) {
                transit = alteration;
                // Each altered upload must end in an IOException rather than being accepted.
                assertThrows(IOException.class, () -> drive.uploadFile(local.toFile(), folderId));
            }
        } finally {
            transit = in -> in;
        }
        // No file with that name is left in the folder, so a refused upload is also deleted from
        // Drive.
        assertTrue(drive.listBackupFiles(folderId).stream().noneMatch(f -> f.getName().equals("backup_altered.zip")));
    }
}
