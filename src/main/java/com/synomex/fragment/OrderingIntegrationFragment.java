/*
 * Shows the stored commands of one integration as a vertical list that the user can reorder by
 * dragging a handle and shorten by deleting rows. The integration id and title come from the
 * fragment arguments. On every resume the commands are read from storage into a staging list,
 * copied into the adapter and numbered by position. Each drag step swaps the order values of two
 * neighbours and saves both at once. Each delete marks the command deleted and saves it, and
 * onPause hands the adapter's list back to IntegrationCommandDAO.
 */
package com.synomex.fragment;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.delegate.ItemTouchHelperViewHolder;
import com.synomex.delegate.OnStartDragListener;
import com.synomex.delegate.SimpleItemTouchHelperCallback;
import com.synomex.model.IntegrationCommand;
import com.synomex.utils.LogUtility;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class OrderingIntegrationFragment extends BaseFragment {

    public static final String TAG = OrderingIntegrationFragment.class.getSimpleName();
    /**
     * Created on the first getSharedInstance call and reused after that; pushFragment builds its
     * own new instance instead.
     */
    private static OrderingIntegrationFragment sharedInstance;
    /**
     * Filled by loadData. The adapter copies these elements into its own list, so later moves and
     * removals change only the adapter's list, while the command objects themselves are shared.
     */
    private ArrayList<IntegrationCommand> mCommandArrayList = new ArrayList<>();
    private RecyclerView recyclerViewOrderingList;
    private CommandOrderingRecyclerAdapter adapter;
    /**
     * Null when the matching argument key is absent.
     */
    private String integrationId, integrationTitle;
    /**
     * Created in setRecyclerView; onStartDragListener uses it to begin a drag from a row's handle.
     */
    private ItemTouchHelper mItemTouchHelper;

    public static OrderingIntegrationFragment getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new OrderingIntegrationFragment();
        }

        return sharedInstance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ordering_integration_layout, container, false);
        // The arguments must be read before onResume calls loadData, which needs integrationId.
        // initView must run before setRecyclerView, which uses the RecyclerView it finds.
        loadBundleData();
        initView(rootView);
        setRecyclerView();
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Uses integrationTitle, which loadBundleData already set in onCreateView.
        setToolbarTitle();
    }

    @Override
    public void onResume() {
        super.onResume();

        //load data from storage on every resume, so a resume keeps what onPause saved: the
        //deletions and the new order
        loadData();
        bindData();

        ((CommonActivity) getActivity()).invalidate();
    }

    public void initView(View rootView) {
        recyclerViewOrderingList = (RecyclerView) rootView.findViewById(R.id.ordering_integration_recycler_view);
    }

    private void setRecyclerView() {
        final RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerViewOrderingList.setLayoutManager(layoutManager);
        adapter = new CommandOrderingRecyclerAdapter(getActivity(), onStartDragListener);
        adapter.setOnItemClickListener(onItemClickListener);
        recyclerViewOrderingList.setAdapter(adapter);

        // The callback gets the adapter, which implements ItemTouchHelperAdapter and so receives
        // the move and dismiss events.
        ItemTouchHelper.Callback callback =
                new SimpleItemTouchHelperCallback(adapter);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerViewOrderingList);
    }

    private void loadBundleData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // With no arguments at all, both fields keep their earlier values, which are null for
            // a new instance.
            integrationId = bundle.containsKey("integrationId") ? bundle.getString("integrationId") : null;
            integrationTitle = bundle.containsKey("integrationTitle") ? bundle.getString("integrationTitle") : null;
        }
    }

    private void loadData() {
        // A null result hides the list and leaves the staging list empty; only this case changes
        // the list's visibility here.
        List<IntegrationCommand> commandList = IntegrationCommandDAO.getStoredCommands(getActivity(), integrationId, false);
        mCommandArrayList.clear();
        if (commandList == null) {
            recyclerViewOrderingList.setVisibility(View.GONE);
        } else {
            mCommandArrayList.addAll(commandList);
        }
    }

    OnStartDragListener onStartDragListener = new OnStartDragListener() {

        @Override
        public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
            // Called on ACTION_DOWN on a row's handle, so a drag starts without a long press.
            mItemTouchHelper.startDrag(viewHolder);
        }
    };

    /**
     * Sets each item's order from startPosition to the end as its position plus one. For example,
     * after a delete at position 2 in a list of five, the items now at positions 2 and 3 get
     * orders 3 and 4. The values are set on the objects only; this method does not write them to
     * storage.
     */
    private void setDefaultDisplayOrder(int startPosition) {
        if (adapter != null) {
            for (int i = startPosition; i < adapter.getItemCount(); i++) {
                IntegrationCommand integrationCommand = (IntegrationCommand) adapter.getItem(i);
                if (integrationCommand != null)
                    integrationCommand.setOrder(i + 1);
            }
        }
    }

    /**
     * The adapter implements this: onItemMove handles one drag step and onItemDismiss handles
     * removing a row.
     */
    public interface ItemTouchHelperAdapter {
        void onItemMove(int fromPosition, int toPosition);

        void onItemDismiss(int position);
    }

    public interface IOnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * An empty adapter skips the storage write entirely.
     */
    @Override
    public void onPause() {
        //update database
        if (adapter != null && adapter.getItemCount() != 0)
            IntegrationCommandDAO.updateCommandIsDeleteState(adapter.getItemList(), false);
        super.onPause();
    }

    /**
     * set ordering list adapter
     */
    private void bindData() {
        if (adapter != null) {
            // Replaces the adapter's contents, then numbers every row from 1, so the order values
            // read from storage are overwritten by list position.
            adapter.addListItem(mCommandArrayList);
            setDefaultDisplayOrder(0);
        }
    }

    private IOnItemClickListener onItemClickListener = new IOnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            // Scrolls the list to the clicked row.
            recyclerViewOrderingList.smoothScrollToPosition(position);
        }
    };

    /**
     * Holds its own list of commands. Moves and deletes are written to storage as they happen,
     * rather than at onPause.
     */
    public class CommandOrderingRecyclerAdapter extends RecyclerView.Adapter<CommandOrderingRecyclerAdapter.ItemHolder> implements ItemTouchHelperAdapter {

        private final OnStartDragListener mDragStartListener;
        private ArrayList<IntegrationCommand> commandArrayList;
        private Context mContext;
        private IOnItemClickListener onItemClickListener;

        public CommandOrderingRecyclerAdapter(Context context, OnStartDragListener dragStartListener) {
            mContext = context;
            mDragStartListener = dragStartListener;
            commandArrayList = new ArrayList<>();
        }

        public IOnItemClickListener getOnItemClickListener() {
            return onItemClickListener;
        }

        public void setOnItemClickListener(IOnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        @Override
        public CommandOrderingRecyclerAdapter.ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the layout_ attributes on the item layout's root are not applied
            // as layout params.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ordering_list_item_view, null, false);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(final CommandOrderingRecyclerAdapter.ItemHolder holder, int position) {
            bindView(holder, position);
            // A new listener is set on each bind, so it always refers to the holder being bound.
            // Returning false lets the event go on to other handlers.
            holder.handler.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

        }

        /**
         * Clears before copying, so the argument must not be this adapter's own list, or it would
         * be emptied first.
         */
        public void addListItem(ArrayList<IntegrationCommand> commandArrayList) {
            this.commandArrayList.clear();
            this.commandArrayList.addAll(commandArrayList);
            notifyDataSetChanged();
        }

        /**
         * Returns the live list, not a copy; onPause passes it straight to the DAO.
         */
        public ArrayList<IntegrationCommand> getItemList() {
            return commandArrayList;
        }

        /**
         * Exchanges the order values of two entries, saves both in one batch, then swaps their
         * places in the list. For example, if the entry at 1 has order 2 and the entry at 2 has
         * order 3, the first one moves to 2 and takes order 3.
         */
        private void swapIntegrationCommandPosition(int fromPosition, int ToPosition) {
            IntegrationCommand integrationCommandFrom = commandArrayList.get(fromPosition);
            IntegrationCommand integrationCommandTo = commandArrayList.get(ToPosition);

            int fromPositionOrder = integrationCommandFrom.getOrder();
            int toPositionOrder = integrationCommandTo.getOrder();

            integrationCommandFrom.setOrder(toPositionOrder);
            integrationCommandTo.setOrder(fromPositionOrder);

            ArrayList<ContentProviderOperation> operationsList = new ArrayList<ContentProviderOperation>();
            operationsList.add(integrationCommandFrom.save());
            operationsList.add(integrationCommandTo.save());
            Utility.applyBatch(operationsList);

            commandArrayList.set(ToPosition, integrationCommandFrom);
            commandArrayList.set(fromPosition, integrationCommandTo);
        }


        public Object getItem(int position) {
            // An out-of-range position throws from ArrayList.get rather than returning null.
            return commandArrayList != null ? commandArrayList.get(position) : null;
        }

        @Override
        public int getItemCount() {
            return commandArrayList != null ? commandArrayList.size() : 0;
        }

        private void bindView(CommandOrderingRecyclerAdapter.ItemHolder viewHolder, int position) {
            IntegrationCommand integrationCommand = (IntegrationCommand) getItem(position);
            viewHolder.commandText.setText(Utility.getValidString(integrationCommand.getName()));
            // Hides the delete button when one row is left, so the button can never empty the
            // list.
            viewHolder.buttonDeleteCommand.setVisibility(commandArrayList.size() == 1 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onItemDismiss(int position) {
            // Position 0 is never dismissed. Unlike the delete button, this path does not renumber
            // the remaining items.
            if (position > 0) {
                IntegrationCommand integrationCommand = commandArrayList.get(position);
                integrationCommand.setDeleted(true);
                integrationCommand.save(mContext);
                commandArrayList.remove(position);
                notifyItemRemoved(position);
            }
        }

        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            // Moves the dragged item one step at a time. For example, going from 1 to 4 swaps
            // (1,2), (2,3) and (3,4), which leaves the item at 4 and shifts items 2 to 4 up by
            // one; each step writes its own batch. Negative positions, such as
            // RecyclerView.NO_POSITION, are ignored.
            if (fromPosition >= 0 && toPosition >= 0) {
                if (fromPosition < toPosition) {
                    for (int i = fromPosition; i < toPosition; i++) {
                        swapIntegrationCommandPosition(i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        swapIntegrationCommandPosition(i, i - 1);
                    }
                }
                notifyItemMoved(fromPosition, toPosition);
            }
        }

        public class ItemHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            TextView commandText;
            ImageButton buttonDeleteCommand, handler;

            ItemHolder(View view) {
                super(view);
                // Rows in this list have no checkbox but always show the drag handle.
                view.findViewById(R.id.checkboxCommand).setVisibility(View.GONE);
                commandText = (TextView) view.findViewById(R.id.commandText);

                buttonDeleteCommand = (ImageButton) view.findViewById(R.id.buttonDeleteCommand);
                handler = (ImageButton) view.findViewById(R.id.touchHandler);
                handler.setVisibility(View.VISIBLE);
                commandText.setTextSize(14);
                buttonDeleteCommand.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position at click time, since the row may have moved after it
                        // was bound.
                        int position = getLayoutPosition();
                        IntegrationCommand integrationCommand = commandArrayList.get(position);
                        integrationCommand.setDeleted(true);
                        integrationCommand.save(v.getContext());

                        commandArrayList.remove(position);
                        //notify adapter
                        notifyItemRemoved(position);
                        // The full rebind makes every remaining row recheck whether its delete
                        // button should show, because the size may now be 1.
                        notifyDataSetChanged();

                        //set default display order
                        setDefaultDisplayOrder(position);
                    }
                });
            }

            @Override
            public void onItemSelected() {
                // Highlights the row while it is being dragged.
                itemView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                // Zero is a fully transparent colour, which clears the highlight.
                itemView.setBackgroundColor(0);
            }

        }
    }

    public void setToolbarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(integrationTitle);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // This screen reuses that menu but does not show its search item.
        inflater.inflate(R.menu.favouriate_menu, menu);
        // hide option menu item
        menu.findItem(R.id.action_search).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtility.saveEventClickInfo(TAG + ", onOptionsItemSelected(), " + Utility.getOptionMenuTitle(item, true/**addInfo*/));
        switch (item.getItemId()) {
            case R.id.action_add:
                Bundle bundle = getArguments();
                // Passes the same arguments on, so the add screen gets the same integration id and
                // title.
                AddOrderingIntegrationFragment.pushFragment(getActivity(), bundle, true/*isAddToBackStack*/);
                break;
        }
        // Always returns the superclass result, even after handling action_add.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each call makes a new instance with the given bundle and places it in R.id.container under
     * TAG.
     */
    public static OrderingIntegrationFragment pushFragment(Context activity, Bundle bundle, boolean isAddToBackStack) {
        OrderingIntegrationFragment fragment = new OrderingIntegrationFragment();
        fragment.setArguments(bundle);
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, activity, isAddToBackStack);
        return fragment;
    }

}
