/*
 * Builds an input form for one integration command and hands the command back when the user
 * submits. setIntegrationCommand must be called before the view is created, because initView reads
 * selectedCommand to add one input per parameter. Select parameters get a spinner and all others
 * get a labelled text field. Each widget is stored on its parameter object and the command is kept
 * as the container's tag, so the command passed to the listener carries those widgets. Select
 * parameters whose options are empty get their choices fetched from the server and loaded into the
 * spinner when the reply arrives.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.IntegrationCommand;
import com.synomex.synchronizer.GetUserIntegrationProjects;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is custom created fragment.
 */
public class IntegrationCmdParamAppCompatFragment extends DialogFragment {
    public static final String TAG = IntegrationCmdParamAppCompatFragment.class.getSimpleName();
    private LinearLayout paramsContainerView;
    private Button submitButton;
    private Button cancelButton;
    /**
     * Set by the caller. When it is null, Submit only logs.
     */
    private CommandListener commandListener;
    /**
     * Must be set before onCreateView. If it stays null, the form is empty, the toolbar title is
     * not set and Submit passes null.
     */
    private IntegrationCommand selectedCommand;
    private Toolbar toolbar;

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before the window gets its content, so it is
        // requested here, before the view is created and attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog theme comes from the user's theme id, or from -1 when there is no current
        // user.
        int themeId = ThemeUtils.getTheme(AuthenticatedUser.currentUser() == null ? -1 : AuthenticatedUser.currentUser().getThemeId(), true);
        setStyle(DialogFragment.STYLE_NO_TITLE, themeId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Activity activity = getActivity();
        Rect displayRectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
        View view = inflater.inflate(R.layout.integration_command_params_full_screen_app_compactlayout, container, false);
        // The view is at least 90% as wide as the visible display frame. For a frame 1080 px wide
        // that is (int)(1080 × 0.9) = 972 px.
        view.setMinimumWidth((int) (displayRectangle.width() * 0.9f));
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The keyboard starts hidden, and the window resizes when the keyboard opens so the inputs
        // stay above it.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }

    public void setIntegrationCommand(IntegrationCommand selectedCommand) {
        this.selectedCommand = selectedCommand;
    }

    private void initView(View rootView) {
        paramsContainerView = (LinearLayout) rootView.findViewById(R.id.paramsContainer);
        submitButton = (Button) rootView.findViewById(R.id.submitButton);
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        ThemeUtils.setColorizeToolbar(toolbar, AuthenticatedUser.currentUser(), getActivity());
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The command comes from the container tag set at the end of initView. Submit does
                // not dismiss the dialog, so closing it is left to the listener or the Cancel
                // button.
                IntegrationCommand command = (IntegrationCommand) paramsContainerView.getTag();
                if (commandListener != null) {
                    commandListener.fireCommand(command);
                }
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (command == null ? "command object is null" : command.getName()));
            }
        });

        cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Cancel button");
                IntegrationCmdParamAppCompatFragment.this.dismiss();
            }
        });
        // Appends one input per parameter to paramsContainerView, in the order the command lists
        // them.
        if (selectedCommand != null) {
            for (IntegrationCommand.Parameters param : selectedCommand.getParams()) {
                if (param.isSelect()) {
                    // The spinner first holds the options embedded in the parameter, and position
                    // 0 is selected even when that list is empty. The server fetch below adds
                    // choices only when those options are empty.
                    Spinner spinner = (Spinner) getActivity().getLayoutInflater().inflate(R.layout.spinner_underline, paramsContainerView, false);
                    SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.simple_spinner_item, getSpinnerList(param.getOptions()));
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(0);
                    // Stored on the parameter, so the spinner travels with the command to the
                    // listener.
                    param.setSpinnerValue(spinner);
                    paramsContainerView.addView(spinner);
                    getUserIntegrationProjectsFromServer(spinner, selectedCommand, param);
                } else {
                    // The hint comes from the parameter's placeholder. Theme id 4 gives the red
                    // background selector and any other theme or no user gives the default one.
                    View view = getActivity().getLayoutInflater().inflate(R.layout.edittext_with_input_layout_view, paramsContainerView, false);
                    final EditText editText = (EditText) view.findViewById(R.id.etInput);
                    TextInputLayout textInputLayout = (TextInputLayout) view.findViewById(R.id.text_input_layout);
                    textInputLayout.setHint(param.getPlaceholder());
                    param.setValue(editText);
                    editText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(getActivity()));
                    editText.setBackgroundResource(
                            AuthenticatedUser.currentUser() != null && AuthenticatedUser.currentUser().getThemeId() == 4 ?
                                    R.drawable.edittext_bg_selector_red : R.drawable.edittext_bg_selector);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        }

                        @Override
                        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                            try {
                                // Once the field holds text, any drawable on its sides is cleared.
                                // Emptying the field again does not restore it.
                                if (!Utility.isEmpty(charSequence.toString())) {
                                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable editable) {
                        }
                    });
                    paramsContainerView.addView(view);
                }
            }
            // The title is the integration item's title and the command name, separated by a
            // space.
            toolbar.setTitle(selectedCommand.getIntegrationItem().getTitle() + " " + selectedCommand.getName());
            paramsContainerView.setTag(selectedCommand);
        }

    }

    /**
     * Runs only when the parameter has no inline options. The reply is handled on the main looper.
     * When it has no error and carries a "Data" array, that array replaces the spinner's items. A
     * missing "Data" key throws JSONException, which is caught and leaves the spinner as it was.
     * Setup failures are printed in the same way.
     */
    private void getUserIntegrationProjectsFromServer(final Spinner spinner, IntegrationCommand command, final IntegrationCommand.Parameters param) {
        if (TextUtils.isEmpty(param.getOptions())) {
            try {
                GetUserIntegrationProjects integrationProjects = new GetUserIntegrationProjects(getActivity(), command);
                integrationProjects.setLooper(Looper.getMainLooper());
                integrationProjects.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
                        if (error == null && process != null && spinner != null) {
                            try {
                                JSONObject responseObj = (JSONObject) process;
                                JSONArray jsonArray = responseObj.getJSONArray("Data");
                                if (jsonArray != null) {
                                    // The array is turned back into a string so that
                                    // getSpinnerList applies the same parsing and null-skipping as
                                    // for inline options.
                                    List<JSONObject> optionJSONObj = getSpinnerList(jsonArray.toString());
                                    ((SpinnerAdapter) spinner.getAdapter()).addJSONObjectList(optionJSONObj);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                });
                integrationProjects.fire();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Parses a JSON array string into its object elements and skips null entries. For example
     * [{"value":"A"},null] gives a one-element list. Null or empty input, or text that is not a
     * JSON array, gives an empty list.
     */
    private List<JSONObject> getSpinnerList(String optionJson) {
        List<JSONObject> optionsList = new ArrayList<>();
        try {
            if (!TextUtils.isEmpty(optionJson)) {
                JSONArray optionsJSONArray = new JSONArray(optionJson);
                if (optionJson != null) {
                    for (int i = 0; i < optionsJSONArray.length(); i++) {
                        if (!optionsJSONArray.isNull(i) && optionsJSONArray.get(i) != null) {
                            optionsList.add((JSONObject) optionsJSONArray.get(i));
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return optionsList;
    }


    /**
     * Called on each Submit tap with the command held as the container tag; that command is null
     * if none was set.
     */
    public interface CommandListener {
        void fireCommand(IntegrationCommand integrationCommand);
    }

    /**
     * Spinner adapter over option objects. It shows each object's "value" string in black, both in
     * the closed spinner and in its drop-down.
     */
    public class SpinnerAdapter extends ArrayAdapter<JSONObject> {
        /**
         * The same list that is handed to ArrayAdapter, so changing it changes the adapter's
         * items.
         */
        List<JSONObject> optionsList;
        int dropDownResource;
        int layoutId;

        public SpinnerAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            this.layoutId = resource;
            this.optionsList = objects;
        }

        /**
         * Replaces every item with the given list and redraws; an empty list empties the spinner.
         */
        public void addJSONObjectList(List<JSONObject> optionsList) {
            this.optionsList.clear();
            this.optionsList.addAll(optionsList);
            notifyDataSetChanged();
        }

        /**
         * Only records the layout for getDropDownView. initView calls this before attaching the
         * adapter, because the default of 0 is not a layout that can be inflated.
         */
        @Override
        public void setDropDownViewResource(int resource) {
            dropDownResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, layoutId);
        }

        /**
         * Reuses convertView when one is given and otherwise inflates the layout, which must
         * contain a TextView with id android.R.id.text1. If the item has no "value" key or the
         * view lacks that id, the error is printed and the view is returned with its text
         * unchanged.
         */
        private View createViewFromResource(int position, View convertView, ViewGroup parent,
                                            int resource) {
            View view;
            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            } else {
                view = convertView;
            }
            try {
                JSONObject optionObj = getItem(position);
                TextView text = (TextView) view.findViewById(android.R.id.text1);
                text.setTextColor(Color.BLACK);
                text.setText(optionObj.getString("value"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }

        /**
         * This override and the ones below it, through getContext, only call ArrayAdapter's own
         * versions.
         */
        @Override
        public long getItemId(int position) {
            return super.getItemId(position);
        }

        @Override
        public int getPosition(JSONObject item) {
            return super.getPosition(item);
        }

        @Override
        public JSONObject getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public Context getContext() {
            return super.getContext();
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Drop-down rows use the layout recorded by setDropDownViewResource, while the closed
            // spinner uses the layout given to the constructor.
            return createViewFromResource(position, convertView, parent, dropDownResource);
        }
    }
}
