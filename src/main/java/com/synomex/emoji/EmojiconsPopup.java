/*
 * Builds a popup window with a pager of emoji grids, one page for each category the emoji manager
 * holds, above a bar of category tabs and a backspace key. Taps on emojis and on backspace go to
 * listeners the caller sets. The popup follows the soft keyboard by measuring the root view's
 * visible frame on each layout and takes the keyboard's height. It can also wait for the keyboard
 * to open before showing itself; isOpened, pendingOpen and closedBottomInset carry that state from
 * one layout to the next.
 */
package com.synomex.emoji;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.synomex.emoji.model.Emojicon;

import java.util.ArrayList;

/**
 * The emoji keyboard. It is shown in place of the soft keyboard, with the keyboard's height: one
 * page of emojis for each category, a row of category tabs and a backspace key.
 */
public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    private final View rootView;
    private final Context mContext;
    private final ArrayList<String> categories = new ArrayList<>();
    private final LinearLayout tabStrip;
    private final ViewPager emojisPager;
    /**
     * Height used until a keyboard has been measured: 250 dp in pixels.
     */
    private final int defaultHeight;

    /**
     * Whether the last layout found the keyboard open.
     */
    private boolean isOpened;
    /**
     * Set when showing is asked for while the keyboard is closed; cleared once the popup is shown
     * or dismissed.
     */
    private boolean pendingOpen;
    // Height hidden at the bottom while no keyboard is up, such as a navigation bar.
    private int closedBottomInset = -1;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;

    /**
     * Emojis are drawn with the system font, so useSystemDefault has no other choice to make.
     */
    public EmojiconsPopup(View rootView, Context context, boolean useSystemDefault) {
        super(context);
        this.rootView = rootView;
        this.mContext = context;
        float density = context.getResources().getDisplayMetrics().density;
        defaultHeight = (int) (250 * density);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        emojisPager = new ViewPager(context);
        emojisPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted tab in step with the page the user swipes to.
                markTab(position);
            }
        });
        // Zero height with weight 1 gives the pager all the height left above the bottom bar.
        content.addView(emojisPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout bottomBar = new LinearLayout(context);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(Color.rgb(0xEE, 0xEE, 0xEE));
        int barHeight = (int) (44 * density);
        tabStrip = new LinearLayout(context);
        tabStrip.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.addView(tabStrip, new LinearLayout.LayoutParams(0, barHeight, 1f));
        ImageButton backspace = new ImageButton(context);
        backspace.setImageResource(android.R.drawable.ic_input_delete);
        backspace.setBackgroundColor(Color.TRANSPARENT);
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onEmojiconBackspaceClickedListener != null) {
                    onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                }
            }
        });
        // The backspace key is one and a half bar heights wide, and the tabs share the rest of the
        // bar equally.
        bottomBar.addView(backspace, new LinearLayout.LayoutParams(barHeight * 3 / 2, barHeight));
        content.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Placeholder height until setSizeForSoftKeyboard measures the keyboard.
        setHeight(defaultHeight);
        loadCategories();
    }

    public static void changeEmojiKeyboardIcon(ImageView iconToBeChanged, int drawableResId) {
        if (iconToBeChanged != null) {
            iconToBeChanged.setImageResource(drawableResId);
        }
    }

    /**
     * Builds the pages and tabs from the emojis loaded so far (they are loaded in the background
     * on first start).
     */
    private void loadCategories() {
        final EmojiIconManager manager = EmojiIconManager.getInstance(mContext);
        categories.clear();
        // Categories follow the order of the manager's map keys; if nothing is loaded yet the list
        // stays empty and showAtBottom tries again.
        categories.addAll(manager.getEmojiIconMap().keySet());
        emojisPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return categories.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Pages are built when the pager needs them and removed in destroyItem when it
                // drops them. Clicks go through the popup's listener field at click time, so a
                // listener set later still applies.
                View page = new EmojiconGridView(mContext, manager.getEmojiIconByCategory(categories.get(position)),
                        new EmojiconGridView.OnEmojiconClickedListener() {
                            @Override
                            public void onEmojiconClicked(Emojicon emojicon) {
                                if (onEmojiconClickedListener != null) {
                                    onEmojiconClickedListener.onEmojiconClicked(emojicon);
                                }
                            }
                        });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });

        // Old tabs are removed first, so a reload does not add a second set.
        tabStrip.removeAllViews();
        for (int i = 0; i < categories.size(); i++) {
            Emojicon[] emojicons = manager.getEmojiIconByCategory(categories.get(i));
            TextView tab = new TextView(mContext);
            tab.setGravity(Gravity.CENTER);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            // A tab shows the first emoji of its category, or the category name if that category
            // has no emojis.
            tab.setText(emojicons.length > 0 ? emojicons[0].getEmoji() : categories.get(i));
            final int page = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    emojisPager.setCurrentItem(page);
                }
            });
            tabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
        // Highlights the tab of the page the pager is on.
        markTab(emojisPager.getCurrentItem());
    }

    /**
     * Follows the soft keyboard through the root view's layout: the popup takes the keyboard's
     * height, a pending popup is shown once the keyboard is up, and the listener hears of each
     * change.
     */
    public void setSizeForSoftKeyboard() {
        // Each call registers one more layout listener, so every extra call adds another run of
        // these callbacks on each layout.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                // The visible frame ends where the keyboard or a bottom bar begins; hidden is the
                // part of the screen height below it.
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int hidden = Math.max(0, screenHeight - r.bottom);
                // More than a quarter of the screen hidden is taken to be the keyboard. On a 2000
                // px screen with 800 px hidden, and a 100 px bar measured while the keyboard was
                // closed, the popup gets 700 px. closedBottomInset starts at -1, so before any
                // closed layout nothing is subtracted.
                if (hidden > screenHeight / 4) {
                    int keyBoardHeight = hidden - Math.max(0, closedBottomInset);
                    setHeight(keyBoardHeight);
                    // The open callback fires only on the change from closed to open, not on every
                    // layout while the keyboard stays open.
                    if (!isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    }
                    isOpened = true;
                    if (pendingOpen) {
                        showAtBottom();
                        pendingOpen = false;
                    }
                } else {
                    // While the keyboard is closed, whatever is hidden is remembered as the bottom
                    // inset and taken off later keyboard heights.
                    closedBottomInset = hidden;
                    if (isOpened && onSoftKeyboardOpenCloseListener != null) {
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                    }
                    isOpened = false;
                }
            }
        });
    }

    public boolean isKeyBoardOpen() {
        return isOpened;
    }

    public void showAtBottom() {
        // Tries loading again when there were no categories at construction.
        if (categories.isEmpty()) {
            loadCategories();
        }
        // Anchored to the bottom of the root view's window, at full width and at the height last
        // set.
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Shows the popup as soon as the keyboard opens, or now if it is already open.
     */
    public void showAtBottomPending() {
        if (isKeyBoardOpen()) {
            showAtBottom();
        } else {
            pendingOpen = true;
        }
    }

    @Override
    public void dismiss() {
        // Clearing the request stops a later keyboard opening from bringing a dismissed popup
        // back.
        pendingOpen = false;
        super.dismiss();
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        this.onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        this.onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        this.onEmojiconBackspaceClickedListener = listener;
    }

    private void markTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            // Light grey marks the selected tab; the others stay transparent.
            tabStrip.getChildAt(i).setBackgroundColor(i == position ? Color.rgb(0xD6, 0xD6, 0xD6) : Color.TRANSPARENT);
        }
    }
}
