package com.synomex.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.TimeInterpolator;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.method.TextKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SearchView;
import com.synomex.App;
import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.WebAppActivity;
import com.synomex.adapter.MessageAdapterRv;
import com.synomex.backgroundtask.NotifyingAsyncQueryHandler;
import com.synomex.delegate.IDrawerCallBack;
import com.synomex.delegate.IMessageResendDelegate;
import com.synomex.delegate.IRotationChangeCallback;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.emoji.EmojiconGridView;
import com.synomex.emoji.EmojiconsPopup;
import com.synomex.emoji.model.Emojicon;
import com.synomex.model.Group;
import com.synomex.model.Member;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.socketio.SocketIOFactory;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.CustomLinearLayoutManager;
import com.synomex.widgets.DividerItemDecoration;
import com.synomex.widgets.IntegrationCommandsListView;

import io.socket.client.Ack;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatMessageFragment extends BaseFragment implements View.OnClickListener, SocketIOFactory.SocketIOListener,
        IDrawerCallBack, SearchView.OnQueryTextListener, AdapterView.OnItemClickListener, IWebSocketClientEvent,
        IRotationChangeCallback, ChatManager.OnChatListener, NotifyingAsyncQueryHandler.AsyncQueryListener,
        SwipeRefreshLayout.OnRefreshListener, IMessageResendDelegate {
    //recycleView
    private RecyclerView chatMsgList;
    private EditText messageEditText;

    private ImageButton buttonSend, buttonScrollBottom, buttonEmoji, buttonMessageSendNow;
    private ImageView buttonMicroPhone;
   
    private ImageButton buttonBeeps;
    private boolean isIntegrationViewOpen;
    private EmojiconsPopup popup;
    private String userId;
    private String groupId;
    private Group group;
    private UserInfo contact;
    private ChatManager chatManager;


    /**
     * Every message currently in the adapter, keyed by messageId. All loaders consult it to drop
     * duplicates, so entries must be removed here whenever the adapter deletes a message.
     */
    private Hashtable<String, com.synomex.model.Message> addedMessages;
    private SwipeRefreshLayout swipeLayout;

    //rv
    private MessageAdapterRv messageAdapter;

    private Set<String> grpMemberSet = new HashSet<>();

    /**
     * Maps a mention name to a userId and keeps insertion order. A repeated name keeps a single
     * entry holding the last userId.
     */
    private HashMap<String, String> mentionsMap = new LinkedHashMap<>();

    private FrameLayout frameLayout;


    /**
     * show group members on chat header subtitle if it is available
     */
    private void showGroupMembersOnChatHeaderSubTitle() {
        try {
            // The subtitle is set only while the fragment is attached and visible, and only for
            // private groups. An empty member list leaves the current subtitle unchanged.
            if (getActivity() != null && isVisible() && group != null && !group.isPublic) {
                String subStr = group.getGroupMemberNameList();
                if (!TextUtils.isEmpty(subStr)) {
                    setActionBarSubTitle(subStr);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadGroupMemberSet() {
        // Only private groups fill the set. Each userId is stored once, however often this runs.
        if (group != null && !group.isPublic && group.groupMembers != null) {
            for (Member member : group.groupMembers) {
                if (!grpMemberSet.contains(member.userId)) {
                    grpMemberSet.add(member.userId);
                }
            }
        }
    }

    /**
     * set up the message recycler view
     */
    private void setupRecycleView() {
        //content may change the layout size of the RecyclerView
        chatMsgList.setHasFixedSize(false);

        CustomLinearLayoutManager linearLayoutManager = new CustomLinearLayoutManager(getActivity());
        // Stacking from the end with normal order fills the list from the bottom, so the newest
        // message, last in the adapter, sits next to the input.
        linearLayoutManager.setStackFromEnd(true);
        linearLayoutManager.setReverseLayout(false);

        chatMsgList.setLayoutManager(linearLayoutManager);
        chatMsgList.setItemAnimator(new DefaultItemAnimator());
        chatMsgList.addItemDecoration(new DividerItemDecoration((int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.margin_bottom)));
        messageAdapter = new MessageAdapterRv(getActivity(), new ArrayList<>());

        setListAdapter();
        chatMsgList.addOnLayoutChangeListener(onLayoutChangeListener);
    }

    /**
     * populate message list from cursor data
     *
     * @param cursor
     * @param closeCursor
     */
    public ArrayList<com.synomex.model.Message> getMessageListFromCursor(final Cursor cursor, final boolean closeCursor) {
        ArrayList<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                com.synomex.model.Message message;
                do {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    String messageId = values.getAsString("messageId");
                    // Rows already in addedMessages are skipped, so reloading an overlapping page
                    // never adds duplicates. A null id is skipped too, because Hashtable rejects
                    // null keys.
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromContentValues(getActivity(), values);
                        // A type of -1 marks a message that must not be shown; it is neither
                        // listed nor recorded as added.
                        if (message != null && message.getType() != -1) {
                            // Each row goes to the front, so the list comes out in reverse cursor
                            // order. For example, cursor rows A, B, C give [C, B, A].
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // The cursor is closed only when closeCursor is true; otherwise the caller still owns
            // it and must close it.
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * populate message list from cursor data
     *
     * @param cursor
     * @param closeCursor
     */
    public ArrayList<com.synomex.model.Message> getMessageListFromCursorV2(final Cursor cursor, final boolean closeCursor) {
        ArrayList<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (cursor != null && cursor.moveToFirst()) {
                com.synomex.model.Message message;
                do {
                    // This reads columns straight from the cursor instead of copying each row into
                    // ContentValues first. Dedup, ordering and cursor ownership are the same as in
                    // getMessageListFromCursor.
                    final String messageId = cursor.getString(cursor.getColumnIndex("messageId"));
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromCursorV2(getActivity(), cursor);
                        if (message != null && message.getType() != -1) {
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (cursor != null && closeCursor) {
                cursor.close();
            }
        }
        return messages;
    }

    /**
     * populate message list from content values
     *
     * @param allValues
     */
    private List<com.synomex.model.Message> populateMessageListFromContentValue(ArrayList<ContentValues> allValues) {
        List<com.synomex.model.Message> messages = new ArrayList<>();
        try {
            if (allValues != null && !allValues.isEmpty()) {
                com.synomex.model.Message message;
                for (ContentValues values : allValues) {
                    String messageId = values.getAsString("messageId");
                    if (messageId != null && !addedMessages.keySet().contains(messageId)) {
                        message = com.synomex.model.Message.getMessageFromContentValues(getActivity(), values);
                        if (message != null && message.getType() != -1) {
                            // As with the cursor loaders, each value goes to the front, so the
                            // input order is reversed, and ids already in addedMessages are
                            // skipped.
                            messages.add(0, message);
                            addedMessages.put(message.messageId, message);
                        }
                    }
                }
            } else {
                chatMsgList.setAdapter(messageAdapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            LogUtility.printErrorMessage("ChatMessageFragment", e);
        }
        return messages;
    }

    private void sendMessage() {
        String msgText = messageEditText.getText().toString();
        sendMessage(msgText);
    }

    /**
     * remove unread message strip from adapter list
     */
    private void removeUnreadMessageStripFromList() {
        try {
            // The unread strip is stored under a fixed key. It is dropped from both the map and
            // the adapter so the two stay in step.
            if (addedMessages.containsKey("1234567890")) {
                final com.synomex.model.Message existingMsg = addedMessages.get("1234567890");
                if (existingMsg != null) {
                    addedMessages.remove(existingMsg.getMessageId());
                    messageAdapter.deleteMessage(existingMsg);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void sendMessage(String msgText) {
        com.synomex.model.Message message = chatManager.makeNewMessageObjForText(msgText,
                isGroup() ? groupId : userId, isGroup());
        if (message != null) {
            // Mentions are set before the message is added to the list, so the shown item and the
            // saved row carry the same data. With no mentions the field is left unset.
            if (mentionsMap.size() > 0) {
                message.setMentions(generateMentionsJSONArrayString());
            }

            // The message is shown and the editor cleared before the save, so the user sees it at
            // once.
            addMessageToList(message);
            clearMessageEditor();

            // The row id returned by save is stored on the message before any send path runs, so
            // each path sees the saved id.
            int msgId = message.save(getAppContext());
            message.setId(msgId);

            // A leading "/" marks a command and goes over REST. Otherwise the message is sent and
            // read at once for a contact where isJarvisUser is true, or queued for everyone else.
            if (msgText.startsWith("/")) {
                chatManager.sendMessageViaREST(message);
            }
            else if (contact.isJarvisUser()) {
                chatManager.sendMessage(message);
                chatManager.sendOrReadJarvisMessage(message, 3);
            } else {
                chatManager.addMessageQueue(message);
            }
        }
    }

    /**
     * Same routing as sendMessage(String), but the save and send run off the main thread and do
     * not touch the list or the editor.
     */
    private void saveSendMessageAsycTaskMethod(final com.synomex.model.Message message) {
        new AsyncTask<com.synomex.model.Message, Void, Void>() {

            @Override
            protected Void doInBackground(com.synomex.model.Message... messages) {
                try {
                    com.synomex.model.Message message = messages[0];
                    int msgId = message.save(getAppContext());
                    message.setId(msgId);
                    // Without text, msgStr stays empty, so messages with no text never take the
                    // REST command path.
                    String msgStr = "";
                    if (message.getMessageText() != null && !TextUtils.isEmpty(message.getMessageText().getMsgData())) {
                        msgStr = message.getMessageText().getMsgData();
                    }
                    if (!TextUtils.isEmpty(msgStr) && msgStr.startsWith("/")) {
                        chatManager.sendMessageViaREST(message);
                    }
                    else if (contact.isJarvisUser()) {
                        chatManager.sendMessage(message);
                        chatManager.sendOrReadJarvisMessage(message, 3);
                    } else {
                        chatManager.addMessageQueue(message);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.execute(message);
    }

    private void clearMessageEditor() {
        if (messageEditText.length() > 0) {
            // Unlike Editable.clear(), this also resets key-listener state such as autocap and
            // multitap, so the next message starts fresh.
            TextKeyListener.clear(messageEditText.getText());
        }
    }

    private String generateMentionsJSONArrayString() {
        JSONArray mentionJSArray = new JSONArray();
        try {
            // Array order follows the order the mentions were added. For example, {name1 -> u1}
            // gives [{"name":"name1","userId":"u1"}].
            for (Map.Entry<String, String> entry : mentionsMap.entrySet()) {
                JSONObject mentionJSObj = new JSONObject();
                mentionJSObj.put("name", entry.getKey());
                mentionJSObj.put("userId", entry.getValue());
                mentionJSArray.put(mentionJSObj);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return mentionJSArray.toString();
    }

    /**
     * update send button visibility
     *
     * @param isShow
     */
    private void updateSendButton(boolean isShow) {
        int visibilityFlag = isShow ? View.VISIBLE : View.GONE;
        // Visibility of the send-now button is the reference state, so repeated calls with the
        // same flag change nothing.
        if (buttonMessageSendNow.getVisibility() != visibilityFlag) {
            // The microphone and the send-now button are never visible together; buttonSend shows
            // only while send-now is hidden.
            buttonMicroPhone.setVisibility(isShow ? View.GONE : View.VISIBLE);

            buttonMessageSendNow.setVisibility(isShow ? View.VISIBLE : View.GONE);
            buttonSend.setVisibility(!isShow ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * hide the keyboard and show the attach view or the attachment menu
     */
    private void performSendButtonAction() {
        if (buttonSend != null) {
            Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());

            // The keyboard is hidden first so the attach view or menu is not covered by it.
            if (isIntegrationInstalled()) {
                showChatAttachView();
            } else {
                showAttachmentPopupMenuDialog();
            }

            LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), " +
                    buttonSend.getTag().toString().equalsIgnoreCase("send")
            );
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {
            case R.id.customActionBarLayoutId: {
                Bundle bundle = new Bundle();
                bundle.putParcelable("extra_user_details", contact);
                if (getActivity() instanceof UserCommunicationActivity) {

                    if(Utility.isGWCC() && contact != null && !contact.isGroup()) {
                        //GWCC Contact Profile Page
                        WebAppActivity.loadWebPageForURLProfileViewGWCC(getActivity(), Utility.getResString(R.string.profile),
                                contact,  false, false);
                    }else {
                        ((UserCommunicationActivity) getActivity()).launchViewContactActivity(bundle);
                    }
                }

                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), "
                        + (contact != null && contact.isGroup() ? "Call GroupInfoFragment" : "Call ContactInfoFragment"));
                break;
            }
            case R.id.buttonScrollBottom: {
                scrollToBottom();
                break;
            }
            case R.id.buttonBeeps: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Button b");

                // Pull-to-refresh is turned off while the integration list is open, so a drag
                // inside the list does not trigger a reload.
                swipeLayout.setEnabled(false);
                Utility.hideSoftKeyboard(getActivity(), messageEditText.getWindowToken());
                messageEditText.clearFocus();
                isIntegrationViewOpen = true;
                frameLayout.setVisibility(View.VISIBLE);

                final IntegrationCommandsListView listView = new IntegrationCommandsListView(getActivity(),
                        onCommandClickListener);

                frameLayout.removeAllViews();
                frameLayout.addView(listView);
                // The list stays transparent until the move animation ends, so it is not drawn
                // squashed while the frame grows.
                listView.setAlpha(0f);
                listView.setVisibility(View.VISIBLE);
                TimeInterpolator sDecelerator = new DecelerateInterpolator();

                final int[] screenLocation = new int[2];
                v.getLocationOnScreen(screenLocation);

                // Before the view is drawn, animate it from the button's position and size
                frameLayout.getViewTreeObserver()
                        .addOnPreDrawListener(
                                new ViewTreeObserver.OnPreDrawListener() {
                                    public boolean onPreDraw() {
                                        // The listener is removed first so the setup runs only
                                        // once, on the first draw after layout, when the sizes
                                        // below are known.
                                        frameLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                                        // Get the start location on the window (not in the whole screen).
                                        int[] locationInWindow = new int[2];
                                        frameLayout.getLocationInWindow(locationInWindow);

                                        float deltaX = screenLocation[0] - locationInWindow[0];
                                        float deltaY = screenLocation[1] - locationInWindow[1];
                                        // The frame starts at the button's size. For example, a
                                        // 48x48 button and a 480x240 frame give a scale of 0.1 by
                                        // 0.2.
                                        float scaleX = (float) buttonBeeps.getWidth()
                                                / frameLayout.getWidth();
                                        float scaleY = (float) buttonBeeps.getHeight()
                                                / frameLayout.getHeight();

                                        // A top-left pivot keeps the scaled frame anchored at the
                                        // translated corner, so it grows out from the button.
                                        frameLayout.setPivotX(0);
                                        frameLayout.setPivotY(0);
                                        frameLayout.setScaleX(scaleX);
                                        frameLayout.setScaleY(scaleY);
                                        frameLayout.setTranslationX(deltaX);
                                        frameLayout.setTranslationY(deltaY);

                                        PropertyValuesHolder pvhSX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
                                        PropertyValuesHolder pvhSY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
                                        ObjectAnimator bounceAnim = ObjectAnimator.ofPropertyValuesHolder(frameLayout,
                                                pvhSX, pvhSY);
                                        bounceAnim.setInterpolator(sDecelerator);
                                        bounceAnim.setDuration(300);

                                        PropertyValuesHolder pvhTX = PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f);
                                        PropertyValuesHolder pvhTY = PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, 0f);
                                        ObjectAnimator moveAnim = ObjectAnimator.ofPropertyValuesHolder(frameLayout, pvhTX, pvhTY);
                                        moveAnim.setDuration(300);

                                        bounceAnim.start();
                                        moveAnim.start();

                                        moveAnim.addListener(new AnimatorListenerAdapter() {
                                            @Override
                                            public void onAnimationEnd(Animator animation) {
                                                listView.setAlpha(1f);
                                            }
                                        });
                                        // Returning true lets this frame be drawn with the start
                                        // transform already applied.
                                        return true;
                                    }
                                });
            }
            break;
            case R.id.emoji_btn:
                if (popup != null) {
                    if (!popup.isShowing()) {
                        //If keyboard is visible, simply show the emoji popup
                        if (popup.isKeyBoardOpen()) {
                            popup.showAtBottom();
                            EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
                        }
                        //else, open the text keyboard first and immediately after that show the emoji popup
                        else {
                            // The editor must hold focus before the soft keyboard can be requested
                            // for it. The popup is marked pending so it waits for the keyboard.
                            messageEditText.setFocusableInTouchMode(true);
                            messageEditText.requestFocus();
                            popup.showAtBottomPending();
                            final InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            inputMethodManager.showSoftInput(messageEditText, InputMethodManager.SHOW_IMPLICIT);
                            EmojiconsPopup.changeEmojiKeyboardIcon(buttonEmoji, R.drawable.ic_keyboard_black_24dp);
                        }
                    } else {
                        hideEmojiPopup();
                    }
                }
                break;
            case R.id.buttonSendMessage: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Send button");
                performSendButtonAction();
            }
            break;
            case R.id.buttonSendMessageNow: {
                LogUtility.saveEventClickInfo("ChatMessageFragment, onClick(), Send button now");

                sendMessage();
            }
            break;
        }
    }

    private void scrollToBottom() {
        try {
            // The last adapter index is the newest message; the bubble count is reset to 0 after
            // the jump.
            chatMsgList.scrollToPosition(messageAdapter.getItemCount() - 1);
            showOrHideBubbleOnScrollButtonView(0);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * hide the emoji popup, if it is showing
     */
    private void hideEmojiPopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }


    private void initEmojiIconsPopup(View v) {
        if (v != null) {
            popup = new EmojiconsPopup(v, getActivity(), true);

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
                    // The emoji popup sits on top of the keyboard area, so it is dismissed
                    // whenever the keyboard closes.
                    hideEmojiPopup();
                }
            });

            popup.setOnEmojiconClickedListener(new EmojiconGridView.OnEmojiconClickedListener() {

                @Override
                public void onEmojiconClicked(Emojicon emojicon) {
                    if (messageEditText == null || emojicon == null) {
                        return;
                    }

                    int start = messageEditText.getSelectionStart();
                    int end = messageEditText.getSelectionEnd();
                    // A negative start means there is no cursor, so the emoji is appended at the
                    // end.
                    if (start < 0) {
                        messageEditText.append(emojicon.getEmoji());
                    } else {
                        // Start can exceed end after a backward selection, so min and max order
                        // the range before the selected text is replaced.
                        messageEditText.getText().replace(Math.min(start, end),
                                Math.max(start, end), emojicon.getEmoji(), 0,
                                emojicon.getEmoji().length());
                    }
                }
            });

            popup.setOnEmojiconBackspaceClickedListener(new EmojiconsPopup.OnEmojiconBackspaceClickedListener() {

                @Override
                public void onEmojiconBackspaceClicked(View v) {
                    // A synthetic DEL key event lets the editor delete exactly as a soft keyboard
                    // backspace would, including over a selection.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0,
                            KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    messageEditText.dispatchKeyEvent(event);
                }
            });
        }
    }







    @Override
    public void onHandleEvent(String event, Ack ack, Object... arg2) {
        // All socket events are handed to ChatManager unchanged, along with their ack.
        chatManager.handleEvent(event, ack, arg2);
    }

  }
