/*
 * Lets the user pick stored commands of one integration and commit that pick. The integration id
 * comes from the fragment arguments. The DAO's commands are copied into mCommandArrayList when the
 * view is built, and onResume copies that list into the inner adapter. Checking a row, by its box
 * or by tapping the row, sets that command's order to Integer.MAX_VALUE and adds it to the
 * adapter's selection. The done menu item passes the selection to
 * IntegrationCommandDAO.updateCommandIsDeleteState with false and pops the back stack.
 */
package com.synomex.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.CommonActivity;
import com.synomex.R;
import com.synomex.dao.IntegrationCommandDAO;
import com.synomex.model.IntegrationCommand;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.Utility;

import java.util.ArrayList;
import java.util.List;

public class AddOrderingIntegrationFragment extends BaseFragment {
    public static final String TAG = AddOrderingIntegrationFragment.class.getSimpleName();
    private RecyclerView mRecyclerView;
    /**
     * Fragment-side copy of the loaded commands; whether it is empty decides if the done item is
     * shown.
     */
    private ArrayList<IntegrationCommand> mCommandArrayList = new ArrayList<>();
    private String integrationId;
    private AddOrderingIntegrationAdapter adapter;
    private LinearLayout orderButtonLayout;
    private TextView emptyElement;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across configuration changes, so fields such as mCommandArrayList
        // and integrationId persist while onCreateView runs again.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        ((CommonActivity) getActivity()).invalidate();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ordering_integration_layout, container, false);
        // Order matters here: integrationId must be read before loadData queries the DAO, and
        // initView must find mRecyclerView and emptyElement before loadData hides or shows them.
        // setupRecycleView creates the adapter that bindData fills on resume.
        loadBundleData();
        initView(view);
        setupRecycleView(view);
        loadData();
        setToolBarTitle();
        return view;
    }


    public void initView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.ordering_integration_recycler_view);
        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        // Forces the list to fill its parent, while the order button bar and view2 of the layout
        // are hidden because this screen only selects commands.
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        mRecyclerView.setLayoutParams(layoutParams);
        orderButtonLayout = (LinearLayout) view.findViewById(R.id.order_button_layout);
        emptyElement = (TextView) view.findViewById(R.id.emptyElement);
        view.findViewById(R.id.view2).setVisibility(View.GONE);
        orderButtonLayout.setVisibility(View.GONE);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        bindData();
    }

    private void loadBundleData() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing arguments or a missing key leave integrationId null, and that null is passed
            // on to the DAO.
            integrationId = bundle.containsKey("integrationId") ? bundle.getString("integrationId") : null;
        }
    }

    private void loadData() {
        final List<IntegrationCommand> commandList = IntegrationCommandDAO.getStoredCommands(getActivity(), integrationId, true);
        mCommandArrayList.clear();
        // A null result shows the empty message instead of the list, while an empty but non-null
        // result keeps the list visible with no rows. Either way mCommandArrayList ends up empty,
        // which hides the done item.
        if (commandList == null) {
            mRecyclerView.setVisibility(View.GONE);
            emptyElement.setVisibility(View.VISIBLE);
        } else {
            mCommandArrayList.addAll(commandList);
        }
    }

    private void bindData() {
        // Guards against a call before setupRecycleView has created the adapter. The adapter keeps
        // its own copy of the entries, so later changes to mCommandArrayList do not reach it until
        // the next resume.
        if (adapter != null)
            adapter.addListItem(mCommandArrayList);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.done_item_menu, menu);
        if (mCommandArrayList.isEmpty()) {
            menu.findItem(R.id.menu_done).setVisible(false);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Sends the adapter's own selection list, not a copy, then leaves the screen; the
                // case still falls through to the superclass result.
                IntegrationCommandDAO.updateCommandIsDeleteState(adapter.getSelectedItemList(), false);
                getActivity().getFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ((CommonActivity) getActivity()).invalidateOptionsMenu();
    }

    public void setToolBarTitle() {
        ((CommonActivity) getActivity()).setToolbarTitle(R.string.title_app_add_command);
    }

    private void setupRecycleView(View view) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        adapter = new AddOrderingIntegrationAdapter(getActivity());
        mRecyclerView.setAdapter(adapter);
    }

    public static AddOrderingIntegrationFragment pushFragment(Context context, Bundle args,
                                                              boolean addToBackStack) {
        AddOrderingIntegrationFragment fragment = new AddOrderingIntegrationFragment();
        fragment.setArguments(args);
        // The fragment is placed in R.id.container under TAG. args should carry an integrationId
        // string for loadData to query by.
        SynomexHelper.fragmentTransaction(TAG, R.id.container, fragment, context, addToBackStack);
        return fragment;
    }

    public class AddOrderingIntegrationAdapter extends RecyclerView.Adapter<AddOrderingIntegrationAdapter.BaseRecycleViewHolder> {
        ArrayList<IntegrationCommand> commandArrayList;
        private Context mContext;
        private ArrayList<IntegrationCommand> selectedItemList = new ArrayList<>();

        public AddOrderingIntegrationAdapter(Context context) {
            mContext = context;
            commandArrayList = new ArrayList<>();
        }

        @Override
        public BaseRecycleViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mContext).
                    inflate(R.layout.ordering_list_item_view, viewGroup, false);
            BaseRecycleViewHolder holder = new BaseRecycleViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(final BaseRecycleViewHolder holder, int position) {
            final IntegrationCommand integrationCommand = (IntegrationCommand) getItem(position);
            holder.tvCommandText.setText(Utility.getValidString(integrationCommand.getName()));
            // The position is stored on the checkbox so both click listeners can look the command
            // up again in commandArrayList.
            holder.checkboxCommand.setTag(position);
            // Recycled holders are reset from the selection, so a box shows as checked only for
            // commands in selectedItemList, as judged by IntegrationCommand's equals.
            holder.checkboxCommand.setChecked(isChecked(integrationCommand));
            holder.checkboxCommand.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time this listener runs, the CheckBox has already toggled itself, so
                    // isChecked holds the new state.
                    boolean isChecked = holder.checkboxCommand.isChecked();
                    selectedItemFromList(isChecked, (int) holder.checkboxCommand.getTag());
                }
            });
        }

        public boolean isChecked(IntegrationCommand integrationCommand) {
            return !selectedItemList.isEmpty() && selectedItemList.contains(integrationCommand);
        }

        /**
         * Example: checking row 2 sets that command's order to Integer.MAX_VALUE and appends it to
         * selectedItemList. Unchecking it removes the first equal entry but leaves its order at
         * the value set before.
         */
        private void selectedItemFromList(boolean isChecked, int position) {
            final IntegrationCommand integrationCommand = commandArrayList.get(position);
            if (isChecked) {
                integrationCommand.setOrder(Integer.MAX_VALUE);
                selectedItemList.add(integrationCommand);
            } else {
                selectedItemList.remove(integrationCommand);
            }
        }


        public ArrayList<IntegrationCommand> getSelectedItemList() {
            return selectedItemList;
        }

        public void addListItem(ArrayList<IntegrationCommand> commandArrayList) {
            this.commandArrayList.clear();
            this.commandArrayList.addAll(commandArrayList);
        }

        @Override
        public int getItemCount() {
            // Returns 0 when the list is null; the constructor always sets it, and addListItem
            // only clears and refills it.
            return commandArrayList != null ? commandArrayList.size() : 0;
        }

        public Object getItem(int position) {
            return commandArrayList != null ? commandArrayList.get(position) : null;
        }


        public class BaseRecycleViewHolder extends RecyclerView.ViewHolder {
            private TextView tvCommandText;
            private ImageButton buttonDeleteCommand;
            private CheckBox checkboxCommand;

            public BaseRecycleViewHolder(View itemView) {
                super(itemView);
                tvCommandText = (TextView) itemView.findViewById(R.id.commandText);
                buttonDeleteCommand = (ImageButton) itemView.findViewById(R.id.buttonDeleteCommand);
                // The row layout serves more than one screen, so here its delete button is hidden
                // and its checkbox shown.
                buttonDeleteCommand.setVisibility(View.GONE);
                checkboxCommand = (CheckBox) itemView.findViewById(R.id.checkboxCommand);
                checkboxCommand.setVisibility(View.VISIBLE);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap on the row outside the box toggles the box by hand, then follows
                        // the same path as a tap on the box itself.
                        checkboxCommand.toggle();
                        boolean isChecked = checkboxCommand.isChecked();
                        selectedItemFromList(isChecked,
                                (int) checkboxCommand.getTag());
                    }
                });
            }
        }
    }
}
