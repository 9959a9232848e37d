package com.synomex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;

/**
 * A line of text with an edit button at its end.
 */
public class CustomTextViewWithImage extends LinearLayout {

    private TextView textView;
    private ImageButton editImageButton;

    public CustomTextViewWithImage(Context context) {
        super(context);
        init(context);
    }

    public CustomTextViewWithImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        editImageButton = new ImageButton(context);
        editImageButton.setImageResource(R.drawable.ic_mode_edit_white_24dp);
        editImageButton.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        editImageButton.setBackgroundColor(Color.TRANSPARENT);
        addView(editImageButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return textView.getText().toString();
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    public void setEditImageButtonListener(OnClickListener listener) {
        editImageButton.setOnClickListener(listener);
    }
}
