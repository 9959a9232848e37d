/*
 * Lists favourite sections, each bound to a card with a title, an icon, a nested grid of its items
 * and a show more / show less toggle, and offers a filter that narrows sections by item name.
 * addListItems fills dataList and refreshes the filter's source copy; onBindViewHolder builds a
 * fresh FavouriteSectionDataAdapter per section and lays it out in one column for integration
 * items or four otherwise. The expanded state lives in the toggle's text: isShowMore reads it and
 * the click handler flips it along with the nested adapter. A filter run replaces dataList with
 * its result and reports the count to the filter listener.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoaderUrl;
import com.synomex.model.FavouriteItem;
import com.synomex.model.FavouriteSectionModel;
import com.synomex.model.IntegrationItem;
import com.synomex.model.ToolbarMenu;
import com.synomex.utils.LogUtility;

import java.util.ArrayList;
import java.util.List;

public class FavouriteRecyclerViewDataAdapter extends RecyclerView.Adapter<FavouriteRecyclerViewDataAdapter.ItemRowHolder> implements Filterable {
    public static final String TAG = FavouriteRecyclerViewDataAdapter.class.getSimpleName();
    private Context mContext;
    /**
     * Bound list; a filter result replaces it as a whole rather than refilling it.
     */
    private ArrayList<FavouriteSectionModel> dataList = new ArrayList<>();
    private Filter.FilterListener filterListener;
    private Filter mFilter;
    private AsyncImageLoaderUrl asyncImageLoader;

    public FavouriteRecyclerViewDataAdapter(Context context) {
        this.mContext = context;
        asyncImageLoader = new AsyncImageLoaderUrl(context);
    }

    public void setFilterListener(Filter.FilterListener filterListener) {
        this.filterListener = filterListener;
    }

    @Override
    public ItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated without a parent, so the RecyclerView does not supply the root's layout params.
        View v = LayoutInflater.from(mContext).inflate(R.layout.favourite_recycle_view_data_layout ,null, false);
        ItemRowHolder mh = new ItemRowHolder(v);
        return mh;
    }

    @Override
    public void onBindViewHolder(final ItemRowHolder itemRowHolder, int position) {
        final FavouriteSectionModel sectionModel = dataList.get(position);
        String sectionName = sectionModel.getHeaderTitle();
        final ArrayList singleSectionItems = sectionModel.getAllItemsInSection();
        itemRowHolder.itemTitle.setText(sectionName);

        setSectionIconView(itemRowHolder, sectionModel);

        FavouriteSectionDataAdapter itemListDataAdapter = new FavouriteSectionDataAdapter(mContext);
        // The expanded state comes from the button's current text, reset to collapsed on every
        // binding so a reused holder does not carry over the previous section's state.
        itemRowHolder.btnMore.setText(R.string.label_show_more);
        // The toggle text was just reset, so isShowMore is true here and the nested adapter
        // receives true.
        itemListDataAdapter.addListItems(singleSectionItems, isShowMore(itemRowHolder));

        // A section whose first item is an IntegrationItem gets one column; every other section
        // gets four.
        setupRecyclerView(itemRowHolder, isIntegrationItem(singleSectionItems) ? 1 : 4);

        // A null or empty section shows the no-favourite card instead of the grid.
        boolean isRecyclerViewVisible = singleSectionItems != null && !singleSectionItems.isEmpty();
        itemRowHolder.cardViewNoFavourite.setVisibility(isRecyclerViewVisible ? View.GONE : View.VISIBLE);
        itemRowHolder.recycler_view_list.setVisibility(isRecyclerViewVisible ? View.VISIBLE : View.GONE);
        itemRowHolder.noItemTextView.setText(getNoItemString(sectionName));

        itemRowHolder.recycler_view_list.setAdapter(itemListDataAdapter);
        // More than four items shows the toggle; with four or fewer it is INVISIBLE and keeps its
        // space, so six items show it and three hide it.
        itemRowHolder.btnMore.setVisibility(singleSectionItems.size() <= 4 ? View.INVISIBLE : View.VISIBLE);
        // The label then follows the nested adapter's count: four or fewer rows read show more,
        // more rows read show less.
        itemRowHolder.btnMore.setText(itemRowHolder.recycler_view_list.getAdapter().getItemCount() <= 4 ? R.string.label_show_more : R.string.label_show_less);

        itemRowHolder.btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ",onClick(), " + itemRowHolder.btnMore.getText().toString());
                // Read before the text changes; the new label is the opposite one and the nested
                // adapter gets the opposite flag.
                boolean isShowMore = isShowMore(itemRowHolder);
                // show more or less as per selection
                itemRowHolder.btnMore.setText(isShowMore ? R.string.label_show_less : R.string.label_show_more);
                ((FavouriteSectionDataAdapter) itemRowHolder.recycler_view_list.getAdapter()).showMoreOrLessItem(!isShowMore);
            }
        });

        itemRowHolder.buttonSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtility.saveEventClickInfo(TAG + ",onClick(), Apps Setting");
                // Takes the first item as the section's integration and passes its id and title to
                // the ordering integration screen; mContext must be an Activity for the cast
                // below.
                IntegrationItem integrationItem = (IntegrationItem) singleSectionItems.get(0);
                Bundle bundle  = new Bundle();
                bundle.putString("integrationId", integrationItem.getIntegrationId());
                bundle.putString("integrationTitle", integrationItem.getTitle());
                CommonActivity.startActivity((Activity) mContext, CommonActivity.FragmentType.ORDERING_INTEGRATION_FRAGMENT, bundle);
            }
        });
    }

    private void setSectionIconView(ItemRowHolder itemRowHolder, FavouriteSectionModel favouriteSectionModel) {
        // The setting button shows for every section whose icon resource is not the star drawable.
        itemRowHolder.buttonSetting.setVisibility(favouriteSectionModel.getIconResourceId() == R.drawable.ic_star_white_24dp ?  View.GONE : View.VISIBLE);
        // Show Image by given resource or url
        if (TextUtils.isEmpty(favouriteSectionModel.getIconUrl())) {
            // -1 means no resource was given, so an empty URL with -1 falls back to the
            // empty-image placeholder.
            if (favouriteSectionModel.getIconResourceId() == -1) {
                itemRowHolder.itemTitleIcon.setImageResource(R.drawable.in_empty_img);
            } else {
                itemRowHolder.itemTitleIcon.setImageResource(favouriteSectionModel.getIconResourceId());
            }
        } else {
            // A URL wins over any resource id; the header title is passed to the loader with it.
            asyncImageLoader.displayImage(favouriteSectionModel.getIconUrl(), favouriteSectionModel.getHeaderTitle(), itemRowHolder.itemTitleIcon);
        }
    }

    private boolean isIntegrationItem(ArrayList singleSectionItems) {
        // Checks only the first item, so a section counts as integration items when it starts with
        // one.
        return singleSectionItems != null && !singleSectionItems.isEmpty() && singleSectionItems.get(0) instanceof IntegrationItem;
    }

    private String getNoItemString(String sectionName) {
        // A case-insensitive match against the apps and contacts labels picks the matching empty
        // text; a null or any other name gives an empty string.
        return sectionName == null ? "" : (sectionName.equalsIgnoreCase(mContext.getResources().getString(R.string.label_apps))
                ? mContext.getResources().getString(R.string.no_apps) : (sectionName.equalsIgnoreCase(mContext.getResources().getString(R.string.contacts))
                ?  mContext.getResources().getString(R.string.no_favourite) : ""));
    }

    private void setupRecyclerView(ItemRowHolder itemRowHolder, int numberOfColumns) {
        // Reconfigured on every bind, since a reused holder may need a different column count.
        itemRowHolder.recycler_view_list.setHasFixedSize(false);
        itemRowHolder.recycler_view_list.setLayoutManager(new GridLayoutManager(mContext, numberOfColumns));
        itemRowHolder.recycler_view_list.setNestedScrollingEnabled(false);
    }

    public boolean isShowMore(ItemRowHolder itemRowHolder) {
        // Compares the label with the show-more string, so the state follows whatever text was set
        // last.
        return itemRowHolder.btnMore.getText().toString().equals(mContext.getResources().getString(R.string.label_show_more));
    }

    /**
     * Add list object to datalist
     *
     * @param dataListObjects
     */
    public void addListItems(ArrayList<FavouriteSectionModel> dataListObjects) {
        // Refills in place. A filter already created gets a fresh copy of these items.
        dataList.clear();
        dataList.addAll(dataListObjects);
        // After a filter run with an empty query, dataList and sourceObjects are one list, which
        // the clear above also empties; the copy assigned below gives the filter its own list
        // again.
        if (mFilter != null) {
            ((ArrayFilter) mFilter).sourceObjects = new ArrayList<>(dataListObjects);
        }
        notifyDataSetChanged();
    }


    /**
     * Add new object to datalist
     *
     * @param dataObject
     */
    public void addItems(FavouriteSectionModel dataObject) {
        // Added to the bound list only; the filter's source copy is unchanged, so the next filter
        // run does not see this section.
        dataList.add(dataObject);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataList != null ? dataList.size() : 0;
    }

    public Object getItem(int position) {
        // -1 returns null; any other position outside the list throws from the list.
        return position == -1 ? null : dataList.get(position);
    }

    @Override
    public Filter getFilter() {
        // Built once, copying dataList as it is now. addListItems refreshes that copy.
        if (mFilter == null) {
            mFilter = new ArrayFilter(dataList);
        }
        return mFilter;
    }


    /**
     * Holds the views of one section card; the grid, toggle and icon are reconfigured on every
     * bind.
     */
    public class ItemRowHolder extends RecyclerView.ViewHolder {
        private TextView itemTitle;
        private RecyclerView recycler_view_list;
        private TextView btnMore;
        private ImageView itemTitleIcon;
        private CardView cardViewNoFavourite;
        private TextView noItemTextView;
        private ImageButton buttonSetting;

        public ItemRowHolder(View view) {
            super(view);
            itemTitle = (TextView) view.findViewById(R.id.itemTitle);
            recycler_view_list = (RecyclerView) view.findViewById(R.id.recyclerView);
            btnMore = (TextView) view.findViewById(R.id.btnMore);
            cardViewNoFavourite =  (CardView) view.findViewById(R.id.cardViewNoFavourite);
            noItemTextView = (TextView) view.findViewById(R.id.tv_favorite);
            itemTitleIcon =  (ImageView) view.findViewById(R.id.title_icon);
            buttonSetting = (ImageButton) view.findViewById(R.id.buttonSetting);
        }
    }

    /**
     * As with any android.widget.Filter, performFiltering runs off the UI thread and
     * publishResults runs on it; sourceObjects is the list of sections searched, replaced by
     * addListItems.
     */
    private class ArrayFilter<T> extends Filter {
        private ArrayList<T> sourceObjects = new ArrayList<T>();

        public ArrayFilter(List<T> objects) {
            synchronized (this) {
                sourceObjects.addAll(objects);
            }
        }

        @SuppressWarnings({ "unchecked", "rawtypes" })
        protected FilterResults performFiltering(CharSequence chars) {
            // Lower-cased so matching ignores case: a query "An" matches a name "anna".
            String filterSeq = chars.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // A non-empty query rebuilds the sections from matching items; an empty one returns
            // the source list itself.
            if (filterSeq != null && filterSeq.length() > 0) {
                ArrayList<T> filter = new ArrayList<T>();

                for (T object : sourceObjects) {
                    FavouriteSectionModel userObj = ((FavouriteSectionModel) object);

                    ArrayList<Object> list = userObj.getAllItemsInSection();
                    ArrayList<Object> newFilter = new ArrayList<>();
                    for (Object obj : list) {
                        // Items other than FavouriteItem and ToolbarMenu keep this empty text and
                        // never match a non-empty query.
                        String searchWithContent = "";
                        if (obj instanceof FavouriteItem) {
                            searchWithContent = ((FavouriteItem) obj).getDisplayName();
                        } else if (obj instanceof ToolbarMenu) {
                            searchWithContent = ((ToolbarMenu) obj).getLabel();
                        }

                        // Substring match: the query "an" keeps both "Anna" and "Brian".
                        if (searchWithContent.toString().toLowerCase().contains(filterSeq)) {
                            newFilter.add(obj);
                        }
                    }
                    // Fresh models keep the source sections' full item lists intact. Only the
                    // header title, its icon and the matched items are carried over.
                    FavouriteSectionModel favouriteSectionModel = new FavouriteSectionModel();
                    favouriteSectionModel.setHeaderTitle(userObj.getHeaderTitle());
                    favouriteSectionModel.setIconResourceId(userObj.getIconResourceId());
                    favouriteSectionModel.setIconUrl(userObj.getIconUrl());
                    favouriteSectionModel.setAllItemsInSection(newFilter);
                    // Sections without a match are dropped, so a query matching nothing yields
                    // zero sections.
                    if (!newFilter.isEmpty())
                        filter.add((T) favouriteSectionModel);
                }
                result.count = filter.size();
                result.values = filter;
            } else {
                synchronized (this) {
                    // The source list itself becomes the result, so dataList and sourceObjects are
                    // one list after publishing.
                    result.values = sourceObjects;
                    result.count = sourceObjects.size();
                }
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<T> filtered = (ArrayList<T>) results.values;
            // Replaces the bound list as a whole; onBindViewHolder reads the new one after the
            // notify below.
            dataList = (ArrayList<FavouriteSectionModel>) filtered;
            // filterListener must be set before a result is published; it receives the number of
            // sections, not items.
            filterListener.onFilterComplete(results.count);
            if (results.count > 0) {
                notifyDataSetChanged();
            } else {
                notifyDataSetChanged();
            }
        }
    }

}
