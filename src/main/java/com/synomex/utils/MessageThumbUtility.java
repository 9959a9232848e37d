package com.synomex.utils;

import com.synomex.R;

import java.util.Arrays;
import java.util.List;

/**
 * Picks the icon shown for an attached file from its name.
 */
public final class MessageThumbUtility {

    private static final List<String> AUDIO = Arrays.asList("mp3", "m4a", "aac", "wav", "ogg", "amr", "3ga", "flac");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "webm", "avi", "mov", "m4v");
    private static final List<String> IMAGE = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private MessageThumbUtility() {
    }

    /**
     * Icon for the file type; the generic file icon for other or no names (null included).
     */
    public static int getThumResIDForFileName(String fileName) {
        String extension = FileUtility.getExtension(fileName).toLowerCase();
        if (AUDIO.contains(extension)) {
            return R.drawable.ic_chat_audio;
        } else if (VIDEO.contains(extension)) {
            return R.drawable.ic_chat_video;
        } else if (IMAGE.contains(extension)) {
            return R.drawable.ic_image;
        }
        return R.drawable.ic_editor_insert_drive_file;
    }
}
