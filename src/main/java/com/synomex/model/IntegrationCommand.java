/*
 * Holds one integration command and its parameters, persists both through their DAOs, and turns
 * the command template into an executable string from user input. A command and each of its
 * parameters use a row id of -1 to mean not yet stored. save(Context) inserts in that case and
 * records the new id, so later calls update. The no-argument save() and remove() only build
 * ContentProviderOperation objects for a batch and leave rowId unchanged. getFormattedCommand
 * reads the EditText or Spinner bound to each Parameters entry, so those views must be attached
 * before it is called.
 */
package com.synomex.model;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Spinner;

import com.synomex.App;
import com.synomex.R;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.dao.IntegrationCommandParamDAO;
import com.synomex.database.Tables;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class IntegrationCommand {

    /**
     * Short command text; getFormattedCommand returns it unchanged, with no substitution, when it
     * contains "help".
     */
    private String command;
    private String name;
    /**
     * Parameters whose keys fill the <key> placeholders of fullCommand, applied in list order.
     */
    private List<Parameters> params;
    private IntegrationItem integrationItem;
    /**
     * Template in which each parameter appears as <paramKey>, e.g. "create <title> <note>".
     */
    private String fullCommand;
    /**
     * Must be non-empty before save(Context) or remove(Context), which otherwise throw
     * IllegalStateException to the caller.
     */
    private String integrationId;
    private String searchField;
    private String defaultField;
    private String fileName;
    private String queryMode;
    private boolean isFavourite;
    /**
     * -1 marks a command not yet written. Every save and remove path picks insert, update or its
     * delete selection from this value.
     */
    private int rowId = -1;
    private int position;
    private boolean isDBCall;
    private int badgeCount;
    private String redirectURL;
    private String textColor;
    private int order;
    private boolean deleted;

    public IntegrationCommand() {
    }

    public IntegrationCommand(String name) {
        this.name = name;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setParams(List<Parameters> params) {
        this.params = params;
    }

    public List<Parameters> getParams() {
        return params;
    }

    public void setIntegrationItem(IntegrationItem integrationItem) {
        this.integrationItem = integrationItem;
    }

    public String getFullCommand() {
        return fullCommand;
    }

    public void setFullCommand(String fullCommand) {
        this.fullCommand = fullCommand;
    }

    public String getIntegrationId() {
        return integrationId;
    }

    public void setIntegrationId(String integrationId) {
        this.integrationId = integrationId;
    }

    public boolean isFavourite() {
        return isFavourite;
    }

    public void setFavourite(boolean isFavourite) {
        this.isFavourite = isFavourite;
    }

    public int getRowId() {
        return rowId;
    }

    public void setRowId(int rowId) {
        this.rowId = rowId;
    }

    public IntegrationItem getIntegrationItem() {
        return integrationItem;
    }

    public String getSearchField() {
        return searchField;
    }


    public void setSearchField(String searchField) {
        this.searchField = searchField;
    }

    public String getDefaultField() {
        return defaultField;
    }


    public void setDefaultField(String defaultField) {
        this.defaultField = defaultField;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isDBCall() {
        return isDBCall;
    }

    public void setDBCall(boolean isDBCall) {
        this.isDBCall = isDBCall;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public void setBadgeCount(int badgeCount) {
        this.badgeCount = badgeCount;
    }

    public String getRedirectURL() {
        return redirectURL;
    }

    public void setRedirectURL(String redirectURL) {
        this.redirectURL = redirectURL;
    }


    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getQueryMode() {
        return queryMode;
    }

    public void setQueryMode(String queryMode) {
        this.queryMode = queryMode;
    }

    /**
     * Inserts when rowId is -1 and keeps the returned id, so the next call updates the same row
     * instead of inserting a duplicate. The empty-id check sits outside the try and reaches the
     * caller. Any DAO failure is only logged, so a failed insert leaves rowId at -1.
     */
    public void save(Context context) {
        if (this != null) {
            if (TextUtils.isEmpty(integrationId)) {
                throw new IllegalStateException(
                        "Integration id is null");
            } else {
                try {
                    IntegrationCommandDAO dao = new IntegrationCommandDAO(context, this);
                    if (dao != null) {
                        if (rowId == -1) {
                            rowId = dao.save();
                        } else {
                            dao.update();
                        }
                    }
                } catch (Exception e) {
                    LogUtility.printErrorMessage(IntegrationCommand.class.getSimpleName() + ":: save(context)", e);
                }
            }
        }
    }

    /**
     * Only the empty integrationId case reaches the caller as an exception; DAO errors are logged
     * and swallowed.
     */
    public void remove(Context context) {
        if (this != null) {
            if (TextUtils.isEmpty(integrationId)) {
                throw new IllegalStateException("Integration id is null");
            } else {
                try {
                    IntegrationCommandDAO dao = new IntegrationCommandDAO(context, this);
                    if (dao != null) {
                        dao.remove();
                    }
                } catch (Exception e) {
                    LogUtility.printErrorMessage(IntegrationCommand.class.getSimpleName() + ": remove(context) :", e);
                }
            }
        }
    }

    /**
     * Builds, without executing, a delete of the row whose _id equals rowId; for an unsaved
     * command the selection argument is "-1".
     */
    public ContentProviderOperation remove() {
        return (ContentProviderOperation.newDelete(
                Tables.IntegrationCommandTableModel.CONTENT_URI)
                .withSelection("_id =?", new String[]{
                        String.valueOf(rowId)}).build());
    }


    /**
     * Builds an insert for an unsaved command, or an update of its _id row, using the DAO only for
     * its content values. Unlike save(Context) it does not set rowId, so calling it again before
     * rowId is assigned builds another insert. It returns null if building fails, so the caller
     * must skip null before adding it to a batch.
     */
    public ContentProviderOperation save() {
        ContentProviderOperation operation = null;
        try {
            IntegrationCommandDAO dao = new IntegrationCommandDAO(App.getInstance().getApplicationContext(), this);
            if (rowId == -1) {
                operation = (ContentProviderOperation.newInsert(
                        Tables.IntegrationCommandTableModel.CONTENT_URI)
                        .withValues(dao.getContentValue()).build());
            } else

                operation =
                        (ContentProviderOperation.newUpdate(Tables.IntegrationCommandTableModel.CONTENT_URI)
                                .withValues(dao.getContentValue())
                                .withSelection("_id =? ", new String[]{
                                        String.valueOf(rowId)}).build());

        } catch (Exception e) {
            LogUtility.printErrorMessage(IntegrationCommand.class.getSimpleName(), e);
        }
        return operation;
    }

    /**
     * Fills the template and returns the executable string. It returns null when a required field
     * is empty, after marking that field with an error icon. Example: fullCommand "create <title>
     * <note>", with title required and holding " Bug " and note optional and blank, gives "create
     * ~~Bug~~ NULL". Any exception, including one from a null command text, is printed. The result
     * is then an empty string, because the builder is only appended after all substitution
     * succeeds.
     */
    public String getFormattedCommand() {

        StringBuilder builder = new StringBuilder();
        try {
            // Help commands return the short command text, not fullCommand.
            if (getCommand().contains("help")) {

                builder.append(getCommand());
            } else {
                String command = getFullCommand();

                if (command != null) {
                    if (getParams() != null && getParams().size() > 0) {
                        // Only the first slot is used, as a scratch value rewritten for each
                        // parameter before it is substituted.
                        String params[] = new String[getParams().size()];

                        for (Parameters parameter : getParams()) {

                            // A select parameter takes the "key" field of the JSONObject selected
                            // in its Spinner, so the Spinner's adapter must hold JSONObject items;
                            // e.g. {"key":"high"} becomes ~~high~~.
                            if (parameter.isSelect()) {
                                JSONObject jsonObj = (JSONObject) parameter.getSpinnerValue().getSelectedItem();

                                params[0] = "~~" + jsonObj.getString("key") + "~~";
                            } else if (parameter.isRequired() || !Utility.isEmpty(parameter.getValue().getText().toString())) {

                                // Reached for required fields and for optional fields with text;
                                // one empty required field aborts the whole build rather than
                                // leaving its placeholder.
                                if (parameter.isRequired() && Utility.isEmpty(parameter.getValue().getText().toString())) {

                                    parameter.getValue().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.indicator_input_error, 0);
                                    return null;
                                }
                                // Typed text is trimmed and wrapped in ~~ markers.
                                params[0] = "~~" + parameter.getValue().getText().toString().trim() + "~~";
                            } else {
                                // An optional field left blank turns its placeholder into the
                                // literal text NULL, without markers.
                                params[0] = "NULL";
                            }

                            // String.replace swaps every occurrence of <paramKey>; a key absent
                            // from the template leaves the command unchanged.
                            command = command.replace("<" + parameter.getParamKey() + ">", params[0]);
                        }
                        builder.append(command);
                    } else {
                        builder.append(command);
                    }
                }


            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return builder.toString();
    }

    /**
     * One parameter of a command: its stored definition plus the EditText or Spinner the user
     * fills in, which getFormattedCommand reads.
     */
    public static class Parameters {

        private String title;
        private EditText valueTextField;
        private Spinner spinnerField;
        private String paramKey;
        private boolean favorite;
        private String options;
        private HashMap<String, String> optionsMap;
        private String placeholder;
        /**
         * Stored as an int flag; isRequired is true only when it is exactly 1.
         */
        private int required;
        /**
         * Int flag; 1 means the value is read from spinnerField instead of valueTextField.
         */
        private int select;
        private IntegrationCommand integrationCommand;
        private int type;
        /**
         * -1 until save(Context) stores this parameter and records the id the DAO returns.
         */
        private int rowId = -1;
        /**
         * Id of the owning command row; must be set to something other than -1 before
         * save(Context).
         */
        private int commandRowId = -1;

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setRequired(int required) {
            this.required = required;
        }

        public int getRequired() {
            return required;
        }

        public boolean isRequired() {
            return (required == 1);
        }

        public void setPlaceholder(String placeholder) {
            this.placeholder = placeholder;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getType() {
            return type;
        }

        public void setIntegrationCommand(IntegrationCommand integrationCommand) {
            this.integrationCommand = integrationCommand;
        }

        public IntegrationCommand getIntegrationCommand() {
            return integrationCommand;
        }

        public void setValue(EditText valueTextField) {
            this.valueTextField = valueTextField;
        }

        public void setSpinnerValue(Spinner spinnerField) {
            this.spinnerField = spinnerField;
        }

        public Spinner getSpinnerValue() {
            return spinnerField;
        }

        public EditText getValue() {
            return valueTextField;
        }

        public String getParamKey() {
            return paramKey;
        }

        public void setParamKey(String paramKey) {
            this.paramKey = paramKey;
        }


        public int getRowId() {
            return rowId;
        }

        public void setRowId(int rowId) {
            this.rowId = rowId;
        }

        public int getCommandRowId() {
            return commandRowId;
        }

        public void setCommandRowId(int commandRowId) {
            this.commandRowId = commandRowId;
        }

        public int getSelect() {
            return select;
        }

        public void setSelect(int select) {
            this.select = select;
        }

        public boolean isSelect() {
            return (select == 1);
        }

        public HashMap<String, String> getOptionsMap() {
            return optionsMap;
        }

        public void setOptionsMap(HashMap<String, String> optionsMap) {
            this.optionsMap = optionsMap;
        }

        public String getOptions() {
            return options;
        }

        public void setOptions(String options) {
            this.options = options;
        }

        /**
         * Inserts or updates by rowId, in the same way as the command's save(Context). The
         * commandRowId check throws to the caller, while DAO errors are only logged.
         */
        public void save(Context context) {
            if (this != null) {
                if (-1 == commandRowId) {
                    throw new IllegalStateException("Invalid command row Id  : " + commandRowId);
                } else {
                    try {
                        IntegrationCommandParamDAO dao = new IntegrationCommandParamDAO(context, this);
                        if (dao != null) {
                            if (rowId == -1) {
                                rowId = dao.save();
                            } else {
                                dao.update();
                            }
                        }
                    } catch (Exception e) {
                        LogUtility.printErrorMessage(Parameters.class.getSimpleName(), e);
                    }
                }
            }
        }

        /**
         * Builds an insert, or an update of the _id row, without changing rowId; returns null if
         * building fails.
         */
        public ContentProviderOperation save() {
            ContentProviderOperation operation = null;
            try {
                IntegrationCommandParamDAO dao = new IntegrationCommandParamDAO(App.getInstance().getApplicationContext(), this);

                if (rowId == -1) {
                    operation = (ContentProviderOperation.newInsert(
                            Tables.IntegrationCommandParamTableModel.CONTENT_URI)
                            .withValues(dao.getContentValue()).build());
                } else {

                    operation = (ContentProviderOperation.newUpdate(
                            Tables.IntegrationCommandParamTableModel.CONTENT_URI)
                            .withValues(dao.getContentValue())
                            .withSelection("_id =? ", new String[]{
                                    String.valueOf(rowId)}).build());
                }
            } catch (Exception e) {
                LogUtility.printErrorMessage(Parameters.class.getSimpleName(), e);
            }
            return operation;
        }

        /**
         * Selects by commandRowId, not by _id, so the operation removes every parameter row of the
         * owning command, not only this one.
         */
        public ContentProviderOperation remove() {
            return (ContentProviderOperation.newDelete(
                    Tables.IntegrationCommandParamTableModel.CONTENT_URI)
                    .withSelection("commandRowId =?", new String[]{
                            String.valueOf(commandRowId)}).build());
        }
    }
}
