/*
 * Shows the integrations loaded once from IntegrationDAO in a grid and narrows them by a name
 * query. The constructor copies the stored list into mAllIntegrations, which is not changed
 * afterwards. getView builds each cell in code and fills it from mIntegrations. getFilter's Filter
 * builds a new matching list from mAllIntegrations, and publishResults swaps it into mIntegrations
 * and refreshes the grid.
 */
package com.synomex.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.R;
import com.synomex.backgroundtask.AsyncImageLoaderUrl;
import com.synomex.dao.IntegrationDAO;
import com.synomex.model.dto.Integration;
import com.synomex.service.IntegrationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Grid of every stored integration (icon above name), filtered by name.
 */
public class IntegrationsGridAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    /**
     * Full set that every filter pass starts from, so a shorter query after a longer one can bring
     * rows back.
     */
    private final List<Integration> mAllIntegrations = new ArrayList<>();
    /**
     * List the grid shows; getCount, getItem and getView all read it, and publishResults replaces
     * it.
     */
    private List<Integration> mIntegrations = new ArrayList<>();
    /**
     * Bundled icon resources keyed by integration id; an entry here takes priority over the icon
     * URL.
     */
    private final Map<String, Integer> mIconIds = IntegrationManager.getIntegrationIconIDs();
    private final AsyncImageLoaderUrl asyncImageLoader;
    private Filter mFilter;

    public IntegrationsGridAdapter(Context context) {
        mContext = context;
        asyncImageLoader = new AsyncImageLoaderUrl(context);
        List<Integration> integrations = new IntegrationDAO(context).getAllIntegrations();
        // A null result from the DAO leaves the grid empty instead of failing.
        if (integrations != null) {
            mAllIntegrations.addAll(integrations);
        }
        // Until the first filter this is the same list object as mAllIntegrations; filtering
        // assigns a fresh list, so the full set is never cut down.
        mIntegrations = mAllIntegrations;
    }

    @Override
    public int getCount() {
        return mIntegrations.size();
    }

    @Override
    public Integration getItem(int position) {
        return mIntegrations.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so an id names a different integration once a filter
        // changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // 8 dp in pixels, truncated by the cast: density 1.5 gives 12 px and 2.0 gives 16 px.
            int padding = (int) (8 * mContext.getResources().getDisplayMetrics().density);
            int iconSize = (int) mContext.getResources().getDimension(R.dimen.image_size);
            LinearLayout cell = new LinearLayout(mContext);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            cell.setPadding(padding, padding, padding, padding);
            // AbsListView params because the cell's parent is the grid; full width lets the
            // centred icon and name line up in each column.
            cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            ImageView icon = new ImageView(mContext);
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(icon, new LinearLayout.LayoutParams(iconSize, iconSize));
            TextView name = new TextView(mContext);
            name.setGravity(Gravity.CENTER);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            cell.addView(name, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            convertView = cell;
        }
        // Recycled cells were all built above, so child 0 is always the ImageView and child 1 the
        // TextView; changing the cell layout means changing these casts.
        Integration integration = getItem(position);
        ImageView icon = (ImageView) ((ViewGroup) convertView).getChildAt(0);
        TextView name = (TextView) ((ViewGroup) convertView).getChildAt(1);
        name.setText(integration.getIntegrationName());
        // A bundled icon wins, then the icon URL, then the empty placeholder.
        Integer iconId = mIconIds.get(integration.getIntegrationId());
        if (iconId != null) {
            icon.setImageResource(iconId);
        } else if (TextUtils.isEmpty(integration.getMobileIcon())) {
            icon.setImageResource(R.drawable.in_empty_img);
        } else {
            asyncImageLoader.displayImage(integration.getMobileIcon(), integration.getIntegrationName(), icon);
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<Integration> result = new ArrayList<>();
                    // The query is trimmed and lower-cased, and names are lower-cased, so matching
                    // ignores case: "  Drive " becomes "drive" and matches "Cloud Drive".
                    String query = constraint == null ? "" : constraint.toString().trim().toLowerCase();
                    for (Integration integration : mAllIntegrations) {
                        String name = integration.getIntegrationName();
                        // An empty query keeps every integration, including ones with a null name;
                        // a non-empty query drops null names.
                        if (query.isEmpty() || (name != null && name.toLowerCase().contains(query))) {
                            result.add(integration);
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = result;
                    results.count = result.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs after performFiltering on the main thread, so the grid never sees the
                    // list while it is still being built.
                    mIntegrations = (List<Integration>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return mFilter;
    }
}
