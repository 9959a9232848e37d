// Stand-in for the TextDrawable library (not served by any registry): draws one or two letters on a coloured
// round or square shape. Written from the app's callers; only the members they use.
package com.amulyakhare.textdrawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.Shape;

import com.amulyakhare.textdrawable.util.ColorGenerator;

public class TextDrawable extends ShapeDrawable {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String text;
    private final int width;
    private final int height;

    protected TextDrawable(Builder builder) {
        super(builder.shape);
        text = builder.text == null ? "" : builder.text;
        width = builder.width;
        height = builder.height;
        getPaint().setColor(builder.color);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static IShapeBuilder builder() {
        return new Builder();
    }

    /** A round drawable with the initials of {@code text}, coloured by its text. */
    public static TextDrawable getTextDrawable(String text) {
        String initials = getTwoCharFromString(text).toUpperCase();
        return getTextDrawable(initials, ColorGenerator.MY_BEEPS_COLOR.getColor(initials));
    }

    /** A round drawable with the initials of {@code text} on {@code color}. */
    public static TextDrawable getTextDrawable(String text, int color) {
        return builder().round().build(getTwoCharFromString(text).toUpperCase(), color);
    }

    /** The first letters of the first two words, or the first two characters of a single word. */
    public static String getTwoCharFromString(String s) {
        if (s == null || s.trim().isEmpty()) {
            return "";
        }
        String[] words = s.trim().split("\\s+");
        if (words.length > 1) {
            return words[0].substring(0, 1) + words[1].substring(0, 1);
        }
        return words[0].length() > 1 ? words[0].substring(0, 2) : words[0];
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // The text here always gets a size of the shorter side divided by 2.5, and it is always
        // white and fake-bold. The library takes a configured font size, text colour and bold
        // flag, and with no font size it uses half the shorter side.
        textPaint.setTextSize(Math.min(r.width(), r.height()) / 2.5f);
        float y = r.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2;
        canvas.drawText(text, r.exactCenterX(), y, textPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return width;
    }

    @Override
    public int getIntrinsicHeight() {
        return height;
    }

    /**
     * Only width and height can be set in this stub. The library's config builder also takes text
     * colour, font, font size, border, bold and upper-case settings.
     */
    public interface IConfigBuilder {
        IConfigBuilder width(int width);

        IConfigBuilder height(int height);

        IShapeBuilder endConfig();
    }

    public interface IShapeBuilder {
        IConfigBuilder beginConfig();

        IBuilder round();
    }

    public interface IBuilder {
        TextDrawable build(String text, int color);

        Builder builder();
    }

    public static class Builder implements IConfigBuilder, IShapeBuilder, IBuilder {
        private String text = "";
        private int color = Color.GRAY;
        private int width = -1;
        private int height = -1;
        private Shape shape = new RectShape();

        private Builder() {
        }

        @Override
        public IConfigBuilder width(int width) {
            this.width = width;
            return this;
        }

        @Override
        public IConfigBuilder height(int height) {
            this.height = height;
            return this;
        }

        @Override
        public IShapeBuilder endConfig() {
            return this;
        }

        @Override
        public IConfigBuilder beginConfig() {
            return this;
        }

        @Override
        public IBuilder round() {
            shape = new OvalShape();
            return this;
        }

        @Override
        public TextDrawable build(String text, int color) {
            this.text = text;
            this.color = color;
            return new TextDrawable(this);
        }

        @Override
        public Builder builder() {
            return this;
        }

        /** Sets the text; its colour is picked from the text. */
        public Builder set(String text) {
            this.text = text;
            this.color = ColorGenerator.MY_BEEPS_COLOR.getColor(text);
            return this;
        }
    }
}
