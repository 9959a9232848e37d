/*
 * A dialog that builds one input widget for each parameter of a chosen integration command and
 * hands the command to a listener when the user submits. Select parameters get a spinner, and all
 * other parameters get a single-line text field. Each widget is stored on its parameter object, so
 * whatever receives the command can reach the entered values through its parameters. Callers must
 * set the command, the listener and the full-screen flag before the dialog is created. onCreate
 * reads the flag to pick a theme, and onCreateView builds the widgets from the command. A spinner
 * whose parameter has no inline options fills itself later from a server request.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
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
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IntegrationCmdParamFragment extends DialogFragment {
    /**
     * Used as the prefix of every click entry this dialog logs.
     */
    public static final String TAG = IntegrationCmdParamFragment.class.getSimpleName();
    /**
     * Holds the generated widgets in parameter order, and its tag carries the command that the
     * submit button reads.
     */
    private LinearLayout paramsContainerView;
    private IntegrationCommand selectedCommand;

    private Button submitButton, cancelButton;
    private TextView paramTitleTV;

    /**
     * Called on submit with the command taken from the container's tag; submitting does not
     * dismiss the dialog.
     */
    public interface CommandListener {
        void fireCommand(IntegrationCommand selectedCommand);
    }

    private CommandListener commandListener;
    /**
     * Read in onCreate for the theme and in onCreateView for the layout, so changing it after
     * creation does not restyle the dialog.
     */
    private boolean isFullScreen = false;

    public boolean isFullScreen() {
        return isFullScreen;
    }

    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }

    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog never shows a title; full-screen mode uses the plain Holo Light theme, while
        // other modes use its dialog variant.
        int style = DialogFragment.STYLE_NO_TITLE, theme = isFullScreen ? android.R.style.Theme_Holo_Light : android.R.style.Theme_Holo_Light_Dialog;
        setStyle(style, theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        Rect displaysize = new Rect();
        Window w = activity.getWindow();
        // The visible frame of the hosting activity's window sets the minimum width below; for
        // example, a 1080 px frame gives a minimum of 972 px.
        w.getDecorView().getWindowVisibleDisplayFrame(displaysize);
        View paramLayout = inflater.inflate(isFullScreen ? R.layout.integration_command_params_full_screen_layout : R.layout.integration_cmd_param_layout, container, false);
        paramLayout.setMinimumWidth((int) (displaysize.width() * 0.9f));
        initView(paramLayout);
        return paramLayout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Keeps the keyboard hidden when the dialog opens and resizes the window once the keyboard
        // appears.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Only affects widgets built by initView, so it must be called before the view is created.
     */
    public void setIntegrationCommand(final IntegrationCommand selectedCommand) {
        this.selectedCommand = selectedCommand;
    }

    private void initView(View paramLayout) {
        paramsContainerView = (LinearLayout) paramLayout.findViewById(R.id.paramsContainer);
        paramTitleTV = (TextView) paramLayout.findViewById(R.id.paramTitleTV);
        submitButton = (Button) paramLayout.findViewById(R.id.submitButton);

        //set theme color
        paramTitleTV.setBackgroundColor(ContextCompat.getColor(getActivity(),
                ThemeUtils.getPrimaryColor(AuthenticatedUser.currentUser())));
        // Uses the light-theme primary text color when the user's theme id is 2, and the
        // dark-theme color for any other id.
        paramTitleTV.setTextColor(ContextCompat.getColor(getActivity(),
                AuthenticatedUser.currentUser().getThemeId() == 2 ? R.color.primary_text_default_material_light : R.color.primary_text_default_material_dark));
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set at the end of initView only when a command exists, so with no
                // command the listener receives null and the log records that.
                IntegrationCommand command = (IntegrationCommand) paramsContainerView.getTag();
                if (commandListener != null) commandListener.fireCommand(command);
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (command == null ? "command object is null" : command.getName()));
            }
        });

        cancelButton = (Button) paramLayout.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Cancel button");
                // Cancel only dismisses the dialog and never calls the listener.
                dismiss();
            }
        });

        if (selectedCommand != null) {
            // Widgets are added in the order of getParams().
            for (IntegrationCommand.Parameters param : selectedCommand.getParams()) {
                if (param.isSelect()) {
                    Spinner spinner = new Spinner(getActivity());
                    // The initial options are parsed from the parameter's own JSON; an empty or
                    // malformed string gives an empty spinner.
                    SpinnerAdapter adapter = new SpinnerAdapter(getActivity(), R.layout.simple_spinner_item, getSpinnerList(param.getOptions()));
                    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                    spinner.setAdapter(adapter);
                    spinner.setSelection(0);
                    // The spinner is stored on the parameter so the command carries it to the
                    // listener.
                    param.setSpinnerValue(spinner);
                    paramsContainerView.addView(spinner);
                    // Requests options only when the parameter has none of its own; see the check
                    // inside that method.
                    getUserIntegrationProjectsFromServer(spinner, selectedCommand, param);
                } else {
                    final EditText editText = new EditText(getActivity());
                    // The field is stored on the parameter so its text can be read from the
                    // command after submit.
                    param.setValue(editText);
                    editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    editText.setHint(param.getPlaceholder());
                    editText.setHintTextColor(Color.GRAY);
                    editText.setMaxLines(3);
                    editText.setSingleLine();
                    editText.setEms(10);
                    editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    editText.setTextColor(Color.BLACK);
                    editText.setTypeface(Typeface.SANS_SERIF, Typeface.ITALIC);
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            try {
                                // Clears any compound drawable on the field as soon as it holds
                                // text; emptying the field again does not bring the drawable back.
                                if (!Utility.isEmpty(s.toString())) {
                                    editText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    paramsContainerView.addView(editText);
                }
            }
            // The title is the integration item's title, a space, then the command name.
            paramTitleTV.setText(selectedCommand.getIntegrationItem().getTitle() + " " + selectedCommand.getName());
            // Set only after every widget exists; the submit handler reads the command back from
            // here.
            paramsContainerView.setTag(selectedCommand);
        }
    }

    /**
     * Does nothing when the parameter already has options. Otherwise it fires a request built from
     * the activity and command. On success, the response's "Data" array replaces the spinner's
     * options. An error, a null result or a JSON failure leaves the spinner as it was, and
     * exceptions are only printed.
     */
    private void getUserIntegrationProjectsFromServer(final Spinner spinner, IntegrationCommand command, IntegrationCommand.Parameters param) {
        if (TextUtils.isEmpty(param.getOptions())) {
            try {
                GetUserIntegrationProjects integrationProjects = new GetUserIntegrationProjects(getActivity(), command);
                // The listener changes the spinner's adapter, which Android allows only on the UI
                // thread, so the main looper is passed to the request.
                integrationProjects.setLooper(Looper.getMainLooper());
                integrationProjects.setListener(new IWebSocketClientEvent() {
                    @Override
                    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {

                        if (error == null && process != null) {
                            if (spinner != null) {
                                try {
                                    JSONObject responseObj = (JSONObject) process;
                                    // getJSONArray throws JSONException when "Data" is missing or
                                    // is not an array; the catch below then leaves the options
                                    // unchanged.
                                    JSONArray jsonArray = responseObj.getJSONArray("Data");
                                    if (jsonArray != null) {
                                        // The array is serialized and reparsed through
                                        // getSpinnerList, which drops null entries, and the result
                                        // replaces the current list rather than being added to it.
                                        List<JSONObject> optionJSONObj = getSpinnerList(jsonArray.toString());
                                        ((SpinnerAdapter) spinner.getAdapter()).addJSONObjectList(optionJSONObj);
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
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
     * Returns an empty list for a null, empty or unparsable string, since the JSONArray
     * constructor throws before anything is added. Otherwise it keeps entries in order and skips
     * JSON nulls; for example, [{"value":"A"},null] yields one object.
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
     * Shows each option's "value" field in the text1 view of the given layouts. It keeps its own
     * reference to the list passed to ArrayAdapter, which displays that same list, so
     * addJSONObjectList can replace the contents in place.
     */
    public class SpinnerAdapter extends ArrayAdapter<JSONObject> {
        List<JSONObject> optionsList;
        int layoutId;
        int dropDownResource;

        public SpinnerAdapter(Context context, int resource, List<JSONObject> objects) {
            super(context, resource, objects);
            this.layoutId = resource;
            optionsList = objects;
        }

        /**
         * Replaces the options instead of appending: it clears, adds the new items, then notifies
         * the spinner to redraw.
         */
        public void addJSONObjectList(List<JSONObject> optionsList) {
            this.optionsList.clear();
            this.optionsList.addAll(optionsList);
            this.notifyDataSetChanged();
        }

        /**
         * Stores the id for getDropDownView instead of passing it to ArrayAdapter, so only this
         * class uses it.
         */
        @Override
        public void setDropDownViewResource(int resource) {
            this.dropDownResource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return createViewFromResource(position, convertView, parent, this.layoutId);
        }

        /**
         * Reuses convertView when given, or inflates the layout otherwise. If the item lacks
         * "value" or the layout lacks text1, the exception is printed and the view is returned
         * without its text being set.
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
                TextView text = ((TextView) view.findViewById(android.R.id.text1));
                text.setTextColor(Color.BLACK);
                text.setText(optionObj.getString("value"));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return view;
        }

        /**
         * These overrides only delegate to ArrayAdapter and change nothing.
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
            // Drop-down rows use the id stored by setDropDownViewResource, which initView sets
            // before the adapter is attached.
            return createViewFromResource(position, convertView, parent, this.dropDownResource);
        }
    }
}
