/*
 * Lets the user type feedback, optionally tick a checkbox, and send it from the toolbar. Sending
 * fires a FeedbackClientEvent on the main looper, shows a "sending" message and leaves the screen
 * at once; the server result arrives later in onFinish, which reports it with application-context
 * messages because the fragment may be gone by then.
 */
package com.synomex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.synchronizer.FeedbackClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

/**
 * The <code>FeedbackFragment</code> is feedback fragment.
 */
public class FeedbackFragment extends BaseFragment implements IWebSocketClientEvent {
    public static final String TAG = FeedbackFragment.class.getSimpleName();
    private EditText editText;
    private CheckBox checkBox;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, and enables the options menu that
        // carries the send action.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_feedback_layout, container, false);
        initView(view);

        return view;
    }

    /**
     * The title is set here rather than in onCreateView because it casts the host activity to
     * CommonActivity, which must be the host.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setToolbarTitle();

    }

    /**
     * Set Tool bar Title
     */
    public void setToolbarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(getResources().getString(R.string.navdrawer_item_feedback));
    }

    private void initView(View view) {
        checkBox = (CheckBox) view.findViewById(R.id.chkbox);
        editText = (EditText) view.findViewById(R.id.editFeedback);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Reuses the compose-mail menu for its send action and hides the attachment item.
        inflater.inflate(R.menu.compose_mail_menu, menu);
        menu.findItem(R.id.menu_attachment_file).setVisible(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true));
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_send:
                sendFeedback();
                break;

            // Hides the keyboard and then falls through to default so the superclass still handles
            // home navigation.
            case android.R.id.home:
                Utility.hideSoftKeyboard(getActivity(), editText.getWindowToken());
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    public static FeedbackFragment pushFragment(Context context, boolean addToBackStack) {

        FeedbackFragment fragment = new FeedbackFragment();
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
        return fragment;
    }

    /**
     * Send feedback to SynoMex server.
     */
    private void sendFeedback() {
        // An empty comment shows a message and keeps the user on the screen; any exception while
        // creating or firing the event shows its message instead of leaving.
        String comment = editText.getText().toString();
        if (Utility.isEmpty(comment)) {
            Utility.showMessage(getAppContext(), R.string.msg_comment_empty);
        } else {
            try {
                FeedbackClientEvent feedbackClientEvent = new FeedbackClientEvent(getAppContext(), comment, null);
                feedbackClientEvent.setListener(this);
                feedbackClientEvent.setLooper(Looper.getMainLooper());
                feedbackClientEvent.fire();
                Utility.showMessage(getAppContext(), R.string.msg_sending_feedback);
                getActivity().onBackPressed();
            } catch (Exception e) {
                LogUtility.printErrorMessage(TAG, e);
                Utility.showMessage(getAppContext(), e.getMessage());
            }
        }
    }


    /**
     * Shows the error message when one is given, otherwise a success message when process is
     * non-null; with both null nothing is shown.
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        if (error != null) {
            Utility.showMessage(getAppContext(), error.getMsg());
        } else if (process != null) {
            Utility.showMessage(getAppContext(), R.string.msg_success_feedback);
        }
    }
}
