/*
 * Shows a list of posts or notes in a RecyclerView, with an optional count header and an
 * empty-state card. Callers fill mDataset through addListItem, which puts a null marker at index 0
 * for the header. getItemViewType reads that slot to choose between the header, the empty card and
 * a normal item, and onCreateViewHolder and onBindViewHolder dispatch on that choice. Row taps go
 * to the ItemClickListener set by setOnItemClickListener. Like taps go to the shared ChatManager's
 * emoji popup.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.UserCommunicationActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.dao.PostCommentDAO;
import com.synomex.dao.ReactionDAO;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;

import java.util.ArrayList;

public class PostNoteRecyclerViewAdapter extends RecyclerView.Adapter<PostNoteRecyclerViewAdapter.BaseRecycleViewHolder> {

    public static final String TAG = PostNoteRecyclerViewAdapter.class.getSimpleName();

    /**
     * Backing list. When it is not empty after addListItem, index 0 holds null as the header
     * marker, so adapter positions count that slot.
     */
    public ArrayList<Message> mDataset;

    private Context context;
    private ChatManager chatManager;
    private AsyncImageLoader asyncImageLoader;
    private ItemClickListener itemClickListener;
    /**
     * Chooses the header label: "Posts" when true, "Notes" when false.
     */
    private boolean isPost;


    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_EMPTY = 3;

    public PostNoteRecyclerViewAdapter(Context context, boolean isPost) {
        this.context = context;
        mDataset = new ArrayList<>();
        chatManager = ChatManager.getInstance(context);
        asyncImageLoader = new AsyncImageLoader(context);
        this.isPost = isPost;
    }

    @Override
    public BaseRecycleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View convertView;
        BaseRecycleViewHolder viewHolder;
        switch (viewType) {
            case TYPE_HEADER:
                convertView = inflater.inflate(R.layout.tv_post_header, parent, false);
                viewHolder = new HeaderHolder(convertView);
                break;
            case TYPE_ITEM:
                convertView = inflater.inflate(R.layout.post_note_list_item, parent, false);
                viewHolder = new Holder(convertView);
                break;
            case TYPE_EMPTY:
                convertView = inflater.inflate(R.layout.empty_card_view, parent, false);
                viewHolder = new EmptyCardviewHolder(convertView);
                break;
            // Any unknown view type gets the normal item layout and holder.
            default:
                convertView = inflater.inflate(R.layout.post_note_list_item, parent, false);
                viewHolder = new Holder(convertView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(BaseRecycleViewHolder holder, int position) {
        // Dispatch goes by holder class rather than view type; each holder reads its own data from
        // mDataset by position.
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).bindView();
        } else if (holder instanceof Holder) {
            ((Holder) holder).bindView(position);
        } else if (holder instanceof EmptyCardviewHolder) {
            ((EmptyCardviewHolder) holder).bindView(position);
        }
    }

    /**
     * Returns an empty string when the message has no text body, so callers never see null.
     */
    private String getMessageData(Message data) {
        if (data.getMessageText() != null) {
            return Utility.getValidString(data.getMessageText().getMsgData()).toString();
        }
        return "";
    }

    /**
     * The item is appended at the end of the list whatever index is passed. The full refresh after
     * the insert notice also rebinds the header, whose count depends on getItemCount.
     */
    public void addItem(Message dataObj, int index) {
        mDataset.add(dataObj);
        notifyItemInserted(index);
        notifyDataSetChanged();
    }

    private void addHeaderItem() {
        // The header is only added to a non-empty list. An empty list gets no header row and shows
        // nothing.
        if (mDataset != null && mDataset.size() > 0) {
            mDataset.add(0, null);
        }
    }

    /**
     * Replaces all contents, then inserts the header marker. For example, three messages give size
     * 4, with null at index 0.
     */
    public void addListItem(ArrayList<Message> items) {
        mDataset.clear();
        mDataset.addAll(items);
        addHeaderItem();
        notifyDataSetChanged();
    }

    /**
     * The list is cleared without any notify call, so the view changes only after a later notify.
     */
    public void deleteAllItem() {
        mDataset.clear();
    }

    /**
     * The index is an adapter position, so the header slot counts: index 1 removes the first
     * message.
     */
    public void deleteItem(int index) {
        mDataset.remove(index);
        notifyItemRemoved(index);
    }

    public long getPositionForMessage(Message message) {
        // Gives -1 for a null message or an empty list, and indexOf also gives -1 when the message
        // is absent. A found index includes the header offset.
        return message == null || mDataset.size() == 0 ? -1 : mDataset.indexOf(message);
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    public Message getItem(int postion) {
        return mDataset.get(postion);
    }

    @Override
    public long getItemId(int position) {
        // Defers to RecyclerView.Adapter, which returns NO_ID because stable ids are not enabled
        // here.
        return super.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        // The null check must come first; otherwise getId would be called on the header marker.
        // Only position 0 can be a header or empty card.
        if (position == 0 && mDataset.get(position) == null) return TYPE_HEADER;
        // A message at position 0 with id -1 stands for "nothing to show" and gets the empty card.
        if (position == 0 && mDataset.get(position).getId() == -1) return TYPE_EMPTY;
        return TYPE_ITEM;
    }


    // -------------- ViewHolder

    public class Holder extends BaseRecycleViewHolder implements View.OnClickListener {

        TextView tvMessage, tvLike, tvComment;
        TextView tvCommentCount, tvEmojiCount;
        TextView tvTime, tvName, tvNoteEdit;
        ImageView profileIcon;
        View rootview;

        public Holder(View itemView) {
            super(itemView);
            rootview = itemView;
            profileIcon = (ImageView) itemView.findViewById(R.id.profile_pic_img_view);
            tvMessage = (TextView) itemView.findViewById(R.id.tv_message);
            tvTime = (TextView) itemView.findViewById(R.id.msg_time_text_view);
            tvName = (TextView) itemView.findViewById(R.id.profile_name_text_view);
            tvEmojiCount = (TextView) itemView.findViewById(R.id.tvEmojiCount);
            tvCommentCount = (TextView) itemView.findViewById(R.id.tvCommentCount);
            tvLike = (TextView) itemView.findViewById(R.id.tvLike);
            tvComment = (TextView) itemView.findViewById(R.id.tvComment);
            tvNoteEdit = (TextView) itemView.findViewById(R.id.tvNoteEdit);

            tvMessage.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
            tvName.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            tvTime.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));

            tvLike.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
            tvComment.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));

            tvEmojiCount.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
            tvCommentCount.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));

            tvLike.setOnClickListener(this);
            tvComment.setOnClickListener(this);

            // The whole row reports its adapter position. setOnItemClickListener must be called
            // before any click, since the listener is used without a null check.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onItemClick(getPosition(), v);
                }
            });
        }


        public void bindView(int position) {
            Message message = mDataset.get(position);
            // Both dates are formatted; the server-received date is preferred, and the sort date
            // is used only when that comes back empty.
            String date = SynomexHelper.convertSimpleDayFormat(message.getSortDate());
            String srvrRecDate = SynomexHelper.convertSimpleDayFormat(message.getServerReceivedDate());
            srvrRecDate = TextUtils.isEmpty(srvrRecDate) ? date : srvrRecDate;
            tvTime.setText(srvrRecDate);
            tvName.setText(Utility.getValidString(message.getDisplayName()));
            // The raw text is cut to 200 characters before the HTML is parsed, which keeps long
            // bodies short in the list.
            tvMessage.setText(Utility.fromHtml(Utility.truncate(getMessageData(message), 200)));
            // The loader gets the display name as well as the thumbnail URL, taken from the text
            // view just set.
            asyncImageLoader.displayImage(message.getProfileThumbUrl(), tvName.getText().toString(), profileIcon);

            // Post items show like and comment actions; note items show only the edit action.
            tvNoteEdit.setVisibility(message.isPostType() ? View.GONE : View.VISIBLE);
            tvLike.setVisibility(message.isPostType() ? View.VISIBLE : View.GONE);
            tvComment.setVisibility(message.isPostType() ? View.VISIBLE : View.GONE);
            // The bound message rides on the like view so onClick can recover it without a
            // position lookup.
            tvLike.setTag(message);
            // Counts are read from the DAOs on every bind. Each count view is hidden when its
            // count is zero.
            final int emojiCount = ReactionDAO.getTotalCountOfReaction(message.messageId);
            int commentCount = PostCommentDAO.getTotalCountOfComment(message.messageId);

            tvEmojiCount.setText(String.format("%s", emojiCount));
            tvCommentCount.setText(String.format("%s", commentCount));
            tvEmojiCount.setVisibility(emojiCount > 0 ? View.VISIBLE : View.GONE);
            tvCommentCount.setVisibility(commentCount > 0 ? View.VISIBLE : View.GONE);


            tvNoteEdit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), Note edit");
                    // The context is cast to Activity, so the adapter must be built with an
                    // Activity context for this tap to work.
                    UserCommunicationActivity.openPostOrNoteWindow((Activity) context, message, false);
                }
            });
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tvComment:
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), comment view");
                    // open keypad so user can click on editext
                    chatManager.canOpenKeypad = true;
                case R.id.tvNoteEdit:
                    itemClickListener.onItemClick(getPosition(), v);
                    break;
                case R.id.tvLike:
                    LogUtility.saveEventClickInfo(TAG + ", onClick(), Like view");
                    // The message comes from the tag set in bindView, so it matches the row as
                    // last bound.
                    Message message = (Message) v.getTag();
                    chatManager.showEmojiPopupDialog(rootview, message);
                    break;
            }
        }
    }


    // -------------- Empty card view

    public class EmptyCardviewHolder extends BaseRecycleViewHolder {

        private TextView tvPostOrNote, buttonNew;
        private ImageView icon;

        public EmptyCardviewHolder(View itemView) {
            super(itemView);
            tvPostOrNote = (TextView) itemView.findViewById(R.id.tv_no_post_or_note);
            tvPostOrNote.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));

            icon = (ImageView) itemView.findViewById(R.id.im_post_or_note);
            buttonNew = (TextView) itemView.findViewById(R.id.buttonNew);
        }

        public void bindView(int position) {
            // The placeholder message carries the user info and the post-or-note type used for the
            // text, icon and button.
            Message message = getItem(position);

            int txtResId = message.isPostType() ? R.string.no_post_available : R.string.no_note_available;
            String name = Utility.getValidString(message.getUserInfo().name).toString();
            String noPost = String.format(context.getResources().getString(txtResId), name);
            // The clickable part starts at text length minus name length, so only the trailing
            // name is clickable. For example, a 30-character string ending in the 4-character name
            // "Anna" gets a span from 26 to 30.
            tvPostOrNote.setText(getSpannableString(noPost, noPost.length() - name.length()));
            // LinkMovementMethod is required for the ClickableSpan to receive taps.
            tvPostOrNote.setMovementMethod(LinkMovementMethod.getInstance());
            icon.setImageResource(message.isPostType() ? R.drawable.ic_msg_post_big : R.drawable.ic_msg_note_big);
            buttonNew.setText(Utility.getUnderlineSpanString(context.getResources().getString(message.isPostType() ? R.string.title_new_post : R.string.title_new_note)));
            buttonNew.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the compose window for this user, passing 1 for a post and 2 for a
                    // note.
                    Utility.launchPostOrNoteWindow((Activity) context, message.getUserInfo(), message.isPostType() ? 1 : 2);

                }
            });
        }

        /**
         * @param noPostOrNote the text to show, whose tail from {@code start} becomes clickable
         * @param start        index where the clickable part starts
         * @return SpannableString
         */
        public SpannableString getSpannableString(String noPostOrNote, int start) {
            // The span runs from start to the end of the text. start must lie between 0 and the
            // text length.
            SpannableString ss = new SpannableString(noPostOrNote);
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    ((UserCommunicationActivity) context).switchFragment(0);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // Keeps the span's link styling from the superclass but turns off its
                    // underline.
                    ds.setUnderlineText(false);
                }
            };
            ss.setSpan(clickableSpan, start, noPostOrNote.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return ss;
        }
    }

    // -------------- Headers

    public class HeaderHolder extends BaseRecycleViewHolder {
        TextView tvTotalPost;

        public HeaderHolder(View itemView) {
            super(itemView);
            tvTotalPost = (TextView) itemView.findViewById(R.id.tv_header);
            tvTotalPost.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context), Typeface.BOLD);
        }

        public void bindView() {
            // Subtracts one for the header slot: five messages give a list size of 6 and the label
            // "Posts 5".
            tvTotalPost.setText(String.format(isPost ? "Posts %s" : "Notes %s", getItemCount() - 1));
        }
    }

    /**
     * Common holder type that lets the adapter hold the header, item and empty-card holders under
     * one generic type.
     */
    public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {
        public BaseRecycleViewHolder(View itemView) {
            super(itemView);
        }
    }

    public void setOnItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public interface ItemClickListener {
        /**
         * Receives the adapter position, which includes the header slot, and the view that was
         * tapped.
         */
        public void onItemClick(int position, View v);
    }
}
