/*
 * Carries one search hit, its message (Source) and that message's file (MediaMetadata) as
 * Parcelable value objects that can travel in an Intent or Bundle. Each class's writeToParcel
 * writes its fields in a fixed order, and its Parcel constructor reads them back in exactly that
 * order. Source nests MediaMetadata, UserInfo and Group as parcelables, so they are carried along
 * with it. Source also works out which chat a hit belongs to, using the signed-in user, and
 * whether that chat is a group.
 */
package com.synomex.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * One hit of the search server ("_index", "_type", "_id", "_score", "_source").
 */
public class SearchResult implements Parcelable {

    /**
     * Has no getter in this class; it only travels through the parcel.
     */
    private String index;
    private String type;
    private String id;
    /**
     * Relevance score of the hit; it has a setter and is parceled but is not read back out here.
     */
    private double score;
    /**
     * May stay null; writeParcelable writes a null marker and readParcelable then returns null, so
     * a hit without a source still round-trips.
     */
    private Source source;

    public SearchResult() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. A field added to one of the
     * two methods must go to the same place in the other, or every later field is read from the
     * wrong position.
     */
    protected SearchResult(Parcel in) {
        index = in.readString();
        type = in.readString();
        id = in.readString();
        score = in.readDouble();
        // Source's class loader is passed so that the nested class can be found while unparceling
        // in another component.
        source = in.readParcelable(Source.class.getClassLoader());
    }

    /**
     * Android looks up a static field named CREATOR to rebuild the object on the receiving side.
     */
    public static final Creator<SearchResult> CREATOR = new Creator<SearchResult>() {
        @Override
        public SearchResult createFromParcel(Parcel in) {
            return new SearchResult(in);
        }

        @Override
        public SearchResult[] newArray(int size) {
            return new SearchResult[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(index);
        dest.writeString(type);
        dest.writeString(id);
        dest.writeDouble(score);
        // The flags are passed on so the nested parcelable is written under the same flags.
        dest.writeParcelable(source, flags);
    }

    @Override
    public int describeContents() {
        // 0 means no file descriptors among the contents.
        return 0;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public Source getSource() {
        return source;
    }

    public void setSource(Source source) {
        this.source = source;
    }

    /**
     * The message of a hit, with the local user or group its chat belongs to once looked up.
     */
    public static class Source implements Parcelable {

        /**
         * Content type of the message (text, post, note and so on), in the same numbering Message
         * uses.
         */
        private int contentType;
        private String messageID;
        /**
         * For a group message the group id; for a 1:1 message the id of the receiving user.
         */
        private String targetID;
        private String senderUserID;
        private String organizationID;
        private String createdBy;
        private String messageText;
        private long createdDate;
        /**
         * The deleted flag as the server reports it.
         */
        private boolean delete;
        /**
         * Ids of the users the message was passed to.
         */
        private ArrayList<String> emitUsers;
        private MediaMetadata mediaMetadata;
        /**
         * Filled in after the search, once the chat has been looked up locally.
         */
        private UserInfo userInfo;
        /**
         * Set only when the chat was found to be a group; getTargetType depends on it.
         */
        private Group group;

        public Source() {
        }

        /**
         * Must mirror writeToParcel field by field; the boolean goes as one byte and the list as a
         * string list.
         */
        protected Source(Parcel in) {
            contentType = in.readInt();
            messageID = in.readString();
            targetID = in.readString();
            senderUserID = in.readString();
            organizationID = in.readString();
            createdBy = in.readString();
            messageText = in.readString();
            createdDate = in.readLong();
            // A byte other than 0 reads as true, matching the 1/0 written by writeToParcel.
            delete = in.readByte() != 0;
            // Pairs with writeStringList; a null list is written as a null marker and read back as
            // null.
            emitUsers = in.createStringArrayList();
            // Each nested parcelable is read with its own class's loader, in the order the three
            // were written.
            mediaMetadata = in.readParcelable(MediaMetadata.class.getClassLoader());
            userInfo = in.readParcelable(UserInfo.class.getClassLoader());
            group = in.readParcelable(Group.class.getClassLoader());
        }

        public static final Creator<Source> CREATOR = new Creator<Source>() {
            @Override
            public Source createFromParcel(Parcel in) {
                return new Source(in);
            }

            @Override
            public Source[] newArray(int size) {
                return new Source[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(contentType);
            dest.writeString(messageID);
            dest.writeString(targetID);
            dest.writeString(senderUserID);
            dest.writeString(organizationID);
            dest.writeString(createdBy);
            dest.writeString(messageText);
            dest.writeLong(createdDate);
            // A boolean has no Parcel writer of its own here, so it goes as the byte 1 or 0.
            dest.writeByte((byte) (delete ? 1 : 0));
            dest.writeStringList(emitUsers);
            dest.writeParcelable(mediaMetadata, flags);
            dest.writeParcelable(userInfo, flags);
            dest.writeParcelable(group, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The chat the message belongs to: the other person of a 1:1 chat, else the target (a
         * group).
         */
        public String getChatTargetId() {
            // Without a signed-in user, me is null.
            AuthenticatedUser user = AuthenticatedUser.currentUser();
            String me = user == null ? null : user.getUserId();
            return TextUtils.equals(me, targetID) && !TextUtils.equals(me, senderUserID) ? senderUserID : targetID;
        }

        /** 2 (group) once the chat was found to be a group, else 1. */
        public int getTargetType() {
            // Depends only on whether group is set, not on targetID, so a group hit whose group
            // has not been looked up yet counts as personal.
            return group != null ? Message.CHAT_TYPE_GROUP : Message.CHAT_TYPE_PERSONAL;
        }

        public int getContentType() {
            return contentType;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public void setMessageID(String messageID) {
            this.messageID = messageID;
        }

        public String getTargetID() {
            return targetID;
        }

        public void setTargetID(String targetID) {
            this.targetID = targetID;
        }

        public String getSenderUserID() {
            return senderUserID;
        }

        public void setSenderUserID(String senderUserID) {
            this.senderUserID = senderUserID;
        }

        public void setOrganizationID(String organizationID) {
            this.organizationID = organizationID;
        }

        public void setCreatedBy(String createdBy) {
            this.createdBy = createdBy;
        }

        public String getMessageText() {
            return messageText;
        }

        public void setMessageText(String messageText) {
            this.messageText = messageText;
        }

        public long getCreatedDate() {
            return createdDate;
        }

        public void setCreatedDate(long createdDate) {
            this.createdDate = createdDate;
        }

        public void setDelete(boolean delete) {
            this.delete = delete;
        }

        public void setEmitUsers(ArrayList<String> emitUsers) {
            this.emitUsers = emitUsers;
        }

        public MediaMetadata getMediaMetadata() {
            return mediaMetadata;
        }

        public void setMediaMetadata(MediaMetadata mediaMetadata) {
            this.mediaMetadata = mediaMetadata;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public void setUserInfo(UserInfo userInfo) {
            this.userInfo = userInfo;
        }

        public Group getGroup() {
            return group;
        }

        public void setGroup(Group group) {
            this.group = group;
        }
    }

    /**
     * The file of a hit ("mediaMetaData"); uploadDate is a UTC date string.
     */
    public static class MediaMetadata implements Parcelable {

        /**
         * Id of the file on the server.
         */
        private String mediaID;
        private String fileName;
        /**
         * Thumbnail value as the server sends it.
         */
        private String thumbnail;
        /**
         * Kept as the string the server sent; it is not parsed here.
         */
        private String uploadDate;
        private int mediaType;
        /**
         * Size as an int, as the server sends it.
         */
        private int size;
        /**
         * The flagged state as the server reports it; it has only a setter here.
         */
        private boolean flaged;

        public MediaMetadata() {
        }

        /**
         * Same order as writeToParcel below: four strings, two ints, then the flag byte.
         */
        protected MediaMetadata(Parcel in) {
            mediaID = in.readString();
            fileName = in.readString();
            thumbnail = in.readString();
            uploadDate = in.readString();
            mediaType = in.readInt();
            size = in.readInt();
            flaged = in.readByte() != 0;
        }

        public static final Creator<MediaMetadata> CREATOR = new Creator<MediaMetadata>() {
            @Override
            public MediaMetadata createFromParcel(Parcel in) {
                return new MediaMetadata(in);
            }

            @Override
            public MediaMetadata[] newArray(int size) {
                return new MediaMetadata[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here is the one the Parcel constructor reads; the two must change
            // together.
            dest.writeString(mediaID);
            dest.writeString(fileName);
            dest.writeString(thumbnail);
            dest.writeString(uploadDate);
            dest.writeInt(mediaType);
            dest.writeInt(size);
            dest.writeByte((byte) (flaged ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getMediaID() {
            return mediaID;
        }

        public void setMediaID(String mediaID) {
            this.mediaID = mediaID;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public void setThumbnail(String thumbnail) {
            this.thumbnail = thumbnail;
        }

        public String getUploadDate() {
            return uploadDate;
        }

        public void setUploadDate(String uploadDate) {
            this.uploadDate = uploadDate;
        }

        public void setMediaType(int mediaType) {
            this.mediaType = mediaType;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public void setFlaged(boolean flaged) {
            this.flaged = flaged;
        }
    }
}
