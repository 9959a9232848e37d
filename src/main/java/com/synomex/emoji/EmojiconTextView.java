/*
 * Each time the text is set, walks it code point by code point and puts an absolute size span over
 * each run of emoji code points. Emojis then take the chosen pixel size while other characters
 * keep the view's own size. With no size set, or with empty text, the text passes through
 * unchanged.
 */
package com.synomex.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that draws the emojis in its text at their own size (setEmojiconSize), apart from the
 * size of the other text.
 */
public class EmojiconTextView extends TextView {

    private int emojiconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEmojiconSize(int pixels) {
        emojiconSize = pixels;
        // Setting the text again sends it back through setText, so the new size also applies to
        // text already shown.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (emojiconSize > 0 && !TextUtils.isEmpty(text)) {
            SpannableStringBuilder builder = new SpannableStringBuilder(text);
            int i = 0;
            while (i < text.length()) {
                int codePoint = Character.codePointAt(text, i);
                // end starts one code point further on: U+1F600 is a surrogate pair of two chars,
                // so at i=1 it gives end=3.
                int end = i + Character.charCount(codePoint);
                if (isEmoji(codePoint)) {
                    // Joiners and variation selectors that follow belong to the same emoji.
                    while (end < text.length() && isEmojiPart(Character.codePointAt(text, end))) {
                        end += Character.charCount(Character.codePointAt(text, end));
                    }
                    builder.setSpan(new AbsoluteSizeSpan(emojiconSize), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                i = end;
            }
            text = builder;
        }
        super.setText(text, type);
    }

    private static boolean isEmoji(int codePoint) {
        return codePoint >= 0x1F000 || (codePoint >= 0x2300 && codePoint <= 0x2BFF)
                || codePoint == 0x00A9 || codePoint == 0x00AE;
    }

    private static boolean isEmojiPart(int codePoint) {
        return codePoint == 0x200D || (codePoint >= 0xFE00 && codePoint <= 0xFE0F) || isEmoji(codePoint);
    }
}
