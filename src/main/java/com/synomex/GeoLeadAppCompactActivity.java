/*
 * Loads lead messages from the server with a GetContentTypeMessages request and lists only those
 * that are of map-app type. onCreate sets up the toolbar, views and adapter, then fires the
 * request. onFinish receives the result and moves work onto the UI thread. There
 * parseLeadsMessageResponse turns the "data" array into Message objects through ChatManager and
 * collects them in listAllGeoLeadsMessages. bindDataToRecyclerView then indexes them by messageId,
 * hands them to the inner adapter, and switches between the list and the error view. Each row
 * shows sender, date and text, and its action label opens the message's map URL in WebAppActivity.
 */
package com.synomex;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.synomex.delegate.IWebSocketClientEvent;
import com.synomex.model.Message;
import com.synomex.service.ChatManager;
import com.synomex.synchronizer.GetContentTypeMessages;
import com.synomex.synchronizer.WebSocketClientEvent;
import com.synomex.utils.SynomexHelper;
import com.synomex.utils.TypefaceUtils;
import com.synomex.utils.Utility;
import com.synomex.widgets.ErrorView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Show Geo Lead Messages
 * See which messages are assign to him or her
 */
public class GeoLeadAppCompactActivity extends BaseCompatActivity implements IWebSocketClientEvent {
    /**
     * Created in setupRecycleView, so it is non-null once onCreate has run; setEmptyView still
     * checks for null and treats a null adapter as non-empty.
     */
    GeoLeadsMessageAdapter geoLeadsMessageAdapter;
    /**
     * Keyed by messageId and rebuilt from scratch on every bind; a later message with the same id
     * replaces an earlier one.
     */
    Hashtable<String, Message> mapAllGeoLeadsMessages;
    /**
     * Filled by parseLeadsMessageResponse and appended to, never cleared here; it is created in
     * setupRecycleView, not in onCreate.
     */
    ArrayList<Message> listAllGeoLeadsMessages;
    RecyclerView geoLeadsRecyclerView;
    TabLayout tabLayout;
    Toolbar toolbar;
    ErrorView errorView;
    ProgressWheel progressWheel;
    /**
     * Created in initView on the thread running onCreate, so it posts to the main looper.
     */
    protected Handler handler;

    int limit=20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Order matters: initView must find the RecyclerView before setupRecycleView configures
        // it. Both must finish before the request, because the response writes to
        // listAllGeoLeadsMessages and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_leads_layout);
        mapAllGeoLeadsMessages = new Hashtable<>();

        setupToolbar();
        initView();
        setupRecycleView();
        GetAllLeadsFromServer();
    }

    private void setupToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The action bar is non-null here because setSupportActionBar was called on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_geo_leads));
        setColorizeToolbar(toolbar);
    }

    private void initView() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setVisibility(View.GONE);

        errorView = (ErrorView) findViewById(R.id.error_view);
        errorView.showImage(true);
        progressWheel = (ProgressWheel) findViewById(R.id.loading_wheel);
        geoLeadsRecyclerView = (RecyclerView) findViewById(R.id.star_msg_recyclerView);
        handler=new Handler();
    }

    /**
     * Hides the progress wheel first, then shows the "no geo leads" error view only when the
     * adapter exists and has zero items; otherwise the list is shown and the error view hidden.
     */
    public void setEmptyView() {
        showProgressBar(false);
        if (geoLeadsMessageAdapter != null && geoLeadsMessageAdapter.isEmpty()) {
            geoLeadsRecyclerView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            configErrorView("", getResources().getString(R.string.label_no_geo_leads_assigned), false, R.drawable.in_geo_leads, true);
        } else {

            geoLeadsRecyclerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
        }
    }

    private void showErrorMessage(boolean show, String errorMessage, int imageResource) {
        // show=true hides the list and shows the error view; the message and image are applied by
        // configErrorView.
        geoLeadsRecyclerView.setVisibility(show ? View.GONE : View.VISIBLE);
        errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        configErrorView("", errorMessage, false, imageResource, true);
    }

    private void setupRecycleView() {
        // setHasFixedSize tells RecyclerView that content changes do not resize the view itself,
        // so it can skip full layout passes.
        geoLeadsRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        geoLeadsRecyclerView.setLayoutManager(layoutManager);
        geoLeadsRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listAllGeoLeadsMessages = new ArrayList<>();
        geoLeadsMessageAdapter = new GeoLeadsMessageAdapter(this);
        geoLeadsRecyclerView.setAdapter(geoLeadsMessageAdapter);

    }

    /**
     * With a null or empty list the map and adapter are left untouched, so any earlier adapter
     * contents stay. setEmptyView runs in every case, so the list-or-empty state is always
     * refreshed.
     */
    private void bindDataToRecyclerView() {
        if (listAllGeoLeadsMessages != null && !listAllGeoLeadsMessages.isEmpty()) {
            addGeoLeadsMessagesToMap(listAllGeoLeadsMessages);
            geoLeadsMessageAdapter.addListItem(listAllGeoLeadsMessages);
        }

        setEmptyView();
    }

    private void showProgressBar(boolean show) {
        if (progressWheel != null) {
            progressWheel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * @param title         the title to show while an empty list operation or error screen
     * @param subtitle      the subtitle to show  while an empty list operation or error screen
     * @param isRetryEnable to show the retry button while an error occurred
     */
    private void configErrorView(String title, String subtitle, boolean isRetryEnable,
                                 int imageResource, boolean show) {
        // Makes the error view visible and hides the progress wheel whatever the arguments are;
        // the show flag only decides whether the image is drawn.
        errorView.setVisibility(View.VISIBLE);
        showProgressBar(false);
        errorView.showImage(show);
        errorView.setConfig(ErrorView.Config.create()
                .image(imageResource)
                .title(title)
                .subtitle(subtitle)
                .retryVisible(isRetryEnable)
                .build());

    }


    public void addGeoLeadsMessagesToMap(ArrayList<Message> list) {
        // Cleared first so the map mirrors only the list just passed in; null messages and
        // messages with an empty id are skipped.
        mapAllGeoLeadsMessages.clear();
        for (Message message : list) {
            if (message != null && !TextUtils.isEmpty(message.messageId)) {
                mapAllGeoLeadsMessages.put(message.messageId, message);
            }
        }
    }
    private void GetAllLeadsFromServer() {
        // When offline, the error is shown and no request is sent, so onFinish is never reached
        // for this load.
        if (!Utility.isNetworkAvailable(this)) {
            showErrorMessage(true, getResources().getString(R.string.network_connection_not_available), R.drawable.error_view_cloud);
            return;
        }
        showProgressBar(true);

        try {
            // The listener is this activity and the looper is the main looper. Any exception while
            // building or firing is printed and swallowed, leaving the progress wheel as it was.
            GetContentTypeMessages message = new GetContentTypeMessages(this, 11);
            message.setListener(this);
            message.setLooper(Looper.getMainLooper());
            message.fire();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
///handle Server Response
    @Override
    public void onFinish(final com.synomex.model.Error error, final Object process, WebSocketClientEvent webSocketClientEvent) {
        // Results that arrive after the activity stopped being live are dropped without touching
        // any view.
        if (Utility.isActivityLive(this)) {
            if (error != null) {
                // some thing went wrong
                runOnUiThread(new Runnable() {
                    @Override
                    public void run () {
                        showProgressBar(false);
                        // Passes 0 as the image resource, so the error view gets no specific
                        // drawable for this case.
                        showErrorMessage(true, getResources().getString(R.string.err_occurred_msg), 0);
                    }
                });

            } else {
                if (process != null) {
                    // process success response
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a JSONObject result is handled; any other result type leaves
                            // the screen unchanged, including the progress wheel.
                            if (process instanceof JSONObject) {
                                showProgressBar(false);
                                parseLeadsMessageResponse((JSONObject) process);
                            }

                        }
                    });
                }
            }
        }
    }

    //Message Response
    private void parseLeadsMessageResponse(JSONObject jsonObject) {
        // Every path, success or either catch, ends in bindDataToRecyclerView. So messages parsed
        // before a failure are still shown, and the empty state is still set.
        try {
            ChatManager manager = ChatManager.getInstance(GeoLeadAppCompactActivity.this);
            // If "data" holds something other than a JSONArray, the cast throws
            // ClassCastException, which the generic catch below handles.
            JSONArray jsonArray = (JSONArray) Utility.getJsonObjectValue(jsonObject, "data");
            if (jsonArray != null) {
                //Process the Message
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Null slots in the array are skipped instead of being passed to
                    // processLeadsMessage.
                    if ((!jsonArray.isNull(i))) {
                        JSONObject obj = jsonArray.getJSONObject(i);
                        Message message = manager.processLeadsMessage(obj);
                        // A null result or a non-map-app message is dropped. For example, three
                        // entries where one is null and one is not map-app type yield a single
                        // listed message.
                        if (message != null && message.isMapAppType()) {
                            listAllGeoLeadsMessages.add(message);
                        }
                    }
                }
            }
            bindDataToRecyclerView();
        } catch (JSONException e) {
            e.printStackTrace();
            bindDataToRecyclerView();
        } catch (Exception ex) {
            ex.printStackTrace();
            bindDataToRecyclerView();
        }
    }
/**
 * The adapter is inner and non-static, so it calls the activity's getResources directly. It keeps
 * its own list; a null entry is drawn as a progress row instead of a message row.
 */
public class GeoLeadsMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    Context context;
    ArrayList<Message> messages;
    int imageSize;
    private static final int VIEW_PROG = 0;
    private final int VIEW_ITEM = 1;

    public GeoLeadsMessageAdapter(Context ctx) {
        context = ctx;
        messages = new ArrayList<>();

        // The dimension resource value is passed through convertDpToPixel using the constructor's
        // context.
        imageSize = (int) Utility.convertDpToPixel(context.getResources().getDimension(R.dimen.image_size),ctx);
    }

    @Override
    public int getItemViewType(int position) {
        // The item type is decided by nullness: a null element at a position gives VIEW_PROG,
        // anything else gives VIEW_ITEM.
        return (messages.get(position) != null) ? VIEW_ITEM : VIEW_PROG;
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh;
        LayoutInflater inflater = LayoutInflater.from(context);
        // Any unknown view type falls back to a normal message row.
        switch (viewType) {
            case VIEW_PROG:
                vh = new ProgressViewHolder(inflater.inflate(R.layout.progress_bar_item, parent, false));
                break;
            case VIEW_ITEM:
                vh = new ViewHolder(inflater.inflate(R.layout.recent_chat_list_item, parent, false));
                break;
            default:
                vh = new ViewHolder(inflater.inflate(R.layout.recent_chat_list_item, parent, false));
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Progress rows only get an indeterminate spinner; message rows are filled by bindView.
        if (holder instanceof ViewHolder) {
            ((ViewHolder) holder).bindView(position);
        } else {
            ((ProgressViewHolder) holder).progressBar.setIndeterminate(true);
        }
    }

    /**
     * The position must be between 0 and the current size, otherwise ArrayList.add throws
     * IndexOutOfBoundsException.
     */
    public void insertItemAtPosition(int position, Message m) {
        messages.add(position, m);
        notifyItemInserted(position);
    }

    //Called from the main thread
    public void addListItem(ArrayList<Message> listMessage) {
        // Replaces the contents by copying references into the adapter's own list. Later appends
        // to the activity's list are not seen until this is called again.
        messages.clear();
        messages.addAll(listMessage);
        notifyDataSetChanged();
    }

    public void addListItem(Message message) {
        messages.add(message);
        notifyDataSetChanged();
    }



    //Called from main thread
    public void deleteMessage(Message deleteMessage) {
        // Removal relies on Message.equals through contains and remove, and only the first equal
        // element is removed.
        if (getItemCount() > 0) {
            if (messages.contains(deleteMessage)) {
                messages.remove(deleteMessage);
                notifyDataSetChanged();
            }
        }
    }



    public boolean isEmpty() {
        return getItemCount()== 0;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public Message getItem(int postion) {
        return messages.get(postion);
    }

    /**
     * Defers to the base Adapter, which returns RecyclerView.NO_ID because stable ids are not
     * enabled.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }

    /**
     * Fixed styling is applied once in the constructor, such as the icon, hidden indicators,
     * typefaces, alpha and sizes. Per-row content is set in bindView.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View rootview;
        private ImageView profilePic;
        private TextView msgCountText;
        private ImageView msgAckIndicator;
        private ImageView msgStarIcon;
        private TextView messageText;
        private TextView assignByName;
        private TextView timestamp;
        public ViewHolder(View itemView) {
            super(itemView);
            rootview = itemView;
            profilePic = (ImageView) rootview.findViewById(R.id.profile_pic_img_view);
            profilePic.setImageResource(R.drawable.in_geo_leads);
            msgCountText = (TextView) rootview.findViewById(R.id.msg_count_textview);
            msgAckIndicator = (ImageView) rootview.findViewById(R.id.msg_deliver_indicator);
            msgAckIndicator.setVisibility(View.GONE);
            msgCountText.setText(R.string.btn_view);
            msgCountText.setTextColor(getResources().getColor(R.color.color_primary));
            msgCountText.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
            msgStarIcon = (ImageView) rootview.findViewById(R.id.delivery_icon);
            msgStarIcon.setVisibility(View.GONE);
            messageText = (TextView) rootview.findViewById(R.id.profile_name_textview);
            assignByName = (TextView) rootview.findViewById(R.id.last_chat_message_textview);
            timestamp = (TextView) rootview.findViewById(R.id.timestamp_textview);
            assignByName.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            messageText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            msgCountText.setTypeface(TypefaceUtils.getRobotoMediumTypeface(context));
            timestamp.setTypeface(TypefaceUtils.getRobotoRegularTypeface(context));
            //set alpha and text size
            assignByName.setAlpha(0.87F);
            messageText.setAlpha(0.87F);
            messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
            //On Click Listener
            msgCountText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the Message that bindView stored as the tag, so after recycling the
                    // click acts on the row currently shown.
                    Message message = (Message) msgCountText.getTag();
                    String mapActivityUrl = message.getMapAppUrl(context);
                    if (mapActivityUrl != null) {
                        // The message key is appended directly to the base URL; a null base URL
                        // means the click does nothing.
                        mapActivityUrl = mapActivityUrl + message.getMapAppMessageKey();
                        WebAppActivity.loadWebPageForURL(context, mapActivityUrl);
                    }
                }
            });

        }

        public void bindView(int position) {
            Message message = messages.get(position);
            // Prefers the formatted server-received date and falls back to the formatted sort date
            // when the former formats to null.
            String lastChatMessageTime = SynomexHelper.convertSimpleDayFormat(message.getSortDate());
            String lastChatMessageServerTime = SynomexHelper.convertSimpleDayFormat(message.getServerReceivedDate());

            if (lastChatMessageServerTime == null) {
                lastChatMessageServerTime = lastChatMessageTime;
            }
            // The sender username is inserted into the label_assigned_by_xx format string.
            assignByName.setText(String.format(getResources().getString(R.string.label_assigned_by_xx), message.getSenderUsername()));
            timestamp.setText(lastChatMessageServerTime);
            // The text is rendered as HTML through Utility.setTextViewHTML, not set as plain text.
            Utility.setTextViewHTML(context, messageText, getMessageData(message));
            msgCountText.setTag(message);
        }


        /**
         * Returns an empty string when the message has no text object; otherwise it returns the
         * message data after Utility.getValidString.
         */
        private String getMessageData(Message message) {
            StringBuilder sb = new StringBuilder();
            if (message.getMessageText() != null) {
                sb.append(Utility.getValidString(message.getMessageText().getMsgData()).toString());
            }
            return sb.toString();
        }
    }

    /**
     * Holds the spinner used for null entries in the adapter list.
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {

        public ProgressBar progressBar;

        public ProgressViewHolder(View v) {
            super(v);
            progressBar = (ProgressBar) v.findViewById(R.id.progressBar1);
        }
    }
}
}
