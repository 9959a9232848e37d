/*
 * Shows one post or note (its author, text and reactions) as a list header, lists its comments
 * below, and lets the user send new comments with an emoji panel. Setup follows the lifecycle:
 * onCreateView keeps the inflater, onViewCreated finds the views, inflates the header and builds
 * the emoji popup, and onActivityCreated sets the title and binds the data, which attaches the
 * header and the comment adapter. A new comment is sent as a PostCommentClientEvent. ChatManager
 * reports new comments and likes through the OnPostListener callbacks, which replace the held
 * message and update the list or the reactions on the UI thread.
 */
package com.synomex.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synomex.BaseCompatActivity;
import com.synomex.R;
import com.synomex.adapter.PostCommentAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.emoji.EmojiconGridView;
import com.synomex.emoji.EmojiconsPopup;
import com.synomex.emoji.model.Emojicon;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.PostComment;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.PostCommentClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.BezelImageView;
import com.synomex.widgets.ReactionLayout;

public class PostOrNoteFragment extends BasePostFragment
        implements View.OnClickListener,
        ChatManager.OnPostListener {

    public static final String TAG = PostOrNoteFragment.class.getSimpleName();
    private EditText commentEditText;
    private ImageButton commentSendButton;
    private ListView listViewPostComments;
    private AsyncImageLoader asyncImageLoader;
    ChatManager chatManager;
    private ReactionLayout addLikeEmoji;
    private TextView tvMessage;
    private TextView tvLike;
    private TextView tvComment;
    private TextView post_sender_text_view;
    private TextView msg_time_text_view;
    private ImageView profileImage;
    private TextView textViewEdit;
    private LinearLayout layoutLikeAndComment;
    private LinearLayout commentTypeLayout;
    private PostCommentAdapter mPostCommentAdapter;
    private EmojiconsPopup popup;
    private ImageButton buttonEmoji;
    /**
     * Inflated in initView and filled in initHeaderListView, but added to the list only when
     * bindData runs with a non-empty message id.
     */
    View headerView;
    /**
     * Kept from onCreateView because initView needs it to inflate the header, and initView runs
     * later from onViewCreated.
     */
    LayoutInflater inflater;

    public static PostOrNoteFragment newInstance(Bundle bundle) {
        PostOrNoteFragment fragment = new PostOrNoteFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener is registered here and cleared in onDestroy, so callbacks can arrive while
        // the fragment is not shown. The callbacks check isVisible themselves.
        chatManager = ChatManager.getInstance(getAppContext());
        chatManager.setOnPostListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The touch listener is installed on each resume.
        setEditTextOnTouchLister();
    }

    @Override
    public void onPause() {
        // Dismissed before pausing so the emoji panel does not stay open while the fragment is not
        // in the foreground.
        hideEmojiPopup();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (chatManager != null) {
            // Clears this fragment as the ChatManager listener so it is not called back after it
            // is destroyed.
            chatManager.setOnPostListener(null);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        return inflater.inflate(R.layout.fragment_post_or_note, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: initView inflates headerView, and initHeaderListView then reads its
        // children. If this order were reversed, every header view would stay null.
        initView(view);
        initHeaderListView();
        initEmojiIconsPopup(view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle();
        // runOnUiThread runs the task at once when it is called on the main thread, as lifecycle
        // callbacks are. So bindData has finished before the keypad check below.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bindData();
            }
        });

        // The flag on the shared ChatManager is reset before use, so only this opening of the
        // screen triggers it. The click goes through onClick's comment case, which opens the
        // keyboard and focuses the comment box.
        if (chatManager.canOpenKeypad) {
            chatManager.canOpenKeypad = false;
            tvComment.performClick();
        }

    }

    @Override
    public void initView(View view) {
        listViewPostComments = (ListView) view.findViewById(R.id.listViewPostComments);
        commentTypeLayout = (LinearLayout) view.findViewById(R.id.comment_type_layout);
        commentSendButton = (ImageButton) view.findViewById(R.id.button_send_comment);
        commentEditText = (EditText) view.findViewById(R.id.comment_edit_text);
        buttonEmoji = (ImageButton) view.findViewById(R.id.emoji_btn);
        buttonEmoji.setOnClickListener(this);
        commentSendButton.setOnClickListener(this);

        headerView = inflater.inflate(R.layout.post_note_list_header, listViewPostComments, false);
    }

    private void initHeaderListView() {
        if (headerView != null) {
            tvMessage = (TextView) headerView.findViewById(R.id.tv_message);
            tvLike = (TextView) headerView.findViewById(R.id.tvLikes);
            tvComment = (TextView) headerView.findViewById(R.id.tvComments);
            post_sender_text_view = (TextView) headerView.findViewById(R.id.profile_name_text_view);
            msg_time_text_view = (TextView) headerView.findViewById(R.id.msg_time_text_view);
            profileImage = (BezelImageView) headerView.findViewById(R.id.profile_pic_img_view);
            textViewEdit = (TextView) headerView.findViewById(R.id.textViewEdit);
            layoutLikeAndComment = (LinearLayout) headerView.findViewById(R.id.layoutLikeAndComment);
            tvLike.setOnClickListener(this);
            tvComment.setOnClickListener(this);
            textViewEdit.setOnClickListener(this);
            addLikeEmoji = (ReactionLayout) headerView.findViewById(R.id.addLikeEmoji);
            tvMessage.setTypeface(TypefaceUtils.getRobotoRegularTypeface(getAppContext()));
            asyncImageLoader = new AsyncImageLoader(getActivity());
        }
    }

    private void setListAdapter() {
        mPostCommentAdapter = new PostCommentAdapter(getActivity(), messageId);
        // The header is added before setAdapter because older ListView versions reject
        // addHeaderView once an adapter is set. The false argument makes the header not
        // selectable.
        listViewPostComments.addHeaderView(headerView, null, false);
        listViewPostComments.setAdapter(mPostCommentAdapter);
    }

    private void setTitle() {
        // Type 8 is titled as a post and type 9 as a note. Any other type leaves the action bar
        // title unchanged.
        if (messageType == 8) {
            ((BaseCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_post);
        } else if (messageType == 9) {
            ((BaseCompatActivity) getActivity()).getSupportActionBar().setTitle(R.string.label_note);
        }
    }

    /**
     * Post mode shows the like/comment row and the comment input, hides the edit label, and then
     * binds the reactions.
     */
    private void postUiVisible() {
        layoutLikeAndComment.setVisibility(View.VISIBLE);
        commentTypeLayout.setVisibility(View.VISIBLE);
        textViewEdit.setVisibility(View.GONE);

        loadReactions();
    }

    private void loadReactions() {
        // bindView is skipped while no message is held. onDidLikesAdded calls this method again
        // once a message arrives.
        if (message != null) {
            addLikeEmoji.bindView(message, null);
        }
    }

    /**
     * Note mode shows only the edit label and hides all comment and reaction controls.
     */
    private void noteUiVisible() {
        textViewEdit.setVisibility(View.VISIBLE);
        layoutLikeAndComment.setVisibility(View.GONE);
        commentTypeLayout.setVisibility(View.GONE);
    }

    private void bindData() {

        // With an empty messageId nothing is bound: the header is not filled and neither the
        // header nor the adapter is attached. Type 8 or 9 picks the layout mode. Other types keep
        // the default visibility but are still bound.
        if (!TextUtils.isEmpty(messageId)) {
            if (messageType == 8) {
                postUiVisible();
            } else if (messageType == 9) {
                noteUiVisible();
            }
            UserInfo userInfo = UserInfo.getUserInfoByTarget(senderUserId);
            // An unknown sender gets an empty UserInfo, so the field reads below do not fail on
            // null.
            if (userInfo == null) {
                userInfo = new UserInfo();
            }
            String name = userInfo.name;
            String profileThumbURL = userInfo.profileThumbURL;

            // The message content is rendered as HTML.
            tvMessage.setText(Utility.fromHtml(Utility.getValidString(messageContent).toString()));

            post_sender_text_view.setText(Utility.getValidString(name).toString());
            msg_time_text_view.setText(messageReceviedDate);

            asyncImageLoader.displayImage(profileThumbURL, name, profileImage);

            setListAdapter();
        }
    }

    private void setEditTextOnTouchLister() {
        commentEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the press reacts. Returning false lets the EditText still handle the touch.
                // ALWAYS_SCROLL keeps the list scrolled to the newest rows when the data changes,
                // and the emoji panel is closed in favour of the keyboard.
                if ((event.getAction() == MotionEvent.ACTION_DOWN)) {
                    listViewPostComments.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
                    hideEmojiPopup();
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emoji_btn:
                showEmojiPopup();
                break;
            // sendPostComment reads the text first, so clearing happens only after the comment has
            // been built from it.
            case R.id.button_send_comment:
                LogUtility.saveEventClickInfo("PostOrNoteFragment, onClick(), button send comment");
                sendPostComment();
                commentEditText.setText("");
                break;
            // The edit label only logs the click.
            case R.id.textViewEdit:
                LogUtility.saveEventClickInfo("PostOrNoteFragment, onClick(), edit");
                break;
            case R.id.tvLikes:
                LogUtility.saveEventClickInfo("PostOrNoteFragment, onClick(), Like view");
                // Reactions are chosen through ChatManager's popup for the held message.
                chatManager.showEmojiPopupDialog(getView(), message);
                break;
            case R.id.tvComments:
                LogUtility.saveEventClickInfo("PostOrNoteFragment, onClick(), comment view");
                // This case is also reached from onActivityCreated through performClick.
                Utility.toggleSoftKeyboard(getActivity(), 0, 0);
                commentEditText.requestFocus();
                break;
        }
    }

    /**
     * Each comment gets a random UUID as its id and the current time. The comment is attached to
     * the held message, stamped with the current user and action 2, and the whole message is sent.
     * The id is what onDidCommentsAdded uses to skip a comment the adapter already holds.
     */
    private void sendPostComment() {
        String comment = commentEditText.getText().toString();

        // Empty text sends nothing.
        if (!Utility.isEmpty(comment)) {
            PostComment postComment = new PostComment();
            postComment.setComment(comment);
            postComment.setMessageId(messageId);
            postComment.setSenderId(AuthenticatedUser.currentUser().getUserId());
            postComment.setCreationTime(SynomexHelper.getCurrentDateTimeInMS());
            postComment.setCommentId(Utility.getRandomUUID());

            message.setPostComment(postComment);
            message.setUpdatedBy(AuthenticatedUser.currentUser().getUserId());
            message.setAddedAction(2);
            sendPostComment(message);
        }
    }

    /**
     * The network is checked before the event is created. Without a connection only a message is
     * shown and nothing is sent. Any exception is caught and printed only.
     */
    private void sendPostComment(Message message) {
        try {
            if (message.getPostComment() != null) {
                if (!Utility.isNetworkAvailable(getAppContext())) {
                    Utility.showMessage(getAppContext(), R.string.network_connection_unavailable);
                } else {
                    PostCommentClientEvent postCommentClientEvent = new PostCommentClientEvent(getAppContext(), message);
                    // The result listener does nothing. In this class, comments reach the list
                    // only through onDidCommentsAdded.
                    postCommentClientEvent.setListener(new IWebSocketClientEvent() {
                        @Override
                        public void onFinish(com.synomex.model.Error error, Object process,
                                             WebSocketClientEvent socketClientEvent) {
                        }
                    });
                    postCommentClientEvent.fire();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onDidCommentsAdded(Message message, final PostComment postComment) {
        if (isVisible()) {
            if (message != null && (this.message == null || this.message.getMessageId().equals(message.getMessageId()))) {
                this.message = message;
                broadcastIntent(message);
                // Adapter work is posted to the main thread. A comment whose commentId is already
                // a key in the adapter's map is not added again. A null map counts as having no
                // duplicates.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (postComment != null && mPostCommentAdapter != null) {
                                UserInfo userInfo = UserInfo.getUserInfoByTarget(postComment.getSenderId());
                                if (userInfo == null) {
                                    userInfo = new UserInfo();
                                }

                                postComment.setUserInfo(userInfo);

                                if (mPostCommentAdapter.getPostCommentMap() == null
                                        || !mPostCommentAdapter.getPostCommentMap().containsKey(postComment.getCommentId())) {
                                    mPostCommentAdapter.addItem(postComment);
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends a broadcast that carries only the message id. It is sent after each accepted comment
     * or like update.
     */
    private void broadcastIntent(Message message) {
        Intent intent = new Intent();
        intent.setAction("${applicationId}.POST_COMMENT_LIKE_ADDED");
        intent.putExtra("messageId", message.getMessageId());
        getActivity().sendBroadcast(intent);
    }

    @Override
    public void onDidLikesAdded(Message message) {
        if (isVisible()) {
            if (message != null && (this.message == null || this.message.getMessageId().equals(message.getMessageId()))) {
                this.message = message;
                broadcastIntent(message);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadReactions();
                    }
                });
            }
        }
    }

    private void hideEmojiPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    /**
     * Acts as a toggle: if the popup is showing or was never created, it is dismissed. If it is
     * hidden and the keyboard is open, the popup is shown at once. Otherwise the comment box is
     * focused, the popup is set pending and the keyboard is requested. In both cases the button
     * shows a keyboard icon until the dismiss listener restores the emoji icon.
     */
    private void showEmojiPopup() {
        if (popup != null && !popup.isShowing()) {
            if (popup.isKeyBoardOpen()) {
                popup.showAtBottom();
                EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
            } else {
                commentEditText.setFocusableInTouchMode(true);
                commentEditText.requestFocus();
                popup.showAtBottomPending();
                final InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(commentEditText, InputMethodManager.SHOW_IMPLICIT);
                EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
            }
        } else {
            hideEmojiPopup();
        }
    }

    private void initEmojiIconsPopup(View rootView) {
        if (rootView != null) {
            // The popup is anchored to the fragment's root view and sized to the soft keyboard.
            popup = new EmojiconsPopup(rootView, getActivity(), true);
            popup.setSizeForSoftKeyboard();
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_insert_emoji_icon_gyay_24dp);
                }
            });

            popup.setOnSoftKeyboardOpenCloseListener(new EmojiconsPopup.OnSoftKeyboardOpenCloseListener() {
                @Override
                public void onKeyboardOpen(int keyBoardHeight) {
                }

                @Override
                public void onKeyboardClose() {
                    hideEmojiPopup();
                }
            });

            popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {
                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    if (commentEditText == null || emojicon == null) {
                        return;
                    }

                    // The selection may be reversed, so min and max order it. For example, a
                    // selection of 3..1 replaces characters 1 to 3, and a caret at 2 (start = end
                    // = 2) inserts at 2. A negative start means there is no selection, so the
                    // emoji is appended.
                    int start = commentEditText.getSelectionStart();
                    int end = commentEditText.getSelectionEnd();
                    if (start < 0) {
                        commentEditText.append(emojicon.getEmoji());
                    } else {
                        commentEditText.getText().replace(Math.min(start, end),
                                Math.max(start, end), emojicon.getEmoji(), 0,
                                emojicon.getEmoji().length());
                    }
                }
            });
            popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {
                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    // Dispatches a synthetic KEYCODE_DEL key-down (action 0 is ACTION_DOWN) marked
                    // as a soft-keyboard key, so the EditText deletes as its own backspace would.
                    KeyEvent event = new KeyEvent(
                            0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    commentEditText.dispatchKeyEvent(event);
                }
            });
        }
    }
}
