/*
 * Shows contacts as rows with a checkbox each and tracks which ones the user has ticked. getView
 * binds a Contact to a recycled or new row and stores the contact id in the checkbox tag. Clicking
 * anywhere on a row toggles its checkbox, which fires onCheckedChanged, which adds or removes that
 * id in selectedIds. The nested ArrayFilter copies a list once and matches its items by name or,
 * failing that, by phone number.
 */
package com.synomex.model.Contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.model.UserInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContactsAdapter extends ArrayAdapter<Contact> implements CompoundButton.OnCheckedChangeListener, Filterable {
    
    private LayoutInflater inflater;
    private OnInvitePeopleListener invitePeopleListener;
    private List<Contact> contacts;
    /**
     * Selection lives here, keyed by contact id, and not in the row widgets, so it survives row
     * recycling and scrolling.
     */
    private final Set<Object> selectedIds = new HashSet<Object>();

    public ContactsAdapter(Context context, ArrayList<Contact> contacts) {
        super(context, 0, contacts);
        inflater = LayoutInflater.from(context);
        this.contacts = contacts;
    }

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById.
     */
    public static class ContactViewHolder {
        ImageView icon;
        TextView userName;
        TextView email;
        CheckBox checkBox;
    }

    public OnInvitePeopleListener getInvitePeopleListener() {
        return invitePeopleListener;
    }

    public void setInvitePeopleListener(
            OnInvitePeopleListener invitePeopleListener) {
        this.invitePeopleListener = invitePeopleListener;
    }

    public interface OnInvitePeopleListener {
        public void onSelectPeople(int position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactViewHolder holder;
        if (convertView == null) {
            holder = new ContactViewHolder();
            // Views are wired only on first inflation; recycled rows reuse the holder, the
            // checkbox listener and the row click handler.
            convertView = inflater.inflate(R.layout.multi_choice_participation_list_item, parent, false);
            holder.icon = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);
            holder.userName = (TextView) convertView.findViewById(R.id.profile_name_text_view);
            holder.email = (TextView) convertView.findViewById(R.id.profile_status_text_view);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            holder.checkBox.setOnCheckedChangeListener(this);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // toggle() changes the checked state and so goes through onCheckedChanged,
                    // keeping selectedIds in step with row clicks.
                    holder.checkBox.toggle();
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }

        final Contact user = getItem(position);
        holder.userName.setText(user.name);
        // The id must be on the tag before setChecked: on a recycled row setChecked can fire
        // onCheckedChanged, which reads the tag, and with the old id still there it would add or
        // drop the previous contact's selection.
        holder.checkBox.setTag(user.id);
        holder.checkBox.setChecked(selectedIds.contains(user.id));
        // Only the first email address is shown; an empty list or a null first entry falls through
        // to the blank text.
        if (user.emails.size() > 0 && user.emails.get(0) != null) {
            holder.email.setText(user.emails.get(0).address);
        } else {
            // Recycled rows must not keep another contact's email
            holder.email.setText("");
        }

        return convertView;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            selectedIds.add(buttonView.getTag());
        } else {
            selectedIds.remove(buttonView.getTag());
        }
    }
    
    private Filter mFilter;

    private class ArrayFilter<T> extends Filter {

        /**
         * A copy taken at construction, so later changes to the passed list are not seen by the
         * filter.
         */
        private ArrayList<T> sourceObjects = new ArrayList<T>();

        public ArrayFilter(List<T> objects) {
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @Override
        protected FilterResults performFiltering(CharSequence chars) {
            // Both the query and the searched text are lowercased, so matching is a
            // case-insensitive substring test.
            String filterSeq = chars.toString().toLowerCase();
            FilterResults result = new FilterResults();
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filter = new ArrayList<T>();
                for (T object : sourceObjects) {
                    UserInfo userInfo = (UserInfo) object;
                    // Name wins over phone number; with neither, the text stays empty and never
                    // contains the non-empty query. Example: "an" matches a name of "Dana", but
                    // not a contact with a null name and phone "555".
                    String withSearchContent = "";
                    if (userInfo.getName() != null) {
                        withSearchContent = userInfo.getName();
                    } else if (userInfo.getPhoneNumber() != null) {
                        withSearchContent = userInfo.getPhoneNumber();
                    }
                    if (withSearchContent.toString().toLowerCase().contains(filterSeq)) {
                        filter.add(object);
                    }
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                // An empty query returns the whole copied list, not a filtered copy.
                synchronized (this) {
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
        }
    }
}
