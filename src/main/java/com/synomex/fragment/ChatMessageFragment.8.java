package com.synomex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.R;
import com.synomex.UploadFileActivity;
import com.synomex.UserCommunicationActivity;
import com.synomex.WebActivity;
import com.synomex.backgroundtask.LoadEarlierMessageAsyncTask;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.dao.ChatBGDAO;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.ChatBG;
import com.synomex.model.dto.Integration;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.LogUtility;
import com.synomex.widgets.MentionsPanelView;
import com.synomex.widgets.NonSwipableViewPager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class ChatMessageFragment extends BaseFragment
        implements View.OnClickListener, SocketIOFactory.SocketIOListener, IDrawerCallBack, SearchView.OnQueryTextListener,
        AdapterView.OnItemClickListener, IWebSocketClientEvent, IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener, SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {

    private EditText messageEditText;
    private ImageButton buttonSend;
    private LinearLayout childLayout;

    private List<String> integrationsList;

    private UserInfo contact;
    private Group group;

    private ChatManager chatManager;

    /**
     * Maps display name to user id for names picked in the mentions panel.
     */
    private HashMap<String, String> mentionsMap = new LinkedHashMap<String, String>();
    private MentionsPanelView mentionsPanelView;
    private boolean isMentionsOpen;
    private SwipeRefreshLayout swipeLayout;

    private LoadEarlierMessageAsyncTask loadTask = null;

    private FrameLayout chatAttachView;
    private String groupId;
    private String userId;

    //file uploader variable
    private int selFileBucketType;

	private LinearLayout slidingCancelLayout;
	private Chronometer mChronometer;
	private ImageView buttonMicroPhone;
	private LinearLayout slideTextLayout;

	private ImageButton microphoneBlinkIv;
	private TextView errHoldToRelease;
	
	private ImageButton buttonMessageSendNow;
	
	private void inflateChatAttachView() {
        if (chatAttachView != null) {
            // The input row hidden by showChatAttachView comes back once the panel is in place.
            childLayout.setVisibility(View.VISIBLE);

            FloatingActionButton attachButton = (FloatingActionButton) chatAttachView.findViewById(R.id.attachButton);
            FloatingActionButton googleDriveButton = (FloatingActionButton) chatAttachView.findViewById(R.id.googleDriveButton);
            FloatingActionButton oneDriveButton = (FloatingActionButton) chatAttachView.findViewById(R.id.oneDriveButton);
            FloatingActionButton dropBoxButton = (FloatingActionButton) chatAttachView.findViewById(R.id.dropBoxButton);

            LinearLayout attachLayout = (LinearLayout) chatAttachView.findViewById(R.id.attachLayout);
            LinearLayout googleDriveLayout = (LinearLayout) chatAttachView.findViewById(R.id.googleDriveLayout);
            LinearLayout oneDriveLayout = (LinearLayout) chatAttachView.findViewById(R.id.oneDriveLayout);
            LinearLayout dropBoxLayout = (LinearLayout) chatAttachView.findViewById(R.id.dropboxLayout);

            // Each cloud option's button and label are hidden when its integration id is absent
            // from integrationsList. The same id is passed by that button's click handler below.
            if (!integrationsList.contains("55a68a08a83f80f6b6d5c925")) {
                dropBoxButton.setVisibility(View.GONE);
                dropBoxLayout.setVisibility(View.GONE);
            }

            if (!integrationsList.contains("5593e50dbf730202e5aaf4eb")) {
                googleDriveButton.setVisibility(View.GONE);
                googleDriveLayout.setVisibility(View.GONE);
            }

            if (!integrationsList.contains("5593e83cbf730202e5aaf4fb")) {
                oneDriveButton.setVisibility(View.GONE);
                oneDriveLayout.setVisibility(View.GONE);
            }


            // Start offsets of 50, 80, 110 and 140 ms fade the rows in one after another, 30 ms
            // apart.
            Animation slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(50);
            attachLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(80);
            googleDriveLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(110);
            oneDriveLayout.startAnimation(slideUpAnim);

            slideUpAnim = AnimationUtils.loadAnimation(getAppContext(), R.anim.abc_fade_in);
            slideUpAnim.setStartOffset(140);
            dropBoxLayout.startAnimation(slideUpAnim);

            // Listeners are set again on every opening. setOnClickListener replaces the previous
            // one, so they do not stack.
            attachButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Attach button");
                    // Bucket type 0 is used for the plain attach button; the cloud buttons pass 1,
                    // 2 and 3.
                    selFileBucketType = 0;
                    hideChatAttachView();
                    showAttachmentPopupMenuDialog();
                }
            });
            googleDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Google Drive button");
                    checkConfigOrUploadFileToServer("5593e50dbf730202e5aaf4eb", 1);
                }
            });
            oneDriveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), One Drive button");
                    checkConfigOrUploadFileToServer("5593e83cbf730202e5aaf4fb", 2);
                }
            });
            dropBoxButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo("ChatMessageFragment, onclick(), Drop box button");
                    checkConfigOrUploadFileToServer("55a68a08a83f80f6b6d5c925", 3);
                }
            });

            // Any touch on the panel backdrop closes it and is consumed, so it does not reach the
            // views beneath.
            chatAttachView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideChatAttachView();

                    LogUtility.saveEventClickInfo("ChatMessageFragment, onTouch(), chat attach view");
                    return true;
                }
            });
        }
    }

    private void checkConfigOrUploadFileToServer(String integrationId, int fileBucketType) {
        String title = "", url = "";
        Integration integrationObj = Integration.getIntegrationObj(getAppContext(), integrationId);
        // With no stored Integration, a web page for that service opens instead of the upload
        // menu. The panel closes in both branches.
        if (integrationObj == null) {
            switch (fileBucketType) {
                case 1:
                    title = "Google Drive";
                    url = Integration.constructIntegrationURL(getAppContext(), "googledrive");
                    break;
                case 2:
                    title = "One Drive";
                    url = Integration.constructIntegrationURL(getAppContext(), "onedrive");
                    break;
                case 3:
                    title = "Dropbox";
                    url = Integration.constructIntegrationURL(getAppContext(), "dropbox");
                    break;
                default:
                    break;
            }
            WebActivity.loadWebPageForURL(url, title, getActivity());
            hideChatAttachView();
        } else {
            hideChatAttachView();
            selFileBucketType = fileBucketType;
            showAttachmentPopupMenuDialog();
        }

    }

    private void showChatAttachView() {
        if (chatAttachView != null) {
            // Made visible before the pre-draw listener so the panel gets a non-zero width and
            // height for the scale math.
            chatAttachView.setVisibility(View.VISIBLE);
            childLayout.setVisibility(View.GONE);

            TimeInterpolator sDecelerator = new DecelerateInterpolator();
            final int[] screenLocation = new int[2];
            buttonSend.getLocationOnScreen(screenLocation);
            chatAttachView.getViewTreeObserver().addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Removed first so this setup runs once, on the first frame after the
                            // panel became visible and was measured.
                            chatAttachView.getViewTreeObserver().removeOnPreDrawListener(this);

                            // Start from the send button's position and size
                            final int[] loc = new int[2];
                            chatAttachView.getLocationInWindow(loc);
                            float transX = screenLocation[0] - loc[0];
                            float transY = screenLocation[1] - loc[1];
                            // The start pose covers the send button: the panel is shrunk to the
                            // button's size. Example: a 48x48 button over a 720x480 panel gives
                            // scaleX 0.067 and scaleY 0.1.
                            float scaleX = (float) buttonSend.getWidth() / chatAttachView.getWidth();
                            float scaleY = (float) buttonSend.getHeight() / chatAttachView.getHeight();

                            // Pivot at the top-left corner so scaling does not shift the corner
                            // that the translation places over the button.
                            chatAttachView.setPivotX(0);
                            chatAttachView.setPivotY(0);
                            chatAttachView.setScaleX(scaleX);
                            chatAttachView.setScaleY(scaleY);
                            chatAttachView.setTranslationX(transX);
                            chatAttachView.setTranslationY(transY);

                            // Animate scale and translation to move it into position
                            PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                            PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                            ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(chatAttachView, pvhSX, pvhSY);
                            bounceAnim.setInterpolator(sDecelerator);
                            bounceAnim.setDuration(300);

                            PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
                            PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
                            ObjectAnimator buttonAnim = ObjectAnimator.ofPropertyValuesHolder(chatAttachView, pvhTX, pvhTY);
                            buttonAnim.setDuration(300);

                            bounceAnim.start();
                            buttonAnim.start();

                            // The translation animator marks completion: once the panel is in
                            // place, inflateChatAttachView restores the input row and fades in the
                            // options. Adding the listener after start still works, since the end
                            // arrives on a later frame.
                            buttonAnim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    inflateChatAttachView();
                                }
                            });

                            // Returning true lets this frame draw with the start pose already
                            // applied.
                            return true;
                        }
                    }
            );
        }
    }

    public void hideChatAttachView() {
        if (chatAttachView != null) {
            chatAttachView.setVisibility(View.GONE);
        }
    }

    public boolean isChatAttachViewOpen() {
        if (chatAttachView != null && chatAttachView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    private void setChatBackground(Bitmap bitmap) {
        try {
            if (getActivity() != null) {
                Drawable d = new BitmapDrawable(getActivity().getResources(), bitmap);
                if (d != null) {
                    getActivity().getWindow().setBackgroundDrawable(d);
                }
            }
        } catch (OutOfMemoryError ex) {
            ex.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setChatBackground() {
        ChatBGDAO chatBGDAO = new ChatBGDAO(getAppContext());
        ChatBG chatBG = chatBGDAO.getChatBGInfo(AuthenticatedUser.currentUser().getUserId());
        // Image bytes that are missing, or that BitmapFactory cannot decode, fall back to the
        // default background.
        if (chatBG != null && chatBG.getChatBGImageData() != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(chatBG.getChatBGImageData());
            Bitmap bitmap = BitmapFactory.decodeStream(bais);
            if (bitmap != null) {
                setChatBackground(bitmap);
            } else {
                setDefaultChatBackground();
            }
        } else {
            setDefaultChatBackground();
        }
    }

    private void setDefaultChatBackground() {
        if (getActivity() != null) {
            getActivity().getWindow().setBackgroundDrawableResource(R.drawable.chat_background);
        }
    }

    private boolean canShowMentions(CharSequence text, int start, int before, int count) {
        boolean canShowMentionAt = false;
        boolean canShowMentionStop = false;
        // Mentions exist only in group chats. One-to-one chats return false and leave the panel as
        // it is.
        if (!isGroup()) {
            canShowMentionAt = false;
            return canShowMentionAt;
        }
        if (text != null && text.toString().length() > 0) {
            int pos = text.toString().length() - 1;
            // for get recently input character
            if (pos != -1 && text.charAt(pos) == '@') {
                canShowMentionAt = true;
            }
            if (canShowMentionAt && pos != -1) {

                // A letter or digit right before '@' returns false without touching the panel
                // state, e.g. "me@". This check, like the space and newline ones, only applies
                // when the '@' is at index 2 or later.
                if (pos > 1 && Character.isLetterOrDigit(text.charAt(pos - 1)))
                    return false;
                boolean isSpaceBeforeAt = false;
                if (pos > 1 && text.charAt(pos - 1) == ' ') {
                    isSpaceBeforeAt = true;
                }
                boolean isAtBeforeAt = false;
                if (pos > 0 && text.charAt(pos - 1) == '@') {
                    isAtBeforeAt = true;
                }
                boolean isNewLine = false;
                if (pos > 1 && text.charAt(pos - 1) == '\n') {
                    isNewLine = true;
                }
                int counter = 0;
                for (int i = 0; i <= pos; i++) {

                    char character = text.charAt(i);

                    // When a space or newline sits before the typed '@', scanning ends at the
                    // first '@' in the text, so separators after that point are never checked.
                    if (character == '@' && isSpaceBeforeAt || character == '@' && isNewLine) {
                        break;
                    }
                    if (character == '@') {
                        counter++;
                    }
                    // Precedence groups this as (counter > 1 && no space before '@' && no '@'
                    // before '@') || ',' || ';'. So a comma or semicolon reached before the loop
                    // breaks closes the panel by itself. Example: "a,b @" stops at index 1.
                    if (counter > 1 && !isSpaceBeforeAt && !isAtBeforeAt || character == ',' || character == ';') {
                        canShowMentionStop = true;
                        break;
                    }

                }
            }
            // A stop closes the panel. Otherwise a closed panel opens only when the last character
            // is '@', and an open panel is filtered by the text after the last '@'.
            if (canShowMentionAt && canShowMentionStop) {
                isMentionsOpen = false;
                showOrHideMentionsPanelView(isMentionsOpen);
            } else {
                if (!isMentionsOpen) {
                    isMentionsOpen = canShowMentionAt;
                    showOrHideMentionsPanelView(isMentionsOpen);
                } else {
                    searchUserName(text);
                }
            }
        } else {
            // Null or empty text always closes the panel.
            isMentionsOpen = canShowMentionAt;
            showOrHideMentionsPanelView(canShowMentionAt);
        }
        return canShowMentionAt;
    }

    private void searchUserName(CharSequence text) {
        if (text != null && text.toString().trim().length() > 0) {
            int pos = text.toString().lastIndexOf("@");
            // With no '@', lastIndexOf gives -1 and the whole text becomes the filter. Example:
            // "hi @jo" filters by "jo".
            String nameSearch = text.toString().substring(pos + 1, text.toString().length());
            mentionsPanelView.filterByName(nameSearch);
        }
    }

    private void setupMentionsPanelView(View view) {
        mentionsPanelView = (MentionsPanelView) view.findViewById(R.id.mentionsPanelView);
        mentionsPanelView.onBindData(this.groupId);
        mentionsPanelView.setOnTapListner(new MentionsPanelView.OnTapListener() {
            @Override
            public void onTap(UserInfo userInfo) {
                final StringBuilder sb = new StringBuilder();
                if (userInfo != null) {
                    String oldText = messageEditText.getText().toString();
                    sb.append(oldText);
                    // pos is the character just before the cursor. If it is '@', the name is
                    // appended after the full text. Otherwise everything after the last '@' is
                    // replaced, so "hi @jo" becomes "hi @" plus the name plus ": ".
                    int pos = messageEditText.getSelectionEnd() - 1;
                    int posAt = sb.lastIndexOf("@");
                    if (messageEditText.getText().toString().charAt(pos) == '@') {
                        sb.append(userInfo.name).append(": ");
                    } else if (posAt != -1) {
                        sb.delete(posAt + 1, oldText.length());
                        sb.append(userInfo.name).append(": ");
                    }
                    // Keyed by display name, so two members sharing a name keep only the later
                    // user id. Insertion order is kept by the LinkedHashMap.
                    mentionsMap.put(userInfo.name, userInfo.userId);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isMentionsOpen = false;
                            messageEditText.setText(sb.toString());
                            messageEditText.setSelection(sb.length());
                            mentionsPanelView.resetFilter(groupId);
                            showOrHideMentionsPanelView(false);
                        }
                    });
                }
            }
        });
        mentionsPanelView.setOnFilterListener(new MentionsPanelView.OnFilterListener() {
            @Override
            public void onFilterResult(ArrayList<UserInfo> datas) {
                // An empty match list closes the panel and restores the full member list, so
                // typing past a name that matches no one ends the mention.
                if (datas == null || datas.isEmpty()) {
                    isMentionsOpen = false;
                    mentionsPanelView.resetFilter(groupId);
                    showOrHideMentionsPanelView(false);
                }
            }
        });
    }

    private void showOrHideMentionsPanelView(boolean isShowOrHide) {
        if (mentionsPanelView != null) {
            mentionsPanelView.show(isShowOrHide);
        }
    }

    public boolean isMentionPanelShowing() {
        if (mentionsPanelView != null && mentionsPanelView.getVisibility() == View.VISIBLE) {
            return true;
        } else {
            return false;
        }
    }

    private void removeGroupMemberFromList(Member exitingMember) {
        int index = 0;
        // Breaking right after remove is required, because continuing the for-each over the
        // modified list would throw ConcurrentModificationException. Only the first member with
        // that userId is removed, and no match leaves the list unchanged.
        for (Member m : group.groupMembers) {
            if (TextUtils.equals(m.userId, exitingMember.userId)) {
                group.groupMembers.remove(index);
                break;
            }
            index++;
        }
    }

    private boolean isUpdateActionBarTitle(String otherId) {
        if (isGroup()) {
            // Groups are matched on groupId, one-to-one chats on userId.
            return TextUtils.equals(contact.groupId, otherId);
        } else {
            return TextUtils.equals(contact.userId, otherId);
        }
    }

    private void stopSwipeRefreshing() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
            swipeLayout.destroyDrawingCache();
            swipeLayout.clearAnimation();
        }
    }

    @Override
    public void onRefresh() {
        loadMoreMessagesData();
    }

    private boolean isRunningTask() {
        // A null task, or one that was cancelled, counts as not running.
        if (loadTask != null && !loadTask.isCancelled()) {
            return true;
        } else {
            return false;
        }
    }

    private void cancelLoadMoreTask() {
        // Drops the reference only; cancel is not called on the task.
        loadTask = null;
    }

    public void launchUploadFileActivity(int requestCode, Bundle arguments) {
        try {
            Intent intent = new Intent(getActivity(), UploadFileActivity.class);
            intent.putExtras(arguments);
            startActivityForResult(intent, requestCode);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void resetGroupUnreadCount() {
        if (isGroup()) {
            // Unread counts are reset only for groups.
            chatManager.resetGroupUnreadCountRESTClient(getMessageTarget());
        }
    }

    private void setEditTextFocus(boolean isFocusable) {
        if (isFocusable) {
            // An empty filter array accepts input again, while LengthFilter(0) rejects every
            // inserted character.
            messageEditText.setFilters(new InputFilter[] {});
        } else {
            messageEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(0) });
        }
    }
    
    // Pointer index is taken from the action's pointer bits
    private float getX(MotionEvent v) {
        // Example: action 0x0105 gives pointer index 1, and a single-finger event gives index 0.
        int index = (0xff00 & v.getAction()) >> 8;
        return v.getX(index);
    }

    private float getY(MotionEvent v) {
        int index = (0xff00 & v.getAction()) >> 8;
        return v.getY(index);
    }
    
    private boolean isSlideToCancel(float x, float startedDraggingX) {
        // Cancels when the finger has moved left of the drag start by more than a third of the
        // screen width (integer division). Example: width 1080 gives 360, so dragging from 900 to
        // 500 (400 px) cancels. Moving right never does.
        return dp(startedDraggingX - x) > dp(getResources().getDisplayMetrics().widthPixels / 3);
    }
    
    private void enableOrDisabledViewpagerSwipe(boolean enable) {
        // A detached fragment has no activity, so the call is ignored, as it is when the host is
        // not UserCommunicationActivity.
        if (getActivity() == null) {
        	return;
        }
        if (getActivity() instanceof UserCommunicationActivity) {
            NonSwipableViewPager viewPager = ((UserCommunicationActivity) getActivity()).getViewPager();
            if (viewPager != null) {
                viewPager.setEnabledSwipe(enable);
            }
        }
    }

    public static int dp(float value) {
        // Multiplies by 1, so this only rounds up to the next whole pixel: 359.2 becomes 360.
        return (int)Math.ceil(1 * value);
    }
    
    private void initMicrophoneUI(View rootView) {
        slidingCancelLayout = (LinearLayout) rootView.findViewById(R.id.sliding_cancel_layout);
        mChronometer = (Chronometer) rootView.findViewById(R.id.chronometer);
        buttonMicroPhone = (ImageView) rootView.findViewById(R.id.buttonMicroPhone);
        buttonMessageSendNow = (ImageButton) rootView.findViewById(R.id.buttonSendMessageNow);
        buttonMicroPhone.setOnTouchListener(onTouchMicroPhoneButtonListener);
        slideTextLayout = (LinearLayout) rootView.findViewById(R.id.slideTextLayout);
        microphoneBlinkIv = (ImageButton) rootView.findViewById(R.id.microphone_animated);
        errHoldToRelease = (TextView) rootView.findViewById(R.id.errHoldToRelease);

        buttonMessageSendNow.setOnClickListener(this);
    }
}
