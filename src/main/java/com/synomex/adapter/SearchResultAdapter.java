/*
 * Shows a mixed list of search results in a ListView, picking one of four row widgets from each
 * result's type text: contacts, groups, chat messages or files. Results live in objArray, which
 * the add and clear methods fill, and each row widget binds itself from its result through
 * bindData. getFilter narrows the list by type text, working on a snapshot taken when the filter
 * is created. When the filter publishes, it replaces objArray with the filtered list.
 */
package com.synomex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.synomex.model.SearchResult;
import com.synomex.utils.Utility;
import com.synomex.widgets.ChatMediaView;
import com.synomex.widgets.ChatMessageView;
import com.synomex.widgets.ContactView;
import com.synomex.widgets.GroupView;
import com.synomex.widgets.ItemView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultAdapter extends BaseAdapter implements Filterable {
	/**
	 * These values double as ListView view types, so they must stay within 0 to getViewTypeCount()
	 * minus 1.
	 */
	private static final int TYPE_CONTACTS = 0;
	private static final int TYPE_GROUPS = 1;
	private static final int TYPE_CHAT_MESSAGE_ARCHIVE = 2;
	private static final int TYPE_FILES = 3;
	
	private Context mContext;
	private ArrayList<Object> objArray;

	private Filter mFilter;
	private JSONArray resultArray;

	public SearchResultAdapter(Context context) {
		super();
		mContext = context;
		resultArray = new JSONArray();
		objArray = new ArrayList<Object>();
	}
	
	@Override
	public int getCount() {
		return objArray.size();
	}

	@Override
	public Object getItem(int position) {
		return objArray.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Matching is case-insensitive on the result's type text; an unrecognised type gives -1.
	 */
	@Override
	public int getItemViewType(int position) {
		SearchResult searchItem = (SearchResult) getItem(position);
		int type = -1;
		if(searchItem.getType().equalsIgnoreCase("Contacts")) {
			type = TYPE_CONTACTS;
		}else if(searchItem.getType().equalsIgnoreCase("Groups")) {
			type = TYPE_GROUPS;
		}else if(searchItem.getType().equalsIgnoreCase("chatmessages")) {
			type = TYPE_CHAT_MESSAGE_ARCHIVE;
		}else if(searchItem.getType().equalsIgnoreCase("files")) {
			type = TYPE_FILES;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	/**
	 * A recycled convertView already holds the right widget because ListView only passes back
	 * views of the same view type; the holder just casts it again.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SearchViewHolder holder = null;
		if (convertView == null) {
			convertView = createView(getItemViewType(position));
			holder = new SearchViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (SearchViewHolder) convertView.getTag();
		}
		bindView(holder.itemView, position);
		return convertView;
	}
	
	private ItemView createView(Object obj) {
		if(obj == null) {
			throw new NullPointerException();
		}
		
		ItemView itemView = null;
		SearchResult searchItem = (SearchResult) obj;
		itemView = createView(searchItem.getType());
		return itemView;
	}
	
	/**
	 * Uses the same type strings as getItemViewType, and returns null for any other text.
	 */
	private ItemView createView(String type) {
		if(type == null) {
			throw new NullPointerException();
		}
		
		ItemView itemView = null;
		if(type.equalsIgnoreCase("Contacts")) {
			itemView = new ContactView(mContext);
		}else if(type.equalsIgnoreCase("Groups")) {
			itemView = new GroupView(mContext);
		}else if(type.equalsIgnoreCase("chatmessages")) {
			itemView = new ChatMessageView(mContext);
		}else if(type.equalsIgnoreCase("files")) {
			itemView = new ChatMediaView(mContext);
		}
		return itemView;
	}
	
	private ItemView createView(int type) {
		ItemView itemView = null;
		switch (type) {
		case TYPE_CONTACTS:
			itemView = new ContactView(mContext);
			break;
		case TYPE_GROUPS:
			itemView = new GroupView(mContext);
			break;
		case TYPE_CHAT_MESSAGE_ARCHIVE:
			itemView = new ChatMessageView(mContext);
			break;
		case TYPE_FILES:
			itemView = new ChatMediaView(mContext);
			break;
		default:
			break;
		}
		return itemView;
	}
	
	/**
	 * Throws NullPointerException when no widget was created for the row.
	 */
	private void bindView(ItemView view, int position) {
		if(view == null) {
			throw new NullPointerException();
		}
		Object obj = getItem(position);
		view.bindData(obj);
	}
	
	private String getCollection(JSONObject jSONObject) {
		String collection = null;
		try {
			collection = (String) Utility.getJsonObjectValue(jSONObject,
					"collection");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return collection;
	}
	
	/**
	 * Starts from an empty array, so a null object or a parse failure leaves resultArray empty.
	 */
	private void parseSearchResultFromJSONObject(JSONObject jSONObject) {
		resultArray = new JSONArray();
		if (jSONObject != null) {
			try {
				resultArray = (JSONArray) Utility.getJsonObjectValue(jSONObject,
						"result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void addJSONObject(JSONObject jSONObject) {
		parseSearchResultFromJSONObject(jSONObject);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	/**
	 * Does not reset mFilter, so a filter created earlier does not include this item in its
	 * snapshot.
	 */
	public void addOject(Object obj) {
		objArray.add(obj);
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	/**
	 * Resets mFilter so the next getFilter call snapshots the new list.
	 */
	public void addAllObject(ArrayList<Object> array) {
		objArray.clear();
		objArray.addAll(array);
		mFilter = null;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	/**
	 * Same as addAllObject but sends no change notification; the caller must notify the adapter.
	 */
	public void addAllObjects(ArrayList<Object> array) {
		objArray.clear();
		objArray.addAll(array);
		mFilter = null;
	}
	
	public void clearAllObject() {
		objArray.clear();
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	
	@Override
	public Filter getFilter() {
		if(mFilter == null) {
			mFilter = new ArrayFilter<Object>(objArray);
		}
		return mFilter;
	}
	
	/**
	 * Copies the source list once at construction, so filtering always starts from that snapshot.
	 */
	private class ArrayFilter<T> extends Filter {
		private ArrayList<T> sourceObjects = new ArrayList<T>();

		public ArrayFilter(List<T> objects) {
			synchronized (this) {
				sourceObjects.addAll(objects);
			}
		}

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence chars) {
			// Null or empty text returns a copy of all source objects; otherwise a result is kept
			// when its lowercased type text contains the lowercased input, e.g. "GR" keeps
			// "Groups".
			String filterSeq = chars == null ? null : chars.toString().toLowerCase();
			FilterResults result = new FilterResults();
			if (filterSeq != null && filterSeq.length() > 0) {
				ArrayList<T> filter = new ArrayList<T>();
				for (T object : sourceObjects) {
					// the filtering itself:
					if (((SearchResult) object).getType().toString().toLowerCase()
							.contains(filterSeq)) {
						filter.add(object);
					}
				}
				result.count = filter.size();
				result.values = filter;
			} else {
				// add all objects
				synchronized (this) {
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
			ArrayList<T> filtered = (ArrayList<T>) results.values;
			// Replaces objArray with the filtered list, so later add and clear calls change this
			// list rather than the snapshot.
			objArray = (ArrayList<Object>) filtered;

			// An empty result also invalidates the data set.
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetChanged();
				notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Holds the row widget itself, since each row view is its own ItemView.
	 */
	public static class SearchViewHolder {
		public ItemView itemView;
		
		public SearchViewHolder(View convertView) {
			itemView = (ItemView) convertView;
		}
	}
}
