/*
 * Feeds a RecyclerView with a mixed list of favourite contacts, toolbar menu entries and
 * integration items, and picks a layout and binding for each from the type code
 * FavoriteFragment.getObjectType returns. addListItems keeps the full list in itemsListTemp and
 * shows either all of it or its first four entries in itemsList; showMoreOrLessItem later switches
 * between the two from that kept copy. Contact and menu rows read their bound object back from the
 * row tag to open a screen. Integration rows render command buttons whose clicks go through
 * onCommandClickListener to a web page, a forwarded command or a parameter dialog.
 */
package com.synomex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synomex.MainActivity;
import com.synomex.R;
import com.synomex.RecentMentionsCompatActivity;
import com.synomex.ViewContactActivity;
import com.synomex.WebAppActivity;
import com.synomex.backgroundtask.AsyncImageLoader;
import com.synomex.backgroundtask.AsyncImageLoaderUrl;
import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.fragment.FavoriteFragment;
import com.synomex.fragment.IntegrationCmdParamAppCompatFragment;
import com.synomex.fragment.ToolbarMenuFragment;
import com.synomex.model.AuthenticatedUser;
import com.synomex.model.FavouriteItem;
import com.synomex.model.Group;
import com.synomex.model.IntegrationCommand;
import com.synomex.model.IntegrationItem;
import com.synomex.model.ToolbarMenu;
import com.synomex.model.UserInfo;
import com.synomex.service.IntegrationManager;
import com.synomex.synchronizer.ResetIntegrationCmdBadgeClientEvent;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.LogUtility;
import com.synomex.utils.Utility;
import com.synomex.widgets.FlowLayout;
import com.synomex.widgets.IntegrationCommandsListView;

import java.io.File;
import java.util.ArrayList;

public class FavouriteSectionDataAdapter extends
		RecyclerView.Adapter<FavouriteSectionDataAdapter.SingleItemRowHolder> {

	public final static String TAG = FavouriteSectionDataAdapter.class.getSimpleName ();

	/**
	 * itemsList is what the adapter displays; itemsListTemp holds the last full list given to
	 * addListItems, so the short view can be expanded again without the caller resending data.
	 */
	private ArrayList<Object> itemsList, itemsListTemp;

	private Context mContext;

	private AsyncImageLoader mAsyncImageLoader;

	private AsyncImageLoaderUrl mAsyncImageLoaderUrl;

	public FavouriteSectionDataAdapter(Context context) {
		this.mContext = context;
		this.itemsList = new ArrayList<Object> ();
		this.itemsListTemp = new ArrayList<Object> ();
		mAsyncImageLoader = new AsyncImageLoader (mContext);
		mAsyncImageLoaderUrl = new AsyncImageLoaderUrl (mContext);
	}

	@Override
	public int getItemViewType(int position) {
		// Uses the same FavoriteFragment.getObjectType call as onBindViewHolder, so the layout
		// chosen for a position matches the cast done when binding it.
		Object obj = itemsList.get (position);
		return FavoriteFragment.getObjectType (obj);
	}

	@Override
	public SingleItemRowHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Codes 0 and 1 share the contact-style row, while 3 and any other code get the
		// integration layout; the holder constructor looks up different views for each code, so
		// the viewType passed in must be the one used here.
		switch (viewType) {
			case 0:
			case 1:
				View v = LayoutInflater.from (mContext).inflate (
						R.layout.favourite_section_data_item, viewGroup, false);
				SingleItemRowHolder holder = new SingleItemRowHolder (v, viewType);
				return holder;
			case 3:
				v = LayoutInflater.from (mContext).inflate (
						R.layout.third_party_section_item_layout, viewGroup, false);
				holder = new SingleItemRowHolder (v, viewType);
				return holder;
			default:
				v = LayoutInflater.from (mContext).inflate (
						R.layout.third_party_section_item_layout, viewGroup, false);
				holder = new SingleItemRowHolder (v, viewType);
				return holder;
		}
	}

	@Override
	public void onBindViewHolder(SingleItemRowHolder holder, int position) {
		Object obj = itemsList.get (position);
		int viewType = FavoriteFragment.getObjectType (obj);
		switch (viewType) {
			case 0:
				FavouriteItem favouriteItem = (FavouriteItem) obj;
				holder.profileNameTextView.setText (Utility.getValidString (favouriteItem.getDisplayName ()));
				mAsyncImageLoader.displayImage (favouriteItem.getProfileThumbURL (),
						favouriteItem.getDisplayName (), holder.icon);
				break;

			case 1:
				ToolbarMenu toolbarMenu = (ToolbarMenu) obj;
				String label = Utility.getValidString (toolbarMenu.getLabel ());
				holder.profileNameTextView.setText (label);
				mAsyncImageLoaderUrl.displayImage (toolbarMenu.getIcon (), toolbarMenu.getToolbarId (), label, holder.icon);
				break;

			case 3:
				IntegrationItem integrationItem = (IntegrationItem) obj;
				updateData (holder, integrationItem);
			default:
				break;
		}

		// The row tag is the bound object, and the click handlers in SingleItemRowHolder read it
		// back at click time, so it has to be reset on every bind of a recycled holder.
		holder.itemView.setTag (obj);
	}

	/**
	 * Returns false only when the integration id is in IntegrationManager.skipCmdIntegrationList
	 * and the name matches an entry of skipCmdNameList ignoring case; names of other integrations
	 * are never checked, so their commands always show.
	 */
	private boolean canShowCommandButton(String integrtionId, String cmdName) {
		if (IntegrationManager.skipCmdIntegrationList.contains (integrtionId))
			for (String name : IntegrationManager.skipCmdNameList) {
				if (name.equalsIgnoreCase (cmdName)) {
					return false;
				}
			}
		return true;
	}

	private void addCommandButtons(SingleItemRowHolder holder, IntegrationItem integrationItem) {
		// Holders are recycled, so buttons from the previously bound item are cleared before new
		// ones are built.
		holder.commandsTextParentView.removeAllViews ();
		if (integrationItem.getCommands () == null)
			return;
		com.synomex.widgets.FlowLayout flowLayout = new com.synomex.widgets.FlowLayout (mContext);
		flowLayout.setPadding (8, 8, 8, 8);
		int cnt = 0;
		int expandedCnt = 0;
		TextView expandedTxtview = null;
		// cnt counts only commands that passed canShowCommandButton, so the three-button cap
		// applies to shown commands, not positions in the list.
		for (IntegrationCommand command : integrationItem.getCommands ()) {
			if (!canShowCommandButton (command.getIntegrationId (), command.getName ())) {
				continue;
			}
			int paddingW = mContext.getResources ().getDimensionPixelSize (R.dimen.sixteen_padding);
			int paddingH = mContext.getResources ().getDimensionPixelSize (R.dimen.eight_padding);
			TextView txtview = new TextView (mContext);
			FlowLayout.LayoutParams textViewParam = new FlowLayout.LayoutParams (15, 15);
			txtview.setLayoutParams (textViewParam);
			txtview.setTextColor (Color.parseColor ("#5896cc"));
			txtview.setPadding (paddingW, paddingH, paddingW, paddingH);
			txtview.setTextSize (14f);
			// The command is stored on the view so the shared click listener can read it back from
			// the clicked view.
			txtview.setTag (command);
			txtview.setFocusable (true);
			txtview.setClickable (true);
			txtview.setBackgroundResource (R.drawable.selector_integration_command_item);

			// Only the first three commands are shown while the item is collapsed
			if (cnt > 2 && !integrationItem.isExpanded ()) {
				// With three buttons already added and the item collapsed, the loop ends here and
				// later commands get no button.
				break;
			} else {
				String name = command.getName ();
				// The count is appended in parentheses and only that suffix is coloured: for name
				// "Tasks" and count 5 the text is "Tasks (5)", and the span runs from index 6 to
				// 9, covering "(5)".
				if (command.getBadgeCount () > 0) {
					String badge = "(" + command.getBadgeCount () + ")";
					name += " " + badge;
					Spannable str = new SpannableString (name);
					str.setSpan (
							new ForegroundColorSpan (Color.parseColor ("#FF2D55")),
							name.length () - badge.length (), name.length (),
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					txtview.setText (str);
				} else {
					txtview.setText (name);
				}
			}
			txtview.setOnClickListener (new View.OnClickListener () {
				@Override
				public void onClick(View view) {
					final IntegrationCommand command = (IntegrationCommand) view.getTag ();
					fireCommand (command);
				}
			});
			flowLayout.addView (txtview);
			cnt++;
		}
		// The single FlowLayout holding all buttons goes into the row after the loop, so a row
		// with every command skipped still gets an empty layout.
		holder.commandsTextParentView.addView (flowLayout);
		if (expandedCnt != 0) {
			holder.commandsTextParentView.addView (expandedTxtview);
		}
	}

	private void updateData(SingleItemRowHolder holder, IntegrationItem integrationItem) {
		boolean enableMoreBtn = false;
		// The more button depends on the raw command count, taken before the skip filter in
		// addCommandButtons; with four commands it is visible, with three it is not.
		if (integrationItem.getCommands () != null && integrationItem.getCommands ().size () > 3)
			enableMoreBtn = true;
		// INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not it
		// shows.
		holder.moreCommandButton.setVisibility ((!enableMoreBtn) ? View.INVISIBLE : View.VISIBLE);
		holder.moreCommandButton.setImageResource (getMoreButtonResId (integrationItem.isExpanded ()));
		addCommandButtons (holder, integrationItem);
	}

	/**
	 * Up arrow when the command list is expanded, down arrow when collapsed.
	 */
	private int getMoreButtonResId(boolean isExpanded) {
		return isExpanded ? R.drawable.ic_action_arrow_up :
				R.drawable.ic_arrow_down;
	}

	private void fireCommand(IntegrationCommand command) {
		if (onCommandClickListener != null)
			onCommandClickListener.OnCommandClick (command);
	}

	/**
	 * Only the fields for the holder's own view type are looked up; the others stay null, so
	 * binding code must match the type.
	 */
	public class SingleItemRowHolder extends RecyclerView.ViewHolder {

		protected TextView profileNameTextView;
		protected ImageView icon;

		protected LinearLayout commandsTextParentView;
		protected ImageButton moreCommandButton;

		public SingleItemRowHolder(View view, final int viewType) {
			super (view);
			switch (viewType) {
				case 0:
				case 1:
					this.profileNameTextView = (TextView) view.findViewById (R.id.profile_name_text_view);
					this.icon = (ImageView) view.findViewById (R.id.profile_pic_img_view);
					view.setOnClickListener (new View.OnClickListener () {
						@Override
						public void onClick(View view) {
							handleItemClick (view, viewType);
						}
					});

					break;

				case 3:
					this.commandsTextParentView = (LinearLayout) view.findViewById (R.id.commandsTextParentView);
					moreCommandButton = (ImageButton) view.findViewById (R.id.moreCommandButton);
					moreCommandButton.setOnClickListener (new View.OnClickListener () {
						@Override
						public void onClick(View v) {

							// Reads the tag of the row view at click time, so the toggle acts on
							// whichever item the holder is bound to now.
							handleMoreCommandButtonClickAction (view.getTag (), v);
						}
					});
					break;

				default:
					break;
			}
		}
	}

	/**
	 * showMore true means the collapsed view: with ten items and showMore true, four are shown and
	 * itemsListTemp keeps all ten; with showMore false, or fewer than four items, all are shown.
	 */
	public void addListItems(ArrayList<Object> listItems, boolean showMore) {
		itemsList.clear ();
		itemsListTemp.clear ();
		this.itemsListTemp.addAll (listItems);
		itemsList.addAll ((showMore && listItems.size () >= 4) ?
				listItems.subList (0, 4) : listItems);
		notifyDataSetChanged ();
	}

	/**
	 * Rebuilds itemsList from itemsListTemp with the same four-item rule as addListItems, so it
	 * only reflects data passed to the last addListItems call.
	 */
	public void showMoreOrLessItem(boolean showMore) {
		itemsList.clear ();
		itemsList.addAll ((showMore && (itemsListTemp.size () >= 4)) ?
				itemsListTemp.subList (0, 4) :
				itemsListTemp);
		notifyDataSetChanged ();
	}

	@Override
	public int getItemCount() {
		return (null != itemsList ? itemsList.size () : 0);
	}

	public Object getItem(int position) {
		// A position of -1, the value RecyclerView uses for NO_POSITION, returns null instead of
		// throwing.
		if (position == -1)
			return null;
		return itemsList.get (position);
	}

	/**
	 * Flips the item's expanded flag and rebinds all rows, which redraws its command buttons with
	 * or without the three-button cap; the clicked button's arrow is also set directly.
	 */
	private void handleMoreCommandButtonClickAction(Object object, View view) {
		if (object instanceof IntegrationItem) {
			IntegrationItem item = (IntegrationItem) object;
			if (item.isExpanded ()) {
				item.setExpanded (false);
			} else {
				item.setExpanded (true);
			}
			notifyDataSetChanged ();
			ImageButton imgbtn = (ImageButton) view;
			imgbtn.setImageResource (getMoreButtonResId (item.isExpanded ()));
		}
	}


	/**
	 * The bound object comes from the row tag set in onBindViewHolder, so the cast follows the
	 * view type recorded when the holder was created.
	 */
	private void handleItemClick(View view, int viewType) {
		switch (viewType) {
			case 0:
				FavouriteItem favItem = (FavouriteItem) view.getTag ();
				launchViewContactActivity (favItem.getObject ());
				break;
			case 1:
				ToolbarMenu toolbarMenu = (ToolbarMenu) view.getTag ();
				launchToolbarMenuActivity (toolbarMenu);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the badge reset event with a listener that does nothing, so neither success nor error
	 * is acted on here.
	 */
	private void resetIntegrationCommandBadge(IntegrationCommand integrationCmd) {
		ResetIntegrationCmdBadgeClientEvent resetIntegrationCmdBadgeClientEvent = new
				ResetIntegrationCmdBadgeClientEvent (mContext, integrationCmd);
		resetIntegrationCmdBadgeClientEvent.setListener (new IWebSocketClientEvent () {
			@Override
			public void onFinish (com.synomex.model.Error error, Object process, WebSocketClientEvent webSocketClientEvent) {
			}
		});
		resetIntegrationCmdBadgeClientEvent.fire ();
	}

	/**
	 * A UserInfo is passed through as is; a Group is turned into a UserInfo carrying only groupId
	 * and name, plus a flag to show the message button. Any other object opens the screen with an
	 * empty bundle. mContext must be an Activity for the cast.
	 */
	private void launchViewContactActivity(Object object) {
		Bundle bundle = new Bundle ();
		if (object instanceof UserInfo) {
			bundle.putParcelable ("extra_user_details", (UserInfo) object);
			LogUtility.saveEventClickInfo (TAG + ", onItemClick()");
		}

		if (object instanceof Group) {
			Group group = (Group) object;
			UserInfo user = new UserInfo ();
			user.groupId = group.groupId;
			user.name = group.name;
			bundle.putParcelable ("extra_user_details", user);
			bundle.putBoolean ("extra_can_show_msg_button", true);
			LogUtility.saveEventClickInfo (TAG + ", onItemClick() ");
		}
		ViewContactActivity.startActivity ((Activity) mContext, bundle);
	}

	/**
	 * The default toolbar id opens the recent mentions screen; any other entry needs a network
	 * connection and loads the URL built by getRedirectAppFunction. Any exception, including one
	 * from a null toolbarMenu, is caught and printed.
	 */
	private void launchToolbarMenuActivity(ToolbarMenu toolbarMenu) {
		LogUtility.saveEventClickInfo (TAG + ", onItemClick(), "
				+ ((toolbarMenu == null) ? "toolbarmenu object is null" : toolbarMenu.getName ()));
		try {
			if (toolbarMenu.getToolbarId ().equals (ToolbarMenuFragment.DEFAULT_TOOL_BAR_MENU_ID)) {

				Intent intent = new Intent (mContext, RecentMentionsCompatActivity.class);
				mContext.startActivity (intent);
			} else {
				if (!Utility.isNetworkAvailable (mContext)) {
					Utility.showMessage (mContext, R.string.network_connection_unavailable);
				} else {
					WebAppActivity.loadWebPageForURL (mContext, getRedirectAppFunction (toolbarMenu.getRedirectAppFunction ()),
							toolbarMenu.getIntegrationID (), Utility.getLocalizedString (mContext,
									toolbarMenu.getLabel ()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}


	/**
	 * Custom apps with a redirect URL open WebAppActivity, and local-file (LFC) ones load an HTML
	 * file from the sandbox with the query mode appended; without that file or query mode the URL
	 * stays empty. substring(1) drops the command's first character. Other commands are forwarded
	 * directly when they contain "help" or take no parameters, and otherwise go through a
	 * parameter dialog.
	 */
	private IntegrationCommandsListView.OnCommandClickListener onCommandClickListener = new IntegrationCommandsListView.OnCommandClickListener () {

		@Override
		public void OnCommandClick(IntegrationCommand command) {
			if (command.getIntegrationItem ().isCustomApp ()) {
				if (!TextUtils.isEmpty (command.getRedirectURL ())) {

					if (command.getBadgeCount () > 0) {
						resetIntegrationCommandBadge (command);
					}
					if (command.getIntegrationItem ().isLFC ()) {
						String url = "";
						File file = new File (Utility.getHtmlDirFromSandbox () + File.separator +
								command.getFileName ());
						if (file != null && file.exists ()) {
							if (!TextUtils.isEmpty (command.getQueryMode ())) {
								url = Uri.fromFile (file).toString () + "?" + command.getQueryMode ();
							}
						}

						WebAppActivity.loadWebPageForURL (mContext, url,
								command.getIntegrationId (), command.getName (),
								command.getCommand ().substring (1), true, command.getIntegrationItem ().isLFC (), command.getIntegrationItem ().isHideMobileHeader ());
					} else
						WebAppActivity.loadWebPageForURL (mContext, command.getRedirectURL (),
								command.getIntegrationId (), command.getName (),
								command.getCommand ().substring (1), true, command.getIntegrationItem ().isHideMobileHeader ());
				}
			} else if (!TextUtils.isEmpty (command.getCommand ())) {
				if (command.getCommand ().contains ("help") ||
						command.getParams () == null || command.getParams ().size () == 0) {
					if (mContext instanceof MainActivity) {
						((MainActivity) mContext).launchForwardActionActivity (command.getCommand ());
					}
				} else {
					IntegrationCmdParamAppCompatFragment fragment = new
							IntegrationCmdParamAppCompatFragment ();
					fragment.setIntegrationCommand (command);
					fragment.setCommandListener (new IntegrationCmdParamAppCompatFragment.CommandListener () {
						@Override
						public void fireCommand(IntegrationCommand integrationCommand) {
							String cmd = integrationCommand.getFormattedCommand ();
							if (!TextUtils.isEmpty (cmd)) {
								fragment.dismiss ();
								if (mContext instanceof MainActivity) {
									((MainActivity) mContext).launchForwardActionActivity (cmd);
								}
							}
						}
					});
					// mContext is cast to MainActivity here without the instanceof check used in
					// the other branches, so this path requires it.
					fragment.show (((MainActivity) mContext).getSupportFragmentManager (),
							IntegrationCmdParamAppCompatFragment.TAG);
				}
			}
		}

		// Clicks on the integration item itself are not handled by this adapter.
		@Override
		public void OnIntegrationItemClick(IntegrationItem integrationItem) {
		}
	};

	/**
	 * Returns empty when app is empty, no user is signed in, or the user lacks a user or
	 * organization id. Otherwise it replaces the :userID and :organizationID placeholders and
	 * prefixes Utility.getAppUrl(11): "/a/:userID" with user id u1 becomes that prefix followed by
	 * "/a/u1".
	 */
	private String getRedirectAppFunction(String app) {
		String urlStr = "";
		AuthenticatedUser user = AuthenticatedUser.currentUser ();
		if (TextUtils.isEmpty (app) || user == null) {
			return "";
		}
		if (!TextUtils.isEmpty (user.getUserId ()) && !TextUtils.isEmpty (user.getOrgID ())) {
			urlStr = Utility.getAppUrl (11) +
					app.replace (":userID", user.getUserId ()).replace (":organizationID", user.getOrgID ());
		}
		return urlStr;
	}

}
