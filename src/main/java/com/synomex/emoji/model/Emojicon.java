package com.synomex.emoji.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.synomex.database.Tables;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One emoji of the keyboard, stored in the Emoji table. The shortcode is either the emoji text
 * itself or its code points in hex, joined by "-" (for example "1f44d" or "1f1fa-1f1f8").
 */
public class Emojicon {

    private static final String HEX_CODE_POINTS = "(?i)(u\\+)?[0-9a-f]{4,6}([-_ ](u\\+)?[0-9a-f]{4,6})*";

    private final String shortcode;
    private final String category;

    public Emojicon(String shortcode, String category) {
        this.shortcode = shortcode;
        this.category = category;
    }

    /**
     * The text to insert for this emoji.
     */
    public String getEmoji() {
        if (shortcode == null) {
            return "";
        }
        if (!shortcode.matches(HEX_CODE_POINTS)) {
            return shortcode;
        }
        StringBuilder emoji = new StringBuilder();
        for (String part : shortcode.split("[-_ ]")) {
            emoji.appendCodePoint(Integer.parseInt(part.replaceFirst("(?i)u\\+", ""), 16));
        }
        return emoji.toString();
    }

    public void save(Context context) {
        ContentValues values = new ContentValues();
        values.put("shortcode", shortcode);
        values.put("category", category);
        values.put("emojiName", shortcode);
        context.getContentResolver().insert(Tables.EmojiTable.CONTENT_URI, values);
    }

    public static void removeAll(Context context) {
        context.getContentResolver().delete(Tables.EmojiTable.CONTENT_URI, null, null);
    }

    /**
     * Every stored emoji keyed by category, categories and emojis in the order they were stored.
     */
    public static HashMap<String, ArrayList<Emojicon>> getAllEmojiIconList(Context context) {
        HashMap<String, ArrayList<Emojicon>> map = new LinkedHashMap<>();
        Cursor cursor = context.getContentResolver().query(Tables.EmojiTable.CONTENT_URI,
                new String[]{"shortcode", "category"}, null, null, "_id asc");
        if (cursor == null) {
            return map;
        }
        try {
            while (cursor.moveToNext()) {
                Emojicon emojicon = new Emojicon(cursor.getString(0), cursor.getString(1));
                ArrayList<Emojicon> list = map.get(emojicon.category);
                if (list == null) {
                    list = new ArrayList<>();
                    map.put(emojicon.category, list);
                }
                list.add(emojicon);
            }
        } finally {
            cursor.close();
        }
        return map;
    }
}
