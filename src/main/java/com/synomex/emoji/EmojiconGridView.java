/*
 * Builds a grid of text cells, one for each emoji in the array, with as many columns of at least
 * 48 dp as fit, stretched to fill the width. The adapter reads straight from the array it was
 * given, and a tap reports the emoji at the tapped position to the listener, which may be null.
 */
package com.synomex.emoji;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.synomex.emoji.model.Emojicon;

/**
 * One page of the emoji keyboard: a grid of the emojis of one category. A tap hands the emoji to
 * the listener.
 */
public class EmojiconGridView extends GridView {

    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * The size is in sp, so emojis follow the user's font scale.
     */
    private static final int EMOJI_TEXT_SIZE_SP = 26;

    public EmojiconGridView(Context context, final Emojicon[] emojicons, final OnEmojiconClickedListener listener) {
        super(context);
        final float density = getResources().getDisplayMetrics().density;
        // This is 48 dp in pixels: at a density of 2.0 each column is at least 96 px wide.
        setColumnWidth((int) (48 * density));
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER);
        setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return emojicons.length;
            }

            @Override
            public Emojicon getItem(int position) {
                return emojicons[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView cell = (TextView) convertView;
                // The grid may pass back an old cell for reuse, so only new cells are styled; the
                // text is the only thing set for every position.
                if (cell == null) {
                    cell = new TextView(parent.getContext());
                    cell.setGravity(Gravity.CENTER);
                    cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_TEXT_SIZE_SP);
                    // Rows are 48 dp tall, the same as the minimum column width.
                    cell.setLayoutParams(new AbsListView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, (int) (48 * density)));
                }
                cell.setText(getItem(position).getEmoji());
                return cell;
            }
        });
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (listener != null) {
                    listener.onEmojiconClicked(emojicons[position]);
                }
            }
        });
    }
}
