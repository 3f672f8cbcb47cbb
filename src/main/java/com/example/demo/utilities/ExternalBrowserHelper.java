/*
 * Sends links from an embedded WebView to the operating system instead of loading them inside the
 * view, and builds a back/forward toolbar for that view. installLinkInterceptor sets up three
 * paths that all end in openInBrowser. An injected script turns link clicks into alert messages,
 * the alert handler decodes those messages, and a location listener catches navigations that got
 * through and steps history back. openInBrowser normalizes the text and accepts only http, https,
 * mailto and tel links. It then tries the desktop API, then a platform command, and finally copies
 * the link to the clipboard with a notice. createNavigationBar keeps the buttons' enabled state in
 * step with the engine's history index.
 */
package com.example.demo.utilities;

import java.awt.Desktop;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.geometry.NodeOrientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebHistory;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility helper to intercept external links (http/https/mailto/tel) and open
 * them in the operating system's default browser,
 * while providing state-synchronized JavaFX navigation buttons.
 */
public final class ExternalBrowserHelper {

    private static final Logger log = LoggerFactory.getLogger(ExternalBrowserHelper.class);

    /**
     * Only static methods are offered; the class cannot be instantiated.
     */
    private ExternalBrowserHelper() {
    }

    /**
     * Normalizes a URL expression by adding a leading "https://" scheme
     * to common bare domains and URL WWW variations.
     */
    public static String normalizeUrl(String url) {
        // Null and blank input both become the empty string, which openInBrowser treats as nothing
        // to open.
        if (url == null) {
            return "";
        }
        String trimmed = url.trim();
        if (trimmed.isEmpty()) {
            return "";
        }
        
        if (trimmed.contains("://") || trimmed.startsWith("mailto:") || trimmed.startsWith("tel:")) {
            return trimmed;
        }
        
        return (trimmed.startsWith("www.") || trimmed.matches("^[a-zA-Z0-9-]+\\.[a-zA-Z]{2,}(/.*)?$")) 
               ? ("https://" + trimmed) 
               : trimmed;
    }

    /**
     * Opens the URL with the operating system's default handler, falling back to
     * an OS command and finally to copying the link to the clipboard.
     */
    public static void openInBrowser(String url) {
        String normalized = normalizeUrl(url);
        if (normalized.isEmpty()) {
            return;
        }
        // Only the four listed prefixes pass, compared without regard to case, so text without a
        // scheme or with any other scheme is logged and dropped.
        if (!hasExternalScheme(normalized)) {
            log.warn("[ExternalBrowserHelper] Ignoring link with unsupported scheme: {}", normalized);
            return;
        }

        log.info("[ExternalBrowserHelper] Opening URL in default browser: {}", normalized);
        
        // 1. Standard desktop API invocation
        try {
            // Returns as soon as browse succeeds. An exception from URI parsing or from browse
            // falls through to the OS command rather than ending the attempt.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(new URI(normalized));
                return;
            }
        } catch (Exception e) {
            log.warn("[ExternalBrowserHelper] Desktop.browse failed for: {}, trying OS command", normalized, e);
        }
        
        // 2. Fallback to direct OS-level command
        if (openWithOsCommand(normalized)) {
            return;
        }
        
        // 3. Last resort: copy link to system clipboard and display a notice
        copyUrlToClipboard(normalized);
    }

    private static boolean hasExternalScheme(String url) {
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://")
                || lower.startsWith("mailto:") || lower.startsWith("tel:");
    }

    /**
     * Returns true once the process has started, without waiting for it or checking its exit
     * status. An unrecognized OS name or a failed start returns false, so the caller moves on to
     * the clipboard. The URL is passed as its own argument, not joined into a command line.
     */
    private static boolean openWithOsCommand(String url) {
        String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        try {
            if (osName.contains("win")) {
                // Hand the URL to the shell protocol handler without going through cmd.exe parsing
                new ProcessBuilder("rundll32", "url.dll,FileProtocolHandler", url).start();
                return true;
            } else if (osName.contains("mac")) {
                // Execute open "http://..."
                new ProcessBuilder("open", url).start();
                return true;
            } else if (osName.contains("nix") || osName.contains("nux")) {
                // Execute xdg-open "http://..."
                new ProcessBuilder("xdg-open", url).start();
                return true;
            }
        } catch (Exception e) {
            log.error("[ExternalBrowserHelper] OS ProcessBuilder failed to open URL: {}", url, e);
        }
        return false;
    }

    private static void copyUrlToClipboard(String url) {
        // Clipboard access and Alert both need the JavaFX thread, and openInBrowser may be called
        // from other threads, so this work is posted.
        Platform.runLater(() -> {
            try {
                Clipboard clipboard = Clipboard.getSystemClipboard();
                ClipboardContent content = new ClipboardContent();
                content.putString(url);
                clipboard.setContent(content);
                
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("تم نسخ الرابط");
                alert.setHeaderText("تم نسخ الرابط إلى الحافظة");
                alert.setContentText("الرابط:\n" + url + "\n\nيمكنك لصقه مباشرة في متصفح الويب الخاص بك.");
                alert.getDialogPane().setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
                // show rather than showAndWait, so the posted task returns at once.
                alert.show();
            } catch (Exception e) {
                log.error("[ExternalBrowserHelper] Error copying URL to clipboard", e);
            }
        });
    }

    /**
     * Intercepts WebEngine popups, navigation changes and link clicks
     * and routes external links to the OS default browser.
     */
    public static void installLinkInterceptor(WebView webView) {
        if (webView == null) {
            return;
        }

        // setCreatePopupHandler and setOnAlert replace any handlers set before on this engine. The
        // two listeners are added, so calling this twice on the same view registers them twice.
        WebEngine engine = webView.getEngine();

        // 1. Intercept popup window creation attempts
        engine.setCreatePopupHandler(config -> {
            // Return null so no secondary embedded JavaFX browser window is created
            return null;
        });

        // 2. Intercept JS alert bridge triggers from DOM listener injections
        engine.setOnAlert((WebEvent<String> event) -> {
            // Only messages carrying the marker prefix are acted on; any other page alert reaches
            // this handler and is ignored.
            String data = event != null ? event.getData() : null;
            if (data != null && data.startsWith("__EXTERNAL_LINK__:")) {
                String encodedUrl = data.substring("__EXTERNAL_LINK__:".length());
                try {
                    // Reverses the encodeURIComponent applied by the injected script. If decoding
                    // throws, the still-encoded text is passed on instead.
                    String decodedUrl = URLDecoder.decode(encodedUrl, StandardCharsets.UTF_8);
                    openInBrowser(decodedUrl);
                } catch (Exception e) {
                    openInBrowser(encodedUrl);
                }
            }
        });

        // 3. Install a JavaScript DOM listener to intercept hyperlink clicks on load completions
        engine.getLoadWorker().stateProperty().addListener((obs, oldState, newState) -> {
            // Runs after every successful load because each new document starts without the click
            // listener.
            if (newState == Worker.State.SUCCEEDED) {
                try {
                    // Injects a global click capture listener directly into the DOM
                    String script = "(function() {\n" +
                                    "  if (window.__linkInterceptorAttached) return;\n" +
                                    "  window.__linkInterceptorAttached = true;\n" +
                                    "  document.addEventListener('click', function(e) {\n" +
                                    "    var a = e.target;\n" +
                                    "    while (a && a !== document.body && a.tagName !== 'A') {\n" +
                                    "      a = a.parentElement;\n" +
                                    "    }\n" +
                                    "    if (a && a.tagName === 'A' && a.href) {\n" +
                                    "      var rawHref = a.getAttribute('href') || a.href;\n" +
                                    "      if (!rawHref || rawHref === '#' || rawHref.startsWith('javascript:')) return;\n" +
                                    "      if (!/^(https?:|mailto:|tel:)/i.test(a.href)) return;\n" +
                                    "      e.preventDefault();\n" +
                                    "      e.stopPropagation();\n" +
                                    "      window.alert('__EXTERNAL_LINK__:' + encodeURIComponent(a.href));\n" +
                                    "    }\n" +
                                    "  }, true);\n" +
                                    "})();";
                    // The script sets a window flag so that it attaches only once per document. It
                    // listens in the capture phase, so it runs before the page's own handlers. It
                    // walks from the clicked element up to the nearest anchor, stopping at body,
                    // and skips '#' and javascript: links. It sends the resolved a.href, so
                    // relative links arrive as absolute URLs. Any error during injection is
                    // swallowed, and the remaining paths still apply.
                    engine.executeScript(script);
                } catch (Exception e) {
                    // Ignore JS injection failures
                }
            }
        });

        // 4. Fallback intercept: if the embedded engine navigated to an external link anyway
        final boolean[] rollingBack = {false};
        engine.locationProperty().addListener((obs, oldVal, newVal) -> {
            // Catches navigation that the click script did not intercept. Any http, https, mailto
            // or tel location, other than the one reached by the rollback below, is handed to
            // openInBrowser, including one loaded into the view by code.
            if (rollingBack[0]) {
                rollingBack[0] = false;
                return;
            }
            if (newVal != null && 
                !newVal.isEmpty() && 
                !newVal.equals("about:blank") &&
                (newVal.startsWith("http://") || newVal.startsWith("https://") || newVal.startsWith("mailto:") || newVal.startsWith("tel:"))) {
                
                log.info("[ExternalBrowserHelper] Location changed to external link: {}, redirecting to OS browser", newVal);
                openInBrowser(newVal);
                
                // Roll back the embedded navigation if possible
                Platform.runLater(() -> {
                    WebHistory history = engine.getHistory();
                    if (history.getCurrentIndex() > 0) {
                        rollingBack[0] = true;
                        history.go(-1);
                    }
                });
            }
        });
    }

    /**
     * Creates a state-synchronized Arabic navigation bar featuring:
     * 1. Back / Forward navigation buttons linked to the embedded history.
     * 2. An optional "Original Document" button that runs the restore callback.
     */
    public static HBox createNavigationBar(WebView webView, Runnable onRestoreCallback) {
        // Spacing is 6 pixels. Right-to-left orientation places the first child at the right edge.
        HBox toolbar = new HBox(6.0);
        toolbar.setAlignment(Pos.CENTER_LEFT);
        toolbar.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);

        Button backBtn = new Button("⬅ رجوع");
        backBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
        backBtn.setTooltip(new Tooltip("الرجوع للصفحة السابقة"));
        
        Button forwardBtn = new Button("➡ تقدم");
        forwardBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
        forwardBtn.setTooltip(new Tooltip("التقدم للصفحة التالية"));

        WebHistory history = webView.getEngine().getHistory();
        
        // Synchronize disabled state of back/forward buttons
        backBtn.setDisable(history.getCurrentIndex() <= 0);
        // Forward is disabled at the last entry. With empty history (index 0, size 0), 0 >= -1
        // holds, so it starts disabled.
        forwardBtn.setDisable(history.getCurrentIndex() >= history.getEntries().size() - 1);
        
        // Updates both buttons whenever the index moves, reading the entry count at that moment.
        history.currentIndexProperty().addListener((obs, oldVal, newVal) -> {
            int idx = newVal.intValue();
            backBtn.setDisable(idx <= 0);
            forwardBtn.setDisable(idx >= history.getEntries().size() - 1);
        });
        
        // Steps back one entry when possible; otherwise runs the restore callback, if one was
        // given.
        backBtn.setOnAction(e -> {
            if (history.getCurrentIndex() > 0) {
                history.go(-1);
            } else if (onRestoreCallback != null) {
                // At the first history entry, fall back to the restore callback
                onRestoreCallback.run();
            }
        });
        
        // The guard keeps go(1) from moving past the last entry.
        forwardBtn.setOnAction(e -> {
            if (history.getCurrentIndex() < history.getEntries().size() - 1) {
                history.go(1);
            }
        });

        toolbar.getChildren().addAll(backBtn, forwardBtn);
        
        // The restore button is added only when a callback exists, and it appears after the back
        // and forward buttons.
        if (onRestoreCallback != null) {
            Button restoreBtn = new Button("🔄 المستند الأصلي");
            restoreBtn.getStyleClass().addAll("btn-unified", "btn-secondary-outline");
            restoreBtn.setTooltip(new Tooltip("العودة إلى المعاينة الأصلية للمستند"));
            restoreBtn.setOnAction(e -> onRestoreCallback.run());
            toolbar.getChildren().add(restoreBtn);
        }
        
        return toolbar;
    }
}
