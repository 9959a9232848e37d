/*
 * Shows a single-choice list of group-by tags: a leading "Name" row, then the organisation's field
 * tags read from the local store and sorted. While the list is built, a request to the server is
 * fired. loadListDialog merges the reply: it saves every returned tag, appends tags not yet shown
 * and removes shown tags the server no longer returns. fieldTagMap, keyed by tag id, records which
 * tags the list has been given. Tapping a row passes that tag, or null for the "Name" row, to the
 * listener and closes the dialog.
 */
package com.synomex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.dao.OrgFieldTagDAO;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.OrgFieldTag;
import com.synomex.synchronizer.GetGroupByTagsClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.Utility;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert dialog to select single item
 */
public class GroupBySingleChoiceDialog extends DialogFragment implements IWebSocketClientEvent {
    public static final String TAG = GroupBySingleChoiceDialog.class.getSimpleName();
    /**
     * Set through setonDialogItemClickListener, which showSingleChoiceDialog calls before showing
     * the dialog. It may stay null, and then a tap only closes the dialog.
     */
    private OnDialogItemClickListener onDialogItemClickListener;
    private ListView groupByListView;
    private ProgressWheel progressWheel;
    private LinearLayout emptyLayout;
    private View view;
    /**
     * Created in updateDialogUI. It stays null when there is no current user; loadListDialog then
     * still saves tags but skips the list updates.
     */
    private SelectPeopleFragment.GroupByListArrayAdapter groupByListArrayAdapter;
    /**
     * Maps tag id to tag for every tag the list has been given, in insertion order. It is filled
     * from the local store first and then from server replies, and each reply is compared against
     * it to find removed tags. The synthetic "Name" row is never put here.
     */
    private Map<String, OrgFieldTag> fieldTagMap = new LinkedHashMap<>();
    /**
     * Read once, when the fragment object is created. A null user means no title theming and no
     * locally stored tags.
     */
    private AuthenticatedUser currentUser = AuthenticatedUser.currentUser();

    public OnDialogItemClickListener getDialogItemClickListener() {
        return onDialogItemClickListener;
    }

    public void setonDialogItemClickListener(final OnDialogItemClickListener onDialogItemClickListener) {
        this.onDialogItemClickListener = onDialogItemClickListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fired before any view exists. The reply comes back through onFinish, which needs
        // groupByListArrayAdapter to change the visible list.
        callGetGroupByTagApi();
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        dialog.setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogUtility.saveEventClickInfo(TAG + ", onClick(), Group by dialog");
                dialog.dismiss();
            }
        });
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.single_choice_dialog_layout, null, false);
        dialog.setView(view);
        groupByListView = (ListView) view.findViewById(R.id.menu_list);
        progressWheel = (ProgressWheel) view.findViewById(R.id.loading_wheel);
        emptyLayout = (LinearLayout) view.findViewById(R.id.emptyLayout);
        if (null != currentUser) {
            // The title background follows the user's primary color. The text uses the light
            // default text color when the theme id is 2 and the dark one otherwise.
            view.findViewById(R.id.tvTitleDialog).setBackgroundResource(ThemeUtils.getPrimaryColor(currentUser));
            ((TextView) view.findViewById(R.id.tvTitleDialog)).setTextColor(
                    currentUser.getThemeId() == 2 ?
                            getResources().getColor(R.color.primary_text_default_material_light) :
                            getResources().getColor(R.color.primary_text_default_material_dark));
        }

        // Tags go into fieldTagMap before updateDialogUI inserts the "Name" row at index 0, so
        // that row never takes part in the later removal check. A null result from the store is
        // treated as an empty list.
        if (null != currentUser) {
            ArrayList<OrgFieldTag> orgFieldTagList = OrgFieldTagDAO.getAllOrgFieldTagList(getContext(), currentUser.getOrgID());
            if (null == orgFieldTagList) {
                orgFieldTagList = new ArrayList<>();
            }
            addOrgFieldTagToMap(orgFieldTagList);
            updateDialogUI(orgFieldTagList);
        }
        groupByListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LogUtility.saveEventClickInfo(TAG + ",  Group by dialog onItemClick(), " + position);
                // Position 0 is the "Name" row inserted by updateDialogUI and is reported as null.
                // The listener is only called when it has been set.
                if (null != onDialogItemClickListener) {
                    onDialogItemClickListener.setOnItemClickListener(position == 0 ? null : ((OrgFieldTag) parent.getAdapter().getItem(position)));
                }
                // Runs whether or not a listener was set.
                dismiss();
            }
        });

        return dialog.create();
    }

    /**
     * Null entries are skipped. A later tag with an id already present replaces the earlier value
     * under that key.
     */
    private void addOrgFieldTagToMap(final ArrayList<OrgFieldTag> orgFieldTags) {
        for (OrgFieldTag orgFieldTag : orgFieldTags) {
            if (null != orgFieldTag) {
                fieldTagMap.put(orgFieldTag.getTagId(), orgFieldTag);
            }
        }
    }

    /**
     * interface method to get group by tag list from server.
     *
     * @param error
     * @param process
     * @param socketClientEvent
     */
    @Override
    public void onFinish(com.synomex.model.Error error, Object process, WebSocketClientEvent socketClientEvent) {
        // The error argument is not checked. The reply's "data" value is read as a JSON array and
        // merged, and any exception while reading or merging is caught and printed, which ends the
        // merge at that point.
        try {
            JSONObject jsonObject = (JSONObject) process;
            JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(jsonObject, "data");
            loadListDialog(jsonArray);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Merges a server reply into the list. Example: the list holds A and B and the reply returns B
     * and C. B and C are both saved, and C is added to fieldTagMap and appended to the adapter. A
     * has isAppliedToAll set to 0, is saved and is removed from the adapter. A null array changes
     * nothing.
     */
    private void loadListDialog(final JSONArray jsonArray) throws JSONException {
        if (jsonArray != null) {
            final ArrayList<OrgFieldTag> updatedFieldTagItem = new ArrayList<>();
            HashMap<String, OrgFieldTag> responseMap = new LinkedHashMap<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    // Each element becomes a tag that is saved locally whether or not it is new.
                    // isAppliedToAll is overwritten only when the JSON carries that key.
                    OrgFieldTagDAO orgFieldTagDAO = new OrgFieldTagDAO(getContext());
                    OrgFieldTag orgFieldTag = orgFieldTagDAO.getOrgFieldTagFromJson(jsonObject);
                    if (jsonObject.has("isAppliedToAll")) {
                        final int isAppliedToAll = Utility.getJsonObjectIntValue(jsonObject, "isAppliedToAll");
                        orgFieldTag.setIsAppliedToAll(isAppliedToAll);
                    }
                    orgFieldTag.save(getContext());
                    responseMap.put(orgFieldTag.getTagId(), orgFieldTag);
                    // Only ids not yet held are appended, so a tag already shown keeps its row and
                    // is not duplicated.
                    if (!fieldTagMap.containsKey(orgFieldTag.getTagId())) {
                        fieldTagMap.put(orgFieldTag.getTagId(), orgFieldTag);
                        updatedFieldTagItem.add(orgFieldTag);
                    }
                }
            }
            if (groupByListArrayAdapter != null && updatedFieldTagItem != null && !updatedFieldTagItem.isEmpty()) {
                groupByListArrayAdapter.addListItems(updatedFieldTagItem);
            }
            //removing those items from list getting removed from server.
            ArrayList<OrgFieldTag> removedFieldTagItem = new ArrayList<>();
            // A held tag whose id is missing from this reply is treated as removed on the server:
            // it is saved with isAppliedToAll 0 and taken out of the adapter. It stays in
            // fieldTagMap.
            for (Map.Entry<String, OrgFieldTag> entry : fieldTagMap.entrySet()) {
                if (!responseMap.containsKey(entry.getValue().getTagId())) {
                    final OrgFieldTag orgFieldTag = entry.getValue();
                    orgFieldTag.setIsAppliedToAll(0);
                    orgFieldTag.save(getContext());
                    removedFieldTagItem.add(entry.getValue());
                }
            }
            if (groupByListArrayAdapter != null && removedFieldTagItem != null && !removedFieldTagItem.isEmpty()) {
                groupByListArrayAdapter.removeListItems(removedFieldTagItem);
            }
        }
    }

    /**
     * Posts to the UI thread. Called from onCreateDialog, which is already on that thread, the
     * runnable runs at once, so the adapter exists by the time the dialog is returned. The given
     * list is changed in place: it is sorted by OrgFieldTag's natural order and gets a new tag
     * carrying only the "Name" text at index 0. That list is then given to the adapter.
     */
    private void updateDialogUI(final ArrayList<OrgFieldTag> fieldTagList) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showProgressLoading(false);
                    if (fieldTagList.size() > 0) {
                        Collections.sort(fieldTagList);
                    }
                    OrgFieldTag orgFieldTag = new OrgFieldTag();
                    orgFieldTag.setName(getActivity().getString(R.string.name_text));
                    fieldTagList.add(0, orgFieldTag);
                    groupByListArrayAdapter = new SelectPeopleFragment.GroupByListArrayAdapter(getActivity(), fieldTagList);
                    groupByListView.setAdapter(groupByListArrayAdapter);
                    groupByListView.setVisibility(View.VISIBLE);
                    groupByListView.clearChoices();
                    // Checks the row the adapter finds for the last stored selection.
                    groupByListView.setItemChecked(groupByListArrayAdapter.getLastSelectionByName(OrgFieldTag.getOrgFieldTagByTagId(getActivity())), true);
                    view.invalidate();
                }
            });
        } catch (Exception ex) {
            // Exceptions here, such as a missing activity, are printed and otherwise ignored.
            ex.printStackTrace();
        }
    }

    /**
     * Only shows or hides the wheel; updateDialogUI hides it once the list is filled.
     */
    public void showProgressLoading(boolean isShowed) {
        progressWheel.setVisibility(isShowed ? View.VISIBLE : View.GONE);
    }

    /**
     * call API to get group by tag from cloud server.
     */
    public void callGetGroupByTagApi() {
        // Nothing is requested without a network, so the dialog then shows only locally stored
        // tags. The reply goes to this fragment's onFinish on the main looper. Setup errors are
        // logged and shown to the user as a message.
        try {
            if (Utility.isNetworkAvailable(getActivity())) {
                GetGroupByTagsClientEvent getGroupByTagsClientEvent = new
                        GetGroupByTagsClientEvent(getActivity());
                getGroupByTagsClientEvent.setListener(this);
                getGroupByTagsClientEvent.setLooper(Looper.getMainLooper());
                getGroupByTagsClientEvent.fire();
            }
        } catch (Exception e) {
            LogUtility.printErrorMessage(SelectPeopleFragment.class.getSimpleName(), e);
            Utility.showMessage(getActivity(), e.getMessage());
        }
    }

    /**
     * Builds and shows the dialog on the activity's UI thread, so callers on any thread can use
     * it. The listener is attached before show.
     */
    public static void showSingleChoiceDialog(final Activity activity, final FragmentManager fragmentManager, final OnDialogItemClickListener onItemListener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GroupBySingleChoiceDialog singleChoiceDialog = new GroupBySingleChoiceDialog();
                singleChoiceDialog.setonDialogItemClickListener(onItemListener);
                singleChoiceDialog.show(fragmentManager, "Dialog");
            }
        });
    }

    /**
     * Receives the tapped tag, or null when the "Name" row was chosen.
     */
    public interface OnDialogItemClickListener {
        public void setOnItemClickListener(OrgFieldTag orgFieldTag);
    }
}
