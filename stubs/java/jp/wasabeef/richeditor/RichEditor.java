// Stand-in for richeditor-android (the served 2.0.0 lacks the members the app calls): a WebView editing a
// contenteditable page, src/main/assets/richeditor/editor.html, whose script reports changes back here.
package jp.wasabeef.richeditor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class RichEditor extends WebView {

    public enum Type {
        BOLD, ITALIC, STRIKETHROUGH, UNDERLINE
    }

    public interface OnTextChangeListener {
        /** @param text the editor's new HTML */
        void onTextChange(String text);
    }

    public interface OnDecorationStateListener {
        /** @param text the selected text; {@code types} the styles active at the selection */
        void onStateChangeListener(String text, List<Type> types);
    }

    private final List<String> pending = new ArrayList<>();
    private boolean loaded;
    private volatile String html = "";
    private OnTextChangeListener textChangeListener;
    private OnDecorationStateListener decorationStateListener;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RichEditor(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true; // links in the text are not followed inside the editor
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                loaded = true;
                for (String js : pending) {
                    exec(js);
                }
                pending.clear();
            }
        });
        addJavascriptInterface(new Bridge(), "RichEditorBridge");
        loadUrl("file:///android_asset/richeditor/editor.html");
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        textChangeListener = listener;
    }

    public void setOnDecorationChangeListener(OnDecorationStateListener listener) {
        decorationStateListener = listener;
    }

    public void setHtml(String contents) {
        html = contents == null ? "" : contents;
        exec("RE.setHtml(" + JSONObject.quote(html) + ")");
    }

    public String getHtml() {
        return html;
    }

    /* setBold..setStrikeThrough: the argument is the style button's state before the press;
       the style at the cursor or selection is switched only while it still equals that state. */
    public void setBold(boolean current) {
        exec("RE.toggle('bold'," + current + ")");
    }

    public void setItalic(boolean current) {
        exec("RE.toggle('italic'," + current + ")");
    }

    public void setUnderline(boolean current) {
        exec("RE.toggle('underline'," + current + ")");
    }

    public void setStrikeThrough(boolean current) {
        exec("RE.toggle('strikeThrough'," + current + ")");
    }

    public void setTextColor(int color) {
        exec("RE.exec('foreColor','" + String.format("#%06X", 0xFFFFFF & color) + "')");
    }

    public void setIndent() {
        exec("RE.exec('indent')");
    }

    public void setOutdent() {
        exec("RE.exec('outdent')");
    }

    public void setAlignLeft() {
        exec("RE.exec('justifyLeft')");
    }

    public void setAlignCenter() {
        exec("RE.exec('justifyCenter')");
    }

    public void setAlignRight() {
        exec("RE.exec('justifyRight')");
    }

    public void setBullets() {
        exec("RE.exec('insertUnorderedList')");
    }

    public void setNumbers() {
        exec("RE.exec('insertOrderedList')");
    }

    public void undo() {
        exec("RE.exec('undo')");
    }

    public void redo() {
        exec("RE.exec('redo')");
    }

    /** Hands the selected text to the page's "Android" interface: getTitleforLink(String). */
    public void setTitleforLink() {
        exec("RE.titleForLink()");
    }

    /** Puts a link to {@code href} showing {@code title} in place of the selection kept by the editor. */
    public void insertLink(String href, String title) {
        exec("RE.insertLink(" + JSONObject.quote(href) + "," + JSONObject.quote(title) + ")");
    }

    public void focusEditor() {
        requestFocus();
        exec("RE.focus()");
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        exec("RE.setEditable(" + enabled + ")");
    }

    private void exec(String js) {
        if (!loaded) {
            pending.add(js);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(js, null);
        } else {
            loadUrl("javascript:" + js);
        }
    }

    /** Called by the page's script on a background thread; listeners run on the UI thread. */
    private class Bridge {
        @JavascriptInterface
        public void onTextChange(final String newHtml) {
            html = newHtml;
            post(new Runnable() {
                @Override
                public void run() {
                    if (textChangeListener != null) {
                        textChangeListener.onTextChange(newHtml);
                    }
                }
            });
        }

        @JavascriptInterface
        public void onStateChange(final String text, String states) {
            final List<Type> types = new ArrayList<>();
            for (String state : states.split(",")) {
                for (Type type : Type.values()) {
                    if (type.name().equals(state)) {
                        types.add(type);
                    }
                }
            }
            post(new Runnable() {
                @Override
                public void run() {
                    if (decorationStateListener != null) {
                        decorationStateListener.onStateChangeListener(text, types);
                    }
                }
            });
        }
    }
}
