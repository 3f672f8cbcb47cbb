/*
 * JavaFX entry point that brings the application from launch to its main window, then handles its
 * shutdown. start prepares the theme and folders, turns off implicit exit and shows a splash. It
 * then hands a background task the license check, folder and database setup, lawyer session
 * attachment and backup start-up, and that task reports progress to the splash on the FX thread.
 * The volatile licenseAccepted flag is set by the worker thread and read on the FX thread, and
 * loadMainWindow refuses to run without it. The main window's close request leads to
 * shutdownApplication, which stops services and forces exit with a timeout.
 */
package com.example.demo;

import com.example.demo.dao.impl.LawyerDaoImpl;
import com.example.demo.licensing.LicenseActivationController;
import com.example.demo.licensing.cloud.CloudFacade;
import com.example.demo.model.User;
import com.example.demo.services.AutoBackupService;
import com.example.demo.services.ExpiryAlertService;
import com.example.demo.services.NotificationService;
import com.example.demo.utilities.AppPaths;
import com.example.demo.utilities.DatabaseManager;
import com.example.demo.utilities.LawyerAuth;
import com.example.demo.utilities.SettingsStore;
import com.example.demo.utilities.StageLayout;
import com.example.demo.utilities.ThemeManager;
import com.example.demo.utilities.TrayManager;

import java.awt.SystemTray;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXMLLoader;
import javafx.geometry.NodeOrientation;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * الفئة الرئيسية لتطبيق AlMohamy.
 * 
 * المسؤوليات:
 * - تهيئة التطبيق الأساسية (التحقق من الترخيص، قاعدة البيانات، المجلدات).
 * - عرض شاشة البداية (Splash Screen) أثناء تهيئة الموارد.
 * - تحميل الواجهة الرئيسية (Main View) بعد اكتمال التهيئة.
 * - إدارة النسخ الاحتياطي التلقائي.
 */
public class HelloApplication extends Application {
    
    /**
     * Static so that main, which runs before any instance exists, and the instance methods share
     * one logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(HelloApplication.class);
    private static final String appName = "AlMohamy";
    /**
     * Shown in the main window title as "AlMohamy - 4.9.4" and in the startup and
     * system-information logs.
     */
    private static final String appVersion = "4.9.4";
    /**
     * The FXML and icon paths are relative, so getResource and getResourceAsStream resolve them
     * against this class's package.
     */
    private static final String mainViewFxml = "main-view.fxml";
    private static final String licenseActivationFxml = "license-activation.fxml";
    private static final String logoResourcePath = "icons/logo1.png";
    
    /**
     * Kept so displayError can make error alerts owned by the main window once it is showing.
     */
    private Stage primaryStage;
    /**
     * Assigned both in init step 4 and in the deferred services thread; shutdownApplication stops
     * it only when it is non-null.
     */
    private AutoBackupService autoBackupService;
    /**
     * Written on AppInitThread and read inside runLater blocks on the FX thread, hence volatile;
     * it is the only gate loadMainWindow, succeeded and failed check before opening the main
     * window.
     */
    private volatile boolean licenseAccepted;
    /**
     * Static cache shared by every stage; once an image decodes without error, applyAppIcon reuses
     * it and no longer reads settings or resources.
     */
    private static volatile Image appIcon;
    
    @Override
    public void start(Stage primaryStage) {
        this.primaryStage = primaryStage;
        logger.info("=== [" + appName + " v" + appVersion + "] Application Starting ===");
        // Logged before anything else can fail, so the environment details are present even for
        // startup errors.
        logSystemInformation();
        
        // Initialize ThemeManager before any UI is created
        com.example.demo.utilities.ThemeManager.initialize();
        // Called right after the theme setup and before the first stage in this class is created.
        com.example.demo.utilities.ScreenFitter.installGuard();
        
        // Disable implicit JavaFX exit when stages close — exit triggered ONLY explicitly
        // This is CRITICAL: without this, closing a modal dialog (like activation) would exit the whole app.
        Platform.setImplicitExit(false);
        logger.info("[APP-START] JavaFX implicit exit disabled for System Tray support");
        
        // Ensure that app directories exist.
        try {
            // Runs on the FX thread before the splash exists; a failure here stops startup before
            // any window opens.
            AppPaths.ensureDirectories();
            logger.info("[APP-START] Application folders verified.");
            
            logger.info("[APP-START] Login screen is temporarily bypassed — direct access enabled.");
        } catch (Exception e) {
            logger.error("[APP-START] Error initializing startup prerequisites: {}", e.getMessage(), e);
            // start runs on the FX thread, so showError displays the alert directly and
            // showAndWait blocks until it is dismissed; only then do Platform.exit and
            // System.exit(1) run.
            showError("خطأ في بدء التشغيل", "فشل في تجهيز ملفات التطبيق:\n" + e.getMessage());
            Platform.exit();
            System.exit(1);
            return;
        }

        // Bypass authentication to open the main dashboard directly.
        logger.info("[APP-START] Login screen is bypassed. Starting directly to main workspace.");

        // --- Initial Setup: Show Splash and launch initialization task ---
        showSplash(primaryStage);

        // Graceful Shutdown Hook to stop daemon threads
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // Shutdown hooks run on every System.exit call in this class, so after
            // shutdownApplication these stop calls are reached a second time.
            logger.info("Stopping Auto Backup Service...");
            AutoBackupService.getInstance().stop();
            ExpiryAlertService.getInstance().stop();
            com.example.demo.utilities.BackgroundTask.shutdownPool();
        }));
    }
    
    /**
     * Chooses between first-run setup and login: with no lawyers in the database it returns the
     * setup result, otherwise the login result. If the lookup throws, it returns true and startup
     * continues without either window.
     */
    private boolean authenticate() {
        try {
            boolean hasLawyers = com.example.demo.utilities.LawyerAuth.hasAnyLawyer();
            logger.info("[AUTH] Lawyers in DB: " + (hasLawyers ? "yes" : "no"));

            if (!hasLawyers) return showFirstSetup();

            return showLogin();

        } catch (Exception e) {
            logger.error("[AUTH] Error checking lawyer status: " + e.getMessage());
            return true;
        }
    }

    /**
     * Opens a fixed 750×750 right-to-left setup window and blocks on showAndWait until it closes.
     * It returns whatever the controller reports as setup completion. Any load failure, such as a
     * missing FXML, is logged and yields false.
     */
    private boolean showFirstSetup() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(HelloApplication.class.getResource("first-setup.fxml"));
            javafx.scene.Parent root = loader.load();
            javafx.scene.Scene scene = new javafx.scene.Scene(root, 750, 750);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);

            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("التسجيل الأول - " + appName);
            stage.setScene(scene);
            stage.setResizable(false);
            applyAppIcon(stage);
            stage.centerOnScreen();
            // Consuming the close request means the window can only be closed by the controller,
            // which receives the stage just below.
            stage.setOnCloseRequest(event -> {
                event.consume();
                logger.info("[AUTH] First setup window close prevented.");
            });

            FirstSetupController controller = loader.getController();
            controller.setStage(stage);
            stage.showAndWait();

            return controller.isSetupComplete();

        } catch (Exception e) {
            logger.error("[AUTH] Error showing first setup: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            return false;
        }
    }

    /**
     * Same pattern as first setup, but the scene takes the FXML's preferred size and the close
     * button is not blocked. The result is whatever the controller reports after the window
     * closes; load failures give false.
     */
    private boolean showLogin() {
        try {
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(HelloApplication.class.getResource("login.fxml"));
            javafx.scene.Parent root = loader.load();
            javafx.scene.Scene scene = new javafx.scene.Scene(root);
            scene.setNodeOrientation(javafx.geometry.NodeOrientation.RIGHT_TO_LEFT);
            com.example.demo.utilities.ThemeManager.applyThemeToScene(scene);

            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("تسجيل الدخول - " + appName);
            stage.setScene(scene);
            stage.setResizable(false);
            applyAppIcon(stage);
            stage.centerOnScreen();

            LoginController controller = loader.getController();
            controller.setLoginStage(stage);
            stage.showAndWait();

            return controller.isLoggedIn();

        } catch (Exception e) {
            logger.error("[AUTH] Error showing login: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            return false;
        }
    }
    
    /**
     * Builds and shows the splash and then starts initializeInBackground. If building the splash
     * throws anywhere, the catch runs the license check on a daemon thread with no splash. On
     * success it sets licenseAccepted and opens the main window on the FX thread.
     */
    private void showSplash(Stage primaryStage) {
        try {
            Stage splashStage = new Stage();
            // The owner is the primary stage, which at this point has not been shown yet.
            splashStage.initOwner(primaryStage);
            splashStage.setResizable(false);
            splashStage.setAlwaysOnTop(true);
            
            FXMLLoader splashLoader = new FXMLLoader(HelloApplication.class.getResource("splash-screen.fxml"));
            Parent splashRoot = splashLoader.load();
            Scene splashScene = new Scene(splashRoot);
            // getResource returns null for a missing stylesheet, and toExternalForm then throws a
            // NullPointerException, which lands in the fallback catch below.
            splashScene.getStylesheets().add(HelloApplication.class.getResource("css/pages/splash.css").toExternalForm());
            
            com.example.demo.utilities.ThemeManager.applyThemeToScene(splashScene);
            splashStage.setScene(splashScene);
            splashStage.setTitle(appName);
            applyAppIcon(splashStage);
            splashStage.centerOnScreen();
            
            SplashController splashController = splashLoader.getController();
            splashController.setStage(splashStage);
            
            // Create synchronization latch
            CountDownLatch initLatch = new CountDownLatch(1);
            splashController.setLatch(initLatch);
            
            // Show splash immediately
            splashStage.show();
            logger.info("[APP-START] Splash screen displayed");
            
            // License check and initialization on a background thread
            initializeInBackground(primaryStage, splashController, initLatch);
            
        } catch (Exception e) {
            logger.error("[APP-START] Error showing splash screen: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            // Fallback without a splash screen, but still run license check in background
            Thread licenseThread = new Thread(() -> {
                // A null splash means neither the cloud callback nor the activation dialog has a
                // splash to close.
                LicenseResult licenseResult = HelloApplication.this.runLicenseCheck(null);
                Platform.runLater(() -> {
                    if (licenseResult.isLicenseValid()) {
                        HelloApplication.this.licenseAccepted = true;
                        // loadMainWindow builds a scene, so it is posted to the FX thread rather
                        // than run on this worker.
                        HelloApplication.this.loadMainWindow(primaryStage);
                    } else {
                        HelloApplication.this.exitWithoutLicense(licenseResult.getMessage());
                    }
                });
            }, "LicenseCheckWithoutSplash");
            // Daemon, so this thread does not keep the JVM alive if the FX side exits while the
            // check is still pending.
            licenseThread.setDaemon(true);
            licenseThread.start();
        }
    }

    /**
     * Runs the four startup steps in a Task on the non-daemon AppInitThread. Each step posts its
     * status text and progress (0.25, 0.50, 0.75, 1.0) through runLater because splash nodes may
     * only be touched on the FX thread. Steps 2 and 3 close the splash and show an error, then
     * return early. Step 4 and the lawyer lookup only log their failures.
     */
    private void initializeInBackground(Stage primaryStageRef, SplashController splash, CountDownLatch latch) {
        Task<Void> initTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                try {
                    // The first-launch hint is appended only to the step 1 status; on later
                    // launches the ternary yields an empty suffix.
                    String firstLaunchLabel = com.example.demo.utilities.SettingsStore.isFirstLaunch() ? " (أول تشغيل قد يستغرق لحظات — نجهّز كل شيء لأجلك ✨)" : "";

                    Platform.runLater(() -> {
                        splash.updateStatus("الخطوة 1/4: التحقق من الترخيص..." + firstLaunchLabel);
                        splash.updateProgress(0.25);
                    });

                    // May block this worker until the activation dialog closes. Running it on the
                    // FX thread would deadlock, because the dialog is posted with runLater while
                    // the same thread waits on its latch.
                    LicenseResult licenseResult = runLicenseCheck(splash);
                    if (!licenseResult.isLicenseValid()) {
                        // Exiting is done on the FX thread after the splash is closed; the early
                        // return keeps the later steps from running.
                        Platform.runLater(() -> {
                            splash.forceClose();
                            HelloApplication.this.exitWithoutLicense(licenseResult.getMessage());
                        });
                        return null;
                    }
                    
                    // Set before the folder and database steps, so succeeded and failed can tell
                    // that the license already passed even if a later step fails.
                    licenseAccepted = true;
                    logger.info("[APP-START] License check passed. Proceeding with startup.");

                    // 2. Initialize Application Folders
                    Platform.runLater(() -> {
                        splash.updateStatus("الخطوة 2/4: تهيئة موارد النظام...");
                        splash.updateProgress(0.50);
                    });
                    
                    try {
                        // A second ensureDirectories call, after the one in start. Only
                        // IOException is caught here; anything else reaches the outer catch.
                        AppPaths.ensureDirectories();
                    } catch (IOException e) {
                        logger.error("[APP-START] Critical error creating application folders: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                        Platform.runLater(() -> {
                            splash.forceClose();
                            showError("خطأ في إنشاء المجلدات", "فشل في إنشاء مجلدات التطبيق الضرورية:\n" + e.getMessage());
                        });
                        return null;
                    }

                    // 3. Initialize Database
                    Platform.runLater(() -> {
                        splash.updateStatus("الخطوة 3/4: تهيئة قاعدة البيانات...");
                        splash.updateProgress(0.75);
                    });
                    
                    try {
                        // Runs before the lawyer lookup below, which reads lawyers from the
                        // database.
                        DatabaseManager.initializeSchema();
                    } catch (Exception e) {
                        logger.error("[APP-START] Critical error initializing database: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                        Platform.runLater(() -> {
                            splash.forceClose();
                            showError("خطأ في قاعدة البيانات", "فشل في تهيئة قاعدة البيانات:\n" + e.getMessage());
                        });
                        return null;
                    }

                    // Open access mode: attach the first admin, active or registered lawyer as the session
                    if (LawyerAuth.getCurrentLawyer() == null) {
                        try {
                            List<User> lawyers = LawyerDaoImpl.getInstance().getAdminLawyers();
                            if (lawyers.isEmpty()) {
                                lawyers = LawyerDaoImpl.getInstance().getActiveLawyers();
                            }
                            if (lawyers.isEmpty()) {
                                lawyers = LawyerDaoImpl.getInstance().getAllLawyers();
                            }
                            if (!lawyers.isEmpty()) {
                                LawyerAuth.setCurrentLawyer(lawyers.get(0));
                                logger.info("[APP-START] Auto-attached active lawyer session: {}", lawyers.get(0).getName());
                            } else {
                                logger.info("[APP-START] No registered lawyers found in DB; continuing in open access mode.");
                            }
                        } catch (Exception authErr) {
                            logger.warn("[APP-START] Could not auto-attach lawyer session: {}", authErr.getMessage());
                        }
                    }

                    // Background database integrity check
                    new Thread(() -> {
                        try {
                            boolean integrityCheckPassed = DatabaseManager.checkIntegrity();
                            if (!integrityCheckPassed) {
                                Platform.runLater(() -> {
                                    showError("تحذير: سلامة قاعدة البيانات",
                                            "كشف الفحص مشكلة محتملة في ملف قاعدة البيانات.\n\n" +
                                            "يُنصح بإغلاق البرنامج فوراً واستعادة أحدث نسخة احتياطية سليمة\n" +
                                            "من شاشة النسخ الاحتياطي أو مجلد النسخ المحلي.");
                                });
                            }
                        } catch (Exception e) {
                            logger.warn("[APP-START] Database integrity check exception: " + e.getMessage());
                        }
                    }, "DB-IntegrityCheck").start();

                    // 4. Initialize Auto Backup Service
                    try {
                        // When auto backup is enabled, the deferred services thread in
                        // loadMainWindow calls start again under the same setting, so start is
                        // reached twice per launch.
                        autoBackupService = AutoBackupService.getInstance();
                        if (com.example.demo.utilities.SettingsStore.isAutoBackupEnabled()) {
                            autoBackupService.start();
                            logger.info("[APP-START] AutoBackupService started");
                        } else {
                            logger.info("[APP-START] AutoBackupService is disabled in settings");
                        }
                    } catch (Exception e) {
                        logger.error("[APP-START] Error initializing AutoBackupService: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                    }

                    Platform.runLater(() -> {
                        splash.updateStatus("الخطوة 4/4: تجهيز مساحة عملك... تم بنجاح! 🎉");
                        splash.updateProgress(1.0);
                    });

                    // Counted down only after every step above has run and the final status has
                    // been posted.
                    latch.countDown();
                } catch (Exception e) {
                    logger.error("[APP-START] Unexpected error during background initialization: " + e.getMessage());
                    logger.error("[APP] Stack trace:", e);
                    Platform.runLater(() -> {
                        splash.forceClose();
                        showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء بدء تشغيل التطبيق:\n" + e.getMessage());
                        if (!licenseAccepted) {
                            exitWithoutLicense("initialization failed before the license check completed");
                        }
                    });
                    latch.countDown();
                }
                return null;
            }

            // Runs whenever call returns without throwing, including its early returns; its only
            // gate is licenseAccepted, which stays false on the invalid-license path.
            @Override
            protected void succeeded() {
                Platform.runLater(() -> {
                    if (!HelloApplication.this.licenseAccepted) {
                        return;
                    }
                    try {
                        splash.forceClose();
                        HelloApplication.this.loadMainWindow(primaryStageRef);
                    } catch (Exception e) {
                        logger.error("[APP-START] Error loading main application: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                    }
                });
            }

            // call catches every Exception, so this runs only for throwables outside Exception.
            // Without an accepted license it exits; otherwise it still tries to open the main
            // window.
            @Override
            protected void failed() {
                Platform.runLater(() -> {
                    if (!HelloApplication.this.licenseAccepted) {
                        logger.error("[APP-START] Initialization failed before the license was accepted", getException());
                        splash.forceClose();
                        HelloApplication.this.exitWithoutLicense("initialization error");
                        return;
                    }
                    try {
                        splash.forceClose();
                        HelloApplication.this.loadMainWindow(primaryStageRef);
                    } catch (Exception e) {
                        logger.error("[APP-START] Error loading main application: " + e.getMessage());
                        logger.error("[APP] Stack trace:", e);
                    }
                });
            }
        };

        // A plain, non-daemon thread; Task's succeeded and failed callbacks are delivered on the
        // FX thread once call finishes.
        new Thread(initTask, "AppInitThread").start();
    }

    /**
     * Loads and displays the main application window.
     * @param stage The primary stage instance.
     */
    private void loadMainWindow(Stage stage) {
        // A second guard, so no caller can open the workspace before a license check has set the
        // flag.
        if (!licenseAccepted) {
            logger.error("[APP-START] Refusing to open the main window without an accepted license");
            exitWithoutLicense("no license");
            return;
        }
        try {
            logger.info("[APP-START] Loading main application window...");
            FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(mainViewFxml));
            // getResource returns null for a missing file; turning that into an IOException routes
            // it to the catch below, which shows the error and exits with status 1.
            if (loader.getLocation() == null) throw new IOException("Cannot find main view FXML: " + mainViewFxml);

            Parent root = loader.load();
            Scene scene = new Scene(root);

            // Apply BootstrapFX + ThemeManager stylesheets
            scene.getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());
            ThemeManager.applyThemeToScene(scene);

            stage.setTitle(appName + " - " + appVersion);
            applyAppIcon(stage); // Set icon
            stage.setScene(scene);

            // Intercept the close request: hide to the tray, or show a confirmation
            stage.setOnCloseRequest(event -> {
                // shutdownApplication is passed as the callback to confirmExit; in this class that
                // is the only route to it.
                event.consume(); // Prevent immediate close
                AppPreferences.confirmExit(stage, this::shutdownApplication);
            });

            // Maximized before show so the window first appears at full size.
            StageLayout.maximize(stage);
            stage.show();
            // CloudFacade and the device transfer wizard receive the stage only after it is
            // showing.
            com.example.demo.licensing.cloud.CloudFacade.attachStage(stage);
            com.example.demo.licensing.DeviceTransferWizardController.offerTransferIfNeeded(stage);
            logger.info("[APP-START] Main window displayed successfully");

            // Starts backup, expiry alerts and notifications off the FX thread once the window is
            // visible. Each start has its own try, so one failure does not skip the others.
            // TrayManager.install sits outside any try, and an exception there ends this daemon
            // thread.
            Thread servicesThread = new Thread(() -> {
                try {
                    if (SettingsStore.isAutoBackupEnabled()) {
                        autoBackupService = AutoBackupService.getInstance();
                        autoBackupService.start();
                        logger.info("[APP-START] AutoBackupService started (deferred).");
                    }
                } catch (Exception e) {
                    logger.warn("[APP-START] Deferred AutoBackup start failed: {}", e.getMessage());
                }
                try {
                    ExpiryAlertService.getInstance().start();
                    logger.info("[APP-START] ExpiryAlertService started (deferred).");
                } catch (Exception e) {
                    logger.warn("[APP-START] Deferred ExpiryAlert start failed: {}", e.getMessage());
                }
                try {
                    NotificationService.getInstance().start();
                    logger.info("[APP-START] NotificationService started (deferred).");
                } catch (Exception e) {
                    logger.warn("[APP-START] Deferred NotificationService start failed: {}", e.getMessage());
                }
                TrayManager.getInstance().install(stage);
            }, "DeferredServicesStarter");
            servicesThread.setDaemon(true);
            servicesThread.start();

            logger.info("=== [" + appName + "] Application Startup Complete ===");

        } catch (IOException e) {
            logger.error("[APP-START] Critical error loading main view: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
            showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء بدء تشغيل التطبيق:\n" + e.getMessage());
            Platform.exit();
            System.exit(1);
        }
    }

    /**
     * Saves application state (settings) before the window potentially closes
     * to the system tray. Full application shutdown (saving settings, stopping
     * services) is handled by {@link #shutdownApplication()}.
     */
    private void saveSettingsBeforeMinimize() {
        // Saves settings only; a failure is logged and not rethrown, so the window can still be
        // hidden.
        try {
            SettingsStore.saveSettings();
            logger.info("[APP-CLOSE] Settings saved before minimizing to tray");
        } catch (Exception e) {
            logger.error("[APP-CLOSE] Error saving settings before minimize: " + e.getMessage());
            logger.error("[APP] Stack trace:", e);
        }
    }
    
    /**
     * Performs a graceful application shutdown.
     * Saves settings, stops background services and the background pool, then exits JavaFX.
     * Called from the exit confirmation shown on the main window's close request.
     */
    private void shutdownApplication() {
        // Each step has its own try, so a failure in one step is logged and the later steps still
        // run.
        logger.info("[APP-EXIT] Starting graceful application shutdown");

        // 1. Save user settings
        try {
            SettingsStore.saveSettings();
            logger.info("[APP-EXIT] Settings saved successfully");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error saving settings: " + e.getMessage());
        }

        // 2. Stop background services
        try {
            // Null when neither init step 4 nor the deferred starter assigned it, for example if
            // startup stopped early.
            if (autoBackupService != null) {
                autoBackupService.stop();
                logger.info("[APP-EXIT] AutoBackupService stopped");
            }
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping AutoBackupService: " + e.getMessage());
        }

        try {
            ExpiryAlertService.getInstance().stop();
            logger.info("[APP-EXIT] ExpiryAlertService stopped");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping ExpiryAlertService: " + e.getMessage());
        }

        try {
            NotificationService.getInstance().stop();
            logger.info("[APP-EXIT] NotificationService stopped");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping NotificationService: " + e.getMessage());
        }

        // 3. Shutdown background thread pool
        try {
            com.example.demo.utilities.BackgroundTask.shutdownPool();
            logger.info("[APP-EXIT] BackgroundTask pool stopped");
        } catch (Exception e) {
            logger.error("[APP-EXIT] Error stopping BackgroundTask pool: " + e.getMessage());
        }

        // 4. Final JavaFX exit — must be on JavaFX thread
        Platform.runLater(() -> {
            try {
                Platform.exit();
            } finally {
                logger.info("[APP-EXIT] Application shutdown complete");
                System.exit(0); // Safety net for lingering non-daemon threads
            }
        });

        // Safety timeout: force exit in 3 seconds if Platform.exit() hangs
        Thread timeout = new Thread(() -> {
            try {
                Thread.sleep(3000);
                logger.error("[APP-EXIT] Force exit after timeout");
                System.exit(0);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }, "ExitTimeout");
        timeout.start();
    }
    

    
    /**
     * يتحقق من الترخيص الحالي بشكل متزامن.
     * يُعيد LicenseResult تُحدد ما إذا كان الترخيص صالحًا أو منتهيًا، مع رسالة إذا لزم الأمر.
     * يعمل هذا الأمر خارج خيط واجهة JavaFX.
     * @param splash التحكم اختياريًا في شاشة البداية (Splash Screen) لإخفائها إذا لزم الأمر قبل عرض نافذة التفعيل.
     */
    private LicenseResult runLicenseCheck(SplashController splash) {
        // Asks CloudFacade first. The callback given to checkLicense closes the splash on the FX
        // thread when invoked, and does nothing when splash is null. A resolved status maps
        // directly to a valid result, or to an invalid one carrying the cloud's reason. Only an
        // unresolved status opens the activation dialog, with a null license type.
        logger.info("=== [APP] Starting Thread-Safe License Check Process ===");

        // Check CloudFacade first
        com.example.demo.licensing.cloud.CloudFacade.LicenseStatus cloudStatus =
                com.example.demo.licensing.cloud.CloudFacade.checkLicense(() -> {
                    if (splash != null) Platform.runLater(splash::forceClose);
                });

        if (cloudStatus.isResolved()) {
            return cloudStatus.isValid()
                    ? LicenseResult.createValid()
                    : LicenseResult.createInvalid(cloudStatus.getReason());
        }

        // If Cloud hasn't resolved the status, show activation dialog.
        return showActivationDialog(splash, null);
    }

    private static boolean isActivationConfirmed() {
        // Read both inside the dialog's FX block and again by the waiting thread after the latch,
        // so both see the current activation state.
        return CloudFacade.isActivated();
    }

    /**
     * يعرض نافذة التفعيل كحوار مودالي آمن في خيط واجهة المستخدم (UI thread).
     * يعود بـ LicenseResult عادة مع رسالة خطأ.
     * @param splash التحكم في شاشة البداية (Splash) لإخفائها.
     * @param licenseType نص يُمرَّر إلى نافذة التفعيل لعرضه.
     */
    private LicenseResult showActivationDialog(SplashController splash, String licenseType) {
        // Bridges the calling worker and the FX thread: the dialog is built and shown in runLater,
        // while the caller blocks on this latch. The returned result comes from
        // isActivationConfirmed after the wait, not from the array.
        CountDownLatch dialogClosedLatch = new CountDownLatch(1);
        final boolean[] activationSuccess = new boolean[]{false};

        Platform.runLater(() -> {
            try {
                if (splash != null) {
                    splash.forceClose();
                }
                logger.info("[ACTIVATION] Opening direct activation screen: {}", licenseType);

                FXMLLoader loader = new FXMLLoader(HelloApplication.class.getResource(licenseActivationFxml));
                if (loader.getLocation() == null) {
                    logger.error("[ACTIVATION-ERROR] Cannot find activation FXML: {}", licenseActivationFxml);
                    showError("خطأ فادح", "لا يمكن العثور على ملف واجهة التفعيل (" + licenseActivationFxml + ").");
                    activationSuccess[0] = false;
                    // The return still passes through finally, which counts down again; a
                    // CountDownLatch already at zero ignores further countDown calls.
                    dialogClosedLatch.countDown();
                    return;
                }

                Scene scene = new Scene(loader.load());

                Object controller = loader.getController();
                // Pattern-matching instanceof; showReason is skipped if the FXML declares a
                // different controller type.
                if (controller instanceof LicenseActivationController actController) {
                    actController.showReason(licenseType);
                }

                // إعداد النافذة المودالية (Modal Dialog)
                Stage stage = new Stage();
                // Application-modal and always on top, so the user cannot reach other windows of
                // the app until this dialog closes.
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.setTitle("تفعيل البرنامج - " + appName);
                stage.setResizable(true);
                stage.setMinWidth(500);
                stage.setMinHeight(580);
                stage.setWidth(540);
                stage.setHeight(620);
                stage.setAlwaysOnTop(true);
                applyAppIcon(stage);

                // Activation window: force RTL and apply global theme
                scene.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                ThemeManager.applyThemeToScene(scene);

                stage.setScene(scene);
                stage.centerOnScreen();
                stage.toFront();

                logger.info("[ACTIVATION] Showing activation dialog (modal)...");
                // showAndWait inside a runLater runs a nested event loop on the FX thread and
                // returns once the dialog is closed by any means.
                stage.showAndWait();

                logger.info("[ACTIVATION] Activation dialog closed.");
                activationSuccess[0] = isActivationConfirmed();

            } catch (IOException e) {
                logger.error("[ACTIVATION-ERROR] Failed to load activation interface: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);
                showError("خطأ في تحميل واجهة التفعيل", "حدث خطأ أثناء محاولة فتح نافذة التفعيل:\n" + e.getMessage());
                activationSuccess[0] = false;
            } catch (Exception e) {
                logger.error("[ACTIVATION-ERROR] Unexpected error showing activation dialog: " + e.getMessage());
                logger.error("[APP] Stack trace:", e);
                showError("خطأ غير متوقع", "حدث خطأ غير متوقع أثناء فتح نافذة التفعيل:\n" + e.getMessage());
                activationSuccess[0] = false;
            } finally {
                // Releases the waiting worker on every path, including load failures, so the await
                // below cannot hang on an exception.
                dialogClosedLatch.countDown();
            }
        });

        try {
            // Waits with no timeout, for as long as the activation dialog stays open.
            dialogClosedLatch.await();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before returning an invalid result, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            return LicenseResult.createInvalid("تمت مقاطعة عملية التفعيل.");
        }

        if (isActivationConfirmed()) {
            logger.info("[ACTIVATION] License activation successful!");
            return LicenseResult.createValid();
        } else {
            logger.info("[ACTIVATION] License activation failed or cancelled.");
            return LicenseResult.createInvalid("لم يتم تفعيل البرنامج.");
        }
    }
    
    /**
     * كلاس داخلي لتمثيل نتيجة التحقق من الترخيص بشكل موحد.
     */
    private static class LicenseResult {
        private final boolean licenseValid;
        private final String message;
        /**
         * Null for createValid, 0L for createInvalid, and the given time for createExpiringSoon.
         */
        private final Long expiryTime;
        
        private LicenseResult(boolean licenseValid, String message, Long expiryTime) {
            this.licenseValid = licenseValid;
            this.message = message;
            this.expiryTime = expiryTime;
        }
        
        public boolean isLicenseValid() { return licenseValid; }
        public String getMessage() { return message; }
        public Long getExpiryTime() { return expiryTime; }
        
        public static LicenseResult createValid() {
            return new LicenseResult(true, "License is valid.", null);
        }
        
        public static LicenseResult createExpiringSoon(long expiryTime) {
            return new LicenseResult(true, "License valid but expires soon.", expiryTime);
        }
        
        public static LicenseResult createInvalid(String message) {
            // A null message is replaced with a fixed Arabic fallback, so getMessage never returns
            // null for an invalid result.
            return new LicenseResult(false, message != null ? message : "سبب غير محدد.", 0L);
        }
    }
    
    /**
     * يُسجل معلومات مفصلة عن النظام وبيئة التشغيل.
     */
    private void logSystemInformation() {
        // Each property has a fallback, so a missing one is logged as "N/A" rather than "null".
        String nl = System.lineSeparator();
        String sysInfo = String.format("--- System Information ---" + nl +
                " App Name: %s" + nl +
                " App Version: %s" + nl +
                " Java Version: %s (Vendor: %s)" + nl +
                " Java Home: %s" + nl +
                " JavaFX Version: %s" + nl +
                " OS: %s (%s) Version: %s" + nl +
                " User Dir: %s" + nl +
                " User Home: %s" + nl +
                " System Tray Supported: %s" + nl +
                "--------------------------",
                appName, appVersion,
                System.getProperty("java.version", "N/A"), System.getProperty("java.vendor", "N/A"),
                System.getProperty("java.home", "N/A"),
                System.getProperty("javafx.version", "N/A (non-modular?)"),
                System.getProperty("os.name", "N/A"), System.getProperty("os.arch", "N/A"), System.getProperty("os.version", "N/A"),
                System.getProperty("user.dir", "N/A"), System.getProperty("user.home", "N/A"),
                SystemTray.isSupported()
        );
        logger.info(sysInfo);
    }
    
    /**
     * يُحاول تحميل وضبط أيقونة لنافذة المسرح (Stage).
     * تأخذ الأيقونة من الشعار العمودي المخصص كأولوية، أو تعود للشعار الافتراضي logo1.png.
     */
    private void applyAppIcon(Stage stage) {
        // Return immediately if already loaded and valid
        if (appIcon != null && !appIcon.isError()) {
            stage.getIcons().clear();
            stage.getIcons().add(appIcon);
            return;
        }

        // 1. Try custom vertical logo first if set in settings
        if (SettingsStore.isLogoVerticalPathValid()) {
            try {
                String verticalPath = SettingsStore.getLogoVerticalPath();
                File verticalFile = new File(verticalPath);
                if (verticalFile.exists()) {
                    // The Image(InputStream) constructor loads synchronously, so closing the
                    // stream when the try block ends does not cut the image short.
                    try (FileInputStream fis = new FileInputStream(verticalFile)) {
                        Image customIcon = new Image(fis);
                        if (!customIcon.isError()) {
                            appIcon = customIcon; // Cache the icon
                            stage.getIcons().clear();
                            stage.getIcons().add(appIcon);
                            logger.info("[UI] Application icon set successfully from custom vertical logo: {}", verticalPath);
                            return;
                        }
                    }
                }
            } catch (Exception ve) {
                logger.error("[UI-WARN] Failed to load custom vertical logo for app icon: {}", ve.getMessage());
            }
        }

        try {
            // getResourceAsStream returns null for a missing resource; that case is logged
            // separately from an image that fails to decode.
            try (java.io.InputStream iconStream = HelloApplication.class.getResourceAsStream(logoResourcePath)) {
                if (iconStream != null) {
                    Image defaultIcon = new Image(iconStream);
                    if (!defaultIcon.isError()) {
                        appIcon = defaultIcon; // Cache the icon
                        stage.getIcons().clear();
                        stage.getIcons().add(appIcon);
                        logger.info("[UI] Application icon set successfully from: {}", logoResourcePath);
                    } else {
                        logger.error("[UI-WARN] Error loading application icon image data.");
                    }
                } else {
                    logger.error("[UI-WARN] Application icon resource not found at: {}", logoResourcePath);
                }
            }
        } catch (Exception e) {
            logger.error("[UI-WARN] Could not load application icon: " + e.getMessage());
        }
    }
    
    /**
     * إنهاء العملية بدون ترخيص صالح.
     */
    private void exitWithoutLicense(String reason) {
        // Exits with status 0, not the status 1 used for startup errors.
        logger.info("[APP-EXIT] Exiting without a valid license: {}", reason);
        Platform.exit();
        System.exit(0);
    }
    
    
    /**
     * يعرض حوارًا (Alert) بسيطًا يُظهر رسالة خطأ للمستخدم. يضمن تنفيذ الكود في خيط واجهة المستخدم.
     * @param title العنوان.
     * @param content نص الرسالة.
     */
    private void showError(String title, String content) {
        // Alerts must be built on the FX thread; calls from worker threads are queued instead, so
        // they return without waiting for the user.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> displayError(title, content));
        } else {
            displayError(title, content);
        }
    }
    
    /** يدعم عرض أخطاء طويلة داخل نص قابل للتمرير وتغيير الحجم */
    private void displayError(String title, String content) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(null);
        // Long error text goes in a read-only, wrapping text area that can grow, so it can be
        // scrolled and the dialog resized.
        TextArea textArea = new TextArea(content);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        textArea.setMaxWidth(Double.MAX_VALUE);
        textArea.setMaxHeight(Double.MAX_VALUE);
        alert.getDialogPane().setContent(textArea);
        alert.setResizable(true);
        alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
        // During startup the primary stage is not showing yet, so the alerts shown then have no
        // owner.
        if (primaryStage != null && primaryStage.isShowing()) {
            alert.initOwner(primaryStage);
        }
        alert.showAndWait();
    }
    
    /**
     * النقطة الرئيسية لإطلاق التطبيق (main method).
     * يتم استدعاء دالة launch() الرسمية من JavaFX.
     */
    public static void main(String[] args) {
        // Install global uncaught-exception handler FIRST — before any JavaFX/service init
        com.example.demo.utilities.GlobalExceptionHandler.install();
        // Force ENGLISH number/date formatting
        java.util.Locale.setDefault(java.util.Locale.Category.FORMAT, java.util.Locale.ENGLISH);
        // Runs after the exception handler is installed and the formatting locale is set.
        logger.info("Launching {}...", appName);
        // launch blocks until the JavaFX runtime exits, creating an instance of this class and
        // calling start on the FX thread.
        launch(args);
    }
}
