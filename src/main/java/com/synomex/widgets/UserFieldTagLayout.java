/*
 * Builds, for one profile field, a vertical row holding a small grey label with the field's name
 * and a larger text with its value. The value shows a "none" string when empty, a local "MMM dd,
 * yyyy" date when the field type marks a date, and otherwise the raw text with web, mail and phone
 * links. The row carries the UserFieldTag as its tag, and the value view carries a fixed id, so a
 * click listener or caller can find both. addOrRemoveAllLinks can later strip those links again.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.model.UserFieldTag;
import com.synomex.utils.Utility;

/**
 * Builds the profile row of one organization field: its name above its value. The row is tagged
 * with the UserFieldTag and its value view has the id valueTextView.
 */
public class UserFieldTagLayout {

    /**
     * Field type code of the org field tag that selects date formatting instead of plain text.
     */
    private static final int FIELD_TYPE_DATE = 2;

    public static View getUserFieldTagLayout(Activity activity, LinearLayout parent, UserFieldTag userFieldTag,
                                             View.OnClickListener listener) {
        float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // 8 dp converted to pixels: at density 2 this gives 16 px above and below, and 32 px at
        // the sides.
        int padding = (int) (8 * density);
        row.setPadding(padding * 2, padding, padding * 2, padding);

        TextView label = new TextView(activity);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setTextColor(activity.getResources().getColor(R.color.color_secondary_primary_300));
        label.setText(userFieldTag.getOrgFieldTag().getName());
        row.addView(label);

        TextView value = new TextView(activity);
        // A fixed id, so callers can reach the value view with findViewById on the returned row.
        value.setId(R.id.valueTextView);
        value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        String text = userFieldTag.getValue();
        // Null or empty values show the "none" label instead of a blank line.
        if (TextUtils.isEmpty(text)) {
            value.setText(R.string.label_none);
        } else if (userFieldTag.getOrgFieldTag().getFieldType() == FIELD_TYPE_DATE) {
            // The stored value is treated as a UTC date, converted to local time, then formatted.
            value.setText(Utility.getFormattedDate("MMM dd, yyyy", Utility.convertUTCDateToLocalDate(text)));
        } else {
            value.setText(text);
            addOrRemoveAllLinks(value, true);
        }
        row.addView(value);

        // The tag is how a shared click listener learns which field was tapped.
        row.setTag(userFieldTag);
        // With no listener, none is set, so the row is not made clickable.
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        return row;
    }

    /**
     * Turns web addresses, mail addresses and phone numbers in the text into links, or back into
     * plain text.
     */
    public static void addOrRemoveAllLinks(TextView textView, boolean add) {
        if (add) {
            // Linkify adds link spans and, once it finds a link, a movement method so the links
            // can be tapped.
            Linkify.addLinks(textView, Linkify.ALL);
        } else {
            // Resetting the text as a plain String drops the link spans, and clearing the movement
            // method stops link clicks.
            textView.setText(textView.getText().toString());
            textView.setMovementMethod(null);
        }
    }
}
