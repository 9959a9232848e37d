/*
 * Shapes the chips of the TokenCompleteView it extends for search. SearchManager turns each picked
 * object into chip text and reads an operator from the text typed before the pick. When none is
 * typed, the operator is picked by the object's type. Text left unpicked becomes a plain String
 * token.
 */
package com.synomex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.synomex.model.Group;
import com.synomex.model.HasOperatorModel;
import com.synomex.model.UserInfo;
import com.synomex.service.SearchManager;

/**
 * The global search field. A picked user, group, "has:" operator or past search becomes a chip
 * whose tag is its query operator ("from:", "to:", "in:", "has:" or "" for plain text): the one
 * typed before it, else the usual one for its kind.
 */
public class SearchSuggetionCompletionView extends TokenCompleteView {

    public SearchSuggetionCompletionView(Context context) {
        super(context);
    }

    public SearchSuggetionCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // The super call records the picked object for replaceText; its returned text is replaced
        // by SearchManager's.
        super.convertSelectionToString(selectedItem);
        return selectedItem == null ? "" : SearchManager.getStringFromObject(selectedItem);
    }

    @Override
    protected View getViewForObject(Object object) {
        // Runs from replaceText before the typed text is replaced, so the operator typed ahead of
        // the pick is still readable.
        String operator = SearchManager.getOperatorText(currentCompletionText());
        if (operator.isEmpty()) {
            // If no operator was typed: UserInfo gets "from:", Group "in:" and HasOperatorModel
            // "has:". Any other object, such as a plain String, keeps the empty operator.
            if (object instanceof UserInfo) {
                operator = "from:";
            } else if (object instanceof Group) {
                operator = "in:";
            } else if (object instanceof HasOperatorModel) {
                operator = "has:";
            }
        }
        float density = getResources().getDisplayMetrics().density;
        TextView chip = new TextView(getContext());
        // getTextSize returns pixels, so the chip matches the field's text size with no rescaling.
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize());
        chip.setTextColor(Color.BLACK);
        chip.setSingleLine(true);
        chip.setPadding((int) (8 * density), (int) (2 * density), (int) (8 * density), (int) (2 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        background.setCornerRadius(12 * density);
        chip.setBackground(background);
        chip.setText(operator + SearchManager.getStringFromObject(object));
        // The tag stays with the token through TokenImageSpan.view, so the operator can be read
        // back apart from the chip's text.
        chip.setTag(operator);
        return chip;
    }

    @Override
    protected Object defaultObject(String completionText) {
        // Typed text with no picked suggestion stays a String token.
        return completionText;
    }
}
