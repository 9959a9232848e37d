/*
 * Shows a screen for writing a new post or note, or for viewing and editing an existing note, with
 * a web-based rich text editor and a read-only preview. The type and the starting view-or-edit
 * flag come from the fragment arguments and pick the title, the menu items and what the menu
 * actions do. The flag isEditVisible is true in view mode, where the editor and its toolbar are
 * hidden and the preview is shown. The edit button switches to edit mode. The next action sends
 * new content either to a recipient picker or straight through ChatManager. The send action saves
 * an edited note, and in both cases the activity then finishes.
 */
package com.synomex.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cp.colorpicker.ColorPickerDialog;
import com.github.clans.fab.FloatingActionButton;
import com.synomex.BaseCompatActivity;
import com.synomex.R;
import com.synomex.SendToCompActivity;
import com.synomex.constant.AppConstant;
import com.synomex.model.Message;
import com.synomex.model.MessageText;
import com.synomex.model.UserInfo;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.wasabeef.richeditor.RichEditor;

public class NewPostOrNoteMessageFragment extends BasePostFragment {
    public static final String TAG = "NewPostOrNoteMessageFragment";
    /**
     * Values for the "extra_type" argument, which loadBundle copies into type.
     */
    public static final int NEW_POST = 1;
    public static final int NEW_NOTE = 2;
    public static final int EDIT_NOTE = 3;
    private int type;
    private UserInfo userInfo;
    private LinearLayout richLayout;
    private HorizontalScrollView editScrollView;
    /**
     * True means view mode: preview shown, editor hidden and disabled. It is read from the
     * arguments, then overridden by saved state, and cleared by the edit button.
     */
    private boolean isEditVisible;
    private FrameLayout viewPostOrNoteLayout;
    private RichEditor edtPostOrNote;
    /**
     * Reassigned each time showInsertLinkDialog builds a dialog, so they always refer to the most
     * recent dialog's fields.
     */
    EditText linktitle, linkurl;
    AlertDialog.Builder builder;
    /**
     * Starting value for the colour picker. onOk never writes back to it because its parameter
     * shadows this field, so every picker opens at this value.
     */
    int color = 0xFFFFFF00; // initial color

    private LinearLayout editLayout;
    private FloatingActionButton fabButtonEditNote;
    TextView et_ViewPostorNote;
    /**
     * Kept from onCreateOptionsMenu so the edit button can show the send item later; it stays null
     * until the menu is created.
     */
    Menu menu;
    /**
     * Static, so its entries outlive any single fragment instance. ArrayList.remove(Object) drops
     * only the first matching entry.
     */
    public static ArrayList<RichEditor.Type> commandList = new ArrayList<>();

    public static NewPostOrNoteMessageFragment newInstance(Bundle bundle) {
        NewPostOrNoteMessageFragment fragment = new NewPostOrNoteMessageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are read first so that saved state, when present, can override the starting
        // isEditVisible.
        loadBundle();
        if (savedInstanceState != null) {
            isEditVisible = savedInstanceState.getBoolean("isEditVisible", isEditVisible);
        }
        // View mode starts with the keyboard hidden; edit mode asks for it to be shown at once.
        getActivity().getWindow().setSoftInputMode(isEditVisible ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN : WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_edit_note_or_post_fragment, container, false);
        // initView must run before setEditButtonVisibility because it assigns the views and
        // creates the editor that the visibility method uses.
        initView(v);
        setEditButtonVisibility();
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast assumes the host activity is a BaseCompatActivity with a support action bar.
        setTitle();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.post_or_note_menu, menu);
        // All three items are hidden first, then only the ones that fit the type are turned back
        // on. EDIT_NOTE gets send, and only in edit mode. Every other type gets next.
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.menu_next).setVisible(false);
        menu.findItem(R.id.menu_send).setVisible(false);

        this.menu = menu;

        if (type == EDIT_NOTE) {
            menu.findItem(R.id.menu_send).setVisible(isEditVisible ? false : true);
        } else {
            menu.findItem(R.id.menu_next).setVisible(true);
        }
        // With a known recipient the next item saves directly instead of opening the picker, so it
        // is relabelled.
        if (userInfo != null) {
            menu.findItem(R.id.menu_next).setTitle(R.string.save_btn);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true)
                + " " + (type == NEW_NOTE ? "Note" : "Post"));
        switch (item.getItemId()) {
            case R.id.menu_send:
                actionSend();
                // The activity finishes after send for any type, but actionSend only acts for
                // EDIT_NOTE.
                getActivity().finish();
                break;
            case R.id.menu_next:
                actionNext();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void actionSend() {
        switch (type) {
            case EDIT_NOTE:
                // The note is only updated when its HTML differs from messageContent, so leaving
                // without changes sends nothing.
                if (!TextUtils.equals(messageContent, edtPostOrNote.getHtml().toString())) {
                    MessageText messageText = MessageText.createMessageTextObject(messageType, messageId, edtPostOrNote.getHtml().toString());
                    message.setMessageText(messageText);
                    ChatManager.getInstance(getAppContext()).updateNoteMessage(message);
                }
                break;
        }
    }

    private void actionNext() {
        // TYPE_POST is the default. NEW_NOTE swaps it, then falls through to share the send path.
        // EDIT_NOTE and any unknown type do nothing.
        int contentType = AppConstant.MessageType.TYPE_POST;
        switch (type) {
            case NEW_NOTE:
                contentType = AppConstant.MessageType.TYPE_NOTE;
                // falls through
            case NEW_POST:
                // The keyboard is hidden before leaving the screen, using the editor's window
                // token.
                Utility.hideSoftKeyboard(getActivity(), edtPostOrNote.getWindowToken());
                sendTo(contentType);
                break;
        }
    }

    private void sendTo(int contentType) {
        String msg = edtPostOrNote.getHtml().toString();
        // Blank content stops here with a note- or post-specific message, and the screen stays
        // open.
        if (Utility.isEmpty(msg)) {
            Utility.showMessage(getAppContext(), contentType == AppConstant.MessageType.TYPE_NOTE ? R.string.empty_note_msg : R.string.empty_post_msg);
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("extra_type", contentType);
            bundle.putString("extra_messageContent", msg);

            // Without a recipient in the arguments, the content and type are handed to
            // SendToCompActivity for choosing one. With a recipient, the message is built and sent
            // here.
            if (userInfo == null) {
                SendToCompActivity.startActivity(getActivity(), bundle);
            } else {
                if (!Utility.isNetworkAvailable(getAppContext())) {
                    Utility.showMessage(getAppContext(), R.string.network_connection_unavailable);
                    // Returns before finish, so the user keeps the draft when offline.
                    return;
                }

                Message message = ChatManager.getInstance(getAppContext()).buildNewPostOrNoteMessageObj(msg, userInfo.getTargetId(), contentType, userInfo.isGroup());
                // The send call takes a map keyed by message id. If the builder returns null, the
                // map stays empty and nothing is sent, but the activity still finishes.
                HashMap<String, Message> messageHashMap = new HashMap<>();
                if (null != message) {
                    messageHashMap.put(message.getMessageId(), message);
                }
                if (messageHashMap.size() > 0) {
                    ChatManager.getInstance(getAppContext()).sendNewPostOrNoteMessage(messageHashMap);
                }


            }
            getActivity().finish();
        }
    }


    @Override
    public void initView(View v) {
        editLayout = (LinearLayout) v.findViewById(R.id.edit_Layout);
        editScrollView = (HorizontalScrollView) v.findViewById(R.id.editScrollView);
        et_ViewPostorNote = (TextView) v.findViewById(R.id.viewPostorNote);
        viewPostOrNoteLayout = (FrameLayout) v.findViewById(R.id.viewPostOrNoteLayout);
        fabButtonEditNote = (FloatingActionButton) v.findViewById(R.id.fabButtonEditNote);
        et_ViewPostorNote.setMovementMethod(LinkMovementMethod.getInstance());
        et_ViewPostorNote.setLinksClickable(true);
        et_ViewPostorNote.setClickable(true);
        String tag = (String) v.getTag();


        richLayout = (LinearLayout) v.findViewById(R.id.richLayout);

        // The editor is created in code and added to richLayout rather than inflated from the
        // layout.
        edtPostOrNote = new RichEditor(getActivity());
        richLayout.addView(edtPostOrNote);
        edtPostOrNote.setOnDecorationChangeListener(new RichEditor.OnDecorationStateListener() {
            @Override
            public void onStateChangeListener(String text, List<RichEditor.Type> types) {
            }
        });

        edtPostOrNote.setPadding(16, 8, 16, 8);
        // Registers WebAppInterface under the name "Android" so the editor page's script can call
        // its @JavascriptInterface methods.
        edtPostOrNote.addJavascriptInterface(new WebAppInterface(getActivity()), "Android");

        // The preview gets the content converted from HTML, while the editor is loaded with the
        // raw HTML. Both start from the same text.
        et_ViewPostorNote.setText(Utility.fromHtml(Utility.getValidString(messageContent).toString()));
        edtPostOrNote.setHtml(Utility.getValidString(messageContent).toString());
        edtPostOrNote.setOnTextChangeListener(new RichEditor.OnTextChangeListener() {
            @Override
            public void onTextChange(String text) {
                // Keeps the preview in step with typing by copying the callback text as is,
                // without the fromHtml conversion used above.
                et_ViewPostorNote.setText(text);
            }
        });


        ImageButton actiontxtcolor = (ImageButton) v.findViewById(R.id.action_txt_color);
        actiontxtcolor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openDialog(false);
            }
        });

        ImageButton actionbold = (ImageButton) v.findViewById(R.id.action_bold);
        actionbold.setTag(false);
        actionbold.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Boolean.parseBoolean(v.getTag().toString())) {
                    v.setTag(false);
                    v.setBackgroundColor(Color.rgb(245, 245, 245));
                    commandList.remove(RichEditor.Type.BOLD);
                } else {
                    v.setTag(true);
                    v.setBackgroundColor(Color.rgb(232, 232, 232));
                    commandList.add(RichEditor.Type.BOLD);
                }
                // The argument is the negation of the tag's new value.
                edtPostOrNote.setBold(Boolean.parseBoolean(v.getTag().toString()) ? false : true);
            }
        });

        ImageButton actionitalic = (ImageButton) v.findViewById(R.id.action_italic);
        actionitalic.setTag(false);
        actionitalic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.parseBoolean(v.getTag().toString())) {
                    v.setTag(false);
                    v.setBackgroundColor(Color.rgb(245, 245, 245));
                    commandList.remove(RichEditor.Type.ITALIC);
                } else {
                    v.setTag(true);
                    v.setBackgroundColor(Color.rgb(232, 232, 232));
                    commandList.add(RichEditor.Type.ITALIC);
                }
                edtPostOrNote.setItalic(Boolean.parseBoolean(v.getTag().toString()) ? false : true);
            }
        });
        ImageButton actionstrikethrough = (ImageButton) v.findViewById(R.id.action_strikethrough);
        actionstrikethrough.setTag(false);
        actionstrikethrough.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.parseBoolean(v.getTag().toString())) {
                    v.setTag(false);
                    v.setBackgroundColor(Color.rgb(245, 245, 245));
                    commandList.remove(RichEditor.Type.STRIKETHROUGH);
                } else {
                    v.setTag(true);
                    v.setBackgroundColor(Color.rgb(232, 232, 232));
                    commandList.add(RichEditor.Type.STRIKETHROUGH);
                }
                edtPostOrNote.setStrikeThrough(Boolean.parseBoolean(v.getTag().toString()) ? false : true);
            }
        });
        ImageButton actionunderline = (ImageButton) v.findViewById(R.id.action_underline);
        actionunderline.setTag(false);
        actionunderline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Boolean.parseBoolean(v.getTag().toString())) {
                    v.setTag(false);
                    v.setBackgroundColor(Color.rgb(245, 245, 245));
                    commandList.remove(RichEditor.Type.UNDERLINE);
                } else {
                    v.setTag(true);
                    v.setBackgroundColor(Color.rgb(232, 232, 232));
                    commandList.add(RichEditor.Type.UNDERLINE);
                }
                edtPostOrNote.setUnderline(Boolean.parseBoolean(v.getTag().toString()) ? false : true);
            }
        });
        ImageButton actionindent = (ImageButton) v.findViewById(R.id.action_indent);
        actionindent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setIndent();
            }
        });
        ImageButton actionoutdent = (ImageButton) v.findViewById(R.id.action_outdent);
        actionoutdent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setOutdent();
            }
        });
        ImageButton actionalignleft = (ImageButton) v.findViewById(R.id.action_align_left);
        actionalignleft.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setAlignLeft();
            }
        });
        ImageButton actionaligncenter = (ImageButton) v.findViewById(R.id.action_align_center);
        actionaligncenter.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setAlignCenter();
            }
        });
        ImageButton actionalignright = (ImageButton) v.findViewById(R.id.action_align_right);
        actionalignright.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setAlignRight();
            }
        });

        ImageButton actioninsertlink = (ImageButton) v.findViewById(R.id.action_insert_link);
        actioninsertlink.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only asks the editor for the link title; the dialog itself is opened from
                // WebAppInterface.getTitleforLink on the UI thread.
                edtPostOrNote.setTitleforLink();

            }
        });

        ImageButton actionListBullets = (ImageButton) v.findViewById(R.id.action_list_bullets);
        actionListBullets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setBullets();
            }
        });

        ImageButton actionNumberingBullets = (ImageButton) v.findViewById(R.id.action_numbering_bullets);
        actionNumberingBullets.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.setNumbers();
            }
        });
        ImageButton actionundo = (ImageButton) v.findViewById(R.id.action_undo);
        actionundo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.undo();
            }
        });
        ImageButton actionredo = (ImageButton) v.findViewById(R.id.action_redo);
        actionredo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                edtPostOrNote.redo();
            }
        });


        fabButtonEditNote.setOnClickListener(onEditNoteClickListener);
        // In view mode the editor, its toolbar and its container are hidden and the preview frame
        // is shown; edit mode is the reverse.
        richLayout.setVisibility(isEditVisible ? View.GONE : View.VISIBLE);
        editScrollView.setVisibility(isEditVisible ? View.GONE : View.VISIBLE);
        edtPostOrNote.setVisibility(isEditVisible ? View.GONE : View.VISIBLE);
        viewPostOrNoteLayout.setVisibility(isEditVisible ? View.VISIBLE : View.GONE);
        // Focus is requested in both modes, even when the editor is hidden.
        edtPostOrNote.focusEditor();

    }


    /**
     * Switches from view mode to edit mode. It shows the editor, toolbar and container, hides the
     * preview, enables the editor and toggles the keyboard.
     */
    private View.OnClickListener onEditNoteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // isEditVisible is cleared only when the menu exists. Otherwise the views switch but
            // the flag, and so the saved state, stay in view mode.
            if (menu != null) {
                isEditVisible = false;
                menu.findItem(R.id.menu_send).setVisible(true);
            }

            edtPostOrNote.setVisibility(View.VISIBLE);
            editScrollView.setVisibility(View.VISIBLE);
            richLayout.setVisibility(View.VISIBLE);
            et_ViewPostorNote.setVisibility(View.GONE);
            viewPostOrNoteLayout.setVisibility(View.GONE);
            edtPostOrNote.setEnabled(true);
            Utility.toggleSoftKeyboard(getAppContext(), 0, 0);
            edtPostOrNote.focusEditor();
        }
    };


    private void setEditButtonVisibility() {
        // The editor is disabled in view mode so the hidden WebView cannot be edited; the edit
        // button re-enables it.
        edtPostOrNote.setEnabled(!isEditVisible);
        viewPostOrNoteLayout.setVisibility(isEditVisible ? View.VISIBLE : View.GONE);
        richLayout.setVisibility(!isEditVisible ? View.VISIBLE : View.GONE);
    }

    private void setTitle() {
        ((BaseCompatActivity) getActivity()).getSupportActionBar().setTitle(getTitleResId());
    }

    private void loadBundle() {
        if (getArguments() != null) {
            // Missing keys fall back to NEW_POST, no recipient and edit mode. With no arguments at
            // all, type stays 0, which gets the post title while actionNext and actionSend do
            // nothing.
            type = getArguments().containsKey("extra_type") ? getArguments().getInt("extra_type") : NEW_POST;
            userInfo = getArguments().containsKey("extra_user_details") ? (UserInfo) getArguments().getParcelable("extra_user_details") : null;
            isEditVisible = getArguments().containsKey("isEditVisible") ? getArguments().getBoolean("isEditVisible") : false;
        }
    }

    private int getTitleResId() {
        // Both NEW_POST and any unmatched type keep the new-post title.
        int titleResId = R.string.title_new_post;
        switch (type) {
            case NEW_NOTE:
                titleResId = R.string.title_new_note;
                break;
            case EDIT_NOTE:
                titleResId = R.string.title_edit_note;
                break;
        }

        return titleResId;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Uses the same key that onCreate reads back, so the view-or-edit mode survives
        // recreation.
        outState.putBoolean("isEditVisible", isEditVisible);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    void openDialog(boolean supportsAlpha) {
        // supportsAlpha is false from the toolbar, so the picker offers no transparency. On OK,
        // the chosen colour is applied to the editor's text.
        ColorPickerDialog dialog = new ColorPickerDialog(getActivity(), color, supportsAlpha,
                new ColorPickerDialog.OnColorPickerListener() {
                    @Override
                    public void onOk(ColorPickerDialog dialog, int color) {
                        edtPostOrNote.setTextColor(color);
                    }

                    @Override
                    public void onCancel(ColorPickerDialog dialog) {
                        // cancel was selected by the user
                    }
                });

        dialog.show();
    }

    /**
     * Places the cursor after the last character and focuses the field, so the user types at the
     * end.
     */
    private void setSelectionFocusEditText(EditText editText) {
        // move the cursor position at the end.
        Editable editable = editText.getText();
        Selection.setSelection(editable, editable.length());
        editText.requestFocus();
    }

    public void showInsertLinkDialog(String title) {

        builder = new AlertDialog.Builder(getActivity());
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.link_dialog_items, null);
        builder.setView(dialogView);
        linktitle = (EditText) dialogView.findViewById(R.id.et_linktitle);
        linkurl = (EditText) dialogView.findViewById(R.id.et_linkurl);
        linktitle.setText(title);
        // Text selected in the editor becomes a fixed title and focus moves to the URL field. With
        // no selection, the title is editable and focused first.
        linktitle.setEnabled(TextUtils.isEmpty(title));
        setSelectionFocusEditText(TextUtils.isEmpty(title) ? linktitle : linkurl);
        // setCancelable(false) means only the two buttons close the dialog. OK passes URL and
        // title, in that order, to insertLink.
        builder.setTitle("Insert Link..").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = linktitle.getText().toString();
                String url = linkurl.getText().toString();
                edtPostOrNote.insertLink(url, title);

            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();

    }


    public class WebAppInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void spaceDetected(String spaceDetected) {
        }

        /* Called from the editor script with the selected text; opens the insert link dialog */
        @JavascriptInterface
        public void getTitleforLink(final String selectedText) {
            // WebView calls these methods off the main thread, so the dialog is posted to the UI
            // thread. It is skipped if the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showInsertLinkDialog(selectedText);
                    }
                });
            }
        }


    }


}
