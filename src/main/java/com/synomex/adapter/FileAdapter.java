/*
 * Shows messages with attached files in a list split into titled sections: each section pairs a
 * title with its messages, and a flat row position runs through the sections in order. Binding a
 * row fills in name, size, time and a coloured sender line, loads an icon, and ties the progress
 * bar to the message's Downloader so its finish callback can update the message and hide the bar.
 * Tapping a row opens the file if it is downloaded or already on disk, and otherwise starts a
 * download when the network is available. A Filter narrows the sections by a case-insensitive
 * substring of each file name. It keeps an unfiltered copy that addListItem refreshes, and both
 * copy the list under a shared lock.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter list view of message files items
 *
 */
public class FileAdapter extends PinnedSectionAdapter implements
		Filterable {

	private Filter mFilter;
	private Context mContext;
	private static final int VIEW_ITEM = 1;
	private static final int VIEW_PRGS = 2;
	/**
	 * Sections currently shown, each a pair of a title and its messages; publishResults may
	 * replace this list with filtered results.
	 */
	private List<Pair<String, List<Message>>> fileMessageList;
	/**
	 * Stays null until the filter first runs, and from then on holds the unfiltered sections.
	 */
	private ArrayList<Pair<String, List<Message>>> mOriginalValues;
	/**
	 * Guards copying between fileMessageList and mOriginalValues, which happens both on the
	 * filter's worker thread and in addListItem.
	 */
	private final Object lock = new Object();
	/**
	 * Set by downloadMedia and read by startDownload, so a download must be prepared before it is
	 * started.
	 */
	private Downloader downloader;
	private int imageSize;
	private AsyncImagePresenter presenter;

	public FileAdapter(Context context) {
		this.mContext = context;
		this.fileMessageList = new ArrayList<>();
		// The image_size dimension is passed through convertDpToPixel and truncated to int, and
		// every row's icon is loaded at this size.
		imageSize = (int) (Utility.convertDpToPixel(mContext.getResources()
				.getDimension(R.dimen.image_size), mContext));
	}

	/**
	 * Left empty, so requests for further pages do nothing here.
	 */
	@Override
	protected void onNextPageRequested(int page) {
	}

	/**
	 * Caches a row's child views. boundMessage records the message the row shows now, so a late
	 * download callback can tell whether the row was recycled.
	 */
	static class ViewHolder {
		TextView fileName;
		TextView fileSize;
		TextView msgTimeStamp;
		ProgressBar progressBar;
		ImageView fileIcon;
		TextView displayName;
		Message boundMessage;
	}

	@Override
	public int getCount() {

		// The row count is the sum of all section sizes, e.g. sections of 2 and 3 messages give 5
		// rows.
		int count = 0;
		for (int i = 0; i < this.fileMessageList.size(); i++)
			count += this.fileMessageList.get(i).second.size();

		return count;
	}

	@Override
	public Message getItem(int position) {

		Message message = null;
		int c = 0;
		// Walks the sections while c holds the first flat position of the current one. For sizes
		// [2, 3], position 3 is not below 2, so c becomes 2; 3 then falls in [2, 5) and section 1
		// item 1 is returned.
		for (int i = 0; i < this.fileMessageList.size(); i++) {
			if (position >= c
					&& position < c + this.fileMessageList.get(i).second.size()) {
				return this.fileMessageList.get(i).second.get(position - c);
			}
			c += this.fileMessageList.get(i).second.size();
		}
		// Reached only when the position is past the last row, so the result is null.
		return message;
	}

	/**
	 * The id is the flat position itself, so ids change whenever the list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	protected void bindSectionHeader(View view, int position,
			boolean displaySectionHeader) {

		// The header shows the title of the section that contains this position.
		if (displaySectionHeader) {
			view.findViewById(R.id.header).setVisibility(View.VISIBLE);
			TextView lSectionTitle = (TextView) view
					.findViewById(R.id.header);
			lSectionTitle
					.setText(getSections()[getSectionForPosition(position)]);
		} else {
			view.findViewById(R.id.header).setVisibility(View.GONE);
		}
	}

	/**
	 * Set Pinned header view values and style.
	 */
	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		TextView lSectionHeader = (TextView) header;
		lSectionHeader
				.setText(getSections()[getSectionForPosition(position)]);
		// alpha is shifted into the top byte of an ARGB colour and ORed with the RGB part, so the
		// header fades as the given alpha falls.
		lSectionHeader.setBackgroundColor(alpha << 24 | (0xbbffbb));
		lSectionHeader.setTextColor(alpha << 24 | (0x000000));
	}

	@Override
	public int getPositionForSection(int section) {

		// An out-of-range section is clamped to the first or last one. With no sections it becomes
		// -1, the loop does not run, and 0 is returned.
		if (section < 0)
			section = 0;
		if (section >= this.fileMessageList.size())
			section = this.fileMessageList.size() - 1;
		int c = 0;
		for (int i = 0; i < this.fileMessageList.size(); i++) {
			if (section == i) {
				return c;
			}
			c += this.fileMessageList.get(i).second.size();
		}
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {

		// Uses the same running offset as getItem. It returns -1 when the position lies past the
		// last row.
		int c = 0;
		for (int i = 0; i < this.fileMessageList.size(); i++) {
			if (position >= c
					&& position < c + this.fileMessageList.get(i).second.size()) {
				return i;
			}
			c += this.fileMessageList.get(i).second.size();
		}
		return -1;
	}

	@Override
	public View getRowView(final int position, View convertView,
			ViewGroup parent) {

		final ViewHolder holder;

		// Inflates the layout and finds its views only for a new row; recycled rows reuse the
		// holder stored in their tag.
		if (convertView == null) {
			final LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			convertView = layoutInflater.inflate(R.layout.file_list_item,
					null, false);

			holder = new ViewHolder();

			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			holder.msgTimeStamp = (TextView) convertView
					.findViewById(R.id.msgTimeStamp);
			holder.fileIcon = (ImageView) convertView.findViewById(R.id.fileIcon);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.progressBarView);
			holder.displayName = (TextView) convertView
					.findViewById(R.id.displayName);

			holder.fileName.setTypeface(TypefaceUtils
					.getRobotoMediumTypeface(mContext));

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Relies on getItem finding a message, since the message and its file are read straight
		// away.
		final Message message = getItem(position);

		final MessageFile messageFile = message.getMessageFile();

		holder.fileName.setText(getFileNameWithoutExtension(messageFile));

		holder.msgTimeStamp.setText(String.valueOf(SynomexHelper
				.convertSimpleDayFormat(message.getCreationDateTime())));

		holder.displayName.setText(getSpannedString(message));

		holder.fileSize.setText(FileUtility
				.readableFileSize(getFileSize(messageFile)));

		handleProgressBarVisibility(holder, message);

		// The listener is set again on every bind, so a recycled row acts on the message it shows
		// now.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				performActionOnItemClick(holder, message);
				LogUtility.saveEventClickInfo(TAG + ", onClick(), " + (message == null ? "message object is null" : message.getMessageId()));
			}
		});

		return convertView;
	}

	private void setProgressBarVisibility(final ViewHolder holder,
			final Message message) {
		boolean isDownloaded = message.getMessageFile().getDownloadFinishDate() > 0;
		holder.progressBar.setVisibility(isDownloaded ? View.GONE
				: View.VISIBLE);
	}

	/**
	 * Update listed section items
	 */
	public void addListItem(ArrayList<Pair<String, List<Message>>> files) {
		// The list is replaced in place. The unfiltered copy is refreshed only once the filter has
		// made it, so clearing the query later restores the new items.
		synchronized (lock) {
			fileMessageList.clear();
			fileMessageList.addAll(files);
			if (mOriginalValues != null) {
				mOriginalValues = new ArrayList<>(files);
			}
		}
		notifyDataSetInvalidated();
		notifyDataSetChanged();
	}

	/**
	 * Types other than file and audio go through the image presenter, while file and audio show a
	 * thumbnail resource chosen from the file name.
	 */
	private void loadImages(ViewHolder holder, Message message, int size) {
		presenter = new AsyncImagePresenter(holder.fileIcon, size);
		if (message.type != AppConstant.MessageType.TYPE_FILE && message.type != AppConstant.MessageType.TYPE_AUDIO) {
			presenter.loadChatImages(holder.fileIcon, message, size);
		} else {
			holder.fileIcon.setImageDrawable(mContext.getResources().getDrawable(MessageThumbUtility.getThumResIDForFileName(message.getMessageFile()
							.getFileName())));
		}
	}

	private String getFileName(final MessageFile messageFile) {

		// Prefers the name taken from the local path, then the stored file name, and finally the
		// label_none string when both are empty.
		String fileName = FileUtility.getFileName(messageFile.getPath());

		if (TextUtils.isEmpty(fileName)) {
			if (TextUtils.isEmpty(messageFile.getFileName())) {
				fileName = mContext.getResources().getString(R.string.label_none);
			} else {
				fileName = messageFile.getFileName();
			}
		}
		return fileName;
	}

	private String getFileNameWithoutExtension(final MessageFile messageFile) {

		String fileName;

		// A non-empty title wins. Otherwise the text from the last dot on is removed, e.g.
		// "report.v2.pdf" becomes "report.v2" and ".config" becomes "".
		if (messageFile == null) {
			fileName = "";
		} else if (!TextUtils.isEmpty(messageFile.getTitle())) {
			fileName = messageFile.getTitle();
		} else {
			fileName = getFileName(messageFile);
			if (fileName.lastIndexOf(".") != -1) {
				final int forwardIndex = fileName.lastIndexOf(".");
				fileName = fileName.substring(0, forwardIndex);
			}
		}
		return fileName;
	}

	private long getFileSize(final MessageFile messageFile) {

		// The size of the file at the local path is used first. Zero, including when the file is
		// missing, falls back to the content size stored on the message.
		long fileSize = messageFile == null ? 0 : FileUtility
				.getFileSize(messageFile.getPath());

		if (fileSize == 0 && messageFile != null) {
				fileSize = messageFile.getContentSize();
		}

		return fileSize;
	}

	private void performActionOnItemClick(ViewHolder holder, Message message) {

		// A recorded finish date or a file at the stored path is enough to open the media;
		// anything else starts a download.
		boolean isDownloaded = message.getMessageFile().getDownloadFinishDate() > 0;

		if (isDownloaded
				|| FileUtility.isFileExist(message.getMessageFile().getPath())) {
			MessageAdapter.launchFullMediaView(mContext, message);
		} else {
			// isDownloaded is always false on this path, so downloadMedia shows the progress bar.
			downloadMedia(holder, message, isDownloaded);

		}
	}

	private void downloadMedia(ViewHolder holder,Message message,
			boolean isDownloaded) {
		// With no network, a notice is shown and no Downloader is touched.
		if (!Utility.isNetworkAvailable(App.getInstance()
				.getApplicationContext())) {
			Utility.showMessage(App.getInstance()
					.getApplicationContext(),
					R.string.network_connection_not_available);
			return;
		}
		downloader = Downloader.getInstance(message);

		// Nothing happens when the message has no Downloader or its task is already running, which
		// stops repeated taps from starting a second download.
		if (downloader == null || downloader.isRunningTask()) {
			return;
		}

		Utility.showMessage(mContext, R.string.downloading_media);

		holder.progressBar.setVisibility(isDownloaded ? View.GONE
				: View.VISIBLE);
		startDownload();
	}

	private void handleProgressBarVisibility(final ViewHolder holder,
			final Message message) {

		// Must be set before the listener is installed, since its finish check compares against
		// this field.
		holder.boundMessage = message;
		boolean isDownloaded = message.getMessageFile().getDownloadFinishDate() > 0;

		boolean isDownloadAborted = message.getMessageFile()
				.getDownloadAbortAttempt() > 0;

		boolean isDownloading = message.getMessageFile()
				.getDownloadStartDate() > 0
				&& !isDownloadAborted;

		// The bar is visible only while this message's Downloader reports a running task; a
		// recorded finish date always hides it.
		Downloader downloader = Downloader.getInstance(message);

		if (isDownloaded) {

			holder.progressBar.setVisibility(View.GONE);

		} else if (downloader != null && downloader.isRunningTask()) {

			holder.progressBar.setVisibility(View.VISIBLE);

		} else {

			holder.progressBar.setVisibility(View.GONE);

		}

		if (downloader != null) {
			// Each bind installs a new listener on the message's Downloader, so finish reaches the
			// row that bound this message most recently.
			downloader.setListener(new IFileProgressUpdateDelegate() {

				@Override
				public void progressUpdate(int progress) {
					LogUtility.printDebugMessage("DownloadTask:: Progress : "
							+ progress);
				}

				@Override
				public void finish(Message msg, com.synomex.model.Error error) {
					try {
						// On success the path, abort count, finish date and last error are copied
						// from the result into the bound message, so the next bind sees it as
						// downloaded.
						if (error == null) {

							message.getMessageFile().setPath(
									msg.getMessageFile().getPath());

							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt());

							message.getMessageFile().setDownloadFinishDate(
									msg.getMessageFile()
											.getDownloadFinishDate());

							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());

						} else {

							// On error the abort count becomes one more than the result's count,
							// and the last error is copied over.
							message.getMessageFile().setDownloadAbortAttempt(
									msg.getMessageFile()
											.getDownloadAbortAttempt() + 1);
							message.getMessageFile().setLastDownloadError(
									msg.getMessageFile().getLastDownloadError());
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					// The bar is hidden after every finish: on success, on error, and when copying
					// the state threw, unless the row now shows another message.
					if (holder.boundMessage == message)
						holder.progressBar.setVisibility(View.GONE);
				}
			});
		}

		loadImages(holder, message, imageSize);
	}

	/**
	 * Uses the downloader field assigned in downloadMedia. Any exception from starting is printed
	 * and the call returns normally.
	 */
	private void startDownload() {
		try {
			downloader.startDownload();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Filter getFilter() {

		// One filter instance is created on first use and reused after that.
		if (mFilter == null) {
			mFilter = new ArrayFilter();
		}
		return mFilter;
	}

	@Override
	public String[] getSections() {
		// Section titles come out in list order, matching the indices that getSectionForPosition
		// returns.
		String[] sections = new String[this.fileMessageList.size()];
		for (int i = 0; i < this.fileMessageList.size(); i++)
			sections[i] = this.fileMessageList.get(i).first;
		return sections;
	}

	private SpannableString getSpannedString(Message message) {

		String senderName = Utility.getValidString(
				message.getSenderUsername()).toString();

		String targetName = Utility.getValidString(message.getDisplayName())
				.toString();

		// For sender "abc" in group "Group" the text is "By abc in Group". The first span covers 3
		// to 6 and the second covers 15 - 5 = 10 to 15.
		String text = String.format("By %s %s %s", senderName,
				message.isGroup() ? "in" : "to", targetName);

		SpannableString sp = new SpannableString(text);

		// The sender name follows "By " and the target name ends the text, so spans are placed by
		// position.
		int indexStart = "By ".length();
		ThemeUtils.getSecondaryColor(AuthenticatedUser.currentUser());
		sp.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.color_secondary_primary_300)), indexStart,
				indexStart + senderName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// The target name is located from the end of the text, which stays correct even if the
		// sender name contains the target name.
		indexStart = text.length() - targetName.length();
		sp.setSpan(
				new ForegroundColorSpan(mContext.getResources().getColor(
						R.color.color_secondary_primary_300)), indexStart,
				indexStart + targetName.length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		return sp;
	}

	/**
	 * Background filter to user for search in file items
	 */
	private class ArrayFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();

			// The unfiltered list is copied under the lock the first time filtering runs, and
			// addListItem refreshes that copy when new items are loaded.
			if (mOriginalValues == null) {

				synchronized (lock) {
					mOriginalValues = new ArrayList<>(fileMessageList);
				}
			}

			// An empty or null query returns a fresh copy of every unfiltered section.
			if (prefix == null || prefix.length() == 0) {
				synchronized (lock) {
					ArrayList<Pair<String, List<Message>>> list = new ArrayList<>(
							mOriginalValues);
					results.values = list;
					results.count = list.size();
				}
			} else {
				// The query is matched as a case-insensitive substring anywhere in the name, not
				// only at its start, e.g. "NOT" matches "notes".
				String prefixString = prefix.toString().toLowerCase();

				ArrayList<Pair<String, List<Message>>> values = mOriginalValues;
				int count = values.size();

				ArrayList<Pair<String, List<Message>>> newValues = new ArrayList<>(
						count);

				// Every section is kept, even when none of its messages match, and it loses its
				// title, which becomes "".
				for (int j = 0; j < values.size(); j++) {
					ArrayList<Message> newValueMessages = new ArrayList<Message>();
					for (int i = 0; i < values.get(j).second.size(); i++) {
						Message message = values.get(j).second.get(i);
						if (message != null) {
							String valueText = getFileNameWithoutExtension(message
									.getMessageFile());
							if (valueText.toLowerCase().contains(prefixString)) {
								newValueMessages.add(message);
							}
						}
					}
					newValues.add(new Pair<String, List<Message>>("",
							newValueMessages));
				}

				results.values = newValues;
				// The count is the number of sections, not of matching messages.
				results.count = newValues.size();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// The filtered list replaces the shown list. When the count is 0, the unfiltered copy
			// is shown again instead.
			fileMessageList = (ArrayList<Pair<String, List<Message>>>) results.values;
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				fileMessageList = mOriginalValues;
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}
}
