/*
 * Replaces a picked suggestion with TOKEN_TEXT carrying a TokenImageSpan drawn from the subclass's
 * view. convertSelectionToString stores the picked object in selectedObject, which the next
 * replaceText consumes to build the chip and notify the listener. A TextWatcher pairs
 * beforeTextChanged, which notes tokens touched by a deletion, with afterTextChanged, which
 * removes what is left of them and reports each one. onFocusChanged sends leftover typed text
 * through the same replaceText path via defaultObject.
 */
package com.synomex.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.MultiAutoCompleteTextView;

import java.util.ArrayList;

/**
 * A completion field that turns a picked suggestion into a token: a chip drawn from the view the
 * subclass makes for the object. A token's text in the field is TOKEN_TEXT (" ,,"), so splitting
 * the field's text on ",," leaves only blanks where tokens are. Deleting into a chip removes the
 * whole token.
 */
public abstract class TokenCompleteView extends MultiAutoCompleteTextView {

    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    /**
     * Each token holds exactly these three characters, all covered by its span.
     */
    static final String TOKEN_TEXT = " ,,";

    /**
     * Kept here so replaceText and currentCompletionText can find where the current completion
     * starts.
     */
    private Tokenizer tokenizer;
    /**
     * Set by convertSelectionToString and consumed by the next replaceText, which clears it.
     */
    private Object selectedObject;
    private TokenListener listener;
    private boolean performBestGuess = true;
    /**
     * Filled in beforeTextChanged and drained in afterTextChanged of the same edit.
     */
    private final ArrayList<TokenImageSpan> spansToRemove = new ArrayList<>();

    public TokenCompleteView(Context context) {
        super(context);
        init();
    }

    public TokenCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only edits that remove or replace characters (count > 0) can break a token. A
                // span counts when it overlaps the changed range. Example: a token at 5 to 8 and a
                // backspace at 7 (start 7, count 1) give 5 < 8 and 8 > 7, so it is queued.
                if (count > 0 && s instanceof Spanned) {
                    Spanned text = (Spanned) s;
                    for (TokenImageSpan span : text.getSpans(start, start + count, TokenImageSpan.class)) {
                        if (text.getSpanStart(span) < start + count && text.getSpanEnd(span) > start) {
                            spansToRemove.add(span);
                        }
                    }
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Works on a copy and clears the list first, because the delete below fires this
                // watcher again while the loop runs.
                ArrayList<TokenImageSpan> removed = new ArrayList<>(spansToRemove);
                spansToRemove.clear();
                for (TokenImageSpan span : removed) {
                    int start = s.getSpanStart(span);
                    int end = s.getSpanEnd(span);
                    // Removing the span before deleting keeps the nested watcher call from
                    // queueing it a second time.
                    s.removeSpan(span);
                    // A span already detached reports start -1, and then there is no text left to
                    // delete.
                    if (start >= 0 && end > start) {
                        s.delete(start, end);
                    }
                    if (listener != null) {
                        // The listener is told even when no text remained to delete.
                        listener.onTokenRemoved(span.getToken());
                    }
                }
            }
        });
    }

    /**
     * The chip for a token; its tag is kept with the token (TokenImageSpan.view).
     */
    protected abstract View getViewForObject(Object object);

    /**
     * The token for typed text that no suggestion was picked for.
     */
    protected abstract Object defaultObject(String completionText);

    @Override
    public void setTokenizer(Tokenizer t) {
        super.setTokenizer(t);
        tokenizer = t;
    }

    public void setTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    /**
     * Whether typed text left over when the field loses focus becomes a token (defaultObject).
     */
    public void performBestGuess(boolean guess) {
        performBestGuess = guess;
    }

    public TokenImageSpan[] getSpans() {
        Editable text = getText();
        return text.getSpans(0, text.length(), TokenImageSpan.class);
    }

    /**
     * The text typed since the last token or separator, up to the cursor.
     */
    protected String currentCompletionText() {
        Editable text = getText();
        int end = getSelectionEnd();
        if (tokenizer == null || end < 0) {
            return "";
        }
        // Takes the text from the tokenizer's start for the cursor up to the cursor.
        return text.subSequence(tokenizer.findTokenStart(text, end), end).toString();
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        selectedObject = selectedItem;
        return selectedItem == null ? "" : selectedItem.toString();
    }

    @Override
    protected void replaceText(CharSequence text) {
        Object token = selectedObject;
        selectedObject = null;
        // Without a picked object or a tokenizer, the platform inserts the plain text.
        if (token == null || tokenizer == null) {
            super.replaceText(text);
            return;
        }
        // Any IME composition is ended before the text under it is replaced.
        clearComposingText();
        Editable editable = getText();
        int end = getSelectionEnd();
        int start = tokenizer.findTokenStart(editable, end);
        View view = getViewForObject(token);
        if (view == null) {
            // A null view leaves the text as plain text: no span, and no listener call.
            editable.replace(start, end, text);
            return;
        }
        SpannableStringBuilder tokenText = new SpannableStringBuilder(TOKEN_TEXT);
        // Exclusive edges keep text typed next to a chip out of its span.
        tokenText.setSpan(new TokenImageSpan(getResources(), view, token, chipMaxWidth()), 0,
                tokenText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editable.replace(start, end, tokenText);
        setSelection(editable.length());
        if (listener != null) {
            listener.onTokenAdded(token);
        }
    }

    private int chipMaxWidth() {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        // Before layout the width is 0 or less, so the screen width caps the chip instead.
        return width > 0 ? width : getResources().getDisplayMetrics().widthPixels;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Example: leaving the field with "abc" typed makes defaultObject("abc") the selected
        // object, and replaceText turns it into a chip.
        if (!focused && performBestGuess) {
            String typed = currentCompletionText().trim();
            Object token = typed.isEmpty() ? null : defaultObject(typed);
            if (token != null) {
                selectedObject = token;
                replaceText(typed);
            }
        }
    }

    /**
     * A token in the text: its object and the view it is drawn from.
     */
    public static class TokenImageSpan extends ImageSpan {
        public View view;
        private final Object token;

        public TokenImageSpan(Resources resources, View view, Object token, int maxWidth) {
            super(drawableOf(resources, view, maxWidth));
            this.view = view;
            this.token = token;
        }

        public Object getToken() {
            return token;
        }

        private static BitmapDrawable drawableOf(Resources resources, View view, int maxWidth) {
            // AT_MOST caps the chip at maxWidth, and the unspecified height lets it size to its
            // content.
            view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // Bitmap.createBitmap rejects zero sizes, so each side is at least 1px.
            int width = Math.max(1, view.getMeasuredWidth());
            int height = Math.max(1, view.getMeasuredHeight());
            // The view must be laid out before it can draw into the bitmap.
            view.layout(0, 0, width, height);
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
            // The bounds give ImageSpan the chip's size in the text line.
            drawable.setBounds(0, 0, width, height);
            return drawable;
        }
    }
}
