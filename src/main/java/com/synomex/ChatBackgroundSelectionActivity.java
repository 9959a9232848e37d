/*
 * Shows the image files of the sandbox chat-background directory as a horizontal strip of
 * thumbnails, previews the tapped one, and saves the choice to the current user when Done is
 * pressed. The chosen path lives in chatBgFilePath. It starts from the user's saved path, changes
 * on each tap through onItemClick and setPreviewChatBGImage, and is read only when the Done item
 * is selected. A null path stands for the built-in default background, both in the preview and
 * when saved. The adapter only draws thumbnails and the selection highlight, and it forwards row
 * taps back to this activity.
 */
package com.synomex;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.AuthenticatedUser;
import com.synomex.utils.Utility;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ChatBackgroundSelectionActivity extends BaseCompatActivity implements RecyclerItemClickListener.OnItemClickListener{
    /**
     * Full path of the selected background, or null for the default; leaving without pressing Done
     * discards any change to it.
     */
    private String chatBgFilePath = null;
    private ArrayList<String> chatBgFileNameArrList;
    private RecyclerView recyclerViewChatBg;
    private ChatBackgroundAdapter chatBackgroundAdapter;
    private Toolbar toolbar;
    private ImageView previewChatBGImage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_background_selection);
        initView();
        setupToolbar();
        setupRecyclerView();

        // The preview starts from the user's saved path, or shows the default drawable when there
        // is no user or no saved path. No strip item is highlighted yet, because the adapter's
        // selection starts at -1.
        setPreviewChatBGImage(authUser != null && authUser.getChatBgFilePath() != null
                ? authUser.getChatBgFilePath() : null);
    }

    /**
     * Needs no extras; everything shown is read from the sandbox directory and the current user.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ChatBackgroundSelectionActivity.class);
        context.startActivity(intent);
    }

    private void initView() {
        chatBgFileNameArrList = new ArrayList<>();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        previewChatBGImage = (ImageView) findViewById(R.id.previewChatBGImage);
    }

    private void setupToolbar() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
        getSupportActionBar().setTitle(R.string.title_chat_background);
        setColorizeToolbar(toolbar);
    }

    private void setupRecyclerView() {
        recyclerViewChatBg = (RecyclerView) findViewById(R.id.recyclerViewChatBg);
        chatBackgroundAdapter = new ChatBackgroundAdapter(this);
        recyclerViewChatBg.setHasFixedSize(true);

        recyclerViewChatBg.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The decoration takes the 32dp margin in pixels and places it only before the first
        // thumbnail.
        recyclerViewChatBg.addItemDecoration(new DividerItemDecorationChatBg
                ((int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.margin_32dp)));
        chatBackgroundAdapter.setItemClickListener(this);
        // A null list, from a missing directory or a failed read, leaves the strip empty instead
        // of failing.
        String[] fileList = getFileListFromSandBoxDir();
        if (fileList != null) {
            chatBgFileNameArrList.addAll(Arrays.asList(fileList));
        }
        chatBackgroundAdapter.addListItems(chatBgFileNameArrList);
        recyclerViewChatBg.setAdapter(chatBackgroundAdapter);
    }

    /**
     * File.list returns bare names in no guaranteed order, and null when the path is not a
     * readable directory. Any exception is printed and also yields null.
     */
    private String[] getFileListFromSandBoxDir() {
        String[] files = null;
        try {
            File file = Utility.getChatBackgroundDirFromSandbox();
            if (file != null) {
                files = file.list();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return files;
    }

    private void setPreviewChatBGImage(String filePath) {
        try {
            // The path is stored before decoding, so it is kept even when decoding fails or runs
            // out of memory.
            chatBgFilePath = filePath;
            if (previewChatBGImage != null) {
                if (!TextUtils.isEmpty(filePath)) {
                    // decodeFile returns null for a file it cannot decode, which clears the
                    // preview instead of showing the default.
                    previewChatBGImage.setImageBitmap(BitmapFactory.decodeFile(filePath));
                } else {
                    previewChatBGImage.setImageResource(R.drawable.chat_background);
                }
            }
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError from a large image leaves the previous preview on screen.
            ex.printStackTrace();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Reuses the compose-mail menu: the attachment item is hidden and the send item becomes a
        // Done action, which onOptionsItemSelected handles.
        getMenuInflater().inflate(R.menu.compose_mail_menu, menu);
        menu.findItem(R.id.menu_attachment_file).setVisible(false);
        menu.findItem(R.id.menu_send).setVisible(true);
        menu.findItem(R.id.menu_send).setTitle(R.string.done);
        menu.findItem(R.id.menu_send).setIcon(R.drawable.ic_done_white_24dp);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onItemClick(View childView, int position) {
        // The default background file maps to no custom path
        chatBgFilePath = chatBgFileNameArrList.get(position).equalsIgnoreCase("1.png") ? null
                : Utility.getChatBackgroundDirFromSandbox() + File.separator + chatBgFileNameArrList.get(position);
        // Example: with names "1.png" and "2.png", tapping position 1 stores the directory path
        // plus "/2.png" and previews that file. Tapping position 0 stores null and previews the
        // built-in drawable. The name match ignores case.
        setPreviewChatBGImage(chatBgFilePath);
        // Marking the position redraws the strip so that only the tapped row shows as selected.
        chatBackgroundAdapter.setSelectedPosition(position);
        chatBackgroundAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemLongPress(View childView, int position) {

    }

    @Override
    public void onOtherViewClick(View childView, int position) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send:
                AuthenticatedUser authenticatedUser = AuthenticatedUser.currentUser();
                if (authenticatedUser != null) {
                    // A null path saves the default background choice. With no current user
                    // nothing is saved, but the message is still shown and the screen still
                    // closes.
                    authenticatedUser.saveChatBgFileName(chatBgFilePath);
                }
                Utility.showMessage(App.getInstance().getApplicationContext(), R.string.msg_chat_bg_changed);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public class DividerItemDecorationChatBg extends RecyclerView.ItemDecoration {
        private int space;

        public DividerItemDecorationChatBg(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view,
                                   RecyclerView parent, RecyclerView.State state) {
            // Add left margin only for the first item
            try {
                int currentPosition = parent.getChildPosition(view);
                if (currentPosition == 0)
                    outRect.left = space;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Adapter class for Chat background recycler view.
     **/
    private static class ChatBackgroundAdapter extends RecyclerView.Adapter<ChatBackgroundAdapter.RecyclerViewItemRowHolder> {

        private ArrayList<String> itemsList = new ArrayList<>();
        private Context mContext;
        private RecyclerItemClickListener.OnItemClickListener itemClickListener;
        /**
         * Replaced in the constructor by the chat_bg_item_size dimension in pixels; each thumbnail
         * is resized to this square.
         */
        private int imageSize = 100;
        /**
         * No position matches this initial value, so no highlight is shown.
         */
        private int selectedPosition = -1;

        public ChatBackgroundAdapter(Context context) {
            mContext = context;
            imageSize = (int) App.getInstance().getApplicationContext().getResources().getDimension(R.dimen.chat_bg_item_size);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setSelectedPosition(int selectedPosition) {
            this.selectedPosition = selectedPosition;
            notifyDataSetChanged();
        }

        /**
         * Replaces the contents instead of appending, copying the given names into the adapter's
         * own list.
         */
        public void addListItems(List<String> itemsList) {
            this.itemsList.clear();
            this.itemsList.addAll(itemsList);
            notifyDataSetChanged();
        }

        public RecyclerItemClickListener.OnItemClickListener getItemClickListener() {
            return itemClickListener;
        }

        public void setItemClickListener(RecyclerItemClickListener.OnItemClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }


        @Override
        public RecyclerViewItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.chat_background_list_item, null);
            RecyclerViewItemRowHolder mh = new RecyclerViewItemRowHolder(v);
            return mh;
        }

        @Override
        public void onBindViewHolder(RecyclerViewItemRowHolder holder, int position) {
            // Each thumbnail is loaded from the same sandbox directory that the activity lists,
            // scaled to imageSize by imageSize and center-cropped, so an image of any aspect ratio
            // fills the square.
            Picasso.with(mContext).load(new File(Utility.getChatBackgroundDirFromSandbox() + File.separator + itemsList.get(position))).resize(imageSize, imageSize).centerCrop()
                    .into(holder.itemImage);
            // Selection shows through the selected state of the row's selector layout. It is set
            // again on every bind because rows are recycled.
            holder.chatbgSelectorLayout.setSelected(position == selectedPosition);
        }

        @Override
        public int getItemCount() {
            return (null != itemsList ? itemsList.size() : 0);
        }

        public class RecyclerViewItemRowHolder extends RecyclerView.ViewHolder {
            protected ImageView itemImage;
            protected LinearLayout chatbgSelectorLayout;

            public RecyclerViewItemRowHolder(final View view) {
                super(view);
                this.itemImage = (ImageView) view.findViewById(R.id.chatbgIV);
                this.chatbgSelectorLayout = (LinearLayout) view.findViewById(R.id.chatbgSelectorLayout);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            // getLayoutPosition is the row's position as currently drawn, and the
                            // activity uses it to index its own name list; both lists hold the
                            // same names in the same order.
                            itemClickListener.onItemClick(view, getLayoutPosition());
                        }
                    }
                });
            }
        }
    }
}
