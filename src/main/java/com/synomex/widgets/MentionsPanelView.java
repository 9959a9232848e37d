/*
 * Shows a scrollable, filterable list of users that can be mentioned, and reports taps and filter
 * results to registered listeners. A single RecyclerView is set up at construction. Each
 * onBindData or resetFilter call swaps in a new MentionsAdapter built from all users, a group's
 * members or an empty list. filterByName runs the adapter's Filter: its background pass matches
 * names, and its UI-thread pass replaces the adapter's list and calls the OnFilterListener. A
 * touch-down outside the bounds while shown hides the panel. An adapter must be bound before
 * filterByName or getFilterResultCount are called.
 */
package com.synomex.widgets;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.delegate.RecyclerItemClickListener;
import com.synomex.model.Member;
import com.synomex.model.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel listing users that can be mentioned.
 */
public class MentionsPanelView extends FrameLayout implements
		RecyclerItemClickListener.OnItemClickListener {

	/**
	 * show and dismiss assign mShowing, and shouldCloseOnTouch and dismiss only act while it is
	 * true.
	 */
	private boolean mShowing = false;
	RecyclerView recyclerView;
	Context context;
	/**
	 * Null until onBindData or resetFilter runs. It is replaced, not updated, on each rebind, so
	 * any filter state lives in whichever adapter is current.
	 */
	MentionsAdapter adapter;
	public interface OnTapListener {
		public void onTap(UserInfo user);
	}

	public interface OnFilterListener {
		public void onFilterResult(ArrayList<UserInfo> result);
	}

	OnTapListener listener;

	OnFilterListener filterListener;

	public MentionsPanelView(Context context) {
		this(context, null);
	}

	public MentionsPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MentionsPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init(context);
	}

	/**
	 * Item taps reach this view's onItemClick through RecyclerItemClickListener, which passes the
	 * adapter position.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.mention_recycler_view, null,
				false);
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
		recyclerView.setHasFixedSize(true);
		RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(
				context);
		recyclerView.setLayoutManager(layoutManager);
		RecyclerView.ItemAnimator itemAnimator = new DefaultItemAnimator();
		recyclerView.setItemAnimator(itemAnimator);
		recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(
				context, this));
		addView(recyclerView);

	}

	/**
	 * Reads every stored user synchronously on the calling thread.
	 */
	public void onBindData() {
		adapter = new MentionsAdapter(context);
		recyclerView.setAdapter(adapter);
	}

	/**
	 * Group members load on an AsyncTask. A null or empty id binds an empty list at once instead.
	 */
	public void onBindData(String groupid) {

		if (!TextUtils.isEmpty(groupid)) {

			new AsyncTask<String, Void, ArrayList<UserInfo>>() {

				@Override
				protected ArrayList<UserInfo> doInBackground(String... params) {
					return Member
							.getGroupMemberUserInfoFromGroupId(params[0], true);
				}

				@Override
				protected void onPostExecute(final ArrayList<UserInfo> result) {
					super.onPostExecute(result);

					// The new adapter is set 1000 ms after loading finishes, so until then the
					// previous adapter, or none, stays in place and any filterByName call acts on
					// it.
					recyclerView.postDelayed(new Runnable() {

						@Override
						public void run() {
							// If building or setting the adapter throws, the trace is printed and
							// the earlier adapter remains.
							try {
								adapter = new MentionsAdapter(context, result);
								recyclerView.setAdapter(adapter);
							} catch (Exception e) {
								e.printStackTrace();
							}

						}
					}, 1000);

				}
			}.execute(groupid);
		} else {
			adapter = new MentionsAdapter(context, new ArrayList<UserInfo>());
			recyclerView.setAdapter(adapter);

		}

	}

	/**
	 * Register a callback to be invoked when a user in the mentions list is
	 * tapped.
	 * 
	 * @param listener
	 */
	public void setOnTapListner(OnTapListener listener) {
		this.listener = listener;
	}

	/**
	 * Register a callback to be invoked when the list items are filtered.
	 * 
	 * @param listener
	 */
	public void setOnFilterListener(OnFilterListener listener) {
		this.filterListener = listener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes the event and hides the panel when shouldCloseOnTouch holds; otherwise normal
		// FrameLayout handling applies.
		if (shouldCloseOnTouch(getContext(), event)) {
			show(false);
			return true;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Whether to dismiss the panel on touch event
	 * 
	 * @param context
	 * @param event
	 * @return true if touch event is outside the panel.
	 */
	public boolean shouldCloseOnTouch(Context context, MotionEvent event) {
		// Only a touch-down counts. Moves, lifts and any touch while hidden never close the panel.
		if (!mShowing
				|| event.getAction() != MotionEvent.ACTION_DOWN
				|| !isOutOfBounds(context, event)) {
			return false;
		}
		return true;
	}

	/**
	 * Event coordinates are relative to this view, so the bounds are 0..width and 0..height
	 * widened by the window touch slop. With a slop of 16 and a width of 300, x = 310 counts as
	 * inside and x = 317 as outside.
	 */
	private boolean isOutOfBounds(Context context, MotionEvent event) {
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		final int slop = ViewConfiguration.get(context)
				.getScaledWindowTouchSlop();
		return (x < -slop) || (y < -slop)
				|| (x > (getWidth() + slop)) || (y > (getHeight() + slop));
	}

	/**
	 * Shows/dismiss the mentions panel
	 * 
	 * @param show
	 */
	public void show(boolean show) {
		mShowing = show;
		if (show) {
			this.setVisibility(View.VISIBLE);
		} else {
			this.setVisibility(View.GONE);
		}
	}

	/**
	 * Unlike show(false), this does nothing when the panel is already hidden.
	 */
	public void dismiss() {
		if (mShowing) {
			this.setVisibility(View.GONE);
			mShowing = false;
		}
	}

	public boolean isShowing() {
		return mShowing;
	}

	/**
	 * items is the displayed list and mOriginalData a copy of the starting list. A filter pass
	 * replaces items with a new list, while mOriginalData stays fixed.
	 */
	private class MentionsAdapter extends
			RecyclerView.Adapter<MentionsViewHolder> implements Filterable {

		private Context context;
		private ArrayList<UserInfo> items;
		private ArrayList<UserInfo> mOriginalData;
		private AsyncImageLoader asyncImageLoader;
		/**
		 * Stays -1 until a filter pass publishes, then holds that pass's match count.
		 */
		private int filterResultCount = -1;
		private Filter filter;

		public MentionsAdapter(Context context) {
			this.context = context;
			this.items = UserInfo.getAllUserDetails();
			this.mOriginalData = new ArrayList<>(items);
			asyncImageLoader = new AsyncImageLoader(context);
		}

		public MentionsAdapter(Context context, String groupid) {
			this.context = context;
			this.items = TextUtils.isEmpty(groupid) ? new ArrayList<UserInfo>()
					: Member.getGroupMemberUserInfoFromGroupId(groupid, true);

			this.mOriginalData = new ArrayList<>(items);

			asyncImageLoader = new AsyncImageLoader(context);
		}

		public MentionsAdapter(Context context, ArrayList<UserInfo> list) {
			this.context = context;
			// items refers to the given list itself; only mOriginalData is a copy.
			this.items = list;
			this.mOriginalData = new ArrayList<>(items);
			asyncImageLoader = new AsyncImageLoader(context);
		}

		@Override
		public MentionsViewHolder onCreateViewHolder(ViewGroup parent,
				int viewType) {
			View v = LayoutInflater.from(context).inflate(
					R.layout.mentions_list_item, parent, false);
			return new MentionsViewHolder(v);
		}

		@Override
		public void onBindViewHolder(MentionsViewHolder holder, int position) {
			// The label comes from getDisplayName with the user's address-book phone id. The
			// avatar loads asynchronously from the thumbnail URL, with the name, or an empty
			// string when it is missing, passed alongside.
			UserInfo info = items.get(position);
			holder.tvProfileName.setText(info.getDisplayName(info.addressBookPhoneId));
			asyncImageLoader.displayImage(info.getProfileThumbURL(),
					TextUtils.isEmpty(info.name) ? "" : info.name,
					holder.ivAvatar);
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public long getItemId(int position) {
			return super.getItemId(position);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		/**
		 * Returns null for -1, RecyclerView's no-position value, so onItemClick can hand null to
		 * the tap listener.
		 */
		public UserInfo getItem(int position) {
			return items != null && position != -1 ? items.get(position)
					: null;
		}

		@Override
		public Filter getFilter() {
			// Created once per adapter from the items present at that moment. Later filters search
			// that snapshot, not earlier filter output, so narrowing "an" to "ann" still searches
			// every starting user.
			if (filter == null) {
				filter = new ArrayFilter<UserInfo>(items);
			}
			return filter;
		}

		public int getFilterResultCount() {
			return filterResultCount;
		}

		/**
		 * Refills items in place from mOriginalData. After a filter pass, items is the filtered
		 * list, so that list is the one cleared and refilled.
		 */
		public void resetFilter() {
			items.clear();
			items.addAll(mOriginalData);
			notifyDataSetChanged();
		}

		private class ArrayFilter<T> extends Filter {
			private ArrayList<T> sourceObjects = new ArrayList<T>();

			/**
			 * Copies the objects into its own list, so later changes to items do not change what
			 * is searched.
			 */
			public ArrayFilter(List<T> objects) {
				synchronized (this) {
					sourceObjects.addAll(objects);
				}
			}

			@Override
			protected FilterResults performFiltering(CharSequence chars) {
				// Runs on the Filter's worker thread. Lower-casing both sides gives a
				// case-insensitive substring match: "an" matches "Anna" and "Dan".
				String filterSeq = chars.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if (filterSeq != null && filterSeq.length() > 0) {
					ArrayList<T> filter = new ArrayList<T>();
					for (T object : sourceObjects) {
						// the filtering itself:
						UserInfo userInfo = (UserInfo) object;
						// A user with a null name never matches a non-empty constraint.
						if (userInfo.name != null && userInfo.name.toString().toLowerCase()
								.contains(filterSeq))
							filter.add(object);
					}
					result.count = filter.size();
					result.values = filter;
				} else {
					// add all objects
					synchronized (this) {
						// An empty constraint yields a copy of every source object rather than no
						// results.
						result.values = new ArrayList<T>(sourceObjects);
						result.count = sourceObjects.size();
					}
				}
				return result;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread. items now points to the new list, so getItemCount and
				// onBindViewHolder show it after the refresh.
				ArrayList<T> filtered = (ArrayList<T>) results.values;
				filterResultCount = results.count;
				items = (ArrayList<UserInfo>) filtered;
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetChanged();
				}

				// The listener receives the same list the adapter now displays.
				if (filterListener != null)
					filterListener
							.onFilterResult((ArrayList<UserInfo>) filtered);
			}
		}
	}

	@Override
	public void onItemClick(View childView, int position) {
		// Taps are ignored until an adapter is bound. The item is looked up in the current list,
		// which may be filtered.
		if (adapter != null) {
			UserInfo info = adapter.getItem(position);
			if (listener != null) {
				listener.onTap(info);
			}
		}
	}

	@Override
	public void onItemLongPress(View childView, int position) {

	}

	@Override
	public void onOtherViewClick(View childView, int position) {

	}

	private class MentionsViewHolder extends RecyclerView.ViewHolder {

		TextView tvProfileName;
		ImageView ivAvatar;

		public MentionsViewHolder(View itemView) {
			super(itemView);
			this.tvProfileName = (TextView) itemView
					.findViewById(R.id.profile_name);
			this.ivAvatar = (ImageView) itemView.findViewById(R.id.profile_pic);
		}
	}

	public void filterByName(String filterName) {
		// A null name is ignored, and an empty one shows the whole filter snapshot.
		if (filterName != null) {
			adapter.getFilter().filter(filterName);
		}
	}

	/**
	 * Drops any filter by building a fresh all-users adapter, whose filter snapshot starts over.
	 */
	public void resetFilter() {
		adapter = new MentionsAdapter(getContext());
		recyclerView.setAdapter(adapter);
		recyclerView.invalidate();
	}

	/**
	 * Here group members load synchronously inside the adapter constructor, unlike
	 * onBindData(String).
	 */
	public void resetFilter(String groupId) {
		adapter = new MentionsAdapter(getContext(), groupId);
		recyclerView.setAdapter(adapter);
		recyclerView.invalidate();
	}

	/**
	 * Returns -1 when no filter pass has published on the current adapter.
	 */
	public int getFilterResultCount() {
		return adapter.getFilterResultCount();
	}
}
