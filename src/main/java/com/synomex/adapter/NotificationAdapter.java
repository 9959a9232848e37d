/*
 * Shows a checkable list of users and groups and records which ones are picked, keyed by position
 * and by object. getView binds each row's name, status and thumbnail from a UserInfo or Group
 * item. It wires the row's checkbox so every check or uncheck updates both sparseBooleanArray and
 * selectedItemList. setSelectedItemList can pre-check entries by id through getItemPosition before
 * or after rows are drawn. getSelectedItemList hands back the live selection list.
 */
package com.synomex.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.Group;
import com.synomex.model.UserInfo;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {

    Context ctx;

    ArrayList<Object> userArrayList;

    /**
     * Objects picked by the user, in the order they were checked. Checking adds an entry and
     * unchecking removes one. getSelectedItemList returns this same list, so callers see later
     * changes.
     */
    ArrayList<Object> selectedItemList = new ArrayList();

    /**
     * Checked state keyed by list position. Positions never stored read as false, so every row
     * starts unchecked.
     */
    private SparseBooleanArray sparseBooleanArray = new SparseBooleanArray();

    private final Object lock = new Object();

    private LayoutInflater inflater;

    private AsyncImageLoader asyncImageLoader;

    public NotificationAdapter(Context context, ArrayList<Object> arrayList) {
        ctx = context;
        this.userArrayList = arrayList;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        asyncImageLoader = new AsyncImageLoader(ctx);
    }

    @Override
    public int getCount() {
        return this.userArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.userArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.notification_dialog_item, parent, false);

            holder.icon = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);

            holder.userName = (TextView) convertView.findViewById(R.id.profile_name_text_view);

            holder.status = (TextView) convertView.findViewById(R.id.profile_status_text_view);

            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);

            // Copied into a final local so the click listener can reach this row's checkbox. A tap
            // anywhere on the row toggles the box, which fires the checked-change listener set
            // further down.
            final ViewHolder clickedHolder = holder;
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    clickedHolder.checkBox.toggle();
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The listener is removed before setChecked, so restoring a recycled row's saved state is
        // not taken as a user action. Otherwise that restore would add the item to
        // selectedItemList or remove it.
        holder.checkBox.setOnCheckedChangeListener(null);

        // The tag carries the position the row now shows, so the listener writes the state to that
        // position even after the view is reused.
        holder.checkBox.setTag(position);

        holder.checkBox.setChecked(sparseBooleanArray.get(position));

        holder.checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sparseBooleanArray.put((Integer) buttonView.getTag(), isChecked);
                selectedItemFromList(isChecked, position);
            }
        });

        // Items that are neither UserInfo nor Group leave all three values null.
        String name = null, status = null, profileThumbURL = null;

        Object object = getItem(position);

        if (object instanceof UserInfo) {
            UserInfo contact = (UserInfo) object;
            name = contact.name;
            status = contact.status;
            profileThumbURL = contact.profileThumbURL;
        }

        if (object instanceof Group) {

            Group group = (Group) object;

            name = group.name;
            status = "";
            profileThumbURL = group.groupProfileThumbURL;

        }

        holder.userName.setText(name);

        holder.status.setText(status);

        asyncImageLoader.displayImage(profileThumbURL, name, holder.icon);

        return convertView;
    }

    /**
     * Adding and removing go by object equality. remove drops only the first equal element.
     */
    private void selectedItemFromList(boolean ischecked, int position) {
        if (ischecked) {
            selectedItemList.add(userArrayList.get(position));
        } else {
            selectedItemList.remove(userArrayList.get(position));
        }
    }

    public static class ViewHolder {
        ImageView icon;
        TextView userName;
        TextView status;
        CheckBox checkBox;
    }

    /**
     * Checks the rows whose user or group id is in listId without touching any views. Unknown ids
     * (-1) and positions already checked are skipped, so passing the same id twice adds its object
     * only once. Rows already on screen show the new state only on their next getView, since
     * nothing here notifies the list.
     */
    public void setSelectedItemList(ArrayList<String> listId) {

        for (String userId : listId) {
            int position = getItemPosition(userId);
            if (position != -1 && !sparseBooleanArray.get(position)) {
                selectedItemFromList(true, position);
                sparseBooleanArray.put(position, true);
            }

        }

    }

    /**
     * Scans items in order, matching UserInfo by getUserId() and Group by groupId, and returns -1
     * when nothing matches. indexOf returns the first element equal to the match.
     */
    public int getItemPosition(String userId) {

        for (Object object : userArrayList) {

            if (object instanceof UserInfo && ((UserInfo) object).getUserId().equals(userId)) {
                return userArrayList.indexOf(object);

            }

            if (object instanceof Group && ((Group) object).groupId.equals(userId)) {
                return userArrayList.indexOf(object);
            }

        }

        return -1;

    }

    public ArrayList<Object> getSelectedItemList() {
        return selectedItemList;
    }
}
