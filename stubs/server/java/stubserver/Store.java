// Replacement of the app's own backend, which can't be had: its state in memory, the seed and the JSON forms the app reads.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The replacement server's state in memory (teams, users, groups, messages, sessions, files,
 * invitations), loaded from the seed file, and the JSON forms the app reads: long keys, short keys
 * and the one bulk format of syncMobileV6, gcmV2 and getChatMessagesV3 (SynomexContentProvider.writeDataToDatabase describes it).
 * Messages are kept in that bulk (short key) form; keys starting with "_" are internal.
 */
final class Store {

    static final class Org {
        String id, name, subdomain, adminUserID, logo;
        JSONArray emaildomains = new JSONArray(), tags = new JSONArray(), integrations = new JSONArray();
        JSONObject settings = new JSONObject(), notificationDefaults = new JSONObject();
        long updatedOn;
    }

    static final class User {
        String id, orgId, name, email, password, mNumber = "", status = "", designation = "", photoID, thumb;
        int roleType = 2, userType = 1, lastSeenPrivacy = 1;
        boolean defaultPassword, deleted, firstLogin, enabledLog, canSendLog;
        long lastSeen, updatedOn;
        JSONArray fieldTags = new JSONArray();
        JSONObject notificationSettings, appsTokens = new JSONObject();
        final Set<String> favorites = new LinkedHashSet<>(), blocked = new LinkedHashSet<>();
        final Map<String, Long> lastRead = new HashMap<>(), leftGroups = new HashMap<>();
        final Map<String, Integer> searchKeys = new LinkedHashMap<>();
    }

    static final class Group {
        String id, orgId, name, adminUserID, profileImage, profileThumb;
        boolean isPublic, deleted;
        long createdOn, updatedOn, imageUpdateDate;
        final Map<String, Long> members = new LinkedHashMap<>();
    }

    static final class Session {
        String token, secretKey, refreshToken, userId, deviceId, deviceName, deviceType, ip, pushServiceID;
        long created, expires;
    }

    static final class FileRec {
        String id, name, type, uploadedBy, orgId;
        byte[] data;
        long uploaded;
    }

    static final class Invite {
        String id, email, name, key, orgId, personId;
        long sent;
    }

    final List<Org> orgs = new ArrayList<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, JSONObject> messageById = new HashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, FileRec> files = new HashMap<>();
    final Map<String, Invite> invites = new LinkedHashMap<>();
    final List<Object> logs = new ArrayList<>();
    /** The app version below which the bulk replies ask for an upgrade ("cVer"); null: none. */
    String requiredAppVersion;
    final long tokenLifetime;
    static final int FULL_SYNC_PAGE = 30;

    Store(JSONObject seed) throws JSONException {
        long now = System.currentTimeMillis();
        tokenLifetime = seed.optLong("tokenLifetimeSeconds", 86400) * 1000;
        JSONArray list = seed.optJSONArray("organizations");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            Org o = new Org();
            o.id = j.getString("_id");
            o.name = j.optString("name");
            o.subdomain = j.optString("subdomain").toLowerCase(Locale.ROOT);
            o.adminUserID = j.optString("adminUserID", null);
            o.logo = j.optString("logoThumbnail", null);
            o.updatedOn = now;
            if (j.has("emaildomains")) o.emaildomains = j.getJSONArray("emaildomains");
            if (j.has("tags")) o.tags = j.getJSONArray("tags");
            if (j.has("integrations")) o.integrations = j.getJSONArray("integrations");
            if (j.has("settings")) o.settings = j.getJSONObject("settings");
            if (j.has("notificationDefaults")) o.notificationDefaults = j.getJSONObject("notificationDefaults");
            orgs.add(o);
        }
        list = seed.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            User u = new User();
            u.id = j.getString("_id");
            u.orgId = j.getString("organizationID");
            u.name = j.optString("name");
            u.email = j.optString("email").toLowerCase(Locale.ROOT);
            u.password = j.optString("password");
            u.mNumber = j.optString("mNumber");
            u.status = j.optString("status");
            u.designation = j.optString("designation");
            u.roleType = j.optInt("roleType", 2);
            u.userType = j.optInt("userType", 1);
            u.defaultPassword = j.optBoolean("defaultPassword");
            u.firstLogin = j.optBoolean("isFirstLogin");
            u.enabledLog = j.optBoolean("enabledLog");
            u.canSendLog = j.optBoolean("canSendLog");
            u.lastSeen = ms(j.opt("lastSeen"));
            u.updatedOn = now;
            users.put(u.id, u);
        }
        list = seed.optJSONArray("groups");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            Group g = new Group();
            g.id = j.getString("_id");
            g.orgId = j.getString("organizationID");
            g.name = j.optString("name");
            g.adminUserID = j.optString("adminUserID");
            g.isPublic = j.optBoolean("isPublic");
            g.createdOn = ms(j.opt("createdOn"));
            g.updatedOn = now;
            JSONArray members = j.optJSONArray("members");
            for (int k = 0; members != null && k < members.length(); k++) {
                g.members.put(members.getString(k), g.createdOn);
            }
            groups.put(g.id, g);
        }
        list = seed.optJSONArray("files");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            FileRec f = new FileRec();
            f.id = j.getString("mediaID");
            f.name = j.optString("filename", f.id);
            f.type = j.optString("contentType", "application/octet-stream");
            f.uploadedBy = j.optString("uploadedBy", null);
            f.orgId = j.optString("organizationID", null);
            f.uploaded = ms(j.opt("uploadDate"));
            f.data = j.has("base64") ? java.util.Base64.getMimeDecoder().decode(j.getString("base64"))
                    : j.optString("text").getBytes(java.nio.charset.StandardCharsets.UTF_8);
            files.put(f.id, f);
        }
        list = seed.optJSONArray("messages");
        List<JSONObject> seeded = new ArrayList<>();
        for (int i = 0; list != null && i < list.length(); i++) {
            seeded.add(list.getJSONObject(i));
        }
        seeded.sort((a, b) -> Long.compare(ms(a.opt(a.has("srDt") ? "srDt" : "cD")), ms(b.opt(b.has("srDt") ? "srDt" : "cD"))));
        for (JSONObject m : seeded) {
            if (!m.has("srDt")) m.put("srDt", m.get("cD"));
            User sender = users.get(m.getString("sUID"));
            if (sender != null) m.put("oID", sender.orgId);
            if (!m.has("mScore")) m.put("mScore", ms(m.get("srDt")));
            String mediaId = m.optString("mediaID", null);
            if (mediaId != null && files.containsKey(mediaId)) {
                m.remove("mediaID");
                m.put("mMD", media(files.get(mediaId)));
            }
            add(m, ms(m.get("srDt")));
        }
    }

    // region look-ups

    Org org(String id) {
        for (Org o : orgs) if (o.id.equals(id)) return o;
        return null;
    }

    Org orgBySubdomain(String subdomain) {
        for (Org o : orgs) if (o.subdomain.equalsIgnoreCase(subdomain == null ? "" : subdomain.trim())) return o;
        return null;
    }

    /** The user of that e-mail, in the team of that subdomain or id when one is named. */
    User userByEmail(String email, String team) {
        Org o = team == null || team.isEmpty() ? null : orgBySubdomain(team) != null ? orgBySubdomain(team) : org(team);
        for (User u : users.values()) {
            if (!u.deleted && u.email.equalsIgnoreCase(email == null ? "" : email.trim())
                    && (o == null || o.id.equals(u.orgId))) return u;
        }
        return null;
    }

    List<User> orgUsers(String orgId) {
        List<User> list = new ArrayList<>();
        for (User u : users.values()) if (orgId != null && orgId.equals(u.orgId)) list.add(u);
        return list;
    }

    boolean canSee(User u, Group g) {
        return g != null && !g.deleted && g.orgId.equals(u.orgId) && (g.members.containsKey(u.id) || g.isPublic);
    }

    /** Who gets a message: the two people of a 1:1 chat, or the group's members (a public group: the team). */
    Set<String> recipients(JSONObject m) {
        Set<String> set = new LinkedHashSet<>();
        if (m.optInt("tT", 1) == 2) {
            Group g = groups.get(m.optString("tID"));
            if (g != null) set.addAll(groupAudience(g));
        } else {
            set.add(m.optString("sUID"));
            set.add(m.optString("tID"));
        }
        return set;
    }

    Set<String> groupAudience(Group g) {
        Set<String> set = new LinkedHashSet<>(g.members.keySet());
        if (g.isPublic) for (User u : orgUsers(g.orgId)) set.add(u.id);
        return set;
    }

    /** The chat a message belongs to, seen by user u: the other person's id or the group id. */
    static String chatOf(JSONObject m, String u) {
        if (m.optInt("tT", 1) == 2) return m.optString("tID");
        return u.equals(m.optString("sUID")) ? m.optString("tID") : m.optString("sUID");
    }

    boolean visible(JSONObject m, User u) {
        if (m.optInt("tT", 1) == 2) return canSee(u, groups.get(m.optString("tID")));
        return u.id.equals(m.optString("sUID")) || u.id.equals(m.optString("tID"));
    }

    List<JSONObject> chat(User u, String chatId, boolean group) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if ((m.optInt("tT", 1) == 2) == group && visible(m, u) && chatId.equals(chatOf(m, u.id))) list.add(m);
        }
        return list;
    }

    int unread(User u, List<JSONObject> chat) {
        int n = 0;
        for (JSONObject m : chat) {
            long lastRead = u.lastRead.containsKey(chatOf(m, u.id)) ? u.lastRead.get(chatOf(m, u.id)) : 0;
            if (!u.id.equals(m.optString("sUID")) && m.optInt("cT") != 6 && ms(m.opt("srDt")) > lastRead
                    && (m.optInt("tT", 1) == 2 || !m.has("rDt"))) n++;
        }
        return n;
    }

    void add(JSONObject m, long time) throws JSONException {
        m.put("_mod", time);
        messages.add(m);
        messageById.put(m.getString("a"), m);
    }

    /**
     * Keeps a reaction (actionTypeID 1) or comment (2) on the message, in the short keys of
     * ReactionDAO and PostCommentDAO: "rcts" [{"0" shortcode, "1" user, "2" display order}], where
     * the same user's same reaction again takes it back; "cmts" [{"0" commentID, "1" user, "2" text,
     * "3" created}], where a known commentID replaces its comment.
     */
    static void action(JSONObject m, JSONObject d, String userId) throws JSONException {
        boolean reaction = d.optInt("actionTypeID") == 1;
        JSONArray list = m.has(reaction ? "rcts" : "cmts") ? m.getJSONArray(reaction ? "rcts" : "cmts") : new JSONArray();
        JSONObject item = reaction ? new JSONObject().put("0", d.optString("shortcode")).put("1", userId).put("2", d.optInt("serverId"))
                : new JSONObject().put("0", d.optString("commentID")).put("1", userId).put("2", d.optString("commentText")).put("3", d.optString("createdOn"));
        for (int i = 0; i < list.length(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (o.optString("0").equals(item.optString("0")) && (!reaction || o.optString("1").equals(userId))) {
                list.remove(i);
                if (reaction) item = null;
                break;
            }
        }
        m.put(reaction ? "rcts" : "cmts", item == null ? list : list.put(item));
    }

    // endregion

    // region JSON forms

    static JSONObject orgJson(Org o) throws JSONException {
        return new JSONObject().put("_id", o.id).put("name", o.name).put("subdomain", o.subdomain)
                .put("adminUserID", o.adminUserID).put("emaildomains", o.emaildomains)
                .put("logoImage", o.logo).put("logoThumbnail", o.logo).put("updatedOn", iso(o.updatedOn));
    }

    /** The user in the long keys; favourite and blocked flags as the viewer sees them. */
    static JSONObject longUser(User u, User viewer) throws JSONException {
        return new JSONObject().put("userId", u.id).put("userID", u.id).put("_id", u.id).put("personID", u.id)
                .put("organizationID", u.orgId).put("name", u.name).put("email", u.email).put("mNumber", u.mNumber)
                .put("status", u.status).put("designation", u.designation).put("roleType", u.roleType)
                .put("userType", u.userType).put("lastSeen", iso(u.lastSeen)).put("lastSeenPrivacy", u.lastSeenPrivacy)
                .put("profileThumb", u.thumb).put("photoID", u.photoID).put("isFirstLogin", u.firstLogin ? 1 : 0)
                .put("isDelete", u.deleted).put("updatedOn", iso(u.updatedOn)).put("fieldTags", u.fieldTags)
                .put("IsFavorite", viewer == null ? null : viewer.favorites.contains(u.id) ? 1 : 0)
                .put("isBlocked", viewer == null ? null : viewer.blocked.contains(u.id))
                .put("alllowTransmissionTypes", u.mNumber.isEmpty() ? "1" : "1,2");
    }

    /** The user in the short keys, and in the long keys what has none; favourite and blocked flags as the viewer sees them. */
    static JSONObject shortUser(User u, User viewer) throws JSONException {
        return new JSONObject().put("c", u.id).put("a", u.name).put("b", u.email).put("d", u.status)
                .put("l", iso(u.lastSeen)).put("e", u.roleType).put("q", u.userType).put("s", u.lastSeenPrivacy)
                .put("f", u.thumb).put("x", u.deleted).put("o", shortTags(u.fieldTags)).put("mNumber", u.mNumber)
                .put("photoID", u.photoID).put("IsFavorite", viewer.favorites.contains(u.id) ? 1 : 0)
                .put("isBlocked", viewer.blocked.contains(u.id)).put("alllowTransmissionTypes", u.mNumber.isEmpty() ? "1" : "1,2");
    }

    /** The user's profile field tags in the short keys: "0" tag id, "1" value, "2" name. */
    static JSONArray shortTags(JSONArray fieldTags) throws JSONException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < fieldTags.length(); i++) {
            JSONObject t = fieldTags.getJSONObject(i);
            list.put(new JSONObject().put("0", t.optString("tagID")).put("1", t.optString("value")).put("2", t.optString("name")));
        }
        return list;
    }

    JSONObject longGroup(Group g, User viewer) throws JSONException {
        JSONArray members = new JSONArray();
        for (Map.Entry<String, Long> e : g.members.entrySet()) {
            User u = users.get(e.getKey());
            members.put(new JSONObject().put("userId", e.getKey()).put("dateJoined", iso(e.getValue()))
                    .put("userName", u == null ? "" : u.name).put("userPhone", u == null ? "" : u.mNumber)
                    .put("isDelete", false));
        }
        return new JSONObject().put("groupID", g.id).put("_id", g.id).put("organizationID", g.orgId)
                .put("groupName", g.name).put("createdOn", iso(g.createdOn)).put("adminUserID", g.adminUserID)
                .put("imageUpdateDate", g.imageUpdateDate > 0 ? iso(g.imageUpdateDate) : null)
                .put("isPublic", g.isPublic).put("isDelete", g.deleted).put("groupProfileImage", g.profileImage)
                .put("groupProfileThumb", g.profileThumb).put("groupMembers", members)
                .put("IsFavorite", viewer != null && viewer.favorites.contains(g.id) ? 1 : 0);
    }

    static JSONObject shortGroup(Group g, User viewer) throws JSONException {
        return new JSONObject().put("b", g.id).put("a", g.name).put("c", g.adminUserID).put("e", iso(g.createdOn))
                .put("o", g.isPublic).put("l", g.deleted).put("f", viewer.favorites.contains(g.id) ? 1 : 0)
                .put("p", g.profileThumb).put("groupProfileImage", g.profileImage)
                .put("d", new JSONArray(g.members.keySet()));
    }

    static JSONObject media(FileRec f) throws JSONException {
        return new JSONObject().put("mID", f.id).put("fNm", f.name).put("thumb", f.type.startsWith("image/") || f.type.startsWith("video/") ? f.id : null)
                .put("size", f.data.length).put("mType", f.type).put("uDt", iso(f.uploaded));
    }

    /** A stored message as sent to the app in bulk: its short keys without the internal ones. */
    static JSONObject shortMessage(JSONObject m) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> it = m.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_")) copy.put(k, m.get(k));
        }
        return copy;
    }

    /** A stored message in the long ChatIO keys (pushes, acks, search documents). */
    JSONObject longMessage(JSONObject m) throws JSONException {
        User sender = users.get(m.optString("sUID"));
        JSONObject l = new JSONObject().put("messageID", m.getString("a")).put("senderUserID", m.optString("sUID"))
                .put("senderName", sender == null ? "" : sender.name).put("createdBy", m.optString("sUID"))
                .put("targetID", m.optString("tID")).put("targetType", m.optInt("tT", 1))
                .put("contentType", m.optInt("cT")).put("organizationID", m.opt("oID"))
                .put("messageText", m.opt("m")).put("message", m.opt("m")).put("createdDate", m.opt("cD"))
                .put("serverReceivedDate", m.opt("srDt")).put("deliveredDate", m.opt("dDt")).put("readDate", m.opt("rDt"))
                .put("isDelete", m.optBoolean("iDel")).put("mentions", m.opt("mentions")).put("updatedBy", m.opt("uBy"))
                .put("updatedOn", m.opt("uOn")).put("actionTypeID", m.opt("aTID")).put("addedRecentAction", m.opt("aRAct"))
                .put("sourceTransmissionMediumType", m.optInt("sTMT")).put("messageScore", m.optLong("mScore"))
                .put("mapAppMessageKey", m.opt("mAMKey")).put("integrationID", m.opt("iID"))
                .put("emitUsers", new JSONArray(recipients(m)));
        JSONObject md = m.optJSONObject("mMD");
        if (md != null) {
            l.put("mediaID", md.opt("mID")).put("isMedia", true).put("filename", md.opt("fNm"))
                    .put("mediaMetaData", new JSONObject().put("mediaID", md.opt("mID")).put("filename", md.opt("fNm"))
                            .put("thumbnail", md.opt("thumb")).put("uploadDate", md.opt("uDt"))
                            .put("size", md.opt("size")).put("mediaType", m.optInt("cT")));
        }
        JSONObject a = m.optJSONObject("aMD");
        if (a != null) {
            JSONObject meta = new JSONObject();
            for (Iterator<String> it = a.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals("0") && !k.equals("2")) meta.put(k, a.get(k));
            }
            User affected = users.get(a.optString("2"));
            l.put("activityMetaData", meta.put("activityType", a.optInt("0")).put("senderUserID", m.optString("sUID"))
                    .put("affectedUserID", a.opt("2")).put("affectedUserName", affected == null ? null : affected.name));
        }
        return l;
    }

    /**
     * The bulk answer for user u: everything (since &lt; 0, syncMobileV6) or what changed after
     * since (gcmV2): the team's people with their 1:1 messages, the visible groups with theirs,
     * and the groups left or deleted.
     */
    JSONObject bulk(User u, long since) throws JSONException {
        long now = System.currentTimeMillis();
        JSONArray people = new JSONArray(), groupList = new JSONArray(), gone = new JSONArray();
        for (User p : orgUsers(u.orgId)) {
            if (p == u) continue;
            List<JSONObject> chat = chat(u, p.id, false);
            JSONArray changed = changedSince(chat, since);
            if (since < 0 || p.updatedOn > since || changed.length() > 0) {
                people.put(shortUser(p, u).put("g", unread(u, chat)).put("m", changed));
            }
        }
        for (Group g : groups.values()) {
            if (!g.orgId.equals(u.orgId)) continue;
            Long left = u.leftGroups.get(g.id);
            if (g.deleted || !canSee(u, g)) {
                if ((g.deleted && g.updatedOn > since && (g.members.containsKey(u.id) || g.isPublic)) || (left != null && left > since)) {
                    gone.put(g.id);
                }
                continue;
            }
            List<JSONObject> chat = chat(u, g.id, true);
            JSONArray changed = changedSince(chat, since);
            if (since < 0 || g.updatedOn > since || changed.length() > 0) {
                groupList.put(shortGroup(g, u).put("g", unread(u, chat)).put("m", changed));
            }
        }
        return new JSONObject().put("A", iso(now)).put("B", String.valueOf(now)).put("G", people)
                .put("F", groupList).put("N", gone);
    }

    /** What changed after since; a full sync (since &lt; 0) gives the newest FULL_SYNC_PAGE, older ones come with getChatMessagesV3. */
    private static JSONArray changedSince(List<JSONObject> chat, long since) throws JSONException {
        JSONArray list = new JSONArray();
        int first = since < 0 ? Math.max(0, chat.size() - FULL_SYNC_PAGE) : 0;
        for (JSONObject m : chat.subList(first, chat.size())) if (since < 0 || m.optLong("_mod") > since) list.put(shortMessage(m));
        return list;
    }

    // endregion

    // region values

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
    }

    static String iso(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    /** A UTC date string (with or without milliseconds) or a number of ms; 0 when neither. */
    static long ms(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v == null || v == JSONObject.NULL || v.toString().isEmpty()) return 0;
        String s = v.toString().trim();
        if (s.matches("-?\\d+")) return Long.parseLong(s);
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f.parse(s).getTime();
            } catch (java.text.ParseException ignored) {
            }
        }
        return 0;
    }

    /** The ids in a list of ids or of member objects ({userId}). */
    static List<String> ids(JSONArray array) {
        List<String> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            String id = o != null ? o.optString("userId", o.optString("userID", null)) : array.optString(i, null);
            if (id != null && !id.isEmpty() && !list.contains(id)) list.add(id);
        }
        return list;
    }

    static JSONArray array(Collection<?> values) {
        JSONArray a = new JSONArray();
        for (Object v : values) a.put(v);
        return a;
    }

    // endregion
}
