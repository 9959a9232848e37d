/*
 * Displays a message's stored reactions as tappable emoji chips in a FlowLayout, and hides itself
 * and a separator view when there are none. bindView clears the old chips, stores the message in
 * mMessage and reads the reaction list for its id from ReactionDAO. Tapping a chip attaches that
 * reaction, with the current user's id, to the message and sends it through ChatManager.
 * Long-pressing opens a ReactionDialogFragment for the message. Chips come from createReactionView
 * with fixed text size, emoji size, padding and background.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.app.FragmentManager;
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
import com.synomex.dao.ReactionDAO;
import com.synomex.emoji.EmojiconTextView;
import com.synomex.fragment.ReactionDialogFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.dto.Reaction;
import com.synomex.model.dto.ReactionDetails;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.TypefaceUtils;

import java.util.ArrayList;

public class ReactionLayout extends FlowLayout {

    /**
     * Text size in sp and base padding in dp; createReactionView scales the padding by density.
     */
    private final static int REACTION_VIEW_TEXT_SIZE_SP = 12;
    private final static int REACTION_VIEW_PADDING_DIPS = 4;
    private final static int TITLE_OFFSET_DIPS = 24;

    /**
     * The last bound message. Chip listeners read it at click time, and since rebinding removes
     * old chips, it always matches the chips on screen.
     */
    private Message mMessage;

    public ReactionLayout(Context context) {
        this(context, null);
    }

    public ReactionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet att) {
        setPadding(0, 0, 0, 0);
    }

    private void setSeparatorViewVisibility(View view, boolean isShow) {
        if (view != null) {
            view.setVisibility(isShow ? View.VISIBLE : View.GONE);
        }
    }

    public void bindView(Message message, View separatorView) {
        // A null message hides both views. Otherwise children are rebuilt from scratch, so a
        // recycled row never keeps chips from a previous message.
        if (message == null) {
            setVisibility(GONE);
            setSeparatorViewVisibility(separatorView, false);
        } else {
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.1f);
            setLayoutParams(linearLayoutParams);
            removeAllViews();

            mMessage = message;

            try {
                // Reactions are only read for a message with a positive added-action value or of
                // post type. Any other message ends with no children and is hidden below.
                if (message.getAddedAction() > 0 || message.isPostType()) {

                    ArrayList<Reaction> reactionList = ReactionDAO.getStoredReactionList(getContext(), message.getMessageId());
                    if (reactionList != null) {

                        for (Reaction reaction : reactionList) {
                            final EmojiconTextView textView = createReactionView(getContext());

                            // A reaction whose count is zero or negative gets no chip. A list
                            // holding only such entries therefore leaves the layout hidden.
                            if (reaction.getCount() > 0) {
                                textView.setTag(reaction);
                                // Two spaces separate emoji and count, so a count of 3 shows as
                                // the emoji followed by "  3".
                                textView.setText(String.format("%s  %s", reaction.getReaction(), reaction.getCount()));

                                textView.setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The reaction is read back from the clicked view's tag,
                                        // not captured from the loop.
                                        Reaction clickedReaction = (Reaction) v.getTag();
                                        ReactionDetails reactionDetails = new ReactionDetails();
                                        // The reaction's row id is narrowed to int to serve as the
                                        // reaction id.
                                        reactionDetails.setReactionId((int) clickedReaction.getRowId());
                                        reactionDetails.setUserId(AuthenticatedUser.currentUser().getUserId());
                                        clickedReaction.setReactionDetails(reactionDetails);
                                        mMessage.setReaction(clickedReaction);
                                        // sending reaction.
                                        ChatManager.getInstance(getContext()).sendReaction(mMessage);
                                        LogUtility.saveEventClickInfo("ReactionLayout , onClick(), " + clickedReaction.getReactionDetails().getReactionId());
                                    }
                                });
                                textView.setOnLongClickListener(new OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        showReactionDialogFragment(mMessage.getMessageId());
                                        LogUtility.saveEventClickInfo("ReactionLayout , onLongClick()");
                                        // Returning true consumes the long press, so no click
                                        // follows it.
                                        return true;
                                    }
                                });
                                addView(textView);
                            }
                        }

                        // "+ reaction" button; it is not added to the layout
                        if (reactionList.size() > 0) {
                            TextView reactionTxtVw = createReactionView(getContext());
                            reactionTxtVw.setText("☺️ ");
                            reactionTxtVw.setTag(message);
                            reactionTxtVw.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                // An exception keeps the chips added so far, and the visibility below is still
                // decided from them.
                e.printStackTrace();
            }

            // Visibility follows the child count, e.g. reactions with counts 1 and 0 give one
            // chip, so the layout and separator both show.
            setVisibility(getChildCount() > 0 ? View.VISIBLE : View.GONE);
            setSeparatorViewVisibility(separatorView, getChildCount() > 0);
        }
    }

    private void onLongClick(View v) {
        showReactionDialogFragment(mMessage.getMessageId());
    }

    /**
     * Needs an Activity context for the cast. The message id is passed under the "messageId"
     * argument key.
     */
    private void showReactionDialogFragment(String messageId) {
        Context context = getContext();
        FragmentManager fragmentManager = ((Activity) context).getFragmentManager();
        ReactionDialogFragment reactionDialogFragment = new ReactionDialogFragment();

        Bundle args = new Bundle();
        args.putString("messageId", messageId);
        reactionDialogFragment.setArguments(args);

        reactionDialogFragment.show(fragmentManager, "dialog");

    }

    public String newString(int cp) {
        // Character.charCount is 2 only for code points above U+FFFF, and those are built into
        // their two-char surrogate pair by Character.toChars.
        if (Character.charCount(cp) == 1) {
            return String.valueOf(cp);
        } else {
            return new String(Character.toChars(cp));
        }
    }

    /**
     * Emoji render at 16 dp converted to pixels.
     */
    private EmojiconTextView createReactionView(Context context) {
        EmojiconTextView textView = new EmojiconTextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setEmojiconSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics()));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, REACTION_VIEW_TEXT_SIZE_SP);
        textView.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
        LayoutParams linearLayoutParams = new FlowLayout.LayoutParams(8, 8);
        textView.setLayoutParams(linearLayoutParams);
        textView.setBackgroundResource(R.drawable.selector_action_like_item);
        textView.setFocusable(true);
        textView.setClickable(true);

        int paddingVertical = (int) (REACTION_VIEW_PADDING_DIPS * getResources().getDisplayMetrics().density);
        // Horizontal padding is 1.5 times vertical: at density 2.0, that is 8 px top and bottom
        // and 12 px left and right.
        int paddingHorizontal = (int) (REACTION_VIEW_PADDING_DIPS * 1.5f * getResources().getDisplayMetrics().density);
        textView.setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical);
        return textView;
    }

}
