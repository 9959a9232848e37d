/*
 * Lists the comments stored for one message, each row showing the sender's name, a formatted
 * creation time, the text and a thumbnail. The constructor loads the comments through
 * PostCommentDAO and then builds a map from comment id to comment. addItem appends to both
 * collections and refreshes the list, keeping the two in step. Callers get the live list and map
 * through the getters.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.dao.PostCommentDAO;
import com.synomex.model.PostComment;
import com.synomex.model.UserInfo;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.HashMap;

public class PostCommentAdapter extends BaseAdapter {

    Context mContext;

    ArrayList<PostComment> mCommentArrayList;

    /**
     * Index of comments by getCommentId(). A later comment with the same id replaces the earlier
     * one here, while the list keeps both.
     */
    HashMap<String, PostComment> mPostCommentMap;

    private AsyncImageLoader asyncImageLoader;

    public PostCommentAdapter(Context context, String messageId) {

        this.mContext = context;
        // The list must be loaded first, because loadPostCommentMap reads it to build the map.
        this.mCommentArrayList = getAllPostCommentsList(context, messageId);

        asyncImageLoader = new AsyncImageLoader(mContext);

        loadPostCommentMap();

    }

    private void loadPostCommentMap() {
        mPostCommentMap = new HashMap<>();

        // If the list is null, the map is left empty.
        if (mCommentArrayList != null)

            for (PostComment postComment : mCommentArrayList) {

                mPostCommentMap.put(postComment.getCommentId(), postComment);

            }
    }


    /**
     * Any exception from the DAO is printed and replaced by an empty list, so the adapter starts
     * with zero rows instead of failing construction.
     */
    private ArrayList<PostComment> getAllPostCommentsList(Context context, String messageId) {
        ArrayList<PostComment> storedPostCommentList;
        try {
            storedPostCommentList = PostCommentDAO.getAllStoredPostCommentListForMessageID
                    (context, messageId);
        } catch (Exception ex) {
            ex.printStackTrace();
            storedPostCommentList = new ArrayList<>();
        }
        return storedPostCommentList;
    }


    /**
     * Returns the adapter's own list, so changes made through it show up in getCount and getView.
     */
    public ArrayList<PostComment> getPostCommentList() {
        return mCommentArrayList;
    }

    public HashMap<String, PostComment> getPostCommentMap() {
        return mPostCommentMap;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public PostComment getItem(int position) {
        return mCommentArrayList.get(position);
    }


    @Override
    public int getCount() {
        return mCommentArrayList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {

            holder = new ViewHolder();

            // The inflater is fetched only when a new row is created. Recycled rows skip this
            // whole branch.
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            convertView = inflater.inflate(R.layout.post_comment_item, parent, false);

            holder.profile_pic_img_view = (ImageView) convertView.findViewById(R.id.profile_pic_img_view);

            holder.comment_sender_text_view = (TextView) convertView.findViewById(R.id.comment_sender_text_view);

            holder.comment_date_time_text_view = (TextView) convertView.findViewById(R.id.comment_date_time_text_view);

            holder.comment_text_view = (TextView) convertView.findViewById(R.id.comment_text_view);

            // Typefaces are applied once per created view, since they are the same for every
            // comment.
            holder.comment_sender_text_view.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));
            holder.comment_date_time_text_view.setTypeface(TypefaceUtils.getRobotoRegularTypeface(mContext));
            holder.comment_text_view.setTypeface(TypefaceUtils.getRobotoRegularTypeface(mContext));

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PostComment postComment = mCommentArrayList.get(position);

        UserInfo user = postComment.getUserInfo();

        // The text view gets the name after Utility.getValidString, while the image loader below
        // receives the raw name.
        holder.comment_sender_text_view.setText(Utility.getValidString(user.name));

        holder.comment_date_time_text_view.setText(SynomexHelper.convertSimpleDayFormat(postComment.getCreationTime()));

        holder.comment_text_view.setText(postComment.getComment());

        asyncImageLoader.displayImage(user.profileThumbURL, user.name,
                holder.profile_pic_img_view);

        return convertView;
    }

    /**
     * Adds to both the list and the map, then calls notifyDataSetChanged so the list view redraws
     * with the new comment as its last row.
     */
    public void addItem(PostComment comment) {
        this.mCommentArrayList.add(comment);
        mPostCommentMap.put(comment.getCommentId(), comment);
        this.notifyDataSetChanged();
    }

    public static class ViewHolder {

        ImageView profile_pic_img_view;

        TextView comment_sender_text_view;

        TextView comment_date_time_text_view;

        TextView comment_text_view;


    }


}
