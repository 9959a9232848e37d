package com.synomex.delegate;

/**
 * A view holder that shows when it is being dragged.
 */
public interface ItemTouchHelperViewHolder {

    void onItemSelected();

    void onItemClear();
}
