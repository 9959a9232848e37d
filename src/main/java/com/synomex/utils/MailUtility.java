/*
 * Builds send intents for the mail and share apps and starts them through a chooser. Conversation
 * export reads the chat's texts and media paths from the database, writes the texts into a text
 * file, and attaches that file plus existing media files. The image, text and invite helpers each
 * build one ACTION_SEND intent. Every path ends in startChooser, which turns a missing handler
 * into a message instead of a crash.
 */
package com.synomex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.synomex.R;
import com.synomex.model.MessageFile;
import com.synomex.model.UserInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Hands chats, texts and pictures to the mail and share apps of the device.
 */
public final class MailUtility {

    private MailUtility() {
    }

    public static void sendChatMessageWithOrWithoutMedia(Activity activity, UserInfo userInfo, boolean withMedia) throws IOException {
        // -1 selects messages of every type.
        sendChatMessageWithOrWithoutMedia(activity, userInfo, withMedia, -1);
    }

    /**
     * Mails the conversation with this person or group: its text messages (of the given type, or
     * all for -1), oldest first, in an attached text file, and with withMedia its stored media
     * files too.
     */
    public static void sendChatMessageWithOrWithoutMedia(Activity activity, UserInfo userInfo, boolean withMedia, int messageType) throws IOException {
        HashMap<String, ArrayList<String>> chatData = SynomexHelper.getSelectedChatDataFromDB(activity, userInfo, messageType);
        // Null chat data means nothing is read, so no intent is started.
        if (chatData == null) {
            return;
        }
        String name = Utility.getValidString(userInfo.name);
        String subject = activity.getString(R.string.email_conversation) + " - " + name;

        // The helper returns texts under "messageContentMapKey" and media paths under
        // "mediaMapKey".
        ArrayList<String> lines = chatData.get("messageContentMapKey");
        ArrayList<Uri> attachments = new ArrayList<>();
        if (lines != null && !lines.isEmpty()) {
            // A copy is reversed so the map's own list stays untouched.
            ArrayList<String> oldestFirst = new ArrayList<>(lines);
            Collections.reverse(oldestFirst);
            File dir = new File(Utility.getMediaDirPath(), "Mail");
            Utility.makeDirectory(dir);
            // Characters other than letters, digits, space, '_' and '-' become '_': "Ana & Bo"
            // gives "Ana _ Bo.txt". An export of the same name overwrites the earlier file.
            File chatFile = new File(dir, name.replaceAll("[^A-Za-z0-9 _-]", "_") + ".txt");
            // Opening the writer is outside the try, so a failed open throws IOException to the
            // caller; once open, the finally closes it even when a write fails.
            Writer writer = new FileWriter(chatFile);
            try {
                for (String line : oldestFirst) {
                    writer.write(line);
                }
            } finally {
                writer.close();
            }
            attachments.add(Uri.fromFile(chatFile));
        }
        ArrayList<String> mediaPaths = chatData.get("mediaMapKey");
        if (withMedia && mediaPaths != null) {
            for (String path : mediaPaths) {
                // Paths whose files no longer exist are left out, so the attachment count can be
                // less than the path count.
                if (FileUtility.isFileExist(path)) {
                    attachments.add(Uri.fromFile(new File(path)));
                }
            }
        }
        // Two or more attachments need SEND_MULTIPLE with a list extra; one uses plain SEND. With
        // none, only the subject text is shared, typed text/plain.
        Intent intent = new Intent(attachments.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType(attachments.isEmpty() ? "text/plain" : "*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, subject);
        if (attachments.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
        } else if (attachments.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, attachments.get(0));
        }
        startChooser(activity, intent, subject);
    }

    public static void shareTextMessage(Activity activity, String text, boolean isHtml) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(isHtml ? "text/html" : "text/plain");
        if (isHtml) {
            intent.putExtra(Intent.EXTRA_HTML_TEXT, text);
            // The markup goes in the HTML extra, and a tag-stripped rendition goes in the
            // plain-text extra for apps that read only that.
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(Utility.getValidString(text)).toString());
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        startChooser(activity, intent, null);
    }

    /**
     * Shares the stored picture of the chat media with this media id.
     */
    public static void shareChatMediaPhoto(Activity activity, String mediaId) {
        // The media id is resolved to a local path; a missing file shows a load-failed message
        // instead of sharing.
        String path = MessageFile.getChatMediaFileUriFromLocalDB(activity, mediaId);
        if (FileUtility.isFileExist(path)) {
            shareImage(activity, path);
        } else {
            Utility.showMessage(activity, R.string.picture_load_failed);
        }
    }

    public static void shareUserProfilePhoto(Activity activity, String path) {
        if (FileUtility.isFileExist(path)) {
            shareImage(activity, path);
        } else {
            Utility.showMessage(activity, R.string.err_msg_no_profile_photo);
        }
    }

    public static void inviteFriend(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.invite_friend) + ": " + activity.getString(R.string.app_name));
        startChooser(activity, intent, activity.getString(R.string.invite_friend));
    }

    private static void shareImage(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        startChooser(activity, intent, null);
    }

    private static void startChooser(Activity activity, Intent intent, String title) {
        try {
            // A null title lets the system use its default chooser title.
            activity.startActivity(Intent.createChooser(intent, title));
        } catch (ActivityNotFoundException e) {
            Utility.showMessage(activity, R.string.err_occurred_msg);
        }
    }
}
