package com.synomex.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;

/**
 * A small header label above its value text.
 */
public class CustomHeaderWithTextView extends LinearLayout {

    private TextView headerView;
    private TextView textView;

    public CustomHeaderWithTextView(Context context) {
        super(context);
        init(context);
    }

    public CustomHeaderWithTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        headerView = new TextView(context);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerView.setTextColor(getResources().getColor(R.color.color_secondary_primary_300));
        addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setHeader(String header) {
        headerView.setText(header);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
