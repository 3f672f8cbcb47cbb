/*
 * Wraps a JavaFX WebView that loads the editor.html template from the classpath and drives it
 * through a small JavaScript API. Java calls window functions with executeScript, and the page
 * answers by raising alert() messages prefixed with __EDITOR_EVENT__: or __EXTERNAL_LINK__:.
 * Nothing is sent to the page until it reports ready, either through a 'ready' event or the
 * window.__editorReady flag after loading; until then HTML waits in pendingHtml and other calls
 * queue in pendingActions, and onEditorReady flushes them in that order. cachedHtml mirrors the
 * last HTML seen so getters can answer when the page cannot be queried, while dirty, wordCount and
 * the onContentChanged callback follow editor events. Mutators hop to the FX application thread,
 * and getters called from other threads wait up to two seconds before falling back to the cache.
 */
package com.example.demo.utilities;

import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.concurrent.Worker;
import javafx.geometry.Pos;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ═══════════════════════════════════════════════════════════════════════════
 * 📝 RichLegalEditor — محرر HTML قانوني متكامل (WebView)
 * ═══════════════════════════════════════════════════════════════════════════
 *
 * يُغلّف WebView بمحرر HTML محمّل من الموارد المحلية ويُوفر:
 *   • تحميل HTML وحفظه بسهولة.
 *   • منع التصفح الحر للروابط (يُفتح الرابط في المتصفح الافتراضي للجهاز).
 *   • إدخال HTML عند المؤشر.
 *   • إعداد قراءة فقط وإظهار/إخفاء البار.
 */
public class RichLegalEditor extends StackPane {

    private static final Logger logger = LoggerFactory.getLogger(RichLegalEditor.class);

    // ─── Core UI Elements ───
    private final WebView   webView;
    private final WebEngine webEngine;

    // ─── State & Properties ───
    private final ReadOnlyBooleanWrapper ready     = new ReadOnlyBooleanWrapper(false);
    /**
     * Word count as last reported by the page, either parsed from reset:/change: events or read
     * with window.getWordCount() in refreshCache.
     */
    private final IntegerProperty        wordCount = new SimpleIntegerProperty(0);
    /**
     * Set by content changes from the page or from execCommand and insertHtmlAtCursor, and cleared
     * by setHtmlText, a reset event, setLastSavedHtml or setDirty(false).
     */
    private final BooleanProperty        dirty     = new SimpleBooleanProperty(false);

    /**
     * HTML given to the constructor or setHtmlText before the page is ready; only the newest value
     * is kept, and onEditorReady pushes it before running pendingActions.
     */
    private String pendingHtml = null;
    /**
     * Only touched on the FX thread, because every method that queues into it hops there first.
     */
    private final List<Runnable> pendingActions = new ArrayList<>();

    /**
     * Volatile because setHtmlText writes it before hopping threads and off-thread getters fall
     * back to it; HTML read from the page is stored with highlight spans stripped.
     */
    private volatile String cachedHtml = "";
    /**
     * Only changed by setHtmlText and setLastSavedHtml; edits made in the page never update it.
     */
    private volatile String lastSavedHtml = "";
    /**
     * Run on the FX thread after each content change, once cachedHtml and dirty have already been
     * updated.
     */
    private Runnable onContentChanged;

    /** Last value passed to setBlanksHighlight(). */
    private volatile boolean blanksHighlighted = false;

    // ─── Construction ────────────────────────────────────────────────────────

    public RichLegalEditor() {
        this(null);
    }

    /**
     * Initial HTML becomes both the pending content and the cache, so getters return it even
     * before the template finishes loading.
     */
    public RichLegalEditor(String initialHtml) {
        this.webView = new WebView();
        this.webEngine = webView.getEngine();

        if (initialHtml != null) {
            this.pendingHtml = initialHtml;
            this.cachedHtml  = initialHtml;
        }
        setupView();
    }

    // ─── Setup & Configuration ──────────────────────────────────────────────

    private void setupView() {
        getStyleClass().addAll("rich-legal-editor", "html-editor");

        webView.setContextMenuEnabled(true);
        // Lets this editor take spare height when it is placed inside a VBox.
        VBox.setVgrow(this, Priority.ALWAYS);

        StackPane.setAlignment(webView, Pos.CENTER);
        getChildren().add(webView);

        // Bind dimensions
        webView.prefWidthProperty().bind(widthProperty());
        // Binding the preferred size makes the WebView track this pane's size as it is resized.
        webView.prefHeightProperty().bind(heightProperty());

        // ── Bridging Java ↔ JavaScript ──────────────────────────────────────
        webEngine.setOnAlert(event -> {
            // The page reports to Java only through alert(); each message is a string whose prefix
            // names its kind, and anything else is ignored.
            Object dataObj = event != null ? event.getData() : null;
            String message = dataObj != null ? (String) dataObj : null;
            if (message == null) return;

            if (message.startsWith("__EDITOR_EVENT__:")) {
                handleEditorEvent(message.substring("__EDITOR_EVENT__:".length()));
            } else if (message.startsWith("__EXTERNAL_LINK__:")) {
                // Links arrive URL-encoded; if decoding throws, for example on a malformed %
                // escape, the raw text is opened instead.
                String urlText = message.substring("__EXTERNAL_LINK__:".length());
                try {
                    String decoded = URLDecoder.decode(urlText, StandardCharsets.UTF_8);
                    ExternalBrowserHelper.openInBrowser(decoded);
                } catch (Exception ex) {
                    ExternalBrowserHelper.openInBrowser(urlText);
                }
            }
        });

        // Returning null from the popup handler stops the page from opening new windows.
        webEngine.setCreatePopupHandler(features -> null);

        // ── Read-only support ───────────────────────────────────────────────
        disabledProperty().addListener((obs, oldVal, isDisabled) -> {
            // Disabling the node makes the editor read-only; setReadOnly defers through whenReady
            // if the page is not loaded yet.
            setReadOnly(isDisabled);
        });

        // ── Load State Listening & Navigation Restriction ────────────────────
        webEngine.getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            // A finished load does not prove the page script has initialized, so readiness is
            // confirmed through window.__editorReady in checkEditorReady.
            if (state == Worker.State.SUCCEEDED) {
                checkEditorReady();
            } else if (state == Worker.State.FAILED) {
                Throwable ex = webEngine.getLoadWorker().getException();
                logger.error("Failed to load RichLegalEditor HTML template", ex);
            }
        });

        // Without this resource the editor never loads and never becomes ready, so all queued work
        // stays pending and getters answer from the cache.
        URL editorUrl = getClass().getResource("/com/example/demo/editor/editor.html");
        String editorUrlStr = (editorUrl != null) ? editorUrl.toExternalForm() : "";
        
        if (editorUrl != null) {
            webEngine.load(editorUrlStr);
        } else {
            logger.error("RichLegalEditor: Missing asset '/com/example/demo/editor/editor.html' in classpath!");
        }

        // ── Restrict WebEngine Navigation ───────────────────────────────────
        // Keeps the embedded WebView on the editor template instead of
        // navigating to outside pages.
        webEngine.locationProperty().addListener((obs, oldVal, newVal) -> {
            // Only an empty location, about:blank or the template URL itself is let through;
            // dispose relies on about:blank passing here.
            if (newVal == null || newVal.isEmpty() || newVal.equals("about:blank") || newVal.equals(editorUrlStr)) {
                return; // Safe system-level navigates
            }
            // A click or redirect is trying to load an external URL inside our WebView!
            logger.warn("Prevented editor navigation away from template: {} -> {}", oldVal, newVal);
            
            // Re-load template immediately on next pulse
            Platform.runLater(() -> {
                // The reload happens on a later pulse rather than inside the listener; ready is
                // cleared and cachedHtml is kept as pending HTML, which onEditorReady pushes once
                // the reloaded page reports ready. That push resets dirty, so unsaved edits mark
                // the editor dirty again afterwards.
                if (!editorUrlStr.isEmpty()) {
                    boolean wasDirty = dirty.get();
                    ready.set(false);
                    webEngine.load(editorUrlStr);
                    if (cachedHtml != null && !cachedHtml.isEmpty()) {
                        pendingHtml = cachedHtml;
                        if (wasDirty) whenReady(() -> dirty.set(true));
                    }
                }
            });
            
            // Forward this URL to default browser
            ExternalBrowserHelper.openInBrowser(newVal);
        });
    }

    /**
     * Retries once on the next pulse if the flag is not yet set; if it is still unset then,
     * readiness depends on the page sending the 'ready' event.
     */
    private void checkEditorReady() {
        try {
            Object ready = webEngine.executeScript("window.__editorReady === true");
            if (Boolean.TRUE.equals(ready)) {
                onEditorReady();
            } else {
                Platform.runLater(() -> {
                    try {
                        Object r = webEngine.executeScript("window.__editorReady === true");
                        if (Boolean.TRUE.equals(r)) {
                            onEditorReady();
                        }
                    } catch (Exception ignored) {
                        // Retry quietly
                    }
                });
            }
        } catch (Exception e) {
            // executeScript can throw while the page is still settling; this is only logged at
            // debug level because a later event or check can still mark the editor ready.
            logger.debug("Ready check pending: {}", e.getMessage());
        }
    }

    /**
     * Both the ready event and the flag check may call this, and the ready guard makes any second
     * call return at once. Pending HTML is pushed before queued actions so inserts and commands
     * act on the loaded document.
     */
    private synchronized void onEditorReady() {
        if (ready.get()) return;
        ready.set(true);
        logger.info("RichLegalEditor initialized successfully and ready.");

        if (pendingHtml != null) {
            String htmlToLoad = pendingHtml;
            pendingHtml = null;
            pushHtmlToEditor(htmlToLoad);
        }

        // Walks a copy and clears the queue first, so an action that queues more work does not
        // modify the list being iterated; a failing action is logged and the rest still run.
        List<Runnable> actions = new ArrayList<>(pendingActions);
        pendingActions.clear();
        for (Runnable action : actions) {
            try {
                action.run();
            } catch (Exception e) {
                logger.error("Error executing queued editor action", e);
            }
        }
    }

    /**
     * Payloads are 'ready', 'reset:<count>', 'change:<count>' or 'open_link:<encoded url>'; any
     * other type is ignored.
     */
    private void handleEditorEvent(String type) {
        if (type == null) return;

        if (type.equals("ready")) {
            onEditorReady();
        } else if (type.startsWith("reset:")) {
            try {
                // For 'reset:120' the count becomes 120; an unparsable count leaves wordCount
                // unchanged but the reset still clears dirty.
                int wc = Integer.parseInt(type.substring("reset:".length()));
                this.wordCount.set(wc);
            } catch (Exception ignored) {}
            this.dirty.set(false);
            // A reset replaces the content without firing onContentChanged; the cache is re-read
            // on a later pulse.
            Platform.runLater(this::refreshCache);
        } else if (type.startsWith("change:")) {
            try {
                // For 'change:42' wordCount becomes 42; the change is still reported when the
                // number is malformed.
                int wc = Integer.parseInt(type.substring("change:".length()));
                this.wordCount.set(wc);
            } catch (Exception ignored) {}
            notifyContentChanged();
        } else if (type.startsWith("open_link:")) {
            // Decoded the same way as __EXTERNAL_LINK__ messages, with the raw text as fallback
            // when decoding throws.
            String url = type.substring("open_link:".length());
            try {
                String decoded = URLDecoder.decode(url, StandardCharsets.UTF_8);
                ExternalBrowserHelper.openInBrowser(decoded);
            } catch (Exception ex) {
                ExternalBrowserHelper.openInBrowser(url);
            }
        }
    }

    private void notifyContentChanged() {
        // Always deferred with runLater, so callers already on the FX thread see the callback
        // after they return; the cache refresh comes first so the callback can read fresh
        // cachedHtml and isDirty().
        Platform.runLater(() -> {
            refreshCache();
            dirty.set(true);
            if (onContentChanged != null) {
                try {
                    onContentChanged.run();
                } catch (Exception e) {
                    logger.error("Error in onContentChanged handler", e);
                }
            }
        });
    }

    private void refreshCache() {
        // Does nothing before ready or off the FX thread, since WebEngine scripts must run on the
        // FX thread.
        if (!isReady() || !Platform.isFxApplicationThread()) return;
        try {
            Object wc = webEngine.executeScript("window.getWordCount()");
            if (wc instanceof Number number) {
                this.wordCount.set(number.intValue());
            }
            Object html = webEngine.executeScript("window.getEditorHtml()");
            // An empty string from the page leaves the previous cache in place.
            if (html instanceof String str && !str.isEmpty()) {
                this.cachedHtml = stripHighlightSpans(str);
            }
        } catch (Exception ignored) {
            // Cache refreshing should never crash the application workflow
        }
    }

    /**
     * Removes every <span> whose class contains "unfilled-placeholder-warning",
     * preserving the inner content of each span.
     */
    public static String stripHighlightSpans(String html) {
        // Null becomes empty, and input without the class name is returned untouched without
        // running the regex.
        if (html == null) return "";
        if (!html.contains("unfilled-placeholder-warning")) return html;
        String result = html;
        String prev;
        // The lazy (.*?) pairs an opening highlight span with the first following </span>, so
        // nested spans can need more than one pass; replaceAll repeats until a pass changes
        // nothing. For <span class="a unfilled-placeholder-warning">X</span> the first pass yields
        // X and the second confirms no change.
        do {
            prev = result;
            result = result.replaceAll(
                "(?is)<span[^>]*class=['\"][^'\"]*unfilled-placeholder-warning[^'\"]*['\"][^>]*>(.*?)</span>",
                "$1");
        } while (!result.equals(prev));
        return result;
    }

    // ─── Content Operations ─────────────────────────────────────────────────

    public void setHtmlText(String html) {
        // The cache and last-saved copy are updated before any thread hop, so getCachedHtmlText
        // and getLastSavedHtml see the new text at once from any thread.
        String safeHtml = (html != null) ? html : "";
        this.cachedHtml = safeHtml;
        this.lastSavedHtml = safeHtml;

        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setHtmlText(safeHtml));
            return;
        }

        // Loading content clears dirty; before ready only the newest HTML is kept in pendingHtml,
        // replacing anything set earlier.
        dirty.set(false);
        if (!isReady()) {
            pendingHtml = safeHtml;
            return;
        }
        pushHtmlToEditor(safeHtml);
    }

    private void pushHtmlToEditor(String html) {
        try {
            // Base64 keeps quotes, backslashes and newlines in the HTML from breaking the
            // single-quoted JavaScript literal, since its alphabet contains none of them.
            String base64Html = Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
            webEngine.executeScript("window.setEditorHtmlFromBase64('" + base64Html + "')");
            // Re-reads word count and HTML so the cache holds what the page reports after the
            // load.
            refreshCache();
        } catch (Exception e) {
            logger.error("Failed to execute setEditorHtml in WebView", e);
        }
    }

    public String getCachedHtmlText() {
        // Never touches the WebView, so any thread may call it; stripping is repeated because the
        // constructor and setHtmlText store HTML as given.
        return stripHighlightSpans(cachedHtml);
    }

    public String getHtmlText() {
        // Prefers the live page and refreshes cachedHtml from it; an empty result, a script error
        // or a not-ready editor falls back to the cache.
        if (Platform.isFxApplicationThread()) {
            if (isReady()) {
                try {
                    Object html = webEngine.executeScript("window.getEditorHtml()");
                    if (html instanceof String str && !str.isEmpty()) {
                        String clean = stripHighlightSpans(str);
                        this.cachedHtml = clean;
                        return clean;
                    }
                } catch (Exception e) {
                    logger.warn("Could not retrieve HTML from editor via script: {}", e.getMessage());
                }
            }
            return stripHighlightSpans(cachedHtml);
        } else {
            try {
                // From other threads the query runs on the FX thread while this thread waits up to
                // two seconds; a timeout or interruption returns the cache, so a blocked FX thread
                // costs at most that delay.
                CompletableFuture<String> future = new CompletableFuture<>();
                Platform.runLater(() -> {
                    try {
                        if (isReady()) {
                            Object html = webEngine.executeScript("window.getEditorHtml()");
                            if (html instanceof String str && !str.isEmpty()) {
                                String clean = stripHighlightSpans(str);
                                this.cachedHtml = clean;
                                future.complete(clean);
                                return;
                            }
                        }
                        future.complete(stripHighlightSpans(cachedHtml));
                    } catch (Exception ex) {
                        future.complete(stripHighlightSpans(cachedHtml));
                    }
                });
                return future.get(2, TimeUnit.SECONDS);
            } catch (Exception ex) {
                return stripHighlightSpans(cachedHtml);
            }
        }
    }

    /**
     * Returns the raw <body> inner HTML from the live editor, falling back to
     * the body of the cached HTML when the editor cannot be queried.
     */
    public String getRawBodyHtml() {
        // Unlike getHtmlText, an empty string from the page is returned as is, and cachedHtml is
        // never updated here.
        if (Platform.isFxApplicationThread()) {
            if (isReady()) {
                try {
                    Object html = webEngine.executeScript("window.getRawBodyHtml()");
                    if (html instanceof String str) return stripHighlightSpans(str);
                } catch (Exception e) {
                    logger.warn("Could not retrieve raw body HTML: {}", e.getMessage());
                }
            }
            // The fallback takes the body of the cached document, which is the whole cache when it
            // has no <body> tag.
            return stripHighlightSpans(extractBody(cachedHtml));
        } else {
            try {
                CompletableFuture<String> future = new CompletableFuture<>();
                Platform.runLater(() -> {
                    try {
                        if (isReady()) {
                            Object html = webEngine.executeScript("window.getRawBodyHtml()");
                            if (html instanceof String str) {
                                future.complete(stripHighlightSpans(str));
                                return;
                            }
                        }
                        future.complete(stripHighlightSpans(extractBody(cachedHtml)));
                    } catch (Exception ex) {
                        future.complete(stripHighlightSpans(extractBody(cachedHtml)));
                    }
                });
                return future.get(2, TimeUnit.SECONDS);
            } catch (Exception ex) {
                return stripHighlightSpans(extractBody(cachedHtml));
            }
        }
    }

    /** Extracts inner HTML from {@code <body>...</body>}, or returns the input unchanged. */
    private static String extractBody(String html) {
        // Case-insensitive and spanning lines, the match takes the first <body ...> up to the
        // first </body>; with no match the input is returned whole.
        if (html == null) return "";
        Matcher m = Pattern
                .compile("(?is)<body[^>]*>(.*?)</body>").matcher(html);
        return m.find() ? m.group(1) : html;
    }

    public void insertHtmlAtCursor(String htmlToInsert) {
        // Null or empty input is dropped; off the FX thread the call hops there, and before ready
        // it is queued and replayed by onEditorReady.
        if (htmlToInsert == null || htmlToInsert.isEmpty()) return;
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> insertHtmlAtCursor(htmlToInsert));
            return;
        }
        if (!isReady()) {
            pendingActions.add(() -> insertHtmlAtCursor(htmlToInsert));
            return;
        }
        try {
            String base64 = Base64.getEncoder().encodeToString(htmlToInsert.getBytes(StandardCharsets.UTF_8));
            webEngine.executeScript("window.insertHtmlAtCursorFromBase64('" + base64 + "')");
            refreshCache();
            // Reported from Java so dirty and onContentChanged follow inserts made here;
            // notifyContentChanged refreshes the cache again on the next pulse.
            notifyContentChanged();
        } catch (Exception e) {
            logger.error("Failed to insert HTML at cursor", e);
        }
    }

    public void execCommand(String command, String value) {
        if (command == null || command.isEmpty()) return;
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> execCommand(command, value));
            return;
        }
        if (!isReady()) {
            pendingActions.add(() -> execCommand(command, value));
            return;
        }
        try {
            // Backslashes are escaped first so those added for quotes and line breaks are not
            // doubled; a command of it's becomes 'it\'s'. A null value is passed as the JavaScript
            // null literal.
            String safeCommand = "'" + command.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
            String safeValue = (value != null)
                ? "'" + value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'"
                : "null";
            webEngine.executeScript("window.execEditorCommand(" + safeCommand + ", " + safeValue + ")");
            refreshCache();
            notifyContentChanged();
        } catch (Exception e) {
            logger.error("Failed to execute command: " + command, e);
        }
    }

    /**
     * Turns the editor's blanks highlight on or off; queued until the editor is ready.
     */
    public void setBlanksHighlight(boolean highlight) {
        // Recorded before the thread hop and queueing, so isBlanksHighlighted reports the latest
        // request even before the page has applied it.
        this.blanksHighlighted = highlight;
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setBlanksHighlight(highlight));
            return;
        }
        if (!isReady()) {
            pendingActions.add(() -> setBlanksHighlight(highlight));
            return;
        }
        try {
            // The boolean concatenates to the literal true or false, so no escaping is needed.
            webEngine.executeScript("window.setBlanksHighlight(" + highlight + ")");
        } catch (Exception e) {
            logger.warn("Failed to set blanks highlight: {}", e.getMessage());
        }
    }

    /** Turns the blanks highlight off. */
    public void clearBlanksHighlight() {
        setBlanksHighlight(false);
    }

    public boolean isBlanksHighlighted() {
        return blanksHighlighted;
    }

    public void setToolbarVisible(boolean visible) {
        // Waits for readiness through whenReady; script errors are swallowed.
        whenReady(() -> {
            try {
                webEngine.executeScript("window.setToolbarVisible(" + visible + ")");
            } catch (Exception ignored) {}
        });
    }

    public void setReadOnly(boolean readOnly) {
        whenReady(() -> {
            try {
                webEngine.executeScript("window.setReadOnly(" + readOnly + ")");
            } catch (Exception ignored) {}
        });
    }

    // ─── Properties & Watchers Getters ──────────────────────────────────────

    public int getWordCount() {
        return wordCount.get();
    }

    public IntegerProperty wordCountProperty() {
        return wordCount;
    }

    public String getPlainText() {
        // Same live-then-cache pattern as getHtmlText, but the fallback derives text from
        // cachedHtml with extractPlainText and the cache is never updated.
        if (Platform.isFxApplicationThread()) {
            if (isReady()) {
                try {
                    Object text = webEngine.executeScript("window.getPlainText()");
                    if (text instanceof String str) return str;
                } catch (Exception e) {
                    // fallback below
                }
            }
            return extractPlainText(cachedHtml);
        } else {
            try {
                CompletableFuture<String> future = new CompletableFuture<>();
                Platform.runLater(() -> {
                    try {
                        if (isReady()) {
                            Object text = webEngine.executeScript("window.getPlainText()");
                            if (text instanceof String str) {
                                future.complete(str);
                                return;
                            }
                        }
                        future.complete(extractPlainText(cachedHtml));
                    } catch (Exception ex) {
                        future.complete(extractPlainText(cachedHtml));
                    }
                });
                return future.get(2, TimeUnit.SECONDS);
            } catch (Exception ex) {
                return extractPlainText(cachedHtml);
            }
        }
    }

    private static String extractPlainText(String html) {
        if (html == null) return "";
        // Script and style blocks go with their content (the \1 backreference matches the same
        // closing tag), other tags become spaces, four entities are decoded and whitespace
        // collapses. For <p>A&nbsp;&amp;</p><p>B</p> the result is A & B.
        return html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ")
                   .replaceAll("<[^>]+>", " ")
                   .replace("&nbsp;", " ")
                   .replace("&lt;", "<")
                   .replace("&gt;", ">")
                   .replace("&amp;", "&")
                   .replaceAll("\\s+", " ")
                   .trim();
    }

    public void setOnContentChanged(Runnable callback) {
        this.onContentChanged = callback;
    }

    public Runnable getOnContentChanged() {
        return onContentChanged;
    }

    public void whenReady(Runnable action) {
        // On the FX thread with the page ready the action runs at once, synchronously; otherwise
        // it is queued and run by onEditorReady in queue order. Null is ignored.
        if (action == null) return;
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> whenReady(action));
            return;
        }
        if (isReady()) {
            action.run();
        } else {
            pendingActions.add(action);
        }
    }

    public boolean isReady() {
        return ready.get();
    }

    public ReadOnlyBooleanProperty readyProperty() {
        return ready.getReadOnlyProperty();
    }

    public WebView getWebView() {
        return webView;
    }

    public WebEngine getWebEngine() {
        return webEngine;
    }

    public boolean isContentEmpty() {
        // Goes through getPlainText, so off the FX thread this can block for up to two seconds.
        String text = getPlainText();
        return text == null || text.trim().isEmpty();
    }

    public boolean isDirty() {
        return dirty.get();
    }

    public void setDirty(boolean dirty) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> setDirty(dirty));
            return;
        }
        this.dirty.set(dirty);
    }

    public BooleanProperty dirtyProperty() {
        return dirty;
    }

    public String getLastSavedHtml() {
        return lastSavedHtml;
    }

    public void setLastSavedHtml(String html) {
        // Changes only the saved baseline, not cachedHtml or the page, and clears dirty on the FX
        // thread.
        this.lastSavedHtml = (html != null) ? html : "";
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> this.dirty.set(false));
        } else {
            this.dirty.set(false);
        }
    }

    public void dispose() {
        // Clearing ready makes later calls queue instead of scripting the page, and removing the
        // alert handler stops page events. about:blank passes the location listener's allow-list,
        // so this load does not bring the template back.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::dispose);
            return;
        }
        try {
            ready.set(false);
            onContentChanged = null;
            pendingActions.clear();
            webEngine.setOnAlert(null);
            webEngine.getLoadWorker().cancel();
            webEngine.load("about:blank");
        } catch (Exception e) {
            logger.debug("Error disposing RichLegalEditor: {}", e.getMessage());
        }
    }
}
