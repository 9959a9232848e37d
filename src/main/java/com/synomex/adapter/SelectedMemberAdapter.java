package com.synomex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.model.UserInfo;
import com.synomex.utils.TypefaceUtils;

import java.util.ArrayList;

/**
 * ListView adapter for the chosen members. It keeps the caller's list and changes it in place on
 * add, delete and replace.
 */
public class SelectedMemberAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<UserInfo> memberList;
    private AsyncImageLoader asyncImageLoader;
    private IGroupMemberSelectDelegate iDelegate;

    /**
     * delegate to communicate with Group Member Selection.
     */
    public interface IGroupMemberSelectDelegate {
        /**
         * action when a selected members remove from "selected member list".
         */
        void onDeleteMember();
    }

    public SelectedMemberAdapter(Context context, ArrayList<UserInfo> memberList, IGroupMemberSelectDelegate iDelegate) {
        this.context = context;
        this.memberList = memberList;
        this.asyncImageLoader = new AsyncImageLoader(context);
        this.iDelegate = iDelegate;
    }

    /**
     * Add single member in selected member list.
     *
     * @param member Instance of Member.
     */
    public void addItem(UserInfo member) {
        memberList.add(member);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return memberList.size();
    }

    @Override
    public Object getItem(int position) {
        return memberList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MemberViewHolder holder;
        String label;
        // Recycled rows carry their holder in the tag, so lookups happen once per view.
        if (view == null) {
            holder = new MemberViewHolder();
            LayoutInflater inflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.member_list_item_layout, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.profile_pic_img_view);
            holder.text = (TextView) view.findViewById(android.R.id.text1);
            holder.buttonDelete = (ImageButton) view.findViewById(R.id.delete_button);
            holder.text.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            view.setTag(holder);
        } else {
            holder = (MemberViewHolder) view.getTag();
        }

        UserInfo member = (UserInfo) getItem(position);

        // Members without a name are shown and initialled by phone number.
        if (TextUtils.isEmpty(member.getName())) {
            label = member.getPhoneNumber();
        } else {
            label = member.getName();
        }

        holder.text.setText(label);
        // The delete button's view id is overwritten with the row position so the click handler
        // knows which member to remove. Rebinding a recycled view refreshes it.
        holder.buttonDelete.setId(position);
        holder.buttonDelete.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        actionOnDeleteButton(view.getId());
                    }
                }
        );
        asyncImageLoader.displayImage(member.getProfileThumbURL(), label, holder.icon);
        return view;
    }

    /**
     * action when delete button push for every "selected member".
     *
     * @param position selected Member position to delete.
     */
    protected void actionOnDeleteButton(int position) {
        // Any exception from the removal is printed and swallowed, and the delegate is then not
        // told.
        try {
            if (memberList.size() != 0) {
                memberList.remove(position);
                notifyDataSetChanged();
                // The delegate runs after the list has shrunk, so it sees the new size.
                iDelegate.onDeleteMember();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Replaces the values in this adapter with the given members.
     */
    public void addAllItem(ArrayList<UserInfo> memberlist) {
        // Passing the adapter's own list here leaves it empty, because clear runs before addAll.
        memberList.clear();
        memberList.addAll(memberlist);
        notifyDataSetChanged();
    }

    /**
     * Class that save object of view so that we don't need to look up the view again and again. This
     * speed up a lot and avoid UI lagging if thee is a large dataset within the adapter.
     */
    public class MemberViewHolder {
        ImageView icon;
        TextView text;
        ImageButton buttonDelete;
    }
}
