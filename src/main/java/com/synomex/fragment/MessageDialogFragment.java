/*
 * A dialog that shows one message search result: the sender or group name, the formatted time and
 * the message HTML, with copy, forward and share actions. The result arrives as a Parcelable
 * argument. loadBundle must run before initView, which reads the fields it sets. onStart sizes the
 * window from the screen width, and onConfigurationChanged repeats that sizing after rotation.
 */
package com.synomex.fragment;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.ForwardActionActivity;
import com.synomex.R;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.SearchResult;
import com.synomex.utils.MailUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;

public class MessageDialogFragment extends DialogFragment {

    private SearchResult searchResult;

    /**
     * displayName takes the user's name first and the group's name second; if neither exists it
     * stays null, and the "%s" format in initView then shows the text "null".
     */
    private String targetId,displayName;

    /**
     * Captured when the view is created and compared in onStart to narrow the dialog outside
     * portrait.
     */
    private int curOrientation;


    public static MessageDialogFragment newInstance() {
        return new MessageDialogFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature must be requested before content is inflated; getDialog is null when
        // the fragment is not shown as a dialog.
        if(getDialog() != null){
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        View root = inflater.inflate(R.layout.fragment_dialog_search_message_view, container, false);

        curOrientation = getResources().getConfiguration().orientation;
        loadBundle();
        initView(root);
        return root;
    }

    private void loadBundle(){
        if (getArguments() != null) {
            // Reads the result stored under the "message_result" key.
            searchResult = getArguments().getParcelable("message_result");
        }

        targetId = searchResult.getSource().getChatTargetId();
        if(searchResult.getSource().getUserInfo() != null){
            displayName = searchResult.getSource().getUserInfo().getName();
        }else if(searchResult.getSource().getGroup() != null){
            displayName = searchResult.getSource().getGroup().name;
        }

    }

    private void initView(View view){

        ((TextView) view.findViewById(R.id.displayName)).setText(String.format("%s", displayName));
        ((TextView) view.findViewById(R.id.timestamp)).setText(SynomexHelper.convertSimpleDayFormat(searchResult.getSource().getCreatedDate()));

        ((ImageView) view.findViewById(R.id.photo_view)).setVisibility(View.GONE);

        // The header uses the user's theme primary color as a background resource.
        view.findViewById(R.id.dialogTitleLayout).setBackgroundResource(ThemeUtils.getPrimaryColor(AuthenticatedUser.currentUser()));

        ((TextView) view.findViewById(R.id.displayName)).setTextColor(
                AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_GRAY ? getResources().getColor(R.color.primary_text_default_material_light)
                        : getResources().getColor(R.color.primary_text_default_material_dark));
        ((TextView) view.findViewById(R.id.timestamp)).setTextColor(
                AuthenticatedUser.currentUser().getThemeId() == AuthenticatedUser.THEME_GRAY ? getResources().getColor(R.color.primary_text_default_material_light)
                        : getResources().getColor(R.color.primary_text_default_material_dark));

        // fromHtml renders the stored HTML; a null text leaves the layout's default content.
        if(searchResult.getSource().getMessageText() != null) {
            ((TextView) view.findViewById(R.id.chat_content)).setText(Utility.fromHtml(searchResult.getSource().getMessageText()));
        }

        // Messages with media metadata hide the copy button, though its listener is still attached
        // below.
        if(searchResult.getSource().getMediaMetadata() != null){
            view.findViewById(R.id.btn_copy).setVisibility(View.GONE);

        }
        view.findViewById(R.id.btn_copy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOnCopy();
            }
        });

        view.findViewById(R.id.btn_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOnForward();
            }
        });
        view.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionOnShare();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if(getDialog() != null){
            int windowWidth = 0;
            // API 13 and later use getSize, and older devices fall back to the deprecated
            // getWidth.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                windowWidth = size.x;
            }else{
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                //noinspection deprecation
                windowWidth = display.getWidth(); //// deprecated
            }

            // For example, a 1920 px landscape width becomes 1536, and at a density of 3 the 24 dp
            // padding (72 px) then brings it to 1464.
            if (curOrientation != Configuration.ORIENTATION_PORTRAIT) {
                // Narrower dialog when not in portrait
                windowWidth = (int) (windowWidth * 0.8);
            }

            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
            windowWidth = windowWidth - padding;
            // Keeps whatever height the window already has and changes only the width.
            int windowHeight = getDialog().getWindow().getAttributes().height;

            getDialog().getWindow().setLayout(windowWidth, windowHeight);
        }
    }

    /**
     * The confirmation message is outside the try, so it shows even when writing to the clipboard
     * failed.
     */
    @SuppressWarnings("deprecation")
    private void copyToClipBoard(final String messageContent) {
        try {
            ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);

            // Creates a new text clip to put on the clipboard
            ClipData clip = ClipData.newPlainText("label", messageContent);
            clipboard.setPrimaryClip(clip);
        } catch (RuntimeException e) {
            e.printStackTrace();
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
        Utility.showMessage(getActivity(), R.string.copy_to_clipboard);
    }

    /**
     * Copies plain text with the HTML stripped, then dismisses; an empty message does nothing.
     */
    public void actionOnCopy() {
        if(!TextUtils.isEmpty(searchResult.getSource().getMessageText())) {
            copyToClipBoard(Utility.fromHtml(searchResult.getSource().getMessageText()).toString());
            dismiss();
        }
    }

    /**
     * Shares the stripped text when there is any; a media-only message is not shared, and the
     * dialog stays open either way.
     */
    public void actionOnShare() {
        if(!TextUtils.isEmpty(searchResult.getSource().getMessageText())) {
            MailUtility.shareTextMessage(getActivity(), Utility.fromHtml(searchResult.getSource().getMessageText()).toString(), false);
        }else if(searchResult.getSource().getMediaMetadata() != null){

        }

    }

    /**
     * Forwards the raw HTML and its content type, then dismisses the dialog and finishes the host
     * activity.
     */
    public void actionOnForward() {
        if(!TextUtils.isEmpty(searchResult.getSource().getMessageText())) {
            Intent forwardIntent = new Intent(getActivity(), ForwardActionActivity.class);
            forwardIntent.putExtra("extra_fwd_msg", searchResult.getSource().getMessageText());
            forwardIntent.putExtra("extra_content_type", searchResult.getSource().getContentType());
            getActivity().startActivity(forwardIntent);
            dismiss();
            getActivity().finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Stores the new orientation and calls onStart directly so the width is recomputed for it.
        if (curOrientation != newConfig.orientation) {
            curOrientation = newConfig.orientation;
        }
        onStart();
    }

}
