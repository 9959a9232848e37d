/*
 * Shows, as a frameless dialog, which users reacted to one message, grouped by reaction. The
 * message id arrives in the arguments under "messageId" and is read in onCreate. Once the activity
 * exists, setupAdapter loads a map from each Reaction to its users and hands it to the inner
 * adapter. The adapter turns the map's keys, in the map's iteration order, into sections with a
 * text header for the reaction and its count. Each user in a key's list becomes a row with name
 * and avatar. Tapping the navigation icon, or having no message id, dismisses the dialog.
 */
package com.synomex.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.adapter.SectionAdapter;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.emoji.EmojiconTextView;
import com.synomex.model.UserInfo;
import com.synomex.model.dto.Reaction;
import com.synomex.utils.TypefaceUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class ReactionDialogFragment extends DialogFragment {

    private ListView listView;
    private String messageId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame, so the inflated layout supplies
        // everything shown, including the navigation icon that dismisses it.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);
        // Arguments are read here, before any view exists, so messageId is already set when
        // setupAdapter runs.
        loadBundle();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dialog_reaction, container, false);
        listView = (ListView) view.findViewById(R.id.list);
        view.findViewById(R.id.navigationIcon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so listView is already assigned and getActivity() is available
        // for both the adapter and the data query.
        setupAdapter();
    }

    /**
     * Leaves messageId null when no arguments were supplied; setupAdapter then sees it as empty
     * and dismisses.
     */
    private void loadBundle() {
        if (getArguments() != null) {
            messageId = getArguments().getString("messageId");
        }
    }

    private void setupAdapter() {
        ReactionAdapter adapter = new ReactionAdapter(getActivity());
        // The adapter is attached before the id check, so the list has an adapter even on the
        // dismiss path.
        listView.setAdapter(adapter);
        if (TextUtils.isEmpty(messageId)) {
            dismiss();
        } else {
            HashMap<Reaction, ArrayList<UserInfo>> reactionMap = Reaction
                    .getAllReactionForMessageId(getActivity(), messageId);
            // A null map leaves the adapter empty: getSections returns no keys and the list shows
            // nothing.
            if (reactionMap != null) {
                adapter.addListItems(reactionMap);
            }
        }
    }

    /**
     * Feeds SectionAdapter from reactionMap: section index i is the i-th key of the map, and row r
     * of that section is the r-th user in that key's list.
     */
    public class ReactionAdapter extends SectionAdapter {

        private Context mContext;
        private AsyncImageLoader asyncImageLoader;
        /**
         * A LinkedHashMap keeps keys in insertion order, so section order follows the iteration
         * order of the map passed to addListItems and stays the same between calls to getSections.
         */
        HashMap<Reaction, ArrayList<UserInfo>> reactionMap = new LinkedHashMap<Reaction,
                ArrayList<UserInfo>>();

        public ReactionAdapter(Context context) {
            mContext = context;
            asyncImageLoader = new AsyncImageLoader(context);
        }

        @Override
        public int numberOfSections() {
            return getSections().size();
        }

        @Override
        public int numberOfRows(int section) {
            Reaction reaction = getSections().get(section);
            ArrayList<UserInfo> userInfos = reactionMap.get(reaction);
            return userInfos.size();
        }

        @Override
        public View getRowView(int section, int position, View convertView, ViewGroup parent) {
            View view = convertView;
            PeopleViewHolder viewHolder;
            if (view == null) {
                // The view holder caches the two child views on the row's tag, so recycled rows
                // skip findViewById.
                view = LayoutInflater.from(mContext).inflate(R.layout.mentions_list_item,
                        parent, false);
                viewHolder = new PeopleViewHolder(view);
                view.setTag(viewHolder);
            } else {
                viewHolder = (PeopleViewHolder) view.getTag();
            }

            UserInfo userInfo = (UserInfo) getItem(position);
            // The display name is resolved with the user's address-book phone id, and the same
            // string is passed to the image loader along with the thumbnail URL.
            viewHolder.tvProfileName.setText(userInfo.getDisplayName(userInfo.addressBookPhoneId));
            asyncImageLoader.displayImage(userInfo.getProfileThumbURL(), userInfo.getDisplayName
                    (userInfo.addressBookPhoneId), viewHolder.ivAvatar);
            return view;
        }

        @Override
        public Object getRowItem(int section, int row) {
            return reactionMap.get(getSections().get(section)).get(row);
        }

        @Override
        public boolean hasSectionHeaderView(int section) {
            // Only a null key gets no header; getSectionHeaderView also blanks its text for that
            // case.
            return getSections().get(section) != null;
        }

        /**
         * Builds a fresh list from the key set on every call, so each section lookup walks the
         * whole map; indices stay valid only until addListItems replaces the contents.
         */
        public ArrayList<Reaction> getSections() {
            ArrayList<Reaction> sectionList = new ArrayList<>();
            for (Reaction key : reactionMap.keySet()) {
                sectionList.add(key);
            }
            return sectionList;
        }

        @Override
        public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                EmojiconTextView textView = new EmojiconTextView(mContext);
                textView.setGravity(Gravity.LEFT);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
                textView.setTypeface(TypefaceUtils.getRobotoRegularTypeface(mContext));
                textView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams
                        .MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                textView.setBackgroundResource(R.color.likes_section_bg);
                // Converts 8 dp to pixels; at density 2.0 this gives 16 px on each side.
                int padding = (int) (8 * getResources().getDisplayMetrics().density);
                textView.setPadding(padding, padding, padding, padding);
                view = textView;
            }

            Reaction reaction = getSections().get(section);
            // The header text fills the xx_xx_people string with the reaction value and its count.
            if (reaction != null) {
                ((TextView) view).setText(String.format(getResources().getString(R.string
                        .xx_xx_people), reaction.getReaction(), reaction.getCount()));
            } else {
                ((TextView) view).setText("");
            }
            return view;
        }

        /**
         * Replaces rather than appends: old entries are cleared, the new ones are copied in that
         * map's order, and notifyDataSetChanged makes the list query sections and rows again.
         */
        public void addListItems(HashMap<Reaction, ArrayList<UserInfo>> reactionMap) {
            this.reactionMap.clear();
            this.reactionMap.putAll(reactionMap);
            notifyDataSetChanged();
        }

        private class PeopleViewHolder {

            TextView tvProfileName;
            ImageView ivAvatar;

            public PeopleViewHolder(View itemView) {
                tvProfileName = (TextView) itemView.findViewById(R.id.profile_name);
                ivAvatar = (ImageView) itemView.findViewById(R.id.profile_pic);
            }
        }
    }
}
