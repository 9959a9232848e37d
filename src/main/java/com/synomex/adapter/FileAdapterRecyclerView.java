/*
 * Turns file messages, held as titled sections of messages, into one flat scrolling list. Each row
 * shows the file's title or name without extension, the day it was sent, a coloured "By sender
 * to/in target" line, the size, a thumbnail and a download progress bar. getItemCount and getItem
 * both walk the same section list in order, so a position always means the n-th message across
 * sections. Tapping a row opens a file that is downloaded or present on disk; otherwise it starts
 * the per-message Downloader, whose finish callback copies the outcome into the bound message and
 * hides the bar. The filter snapshots the sections on first use and swaps the shown list for name
 * matches; addListItem discards that snapshot.
 */
package com.synomex.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImagePresenter;
import com.synomex.backgroundtask.Downloader;
import com.synomex.constant.AppConstant;
import com.synomex.delegate.IFileProgressUpdateDelegate;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Message;
import com.synomex.model.MessageFile;
import com.synomex.utils.FileUtility;
import com.synomex.utils.LogUtility;
import com.synomex.utils.MessageThumbUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.ThemeUtils;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

/**
 * Section titles never get a row of their own: only messages are counted and bound, so the pair's
 * first value is ignored for display.
 */
@SuppressLint("DefaultLocale")
public class FileAdapterRecyclerView extends RecyclerView.Adapter<FileAdapterRecyclerView.FileViewHolder> implements Filterable {

    public static final String TAG = FileAdapterRecyclerView.class.getSimpleName();
    /**
     * Guards replacing fileMessageList in addListItem and taking the mOriginalValues snapshot in
     * performFiltering, which Filter runs on a worker thread while addListItem runs on the
     * caller's thread.
     */
    private final Object lock = new Object();
    private Context mContext;
    /**
     * Set by downloadMedia just before startDownload reads it, so startDownload depends on that
     * order.
     */
    private Downloader downloader;

    /**
     * Thumbnail edge in pixels, worked out once in the constructor and passed to every loadImages
     * call.
     */
    private int imageSize;

    /**
     * load images on the download list
     **/
    private AsyncImagePresenter presenter;
    /**
     * File messages grouped into sections.
     **/
    private List<Pair<String, List<Message>>> fileMessageList;

    /**
     * Snapshot of the sections taken the first time filtering runs; null until then, and reset to
     * null by addListItem so the next filter snapshots the new data.
     */
    private ArrayList<Pair<String, List<Message>>> mOriginalValues;
    /**
     * Created lazily by getFilter and reused, so all filter requests share one ArrayFilter.
     */
    private Filter mFilter;

    /**
     * Called by publishResults only when the filtered list holds exactly one section, with that
     * section's message count.
     */
    public Filter.FilterListener getFilterListener() {
        return filterListener;
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    private Filter.FilterListener filterListener;

    public FileAdapterRecyclerView(Context context) {
        mContext = context;
        fileMessageList = new ArrayList<>();
        imageSize = (int) Utility.convertDpToPixel(mContext.getResources().getDimension(R.dimen.image_size), mContext);
    }

    @Override
    public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching to the parent because RecyclerView attaches the row itself.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.file_list_item, parent, false);
        FileViewHolder vh = new FileViewHolder(item);
        return vh;
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    /**
     * Walks the sections, keeping c as the number of messages in earlier sections. Example:
     * section sizes 3 and 2, position 4: the first section covers 0 to 2, c becomes 3, the second
     * covers 3 to 4, so the second section's message at index 1 is returned. A position at or past
     * the total gives null.
     */
    public Message getItem(int position) {
        Message message = null;
        int c = 0;
        for (int i = 0; i < fileMessageList.size(); i++) {
            if (position >= c && position < (fileMessageList.get(i).second.size() + c)) {
                message = fileMessageList.get(i).second.get(position - c);
                break;
            }
            c = c + fileMessageList.get(i).second.size();
        }
        return message;
    }

    /**
     * Copies the entries into the adapter's own list instead of keeping the caller's list, and
     * drops the filter snapshot so the next filter works on this data.
     */
    public void addListItem(ArrayList<Pair<String, List<Message>>> fileMessageList) {
        synchronized (lock) {
            this.fileMessageList.clear();
            this.fileMessageList.addAll(fileMessageList);
            mOriginalValues = null;
        }
        // Runs outside the lock, so views are not refreshed while the lock is held.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Sums every section's size on each call, so the cost grows with the number of sections.
        int res = 0;
        for (int i = 0; i < fileMessageList.size(); i++) {
            res += fileMessageList.get(i).second.size();
        }
        return res;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a message when the list changes.
        return position;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new ArrayFilter();
        }
        return mFilter;
    }

    @Override
    public void onBindViewHolder(final FileViewHolder viewHolder, int i) {
        // Only positions below getItemCount are bound, so getItem finds a message here; a null
        // message would fail on the next line.
        final Message message = getItem(i);
        MessageFile messageFile = message.getMessageFile();
        viewHolder.fileName.setText(getFileNameWithoutExtension(messageFile));
        viewHolder.msgTimeStamp.setText(String.valueOf(SynomexHelper.convertSimpleDayFormat(message.getCreationDateTime())));
        viewHolder.displayName.setText(getSpannedString(message));
        viewHolder.fileSize.setText(FileUtility.readableFileSize(getFileSize(messageFile)));
        handleProgressBarVisibility(viewHolder, message);
        // The listener captures this holder and message; each rebind installs a new one for the
        // new message.
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                performActionOnItemClick(viewHolder, message);
                LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (message == null ? "message object is null" : message.getMessageId()));
            }
        });
    }

    private void loadImages(FileViewHolder holder, Message msg, int imageSize) {
        // A new presenter replaces the field on every bind, so the field holds only the most
        // recent row's presenter.
        presenter = new AsyncImagePresenter(holder.fileIcon, imageSize);
        try {
            // message types 7 and 5 show a thumbnail resource instead of a loaded image
            if (msg.type != AppConstant.MessageType.TYPE_FILE && msg.type != AppConstant.MessageType.TYPE_AUDIO) {
                presenter.loadChatImages(holder.fileIcon, msg, imageSize);
            } else {
                Picasso.with(mContext).load(MessageThumbUtility.getThumResIDForFileName(msg.getMessageFile().getFileName())).into(holder.fileIcon);
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefers the name taken from the local path, then the stored file name, and finally the
     * label_none string when both are empty.
     */
    private String getFileName(MessageFile messageFile) {
        String fileName = FileUtility.getFileName(messageFile.getPath());
        if (TextUtils.isEmpty(fileName)) {
            if (TextUtils.isEmpty(messageFile.getFileName())) {
                fileName = mContext.getResources().getString(R.string.label_none);
            } else
                fileName = messageFile.getFileName();
        }
        return fileName;
    }

    /**
     * A title wins as is; otherwise the name is cut at its last dot, so "report.final.pdf" gives
     * "report.final" and a name without a dot is unchanged. A null file gives "".
     */
    private String getFileNameWithoutExtension(MessageFile messageFile) {
        String str = "";
        if (messageFile == null) return str;
        if (!TextUtils.isEmpty(messageFile.getTitle())) {
            str = messageFile.getTitle();
        } else {
            str = getFileName(messageFile);
            if (str.lastIndexOf(".") != -1) {
                int index = str.lastIndexOf(".");
                str = str.substring(0, index);
            }
        }
        return str;
    }

    /**
     * Uses the local file's size; when that is 0 the content size recorded on the message is shown
     * instead, and a null file gives 0.
     */
    private long getFileSize(MessageFile messageFile) {
        long mediaSize = 0;
        if (messageFile == null) return mediaSize;

        mediaSize = FileUtility.getFileSize(messageFile.getPath());
        if (mediaSize == 0) {
            mediaSize = messageFile.getContentSize();
        }
        return mediaSize;
    }

    private void performActionOnItemClick(final FileViewHolder viewHolder, final Message message) {
        // A finish date above 0 counts as downloaded; either that or a file at the stored path
        // opens the full media view.
        boolean isDownloaded = message.getMessageFile().getDownloadFinishDate() > 0;
        if (isDownloaded || FileUtility.isFileExist(message.getMessageFile().getPath())) {
            MessageAdapter.launchFullMediaView(mContext, message);
        } else {
            downloadMedia(viewHolder, message, isDownloaded);
        }
    }

    /**
     * Only reached when isDownloaded is false, so the bar is made visible. A missing downloader or
     * one already running leaves the row unchanged and shows no message.
     */
    private void downloadMedia(final FileViewHolder viewHolder, final Message message, boolean isDownloaded) {
        //Check network availability
        if (!Utility.isNetworkAvailable(App.getInstance().getApplicationContext())) {
            Utility.showMessage(App.getInstance().getApplicationContext(), R.string.network_connection_not_available);
        } else {
            downloader = Downloader.getInstance(message);
            if (null != downloader && !downloader.isRunningTask()) {
                Utility.showMessage(mContext, R.string.downloading_media);
                viewHolder.progressBar.setVisibility(isDownloaded ? View.GONE : View.VISIBLE);
                startDownload();
            }
        }
    }

    private void handleProgressBarVisibility(final FileViewHolder holder, final Message message) {
        // The bar is shown only for a message that is not yet downloaded and whose downloader
        // reports a running task; every other case hides it.
        boolean isDownloaded = message.getMessageFile().getDownloadFinishDate() > 0;
        boolean isDownloadAborted = message.getMessageFile().getDownloadAbortAttempt() > 0;
        boolean isDownloadInProgress = message.getMessageFile().getDownloadStartDate() > 0 && !isDownloadAborted;
        Downloader downloader = Downloader.getInstance(message);
        if (isDownloaded) {
            holder.progressBar.setVisibility(View.GONE);
        } else if (null != downloader && downloader.isRunningTask()) {
            holder.progressBar.setVisibility(View.VISIBLE);
        } else {
            holder.progressBar.setVisibility(View.GONE);
        }

        if (null != downloader) {
            // Each bind registers a listener on the message's downloader, so a download started
            // earlier can still update the row bound now.
            downloader.setListener(new IFileProgressUpdateDelegate() {

                @Override
                public void progressUpdate(int Progress) {
                    LogUtility.printDebugMessage("DownloadTask:: Progress : " + Progress);
                }

                @Override
                public void finish(Message message1, com.synomex.model.Error error) {
                    try {
                        if (error == null) {
                            // On success the new path, counters and error are copied into the
                            // adapter's message so later binds and clicks see the file as
                            // downloaded.
                            message.getMessageFile().setPath(message1.getMessageFile().getPath());
                            message.getMessageFile().setDownloadAbortAttempt(message1.getMessageFile().getDownloadAbortAttempt());
                            message.getMessageFile().setDownloadFinishDate(message1.getMessageFile().getDownloadFinishDate());
                            message.getMessageFile().setLastDownloadError(message1.getMessageFile().getLastDownloadError());

                        } else {
                            // On error the abort count becomes the reported count plus one and the
                            // last error is copied.
                            message.getMessageFile().setDownloadAbortAttempt(message1.getMessageFile().getDownloadAbortAttempt() + 1);
                            message.getMessageFile().setLastDownloadError(message1.getMessageFile().getLastDownloadError());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Runs even if copying the result threw; the bar is hidden only while the
                    // holder still shows this message.
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION && getItem(pos) == message) {
                        holder.progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
        // The thumbnail is loaded last, after the bar state and listener are set.
        loadImages(holder, message, imageSize);
    }

    /**
     * Uses the downloader field stored by downloadMedia; any exception from starting is printed
     * and not passed on.
     */
    private void startDownload() {
        try {
            downloader.startDownload();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private SpannableString getSpannedString(Message message) {
        final String senderName = Utility.getValidString(message.getSenderUsername()).toString();
        final String targetName = Utility.getValidString(message.getDisplayName()).toString();
        // Produces, for example, "By alice to bob" for a direct message or "By alice in team" for
        // a group. Sender and target are then coloured by their place in the text.
        final String textToSpan = String.format("By %s %s %s", senderName, message.isGroup() ? "in" : "to", targetName);
        SpannableString sp = new SpannableString(textToSpan);
        final AuthenticatedUser authUser = AuthenticatedUser.currentUser();
        // The sender span starts right after "By ", at index 3. The target span is measured back
        // from the end. For "By alice to bob" (length 15) the sender covers 3 to 8 and the target
        // 12 to 15, whatever connecting word sits between them.
        int index = "By ".length();
        final int secondaryColor = ThemeUtils.getSecondaryColor(authUser);
        sp.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_secondary_primary_300)), index, index + senderName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        index = textToSpan.length() - targetName.length();
        sp.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.color_secondary_primary_300)), index, index + targetName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sp;
    }

    @SuppressLint("DefaultLocale")
    private class ArrayFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence prefix) {
            FilterResults results = new FilterResults();

            final ArrayList<Pair<String, List<Message>>> values;
            // The snapshot is copied under the lock so filtering reads a stable list while
            // addListItem may replace the live one.
            synchronized (lock) {
                if (mOriginalValues == null) {
                    mOriginalValues = new ArrayList<>(fileMessageList);
                }
                values = new ArrayList<>(mOriginalValues);
            }

            // A null or empty constraint returns the whole snapshot, which restores the unfiltered
            // list.
            if (prefix == null || prefix.length() == 0) {
                results.values = values;
                results.count = values.size();
            } else {
                // Matching is a case-insensitive substring test on the same title or name shown in
                // the row, so "port" matches "Report".
                String prefixString = prefix.toString().toLowerCase();

                final int count = values.size();

                final ArrayList<Pair<String, List<Message>>> newValues = new ArrayList<>(count);
                for (int j = 0; j < values.size(); j++) {
                    ArrayList<Message> newValueMessages = new ArrayList<>();
                    for (int i = 0; i < values.get(j).second.size(); i++) {
                        Message message = values.get(j).second.get(i);
                        if (message != null) {
                            String fileName = getFileNameWithoutExtension(message.getMessageFile());
                            if (fileName.toLowerCase().contains(prefixString)) {
                                newValueMessages.add(message);
                            }
                        }
                    }
                    // Every section is kept, even one with no matches, and its title is replaced
                    // by "", so the result has as many sections as the snapshot.
                    newValues.add(new Pair<>("", newValueMessages));
                }
                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the list reference instead of copying into it, so the live list becomes the
            // filter's result object.
            fileMessageList = (ArrayList<Pair<String, List<Message>>>) results.values;
            if (null != filterListener && fileMessageList.size() == 1) {
                filterListener.onFilterComplete(fileMessageList.get(0).second.size());
            }
            // count holds the number of sections, not messages, so the snapshot is put back only
            // when the result holds no sections.
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                fileMessageList = mOriginalValues;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Inner class so its constructor can reach mContext for the file name typeface.
     */
    public class FileViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        TextView fileSize;
        TextView msgTimeStamp;
        ImageView fileIcon;
        TextView displayName;
        ProgressBar progressBar;

        public FileViewHolder(View view) {
            super(view);
            fileName = (TextView) view.findViewById(R.id.fileName);
            fileSize = (TextView) view.findViewById(R.id.fileSize);
            msgTimeStamp = (TextView) view.findViewById(R.id.msgTimeStamp);
            fileIcon = (ImageView) view.findViewById(R.id.fileIcon);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBarView);
            displayName = (TextView) view.findViewById(R.id.displayName);
            fileName.setTypeface(TypefaceUtils.getRobotoMediumTypeface(mContext));
        }
    }
}
