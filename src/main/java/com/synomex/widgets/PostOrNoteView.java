/*
 * Shows a clickable "Post" or "Note" label for a message, and on click opens
 * UpdatePostOrNoteMessageCompActivity to edit that message. init styles the view once at
 * construction. bindView stores the message and picks the label. onClick builds a Bundle of the
 * message's fields in getBundle and starts the activity with it. Clicks do nothing until a
 * non-null message is bound.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.UpdatePostOrNoteMessageCompActivity;
import com.synomex.model.Message;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;

public class PostOrNoteView extends TextView implements View.OnClickListener {

    /**
     * Text size in sp and padding in dp; init converts the padding to pixels by display density.
     */
    private final static int TEXT_VIEW_TEXT_SIZE_SP = 14;
    private final static int TEXT_VIEW_PADDING_DIPS = 4;

    /**
     * Holds Post or Note message.
     */
    private Message mPostOrNoteMessage;

    public PostOrNoteView(Context context) {
        this(context, null);
    }

    public PostOrNoteView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PostOrNoteView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void init(Context context) {
        setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_VIEW_TEXT_SIZE_SP);
        setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
        setTextColor(context.getResources().getColor(R.color.color_primary));
        setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_next, 0);

        setOnClickListener(this);

        // Sized for a LinearLayout parent, matching its width and wrapping its height.
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(linearLayoutParams);

        TypedValue outValue = new TypedValue();
        // resolveAttribute fills outValue with the theme's drawable resource id for
        // selectableItemBackground, which then gives the pressed feedback.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        setBackgroundResource(outValue.resourceId);

        setFocusable(true);
        setClickable(true);
        setAlpha(0.87f);

        // At density 3.0, 4 dp becomes 12 px, applied to the left, top and bottom; the right
        // padding is 0.
        int padding = (int) (TEXT_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, 0, padding);
    }

    public void bindView(Message message) {
        // A null message is ignored, keeping any earlier message and label. The message also
        // becomes the view tag.
        if (message != null) {
            mPostOrNoteMessage = message;
            setTag(mPostOrNoteMessage);
            int textResId;

            // Every non-post message gets the note label, even one for which isNoteType is false.
            if (mPostOrNoteMessage.isPostType()) {
                textResId = R.string.label_post;
            } else {
                textResId = R.string.label_note;
            }
            setText(getContext().getResources().getString(textResId));
        }
    }

    @Override
    public void onClick(View v) {
        // Logs the label text, or a fixed notice when no message is bound, before acting.
        LogUtility.saveEventClickInfo("PostOrNoteView , onClick(), " + (mPostOrNoteMessage == null ? "mPostOrNoteMessage object is null" : getText()));

        // A message that is neither post nor note type does nothing.
        if (mPostOrNoteMessage != null) {
            if (mPostOrNoteMessage.isPostType()) {
                openPostWindow(v);
            } else if (mPostOrNoteMessage.isNoteType()) {
                openEditNoteWindow(v);
            }
        }

    }

    /**
     * Open Post Message window to edit it.
     *
     * @param v
     */
    private void openPostWindow(View v) {
        // Posts open the same edit window as notes.
        openEditNoteWindow(v);
    }

    /**
     * Open Update Note window.
     *
     * @param v
     */
    private void openEditNoteWindow(View v) {
        // The activity only starts when the view's context is an Activity; otherwise the click has
        // no effect.
        if (getContext() instanceof Activity) {
            Bundle bundle = getBundle();
            if (mPostOrNoteMessage.getType() == 9) {
                bundle.putInt("extra_type", 3);
                bundle.putBoolean("isEditVisible", true);
            }
            UpdatePostOrNoteMessageCompActivity.startActivity((Activity) getContext(), bundle);
        }

    }

    /**
     * Returns Bundle information for edit notes window.
     *
     * @return
     */
    private Bundle getBundle() {
        // The received date falls back to the formatted sort date when the server date converts to
        // null.
        String targetDate = SynomexHelper.convertSimpleDayFormat(mPostOrNoteMessage.getSortDate());

        String date = SynomexHelper.convertSimpleDayFormat(mPostOrNoteMessage.getServerReceivedDate());
        if (date == null) {
            date = targetDate;
        }

        Bundle bundle = new Bundle();
        bundle.putString("extra_message_id", mPostOrNoteMessage.getMessageId());
        bundle.putString("extra_sender_id", mPostOrNoteMessage.getSender());
        bundle.putString("extra_target_id", mPostOrNoteMessage.getTarget());
        // The message text object must be present, since its data is read directly.
        bundle.putString("extra_message_content",
                mPostOrNoteMessage.getMessageText().getMsgData());
        bundle.putInt("extra_message_type",
                mPostOrNoteMessage.getType());
        bundle.putInt("extra_chat_type",
                mPostOrNoteMessage.getChatType());
        bundle.putString("extra_message_received_date",
                date);
        bundle.putLong("extra_message_score", mPostOrNoteMessage.messageScore);
        bundle.putInt("extra_message_added_action", mPostOrNoteMessage.addedAction);

        return bundle;

    }

}
