/*
 * Shows a list of integrations, each with tappable command buttons, and lets the user drag rows to
 * reorder them. A progress wheel shows while commands load, and an error view, with an optional
 * retry, shows when loading fails. Construction inflates the layout and binds the child views,
 * then registers this view as the IntegrationManager's load callback, starts a load if none is
 * running and nothing is loaded, and builds an adapter over the manager's item list;
 * onLoadCompleted later rebuilds that adapter or shows the error. Command buttons check for a
 * network connection and pass the tapped IntegrationCommand to the OnCommandClickListener. A
 * separate parameters screen builds one EditText per parameter and keeps the command in the
 * container's tag so the submit button can pass that same command on. Dropping a dragged row
 * reorders the list and saves the new display order of each row that moved.
 */
package com.synomex.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.synomex.App;
import com.synomex.R;
import com.synomex.WebActivity;
import com.synomex.constant.AppConstant;
import com.synomex.dao.IntegrationDAO;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.Error;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.IntegrationItem;
import com.synomex.model.dto.Integration;
import com.synomex.pref.SynomexPref;
import com.synomex.service.IntegrationManager;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own header, intro-card and submit views, and as the
 * manager's load callback through onLoadCompleted; onItemClick has an empty body.
 */
public class IntegrationCommandsListView extends RelativeLayout implements AdapterView.OnItemClickListener, View.OnClickListener, IntegrationManager.LoadCommandCallback {

	/**
	 * The constructor's context, reused for inflation, DAO lookups and the adapter; the install
	 * button casts it to Activity, so that path needs the view to be built with an Activity
	 * context.
	 */
	Context                   context;
	private DraggableListView listView;
	/**
	 * Holds the generated parameter inputs, and its tag holds the command whose parameters are on
	 * screen, which fireCommand() reads back on submit.
	 */
	private LinearLayout      paramsConainerView;
	private TextView          submitButton;
	private TextView          paramTitleTV;
	private TextView          lblGotIt;
	private ImageView         closeCardButton;
	private View              introCard;
	private ProgressWheel     progressWheel;
	private ErrorView         errorView;
	/**
	 * Assigned in populateList during construction, so it is non-null for every later call.
	 */
	IntegrationManager        mIntegrationManager;
	/**
	 * May be null; both fire methods check it before calling. The adapter also gets a copy when
	 * setListAdapter runs, but command-button taps go through the outer fireCommand, which reads
	 * this field at tap time.
	 */
	OnCommandClickListener    onCommandClickListener;
	private ScrollView paramsScrollView;
	private View       bottomBar;


	/**
	 * The listener is stored before initView so that the adapter built during initView already has
	 * it; the other two constructors leave it null until the setter is called.
	 */
	public IntegrationCommandsListView(Context context, OnCommandClickListener onCommandClickListener) {
		super(context);
		this.context = context;
		this.onCommandClickListener = onCommandClickListener;
		initView();
	}

	public IntegrationCommandsListView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public IntegrationCommandsListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public void setOnCommandClickListener(OnCommandClickListener onCommandClickListener) {
		this.onCommandClickListener = onCommandClickListener;
	}

	public OnCommandClickListener getOnCommandClickListener() {
		return onCommandClickListener;
	}

	private void initView() {
		// Passing this as the root attaches the inflated children straight to this RelativeLayout,
		// so rootView and this resolve the same ids.
		View rootView = LayoutInflater.from(context).inflate(R.layout.beeps_integration_layout, this);
		listView = (DraggableListView) rootView.findViewById(R.id.integrationslistView);
		paramsScrollView = (ScrollView) rootView.findViewById(R.id.paramsScrollView);
		paramsConainerView = (LinearLayout) rootView.findViewById(R.id.paramsContainer);
		submitButton = (TextView) rootView.findViewById(R.id.submitButton);
		paramTitleTV = (TextView) rootView.findViewById(R.id.paramTitleTV);
		lblGotIt = (TextView) rootView.findViewById(R.id.lblGotIt);
		closeCardButton = (ImageView) rootView.findViewById(R.id.closeButton);
		introCard = rootView.findViewById(R.id.introCard);
		progressWheel = (ProgressWheel) rootView.findViewById(R.id.progressBar);
		errorView = (ErrorView) rootView.findViewById(R.id.error_view);
		bottomBar = findViewById(R.id.bottomBar);
		submitButton.setOnClickListener(this);
		// The bottom bar with the submit button starts hidden and only showParamsForCommand makes
		// it visible.
		bottomBar.setVisibility(View.GONE);
		paramTitleTV.setOnClickListener(this);
		lblGotIt.setOnClickListener(this);
		closeCardButton.setOnClickListener(this);

		// Runs last because loading and adapter setup touch the list, progress and error views
		// bound above.
		populateList();
	}

	/**
	 * Builds items from the fixed JSON in getDummyJASON, keeping only integrations that the DAO
	 * reports as configured. Any JSON or lookup exception ends the loop, and the items collected
	 * so far are returned.
	 */
	private List<IntegrationItem> getIntegrationList() {
		List<IntegrationItem> integrationItems = new ArrayList<>();

		try {
			JSONArray dummyJASONJsonArray = new JSONArray(getDummyJASON());
			if (dummyJASONJsonArray != null) {
				for (int i = 0; i < dummyJASONJsonArray.length(); i++) {
					JSONObject jsonObj = dummyJASONJsonArray.getJSONObject(i);
					String integrationID = jsonObj.getString("integrationID");

					IntegrationDAO integrationDAO = new IntegrationDAO(context);
					Integration integration = integrationDAO.getConfiguredIntegrationDetails(integrationID);
					// Integrations with no configured record are skipped before any of their
					// commands are parsed.
					if (integration == null) continue;

					String name = jsonObj.getString("name");
					JSONArray commands = jsonObj.getJSONArray("commands");
					IntegrationItem integrationItem = new IntegrationItem(name);
					integrationItem.setIntegrationId(integrationID);

					// A negative stored order means none has been assigned yet, so the item takes
					// the current list size and that order is saved. For example, if the first two
					// configured entries both hold -1, they get 0 and 1.
					if (integration.getDisplayOrder() < 0) {
						// The size is read before this item is added, so it equals the number of
						// items already accepted.
						integrationItem.setDisplayOrder(integrationItems.size());
						integration.setDisplayOrder(integrationItems.size());
						integration.save(context);
					} else {
						integrationItem.setDisplayOrder(integration.getDisplayOrder());
					}
					List<IntegrationCommand> integrationCommands = new ArrayList<>();
					for (int j = 0; j < commands.length(); j++) {
						JSONObject commandJSON = commands.getJSONObject(j);

						String displayName = commandJSON.getString("displayName");
						String command = commandJSON.getString("command");

						IntegrationCommand integrationCommand = new IntegrationCommand(displayName);
						integrationCommand.setCommand(command);
						integrationCommand.setIntegrationItem(integrationItem);
						JSONArray paramsArray = commandJSON.getJSONArray("params");
						List<IntegrationCommand.Parameters> parametersArray = new ArrayList<>();
						for (int k = 0; k < paramsArray.length(); k++) {
							IntegrationCommand.Parameters parameters = new IntegrationCommand.Parameters();
							JSONObject paramJSONObj = paramsArray.getJSONObject(k);

							String title = paramJSONObj.getString("title");
							// getInt and getString throw when a key is missing or has the wrong
							// type, which aborts the whole parse rather than just this parameter.
							int type = paramJSONObj.getInt("type");
							String placeholder = paramJSONObj.getString("placeholder");
							int required = paramJSONObj.getInt("required");
							parameters.setTitle(title);
							parameters.setRequired(required);
							parameters.setType(type);
							parameters.setPlaceholder(placeholder);
							// Each parameter keeps a back-reference to its command, just as each
							// command keeps one to its item.
							parameters.setIntegrationCommand(integrationCommand);
							parametersArray.add(parameters);
						}
						integrationCommand.setParams(parametersArray);
						integrationCommands.add(integrationCommand);
					}
					integrationItem.setCommands(integrationCommands);
					integrationItems.add(integrationItem);

					// Sorting after every addition keeps the list ordered by display order at each
					// step, so later size-based orders count only items already placed.
					Collections.sort(integrationItems, IntegrationItem.SORT_ASCENDING);
				}
			}
		} catch (Exception e) {

		}


		return integrationItems;
	}

	private void populateList() {
		boolean isVisitedIntegration = new SynomexPref(App.getInstance().getApplicationContext()).hasAlreadyVisitedIntegration();
		if (!isVisitedIntegration) {
			introCard.setVisibility(GONE);
		} else {
			introCard.setVisibility(GONE);
		}

		// The callback is set before loadIntegrationCommand may start a reload, so completion of
		// that reload is delivered to this view.
		mIntegrationManager = IntegrationManager.getInstance(context);
		mIntegrationManager.setCallback(this);

		loadIntegrationCommand();
		// The adapter is built right away from whatever items the manager holds, possibly none; a
		// successful onLoadCompleted builds it again.
		setListAdapter();
	}

	/**
	 * Covers three cases: idle with no items shows progress and starts a reload; a running task
	 * only shows progress and waits for the callback; idle with items leaves the current
	 * visibility as it is. The error view's retry calls this too.
	 */
	private void loadIntegrationCommand() {
		if (!mIntegrationManager.isRunningTask() && mIntegrationManager.getIntegrationItems().isEmpty()) {
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			progressWheel.setVisibility(View.VISIBLE);
			mIntegrationManager.reloadCommands();
		} else if (mIntegrationManager.isRunningTask()) {
			listView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
			progressWheel.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Each call makes a new adapter over the manager's list. R.id.handler is the drag handle id
	 * that the adapter exposes through getDragHandler.
	 */
	private void setListAdapter() {
		List<IntegrationItem> integrationItems = mIntegrationManager.getIntegrationItems();
		IntegrationAdapter integrationAdapter = new IntegrationAdapter(context, integrationItems, R.id.handler);
		integrationAdapter.setOnCommandClickListener(onCommandClickListener);
		listView.setDropAndDragAdapter(integrationAdapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	@Override
	public void onClick(View v) {
		// Each case logs a click event text of the form "IntegrationCommandsListView , onClick(),
		// <button label>" before doing its work.
		switch (v.getId()) {
			case R.id.lblGotIt:
				String className = "IntegrationCommandsListView";
				String methodName = "onClick()";
				String buttonType = "Got it button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				// Saving the visited flag comes before the card is hidden, so the preference is
				// written even though hiding is the only visible effect.
				new SynomexPref(App.getInstance().getApplicationContext()).setAlreadyVisitedIntegrations(true);
				introCard.setVisibility(View.GONE);
				break;
			case R.id.closeButton:
				className = "IntegrationCommandsListView";
				methodName = "onClick()";
				buttonType = "close button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				introCard.setVisibility(View.GONE);
				break;
			case R.id.submitButton:
				className = "IntegrationCommandsListView";
				methodName = "onClick()";
				buttonType = "submit button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				// Sends the command stored in the params container's tag.
				fireCommand();
				break;
			case R.id.paramTitleTV:
				className = "IntegrationCommandsListView";
				methodName = "onClick()";
				buttonType = "param Title button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				// Tapping the parameter title goes back from the parameters screen to the
				// integration list.
				showIntegrationList();
				break;
			case R.id.infoButton:
				className = "IntegrationCommandsListView";
				methodName = "onClick()";
				buttonType = "info button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				Utility.showMessage(getContext(), "Info Button Pressed");
				break;
			case R.id.installButton:
				className = "IntegrationCommandsListView";
				methodName = "onClick()";
				buttonType = "install button";
				LogUtility.saveEventClickInfo(className + " , " + methodName + ", " + buttonType);
				Utility.showMessage(getContext(), "Install Button Pressed");
				break;
		}
	}

	/**
	 * OnCommandClick receives the chosen command from both the submit path and the direct
	 * command-button path.
	 */
	public interface OnCommandClickListener {
		void OnCommandClick(IntegrationCommand integrationCommand);

		void OnIntegrationItemClick(IntegrationItem integrationItem);
	}

	private void fireCommand() {
		// The tag is the command last passed to showParamsForCommand; before any params screen has
		// been shown it is null, and null is what the listener gets.
		IntegrationCommand integrationCommand = (IntegrationCommand) paramsConainerView.getTag();
		if (onCommandClickListener != null) {
			onCommandClickListener.OnCommandClick(integrationCommand);
		}
	}

	/**
	 * Used by command buttons, which send their command right away without the parameters screen.
	 */
	private void fireCommand(IntegrationCommand integrationCommand) {
		if (onCommandClickListener != null) {
			onCommandClickListener.OnCommandClick(integrationCommand);
		}

	}

	/**
	 * The reverse of showParamsForCommand: the list comes back and the parameter inputs and submit
	 * bar are hidden.
	 */
	private void showIntegrationList() {

		listView.setVisibility(View.VISIBLE);
		paramsScrollView.setVisibility(View.GONE);
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * Rebuilds the inputs from scratch each time, so inputs from a previous command are dropped.
	 * Each Parameters object gets its own EditText through setValue so its typed text can be read
	 * later. The header reads "<item title> #<command name>", such as "Tasks #Create Task", and
	 * the tag is set last for fireCommand to read.
	 */
	private void showParamsForCommand(IntegrationCommand integrationCommand) {
		listView.setVisibility(View.GONE);
		paramsScrollView.setVisibility(View.VISIBLE);
		bottomBar.setVisibility(View.VISIBLE);
		paramsConainerView.removeAllViews();
		for (IntegrationCommand.Parameters param : integrationCommand.getParams()) {
			EditText editText = new EditText(context);
			editText.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			editText.setHint(param.getPlaceholder());
			paramsConainerView.addView(editText);
			param.setValue(editText);
		}
		paramTitleTV.setText(integrationCommand.getIntegrationItem().getTitle() + " #" + integrationCommand.getName());
		paramsConainerView.setTag(integrationCommand);
	}

	/**
	 * mPosition maps display positions to list positions for drop-down views; it is always an
	 * identity mapping sized to the list and is rebuilt on every notifyDataSetChanged.
	 */
	public class IntegrationAdapter extends BaseAdapter implements ListAdapter, DraggableListView.OnItemDragNDropListener {

		private int[]                      mPosition;
		private List<IntegrationItem>      integrationList;
		private OnCommandClickListener     onCommandClickListener;
		private Context                    context;
		private int                        mHandler;


		public void setOnCommandClickListener(OnCommandClickListener onCommandClickListener) {
			this.onCommandClickListener = onCommandClickListener;
		}

		public IntegrationAdapter(Context context) {
			this.context = context;
		}

		/**
		 * Fills an identity mapping; for size 3 it yields {0, 1, 2}.
		 */
		private void setup(int size) {
			mPosition = new int[size];
			for (int i = 0; i < size; i++) {
				mPosition[i] = i;
			}
		}


		/**
		 * items must not be null, because setup reads its size right away.
		 */
		public IntegrationAdapter(Context context, List<IntegrationItem> items, int handler) {
			this.context = context;
			this.integrationList = items;

			this.mHandler = handler;
			setup(integrationList.size());

		}


		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			// Goes through mPosition, which equals position while the mapping is identity, and is
			// only valid for positions below the size at the last setup.
			return super.getDropDownView(mPosition[position], convertView, parent);
		}

		@Override
		public int getCount() {
			// A null list counts as empty.
			return integrationList == null ? 0 : integrationList.size();
		}

		@Override
		public int getItemViewType(int position) {
			return super.getItemViewType(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids equal positions, so an item's id changes when a drop moves it.
			return position;
		}

		@Override
		public Object getItem(int position) {
			return integrationList.get(position);
		}

		/**
		 * Recycled rows reuse the ViewHolder stored in the row's tag, but the listener and data
		 * are bound again on every call because the row may have shown another item.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent) {

			ViewHolder viewHolder;

			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.integration_list_item_layout, parent, false);
				viewHolder = new ViewHolder(view);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}


			viewHolder.setOnCommandClickListener(onCommandClickListener);
			viewHolder.setData(integrationList.get(position));
			return view;
		}

		@Override
		public void onItemDrag(DraggableListView parent, View view, int position, long id) {

		}

		/**
		 * The list is changed in place, so the same list the adapter was built with now carries
		 * the new order.
		 */
		@Override
		public void onItemDrop(DraggableListView parent, View view, int startPosition, int endPosition, long id) {
			// Moves the dragged item to endPosition and shifts the items in between. Every item
			// from the lower to the higher of the two positions gets its new position as its
			// stored order.
			if (startPosition != endPosition) {
				IntegrationItem item = (IntegrationItem) getItem(startPosition);
				IntegrationItem endItem = (IntegrationItem) getItem(endPosition);

				// remove(Object) drops the first element equal to item, and the add then inserts
				// it at endPosition in the shortened list.
				integrationList.remove(item);
				integrationList.add(endPosition, item);
				// Only the affected span is rewritten. Example: [A,B,C,D], start 1, end 3 gives
				// [A,C,D,B], then C gets order 1, D gets 2, B gets 3, and A keeps 0. Start 3, end
				// 0 gives [D,A,B,C], and all four are rewritten.
				for (int i = Math.min(startPosition, endPosition); i <= Math.max(startPosition, endPosition); i++) {
					Integration.updateDisplayOrderForIntegration(integrationList.get(i).getIntegrationId(), i);
				}
				notifyDataSetChanged();
			}
		}

		public int getDragHandler() {
			return mHandler;
		}

		@Override
		public void notifyDataSetChanged() {
			// The mapping is rebuilt before the base notification, so views requested during the
			// refresh index an array that matches the current list size.
			setup(integrationList.size());
			super.notifyDataSetChanged();
		}

		/**
		 * Binds one list row to an IntegrationItem; the expanded state lives on the item, so a
		 * recycled row shows whatever state that item holds.
		 */
		public class ViewHolder implements View.OnClickListener {

			IntegrationItem        integrationItem;
			LinearLayout           commandParenLayout;
			TextView               titleTextView;
			ImageView              integrationIcon;
			ImageView              inforButtonIV;
			ImageView              installButtonTV;
			ImageButton            moreCommandButton;
			View                   rootView;
			OnCommandClickListener onCommandClickListener;

			/**
			 * This constructor binds every row view and makes the holder the click handler for the
			 * more, info and install buttons.
			 */
			public ViewHolder(View view) {
				this.rootView = view;
				commandParenLayout = (LinearLayout) rootView.findViewById(R.id.commandsTextParentView);
				titleTextView = (TextView) rootView.findViewById(R.id.integrationTitleTV);
				integrationIcon = (ImageView) rootView.findViewById(R.id.icon);
				inforButtonIV = (ImageView) rootView.findViewById(R.id.infoButton);
				installButtonTV = (ImageView) rootView.findViewById(R.id.installButton);
				moreCommandButton = (ImageButton) rootView.findViewById(R.id.moreCommandButton);

				moreCommandButton.setOnClickListener(this);
				inforButtonIV.setOnClickListener(this);
				installButtonTV.setOnClickListener(this);
			}

			/**
			 * Binds only the title, icon and command container and stores the item without
			 * rendering it; the button fields stay null here.
			 */
			public ViewHolder(View view, IntegrationItem integrationItem) {
				this.rootView = view;
				commandParenLayout = (LinearLayout) rootView.findViewById(R.id.commandsTextParentView);
				titleTextView = (TextView) rootView.findViewById(R.id.integrationTitleTV);
				integrationIcon = (ImageView) rootView.findViewById(R.id.icon);

				this.integrationItem = integrationItem;
			}

			public void setOnCommandClickListener(OnCommandClickListener onCommandClickListener) {
				this.onCommandClickListener = onCommandClickListener;
			}

			/**
			 * Replaces the bound item and redraws the whole row from it.
			 */
			public void setData(IntegrationItem integrationItem) {
				this.integrationItem = integrationItem;

				updateData();

			}

			private void updateData() {
				titleTextView.setText(integrationItem.getTitle());
				// An icon value of -1 means no icon, which shows the empty placeholder image.
				if (integrationItem.getIcon() == -1) {
					integrationIcon.setImageResource(R.drawable.in_empty_img);
				} else {
					integrationIcon.setImageResource(integrationItem.getIcon());
				}


				boolean canShowMoreCommandBtn = false;
				// Shown only for more than three commands: four commands show the button, three
				// hide it. The count includes commands that canShowCommandButton later hides.
				if (integrationItem.getCommands() != null && integrationItem.getCommands().size() > 3) {
					canShowMoreCommandBtn = true;
				}
				moreCommandButton.setVisibility(canShowMoreCommandBtn ? View.VISIBLE : View.GONE);
				moreCommandButton.setImageResource(getMoreButtonResId());

				addCommandButtons(integrationItem.isExpanded());
			}

			private void addCommandButtons(boolean isExpanded) {
				// Clearing first and adding a new FlowLayout each time keeps repeated calls, such
				// as expand toggles, from stacking button rows.
				commandParenLayout.removeAllViews();

				FlowLayout flowLayout = new FlowLayout(context);
				flowLayout.setPadding(8, 8, 8, 8);
				int count = 0;
				boolean isInstallType = false;
				TextView installButton = null;
				for (final IntegrationCommand integrationCommand : integrationItem.getCommands()) {

					// Hidden commands are skipped before the count, so they don't use up one of
					// the three collapsed slots.
					if (!canShowCommandButton(integrationCommand.getIntegrationId(), integrationCommand.getName())) {
						continue;
					}
					int commandButtonPaddingHead = context.getResources().getDimensionPixelSize(R.dimen.sixteen_padding);
					int commandButtonPaddingTopBottom = context.getResources().getDimensionPixelSize(R.dimen.eight_padding);
					TextView commandButton = new TextView(context);
					commandButton.setLayoutParams(new FlowLayout.LayoutParams(15, 15));
					commandButton.setTextColor(Color.parseColor("#5896cc"));
					commandButton.setTypeface(Typeface.DEFAULT_BOLD);
					commandButton.setPadding(commandButtonPaddingHead, commandButtonPaddingTopBottom, commandButtonPaddingHead, commandButtonPaddingTopBottom);
					commandButton.setTextSize(14);
					// The command is kept in the button's tag so the shared click handler below
					// can read which command was tapped.
					commandButton.setTag(integrationCommand);
					commandButton.setFocusable(true);
					commandButton.setClickable(true);

					commandButton.setBackgroundResource(R.drawable.selector_integration_command_item);

					// Collapsed items show only the first three commands
					if (count > 2 && !isExpanded) {
						break;
					}

					commandButton.setText(integrationCommand.getName());
					commandButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Without a network connection only a message is shown and nothing is
							// sent.
							if (!Utility.isNetworkAvailable(getContext())) {
								Utility.showMessage(getContext(), R.string.network_connection_unavailable);
							} else {
								IntegrationCommand integrationCommand = (IntegrationCommand) v.getTag();
								// Resolves to the outer view's fireCommand(IntegrationCommand),
								// which sends the command to the view's current listener.
								fireCommand(integrationCommand);
							}
						}
					});

					flowLayout.addView(commandButton);

					count++;
				}

				commandParenLayout.addView(flowLayout);

				if (isInstallType) {
					commandParenLayout.addView(installButton);
				}

			}

			private int getMoreButtonResId() {
				// The up arrow marks an expanded row and the down arrow a collapsed one, matching
				// the toggle in onClick.
				return integrationItem.isExpanded() ? R.drawable.ic_action_arrow_up : R.drawable.ic_arrow_down;
			}

			private boolean isEqualTag(View view) {
				// Compares the tag with the boxed drawable id using equals, so a tag of any other
				// type or value gives false; a null tag would throw here.
				return view.getTag().equals(R.drawable.ic_arrow_down);
			}

			private Integer getTagValue(View view) {
				// The null checks come before isEqualTag, so a missing view or tag returns the
				// down arrow instead of throwing.
				if (view != null && view.getTag() != null && isEqualTag(view)) {
					return R.drawable.ic_action_arrow_up;
				}

				return R.drawable.ic_arrow_down;
			}

			/**
			 * The expand toggle redraws only this row's command buttons and its arrow, without
			 * notifying the adapter. The install action opens a web page whose URL is the
			 * invitation URL, a slash and the current user's auth token, titled "Billing
			 * Information".
			 */
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
					case R.id.moreCommandButton:
						if (integrationItem.isExpanded()) {
							integrationItem.setExpanded(false);
						} else {
							integrationItem.setExpanded(true);
						}
						addCommandButtons(integrationItem.isExpanded());
						((ImageButton) view).setImageResource(getMoreButtonResId());
						break;
					case R.id.installButton:
						WebActivity.loadWebPageForURL(AppConstant.WebPageUrls.INVITATION_WEB_URL + "/" + AuthenticatedUser.currentUser().getAuthToken(context), "Billing Information", (Activity) context);
						break;
				}
			}
		}
	}


	/**
	 * Returns a fixed JSON array read by getIntegrationList: each entry has integrationID, name
	 * and commands; each command has displayName, command and params; each param has title, type,
	 * required and placeholder. Some command strings hold %s slots, one per parameter.
	 */
	private String getDummyJASON() {

		String jasonString = "[" +
				"    {" +
				"        \"integrationID\": \"111\"," +
				"        \"name\": \"Asana\"," +
				"        \"commands\": [" +
				"            {" +
				"                \"displayName\": \"List\"," +
				"                \"command\": \"/asana list tasks\"," +
				"                \"params\": [" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Create Task\"," +
				"                \"command\": \"/asana create task\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Create Task\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Task name\"" +
				"                    }," +
				"                    {" +
				"                        \"title\": \"Project Name\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Project name\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Create And Assign Task\"," +
				"                \"command\": \"/asana create task %s in %s assignto\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Create Task\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Task name\"" +
				"                    }," +
				"                    {" +
				"                        \"title\": \"Project Name\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Project name\"" +
				"                    }," +
				"                    {" +
				"                        \"title\": \"Assign To\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Username\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Add Comment\"," +
				"                \"command\": \"/asana comment\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Comment\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Comment\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Mark Task Complete\"," +
				"                \"command\": \"/asana complete\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Task ID\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Task id\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Help\"," +
				"                \"command\": \"/asana help\"," +
				"                \"params\": [" +
				"                ]" +
				"            }" +
				"        ]" +
				"    }," +
				"    {" +
				"        \"integrationID\": \"54e6dc6e9f70795169d11cd2\"," +
				"        \"name\": \"GotoMeeting\"," +
				"        \"commands\": [" +
				"            {" +
				"                \"displayName\": \"Start Meeting\"," +
				"                \"command\": \"/gotomeeting\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"task\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Room name\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Help\"," +
				"                \"command\": \"/gotomeeting help\"," +
				"                \"params\": [" +
				"                ]" +
				"            }" +
				"        ]" +
				"    }," +
				"    {" +
				"        \"integrationID\": \"55105ca25e4e7cc09126b449\"," +
				"        \"name\": \"Pivotaltracker\"," +
				"        \"commands\": [" +
				"            {" +
				"                \"displayName\": \"Create Story\"," +
				"                \"command\": \"/tracker create story\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Story Description\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Story description\"" +
				"                    }," +
				"                    {" +
				"                        \"title\": \"Project Name\"," +
				"                        \"type\": 2," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Project name\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Create Project\"," +
				"                \"command\": \"/tracker create project\"," +
				"                \"params\": [" +
				"                    {" +
				"                        \"title\": \"Project Name\"," +
				"                        \"type\": 1," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Project name\"" +
				"                    }," +
				"                    {" +
				"                        \"title\": \"Project Type\"," +
				"                        \"type\": 2," +
				"                        \"required\": 1," +
				"                        \"placeholder\": \"Project type (private, public or demo)\"" +
				"                    }" +
				"                ]" +
				"            }," +
				"            {" +
				"                \"displayName\": \"Help\"," +
				"                \"command\": \"/tracker help\"," +
				"                \"params\": [" +
				"                ]" +
				"            }" +
				"        ]" +
				"    }" +
				"]";

		return jasonString;

	}

	/**
	 * A null error means the load succeeded.
	 */
	@Override
	public void onLoadCompleted(Error error) {
		// loading completed
		updateUI(error);
	}

	/**
	 * On success the adapter is rebuilt so the list shows the items just loaded; on failure the
	 * error view replaces both the list and the progress wheel.
	 */
	private void updateUI(Error error) {
		if (error == null) {
			listView.setVisibility(VISIBLE);
			progressWheel.setVisibility(GONE);
			errorView.setVisibility(GONE);
			setListAdapter();
		} else {
			listView.setVisibility(GONE);
			progressWheel.setVisibility(GONE);
			errorView.setVisibility(VISIBLE);

			boolean retry = true;
			// Code 1001 hides the retry button; for example, 1002 or any other code keeps it
			// visible.
			if (error.getCode() == 1001) {
				retry = false;
			}
			configErrorView("", getErrorMessage(error), retry, R.drawable.error_view_cloud);
			errorView.setOnRetryListener(new ErrorView.RetryListener() {
				@Override
				public void onRetry() {
					// Retry goes through the same checks as the first load, so it reloads only
					// when no task is running and no items are loaded.
					loadIntegrationCommand();
				}
			});
		}
	}

	private void configErrorView(String title, String subtitle, boolean isRetryVisible, int image) {
		// An empty title is passed in from updateUI, so only the subtitle, image and retry setting
		// differ per error.
		errorView.setConfig(ErrorView.Config.create().image(image).title(title).subtitle(subtitle).retryVisible(isRetryVisible).build());
	}

	private String getErrorMessage(Error error) {
		String msg = "";
		// Only codes 1001 and 1002 show the error's own message; any other code gives an empty
		// subtitle.
		switch (error.getCode()) {
			case 1001:
			case 1002:
				msg = error.getMsg();
				break;
		}
		return msg;
	}

	// Commands named in the skip list are hidden for integrations in the skip list
	private boolean canShowCommandButton(String strIntegrationId, String strIntegrationName) {
		boolean isNeedToShow = true;
		// The integration id is checked first, so commands of integrations outside the list are
		// always shown. Names are then compared ignoring case: a skip-list entry "Help" hides a
		// command named "help".
		if (IntegrationManager.skipCmdIntegrationList.contains(strIntegrationId)) {
			for (String strName : IntegrationManager.skipCmdNameList) {
				if (strName.equalsIgnoreCase(strIntegrationName)) {
					isNeedToShow = false;
					break;
				}
			}
		}

		return isNeedToShow;
	}

}
