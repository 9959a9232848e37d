// Replacement of the app's own backend, which can't be had: its answers to each event, computed from the state.
package stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import stubserver.Store.FileRec;
import stubserver.Store.Group;
import stubserver.Store.Invite;
import stubserver.Store.Org;
import stubserver.Store.Session;
import stubserver.Store.User;

/**
 * The replacement server's answers: one handler per event name, used alike by REST (POST /event)
 * and socket.io (emit with ack). Each answer is computed from the Store; changes are pushed to the
 * other members' sockets through the Transport.
 */
final class Events {

    /** What the transport does for the handlers: push an event to users' sockets, drop a token's sockets. */
    interface Transport {
        void push(Collection<String> userIds, String event, JSONObject data, Object exceptClient);

        boolean online(String userId);

        void drop(String token);
    }

    /** One request: event name, JSON body, lower-case headers (REST), caller address, base URL, socket. */
    static final class Call {
        final String event, ip, base;
        final JSONObject body;
        final Map<String, String> headers;
        final Object client;
        final String socketUser;
        String user;

        Call(String event, JSONObject body, Map<String, String> headers, String ip, String base, Object client, String socketUser) {
            this.event = event;
            this.body = body;
            this.headers = headers;
            this.ip = ip;
            this.base = base;
            this.client = client;
            this.socketUser = socketUser;
        }
    }

    /** An application error: HTTP 200 (or an ack) with this statusCode; errorMessage as the duplicate-send answer carries it. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JSONObject errorMessage;

        Fail(int code, String message) {
            this(code, message, null);
        }

        Fail(int code, String message, JSONObject errorMessage) {
            super(message);
            this.code = code;
            this.errorMessage = errorMessage;
        }
    }

    /** The events the app emits on the socket (the others come over REST; every name is served on both). */
    static final List<String> SOCKET_EVENTS = Arrays.asList("logout", "getAuthenticationMethod", "resendInvitation",
            "updateProfileV2", "search", "user:add_contact", "user:send_contact_list", "contactUpdate",
            "user:get_user_details", "user:block_user", "user:unblock_user", "getUserGroupsV2", "createGroupV3",
            "createGroupV2", "addMembersToGroupV2", "removeMembersFromGroupV2", "removeGroupV2", "resignFromGroupV2",
            "updateGroupV2", "updateGroupV3", "transferOwnerShipV2", "sendNewChatMessageV2", "messageUpdateV2",
            "updateContactUserV3", "saveSearchKeys", "resetIntegrationCommandBadge", "disconnectSocket",
            "messageStatusUpdateV2", "messageStatusUpdate", "messageDelivered", "messageRead", "setTypingStatusV2",
            "uuc", "updateUnreadCount", "sendMessageByOtherTransmission", "terminateSession", "terminateAllSessions",
            "updateNotifications", "syncOrganizationV2");

    private final Store store;
    private final Transport transport;
    private final Random random = new Random();

    Events(Store store, Transport transport) {
        this.store = store;
        this.transport = transport;
    }

    /** The answer to one request: {statusCode: 0, ...} or {statusCode: code, message, msg}. */
    JSONObject handle(Call c) {
        synchronized (store) {
            try {
                JSONObject reply = answer(c);
                for (Runnable r : pending) r.run();
                if (!reply.has("statusCode")) reply.put("statusCode", 0);
                return reply;
            } catch (Fail f) {
                try {
                    return error(f.code, f.getMessage()).put("errorMessage", f.errorMessage);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return error(500, String.valueOf(e));
            } finally {
                pending.clear();
            }
        }
    }

    static JSONObject error(int code, String message) {
        try {
            return new JSONObject().put("statusCode", code).put("message", message).put("msg", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject answer(Call c) throws JSONException {
        JSONObject b = c.body;
        long now = System.currentTimeMillis();
        switch (c.event) {
            // region team, login, passwords, tokens, sessions
            case "syncOS": {
                Org o = store.orgBySubdomain(b.optString("subdomain"));
                JSONObject s = o == null ? new JSONObject() : new JSONObject(o.settings.toString());
                for (String key : new String[]{"RU", "SU", "FU", "AFU", "IU", "ESU", "BU"}) s.put(key, c.base);
                s.put("BD", c.base.replaceFirst("^https?://", ""));
                // no "DO" (default org) unless the team's settings pin one: the app would skip the team list at every later sign-in
                if (o != null) {
                    if (!s.has("ON")) s.put("ON", o.name);
                    if (o.logo != null) s.put("OL", o.logo);
                }
                return new JSONObject().put("orgSettings", s);
            }
            case "getUserOrganizations": {
                JSONArray list = new JSONArray();
                for (User u : store.users.values()) {
                    if (!u.deleted && u.email.equalsIgnoreCase(b.optString("email").trim()) && store.org(u.orgId) != null) {
                        Org o = store.org(u.orgId);
                        list.put(new JSONObject().put("_id", o.id).put("name", o.name).put("subdomain", o.subdomain)
                                .put("emaildomains", String.join(",", Store.ids(o.emaildomains))).put("logoThumbnail", o.logo));
                    }
                }
                return new JSONObject().put("organizations", list);
            }
            case "loginV2": {
                User u = store.userByEmail(b.optString("email"), b.optString("domain", null));
                Org o = u == null ? null : store.org(u.orgId);
                boolean keyOk = o != null && b.has("authKey") && o.settings.optInt("BPL") == 1
                        && o.settings.optString("AK").equals(b.optString("authKey"));
                if (o == null || (!keyOk && (u.password.isEmpty() || !u.password.equals(b.optString("password"))))) {
                    throw new Fail(401, "invalid e-mail or password");
                }
                JSONObject reply = tokens(newSession(u, c), new JSONObject());
                reply.put("user", Store.longUser(u, u).put("organization", Store.orgJson(o)));
                return reply;
            }
            case "getDefaultPasswordStatus": {
                User u = store.userByEmail(b.optString("email"), b.optString("subdomain", null));
                if (u == null || u.password.isEmpty() || !u.password.equals(b.optString("password"))) throw new Fail(401, "invalid e-mail or password");
                return new JSONObject().put("defaultPassword", u.defaultPassword);
            }
            case "resetPassword": {
                User u = store.userByEmail(b.optString("email"), b.optString("organization", null));
                if (u == null) throw new Fail(501, "user is not associated with the team");
                u.password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
                u.defaultPassword = true;
                System.out.println("stubserver: new password of " + u.email + ": " + u.password);
                return new JSONObject().put("message", "a new password was sent to " + u.email);
            }
            case "updatePassword":
            case "resetDefaultPassword": {
                User me = me(c);
                User target = b.has("targetUserID") ? store.users.get(b.optString("targetUserID")) : me;
                if (target == null || (target != me && me.roleType != 1) || b.optString("password").isEmpty()) {
                    throw new Fail(400, "password not changed");
                }
                target.password = b.optString("password");
                target.defaultPassword = false;
                return new JSONObject().put("userID", target.id);
            }
            case "refreshTokenV2": {
                Session s = store.sessions.get(header(c, "token"));
                if (s == null || !s.secretKey.equals(header(c, "secretkey"))) throw new Fail(1100, "session ended");
                store.sessions.remove(s.token);
                s.token = Store.newId() + Store.newId();
                s.expires = now + store.tokenLifetime;
                store.sessions.put(s.token, s);
                return tokens(s, new JSONObject());
            }
            case "registerAppToken": {
                User u = store.users.get(b.optString("userID"));
                if (u == null || u.deleted || !u.orgId.equals(b.optString("organizationID"))) throw new Fail(1005, "user id does not exist");
                return tokens(newSession(u, c), new JSONObject().put("user", Store.longUser(u, u)));
            }
            case "updatePushIdentifierV2": {
                me(c);
                Session s = store.sessions.get(header(c, "token"));
                if (s != null) s.pushServiceID = b.optString("pushServiceID", null);
                return new JSONObject().put("pushServiceID", b.optString("pushServiceID", null));
            }
            case "logout": {
                User me = me(c);
                store.sessions.remove(token(c));
                me.lastSeen = now;
                return new JSONObject().put("userID", me.id);
            }
            case "disconnectSocket":
                return new JSONObject().put("userID", me(c).id);
            case "getUserActiveSessions": {
                User me = me(c);
                JSONArray list = new JSONArray();
                for (Session s : store.sessions.values()) if (s.userId.equals(me.id)) list.put(sessionJson(s));
                return new JSONObject().put("data", list);
            }
            case "terminateSession":
            case "terminateAllSessions": {
                User me = me(c);
                String current = token(c);
                for (Session s : new ArrayList<>(store.sessions.values())) {
                    boolean match = c.event.equals("terminateAllSessions") ? !s.token.equals(current)
                            : String.valueOf(s.created).equals(b.optString("timestamp")) && s.deviceId.equals(b.optString("deviceID"));
                    if (s.userId.equals(me.id) && match) {
                        store.sessions.remove(s.token);
                        push(Collections.singleton(me.id), "terminateSession", new JSONObject().put("timestamp", String.valueOf(s.created)), c);
                        transport.drop(s.token);
                    }
                }
                return new JSONObject();
            }
            // endregion

            // region sign-up and invitations
            case "getAuthenticationMethod": {
                String email = b.optString("email").trim().toLowerCase(Locale.ROOT);
                if (!email.contains("@")) throw new Fail(400, "invalid e-mail");
                Invite inv = null;
                for (Invite i : store.invites.values()) if (i.email.equals(email)) inv = i;
                if (inv == null) {
                    inv = new Invite();
                    inv.id = Store.newId();
                    inv.email = email;
                    store.invites.put(inv.id, inv);
                }
                if (b.has("name")) inv.name = b.optString("name");
                inv.key = code();
                inv.sent = now;
                User u = store.userByEmail(email, inv.orgId);
                return new JSONObject().put("authenticationMethod", new JSONObject().put("invitationID", inv.id)
                        .put("key", inv.key).put("type", u != null && !u.password.isEmpty() ? "password" : "invitation")
                        .put("isExpired", 0).put("verificationSentDate", Store.iso(inv.sent)));
            }
            case "resendInvitation": {
                Invite inv = store.invites.get(b.optString("invitationID"));
                if (inv == null) throw new Fail(501, "no such invitation");
                inv.key = code();
                inv.sent = now;
                return new JSONObject().put("invitationID", inv.id).put("verificationSentDate", Store.iso(now));
            }
            case "processInvite": {
                Invite inv = store.invites.get(b.optString("invitationID"));
                if (inv == null || !inv.key.equals(b.optString("validationCode"))) throw new Fail(1001, "invalid code");
                if (inv.personId == null) inv.personId = Store.newId();
                return new JSONObject().put("personID", inv.personId);
            }
            case "createInvitationUserV2": {
                Invite inv = invite(b.optString("personID"));
                User u = new User();
                u.id = Store.newId();
                u.orgId = inv.orgId == null ? "" : inv.orgId;
                u.name = b.optString("name", inv.name == null ? inv.email : inv.name);
                u.email = inv.email;
                u.password = "";
                u.firstLogin = true;
                u.updatedOn = now;
                store.users.put(u.id, u);
                return new JSONObject().put("_id", u.id);
            }
            case "syncOrganizationV2": {
                JSONObject form = b.optJSONObject("organization");
                if (form == null) {
                    Org o = store.org(me(c).orgId);
                    return new JSONObject().put("organizations", Store.orgJson(o));
                }
                invite(b.optString("personID"));
                String sub = form.optString("subdomain").trim().toLowerCase(Locale.ROOT);
                if (sub.isEmpty() || store.orgBySubdomain(sub) != null) throw new Fail(409, "team name is taken");
                Org o = new Org();
                o.id = Store.newId();
                o.name = form.optString("name", sub);
                o.subdomain = sub;
                o.adminUserID = b.optString("userID");
                o.updatedOn = now;
                o.settings = new JSONObject(store.orgs.get(0).settings.toString()).put("ON", o.name);
                o.notificationDefaults = store.orgs.get(0).notificationDefaults;
                store.orgs.add(o);
                return new JSONObject().put("organization", Store.orgJson(o));
            }
            case "acceptInvitationV2": {
                Invite inv = invite(b.optString("personID"));
                User u = store.users.get(b.optString("userID"));
                JSONObject form = b.optJSONObject("organization");
                String orgId = first(b, "organizationID");
                Org o = store.org(orgId != null ? orgId : form != null && first(form, "_id") != null ? form.optString("_id") : inv.orgId);
                if (u == null || o == null) throw new Fail(1005, "user or team does not exist");
                u.orgId = o.id;
                u.roleType = o.id.equals(inv.orgId) ? 2 : b.optInt("role", 1);
                u.updatedOn = now;
                store.invites.remove(inv.id);
                push(ids(store.orgUsers(o.id)), "contactUpdate", Store.longUser(u, null), c);
                return new JSONObject().put("userID", u.id).put("organizationID", o.id);
            }
            case "getOrganizationDomain":
                return new JSONObject().put("Success", store.orgBySubdomain(b.optString("OrganizationDomain")) != null);
            case "sendInvitationV2": {
                User me = me(c);
                JSONArray sent = new JSONArray(), people = b.optJSONArray("people");
                for (int i = 0; people != null && i < people.length(); i++) {
                    String email = people.getJSONObject(i).optString("email").trim().toLowerCase(Locale.ROOT);
                    if (!email.contains("@") || store.userByEmail(email, me.orgId) != null) continue;
                    Invite inv = new Invite();
                    inv.id = Store.newId();
                    inv.email = email;
                    inv.orgId = me.orgId;
                    inv.key = code();
                    inv.sent = now;
                    store.invites.put(inv.id, inv);
                    sent.put(new JSONObject().put("email", email).put("invitationID", inv.id));
                }
                return new JSONObject().put("invitations", sent);
            }
            // endregion

            // region team data, people, profile
            case "getUserBranding": {
                Org o = store.org(me(c).orgId);
                return new JSONObject().put("organization", new JSONObject().put("name", o.name).put("logoThumbnail", o.logo));
            }
            case "getOnboardingStatus":
            case "updateUserFirstLoginData": {
                User me = me(c);
                if (c.event.equals("updateUserFirstLoginData")) me.firstLogin = false;
                return new JSONObject().put("onboarding", me.firstLogin);
            }
            case "getTags": {
                Org o = store.org(me(c).orgId);
                JSONArray list = new JSONArray();
                for (int i = 0; i < o.tags.length(); i++) {
                    JSONObject t = o.tags.getJSONObject(i);
                    if (!b.has("type") || t.optInt("type") == b.optInt("type")) list.put(new JSONObject(t.toString()).put("organizationID", o.id));
                }
                return new JSONObject().put("data", list);
            }
            case "syncPeopleV2":
            case "user:send_contact_list": {
                User me = me(c);
                long since = Store.ms(b.opt("sinceDate"));
                JSONArray changed = new JSONArray(), deleted = new JSONArray();
                for (User u : store.orgUsers(me.orgId)) {
                    if (u.deleted) {
                        if (since > 0 && u.updatedOn > since) deleted.put(u.id);
                    } else if (since <= 0 || u.updatedOn > since) {
                        changed.put(Store.longUser(u, me));
                    }
                }
                JSONObject reply = new JSONObject().put("serverDate", Store.iso(now));
                return since <= 0 ? reply.put("users", changed) : reply.put("contacts", changed).put("deletedObjects", deleted);
            }
            case "user:get_user_details":
            case "contactUpdate":
            case "user:add_contact": {
                User me = me(c);
                JSONObject q = b.optJSONObject("contact") != null ? b.getJSONObject("contact") : b;
                for (User u : store.orgUsers(me.orgId)) {
                    if (u.id.equals(q.optString("userId")) || (!u.mNumber.isEmpty() && u.mNumber.equals(q.optString("mNumber")))) {
                        return new JSONObject().put("user", Store.longUser(u, me));
                    }
                }
                throw new Fail(1005, "user id does not exist");
            }
            case "user:block_user":
            case "user:unblock_user": {
                User me = me(c);
                User u = store.users.get(b.optString("userId"));
                if (u == null || u == me) throw new Fail(1005, "user id does not exist");
                if (c.event.endsWith(":block_user")) me.blocked.add(u.id);
                else me.blocked.remove(u.id);
                return new JSONObject().put("userId", u.id).put("isBlocked", me.blocked.contains(u.id));
            }
            case "updateProfileV2":
                return updateProfile(c);
            case "getUsersLastSeenV2": {
                User me = me(c);
                User u = store.users.get(b.optString("targetUserId"));
                if (u == null || !u.orgId.equals(me.orgId)) throw new Fail(1005, "user id does not exist");
                long seen = transport.online(u.id) ? now : u.lastSeen;
                return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("_id", u.id)
                        .put("lastSeen", u.lastSeenPrivacy == 1 ? Store.iso(seen) : null).put("isOnline", transport.online(u.id))));
            }
            case "updateContactUserV3": {
                User me = me(c);
                JSONObject d = b.optJSONObject("emitData");
                if (d != null) {
                    String target = d.optString("userTargetID");
                    if (d.optInt("IsFavoriteAdded") == 1) me.favorites.add(target);
                    else me.favorites.remove(target);
                    Group g = store.groups.get(target);
                    if (g != null) g.updatedOn = now;
                    else if (store.users.containsKey(target)) store.users.get(target).updatedOn = now;
                    // to every device of the user, the asking one included: the app stores the flag when this comes
                    push(Collections.singleton(me.id), "contactsFavoritesAdded", d, null);
                }
                return new JSONObject().put("favorites", Store.array(me.favorites));
            }
            case "getUserNotificationsV2": {
                User me = me(c);
                return new JSONObject().put("notificationSettings", me.notificationSettings != null ? me.notificationSettings
                        : store.org(me.orgId).notificationDefaults);
            }
            case "updateNotifications": {
                User me = me(c);
                if (b.optJSONObject("notificationSettings") == null) throw new Fail(400, "no notificationSettings");
                me.notificationSettings = b.getJSONObject("notificationSettings");
                return new JSONObject().put("notificationSettings", me.notificationSettings);
            }
            // endregion

            // region groups
            case "createGroupV3":
            case "createGroupV2": {
                User me = me(c);
                String id = b.optString("groupID", "").isEmpty() ? Store.newId() : b.optString("groupID");
                if (store.groups.containsKey(id)) throw new Fail(11000, "group exists");
                Group g = new Group();
                g.id = id;
                g.orgId = me.orgId;
                g.name = b.optString("groupName").trim();
                if (g.name.isEmpty()) throw new Fail(400, "no group name");
                g.adminUserID = me.id;
                g.isPublic = b.optBoolean("isPublic");
                g.createdOn = g.updatedOn = now;
                g.members.put(me.id, now);
                for (String m : members(b.optJSONArray("groupMembers"), me)) g.members.put(m, now);
                store.groups.put(g.id, g);
                if (!activities(c, me, g)) {
                    activity(c, me, g, 1, me.id, null);
                    for (String m : g.members.keySet()) if (!m.equals(me.id)) activity(c, me, g, 4, m, null);
                }
                groupPush(c, g, "groupCreated", store.groupAudience(g));
                return new JSONObject().put("groupID", g.id).put("group", store.longGroup(g, me));
            }
            case "getGroupDetailsV2":
                return new JSONObject().put("group", store.longGroup(group(c, me(c)), me(c)));
            case "getGroupActivityMessages": {
                User me = me(c);
                Group g = group(c, me);
                JSONArray list = new JSONArray();
                for (JSONObject m : store.chat(me, g.id, true)) if (m.optInt("cT") == 6) list.put(store.longMessage(m));
                return new JSONObject().put("messages", list);
            }
            case "getUserGroupsV2":
            case "getGroupUpdatesV2": {
                User me = me(c);
                long since = Store.ms(b.opt("sinceDate"));
                JSONArray list = new JSONArray(), gone = new JSONArray();
                for (Group g : store.groups.values()) {
                    if (store.canSee(me, g) && !g.deleted && g.updatedOn > since) list.put(store.longGroup(g, me));
                }
                for (String id : Store.ids(b.optJSONArray("existingObjects"))) {
                    if (!store.canSee(me, store.groups.get(id)) || store.groups.get(id).deleted) gone.put(id);
                }
                return new JSONObject().put("groups", list).put("deletedObjects", gone).put("serverDate", Store.iso(now));
            }
            case "addMembersToGroupV2":
            case "removeMembersFromGroupV2":
            case "updateGroupV3":
            case "resignFromGroupV2": {
                User me = me(c);
                Group g = group(c, me);
                List<String> added = c.event.equals("addMembersToGroupV2") ? members(b.optJSONArray("groupMembers"), me)
                        : members(b.optJSONArray("memberAdded"), me);
                List<String> removed = c.event.equals("removeMembersFromGroupV2") ? Store.ids(b.optJSONArray("groupMembers"))
                        : c.event.equals("resignFromGroupV2") ? Collections.singletonList(me.id) : Store.ids(b.optJSONArray("memberDeleted"));
                // a member of the team may add itself to a public group (its Join)
                boolean joins = g.isPublic && added.equals(Collections.singletonList(me.id));
                if (!c.event.equals("resignFromGroupV2") && !joins && !g.members.containsKey(me.id)) throw new Fail(403, "not a member");
                Set<String> before = store.groupAudience(g);
                boolean given = activities(c, me, g);
                for (String id : added) {
                    if (g.members.containsKey(id)) continue;
                    g.members.put(id, now);
                    if (store.users.containsKey(id)) store.users.get(id).leftGroups.remove(g.id);
                    if (!given) activity(c, me, g, 4, id, null);
                }
                for (String id : removed) {
                    if (g.members.remove(id) == null) continue;
                    if (store.users.containsKey(id)) store.users.get(id).leftGroups.put(g.id, now);
                    if (!given) activity(c, me, g, 5, id, null);
                }
                if (!g.members.containsKey(g.adminUserID) && !g.members.isEmpty()) {
                    g.adminUserID = g.members.keySet().iterator().next();
                }
                g.updatedOn = now;
                before.addAll(store.groupAudience(g));
                // who was removed hears it from the activity that names them (the app leaves the group's screens on it)
                if (added.isEmpty()) before.removeAll(removed);
                groupPush(c, g, added.isEmpty() ? "groupUserRemoved" : "groupUserAdded", before);
                JSONArray list = new JSONArray();
                for (String id : added) list.put(new JSONObject().put("userId", id).put("dateJoined", Store.iso(now)).put("isDelete", false));
                return new JSONObject().put("groupID", g.id).put("groupMembers", list).put("group", store.longGroup(g, me));
            }
            case "removeGroupV2": {
                User me = me(c);
                Group g = group(c, me);
                if (!me.id.equals(g.adminUserID)) throw new Fail(403, "only the group's admin may delete it");
                g.deleted = true;
                g.updatedOn = now;
                push(store.groupAudience(g), "groupDeleted", new JSONObject().put("groupID", g.id), c);
                return new JSONObject().put("groupID", g.id);
            }
            case "updateGroupV2": {
                User me = me(c);
                Group g = group(c, me);
                if (!g.members.containsKey(me.id)) throw new Fail(403, "not a member");
                boolean given = activities(c, me, g);
                if (b.has("groupName")) {
                    g.name = b.optString("groupName");
                    if (!given) activity(c, me, g, 3, null, new JSONObject().put("groupName", g.name));
                }
                if (b.has("groupProfileImage")) {
                    g.profileImage = b.optString("groupProfileImage");
                    g.profileThumb = thumb(b.optString("groupProfileThumb"), g.profileImage, me);
                    g.imageUpdateDate = now;
                    if (!given) activity(c, me, g, 2, null, new JSONObject().put("groupProfileImage", g.profileImage));
                }
                g.updatedOn = now;
                groupPush(c, g, "groupUpdated", store.groupAudience(g));
                return new JSONObject().put("groupID", g.id).put("imageUpdateDate", Store.iso(now)).put("group", store.longGroup(g, me));
            }
            case "transferOwnerShipV2": {
                User me = me(c);
                Group g = group(c, me);
                String admin = b.optString("newAdminUserID");
                if (!me.id.equals(g.adminUserID) || !g.members.containsKey(admin)) throw new Fail(403, "ownership not transferred");
                g.adminUserID = admin;
                g.updatedOn = now;
                if (!activities(c, me, g)) activity(c, me, g, 6, admin, null);
                push(store.groupAudience(g), "ownershipTransfer", new JSONObject().put("groupID", g.id).put("newAdminUserID", admin), c);
                return new JSONObject().put("groupID", g.id).put("adminUserID", admin);
            }
            case "resetGroupUnreadCount":
            case "uuc":
            case "updateUnreadCount": {
                User me = me(c);
                String target = b.optString("targetID", b.optString("groupID"));
                boolean group = b.optInt("targetType", c.event.equals("resetGroupUnreadCount") ? 2 : 1) == 2;
                me.lastRead.put(target, now);
                Set<String> to = new LinkedHashSet<>(Collections.singleton(me.id));
                if (!group) {
                    to.add(target);
                    for (JSONObject m : store.chat(me, target, false)) {
                        if (target.equals(m.optString("sUID")) && !m.has("rDt")) m.put("rDt", Store.iso(now)).put("_mod", now);
                    }
                }
                push(to, "uuc", new JSONObject().put("userId", me.id).put("targetID", target).put("targetType", group ? 2 : 1), c);
                return new JSONObject().put("targetID", target).put("messageCount", 0);
            }
            // endregion

            // region messages
            case "sendNewChatMessageV2": {
                User me = me(c);
                JSONArray many = b.optJSONArray("messages");
                if (many == null) return new JSONObject().put("message", send(c, me, b));
                JSONArray list = new JSONArray();
                for (int i = 0; i < many.length(); i++) list.put(send(c, me, many.getJSONObject(i)));
                return new JSONObject().put("messages", list);
            }
            case "syncMobileV6":
                return store.bulk(me(c), -1);
            case "gcmV2": {
                User me = me(c);
                JSONObject reply = store.bulk(me, Math.max(0, Store.ms(b.opt("sinceDate"))));
                JSONArray urls = new JSONArray().put(new JSONObject().put("0", 11).put("1", c.base));
                JSONArray versions = new JSONArray();
                JSONArray integrations = store.org(me.orgId).integrations;
                JSONArray known = b.optJSONArray("appVer");
                for (int i = 0; known != null && i < integrations.length(); i++) {
                    JSONObject in = integrations.getJSONObject(i);
                    for (int k = 0; k < known.length(); k++) {
                        JSONObject v = known.optJSONObject(k);
                        if (v != null && in.optString("integrationID").equals(v.optString("intID")) && v.optInt("ver") != in.optInt("ver")) {
                            versions.put(new JSONObject().put("0", 1).put("1", v.optString("intID")).put("ver", in.optInt("ver")));
                        }
                    }
                }
                return reply.putOpt("cVer", store.requiredAppVersion).put("H", urls).put("J", versions).put("C", me.enabledLog).put("D", me.canSendLog)
                        .put("E", store.org(me.orgId).updatedOn > Store.ms(b.opt("sinceDate")));
            }
            case "getChatMessagesV3": {
                User me = me(c);
                String target = b.optString("targetID");
                boolean group = b.optInt("targetType", 1) == 2;
                JSONObject entry;
                if (group) {
                    Group g = store.groups.get(target);
                    if (!store.canSee(me, g)) throw new Fail(403, "not a member");
                    entry = Store.shortGroup(g, me);
                } else {
                    User u = store.users.get(target);
                    if (u == null || !u.orgId.equals(me.orgId)) throw new Fail(1005, "user id does not exist");
                    entry = Store.shortUser(u, me);
                }
                List<JSONObject> chat = store.chat(me, target, group);
                JSONArray page = new JSONArray();
                int start = Math.max(0, b.optInt("start")), end = Math.min(chat.size(), b.optInt("end", start + 500));
                for (int i = start; i < end; i++) page.put(Store.shortMessage(chat.get(chat.size() - 1 - i)));
                entry.put("g", store.unread(me, chat)).put("m", page);
                return new JSONObject().put(group ? "F" : "G", new JSONArray().put(entry));
            }
            case "getChatMessagesV5": {
                User me = me(c);
                JSONArray people = new JSONArray(), groupList = new JSONArray();
                for (User u : store.orgUsers(me.orgId)) {
                    if (u == me) continue;
                    JSONArray list = new JSONArray();
                    for (JSONObject m : store.chat(me, u.id, false)) list.put(store.longMessage(m));
                    people.put(new JSONObject().put("personID", u.id).put("adminUserID", me.id).put("chatMessages", list));
                }
                for (Group g : store.groups.values()) {
                    if (!store.canSee(me, g) || g.deleted) continue;
                    JSONArray list = new JSONArray();
                    for (JSONObject m : store.chat(me, g.id, true)) list.put(store.longMessage(m));
                    groupList.put(store.longGroup(g, me).put("chatMessages", list));
                }
                return new JSONObject().put("serverDate", Store.iso(now)).put("people", people).put("groups", groupList)
                        .put("integartionUrls", new JSONArray().put(new JSONObject().put("contentType", 11).put("url", c.base)));
            }
            case "getMessageDetailsByID": {
                User me = me(c);
                JSONObject m = store.messageById.get(b.optString("messageID"));
                if (m == null || !store.visible(m, me)) throw new Fail(501, "record not found");
                return new JSONObject().put("message", store.longMessage(m));
            }
            case "getOrganizationContentTypeMessagesV2": {
                User me = me(c);
                JSONArray list = new JSONArray();
                for (JSONObject m : store.messages) {
                    if (store.visible(m, me) && m.optInt("cT") == b.optInt("contentType")) list.put(store.longMessage(m));
                }
                return new JSONObject().put("data", list);
            }
            case "messageStatusUpdateV4":
            case "messageStatusUpdateV2":
            case "messageStatusUpdate":
            case "messageDelivered":
            case "messageRead": {
                User me = me(c);
                Object data = b.opt("emitData");
                JSONArray items = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data instanceof JSONObject ? data : b);
                JSONArray done = new JSONArray();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    JSONObject m = item == null ? null : store.messageById.get(item.optString("messageID", item.optString("mID")));
                    if (m == null || !store.visible(m, me) || me.id.equals(m.optString("sUID"))) continue;
                    String delivered = item.optString("deliveredDate", item.optString("dDate", ""));
                    String read = item.optString("readDate", item.optString("rDate", ""));
                    if (!delivered.isEmpty() && !m.has("dDt")) m.put("dDt", delivered);
                    if (!read.isEmpty() && !m.has("rDt")) m.put("rDt", read);
                    if (!m.has("dDt") && m.has("rDt")) m.put("dDt", m.get("rDt"));
                    m.put("_mod", now);
                    JSONObject status = new JSONObject().put("messageID", m.getString("a")).put("senderUserID", m.optString("sUID"))
                            .put("targetID", m.optString("tID")).put("targetType", m.optInt("tT", 1))
                            .put("deliveredDate", m.opt("dDt")).put("readDate", m.opt("rDt")).put("messageScore", m.optLong("mScore"));
                    if (m.optInt("tT", 1) == 1) push(Arrays.asList(m.optString("sUID"), me.id), "messageStatusUpdate", status, c);
                    done.put(new JSONObject().put("messageID", m.getString("a")).put("messageScore", m.optLong("mScore")));
                }
                return new JSONObject().put("messages", done);
            }
            case "setTypingStatusV2": {
                User me = me(c);
                String target = b.optString("targetID");
                boolean group = b.optInt("targetType", 1) == 2;
                Collection<String> to = group ? (store.canSee(me, store.groups.get(target)) ? store.groupAudience(store.groups.get(target))
                        : Collections.<String>emptySet()) : Collections.singleton(target);
                JSONObject status = new JSONObject().put("userId", me.id).put("senderUserID", me.id).put("targetID", target)
                        .put("targetType", group ? 2 : 1).put("typingStatus", b.optBoolean("typingStatus"));
                List<String> others = new ArrayList<>(to);
                others.remove(me.id);
                push(others, "typingStatusUpdate", status, c);
                return new JSONObject().put("typingStatus", b.optBoolean("typingStatus"));
            }
            case "messageUpdateV2": {
                User me = me(c);
                JSONObject d = b.optJSONObject("emitData");
                JSONObject m = store.messageById.get(b.optString("messageID", d == null ? "" : d.optString("messageID")));
                if (m == null || !store.visible(m, me) || d == null) throw new Fail(501, "record not found");
                if ("messageNoteUpdate".equals(d.optString("serverEvent"))) {
                    m.put("m", d.optString("m", d.optString("messageText"))).put("uBy", me.id).put("uOn", Store.iso(now));
                } else if (d.has("actionTypeID")) {
                    m.put("aRAct", d.optInt("actionTypeID"));
                    Store.action(m, d, me.id);
                }
                m.put("_mod", now);
                d.put("userId", d.optString("userId", me.id));
                b.put("emitUsers", new JSONArray(store.recipients(m)));
                relay(c, me);
                return new JSONObject().put("messages", d);
            }
            case "sendMessageByOtherTransmission": {
                User me = me(c);
                int n = 0;
                for (String id : Store.ids(b.optJSONArray("messageIDs"))) {
                    JSONObject m = store.messageById.get(id);
                    if (m != null && store.visible(m, me)) {
                        m.put("sTMT", b.optInt("transmissionMediumType")).put("_mod", now);
                        n++;
                    }
                }
                return new JSONObject().put("count", n);
            }
            case "search": {
                User me = me(c);
                String text = b.optString("searchText").toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (JSONObject m : store.messages) {
                    if (!text.isEmpty() && store.visible(m, me) && m.optString("m").toLowerCase(Locale.ROOT).contains(text)) found.put(store.longMessage(m));
                }
                return new JSONObject().put("data", found);
            }
            case "getSearchKeys": {
                User me = me(c);
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> e : me.searchKeys.entrySet()) {
                    list.put(new JSONObject().put("searchKey", e.getKey()).put("searchKeyScore", String.valueOf(e.getValue())));
                }
                return new JSONObject().put("data", list);
            }
            case "saveSearchKeys": {
                User me = me(c);
                String key = b.optString("searchKey").trim();
                if (key.isEmpty()) throw new Fail(400, "no searchKey");
                me.searchKeys.put(key, me.searchKeys.containsKey(key) ? me.searchKeys.get(key) + 1 : 1);
                b.put("emitUsers", new JSONArray().put(me.id));
                b.put("emitData", new JSONObject().put("serverEvent", "saveSearchKeys").put("searchKey", key)
                        .put("searchKeyScore", String.valueOf(me.searchKeys.get(key))));
                relay(c, me);
                return new JSONObject().put("searchKey", key).put("searchKeyScore", String.valueOf(me.searchKeys.get(key)));
            }
            // endregion

            // region integrations, logs, feedback
            case "syncUserIntegrations": {
                JSONArray all = store.org(me(c).orgId).integrations, list = new JSONArray(), deleted = new JSONArray();
                Set<String> ids = new LinkedHashSet<>();
                for (int i = 0; i < all.length(); i++) {
                    JSONObject in = new JSONObject(all.getJSONObject(i).toString());
                    in.remove("commands");
                    in.remove("projects");
                    in.remove("files");
                    ids.add(in.optString("integrationID"));
                    list.put(in);
                }
                for (String id : Store.ids(b.optJSONArray("existingIntegrationIDs"))) if (!ids.contains(id)) deleted.put(id);
                return new JSONObject().put("userIntegrations", list).put("deletedIntegrations", deleted);
            }
            case "syncUserIntegrationCommands": {
                JSONArray list = new JSONArray();
                List<String> wanted = Store.ids(b.optJSONArray("integrationIDs"));
                // one entry per integration with its commands, as the bundled commands.json has them
                for (JSONObject in : integrations(me(c))) {
                    JSONArray cmds = in.optJSONArray("commands"), out = new JSONArray();
                    if (!wanted.contains(in.optString("integrationID"))) continue;
                    for (int k = 0; cmds != null && k < cmds.length(); k++) {
                        JSONObject cmd = cmds.getJSONObject(k);
                        out.put(new JSONObject().put("displayName", cmd.optString("dNm"))
                                .put("command", cmd.optString("cmd")).put("fullCommand", cmd.optString("fCmd"))
                                .put("position", cmd.optInt("order")).put("priority", cmd.optInt("order")).put("redirectURL", cmd.optString("url"))
                                .put("searchField", cmd.optString("searchField")).put("defaultField", cmd.optString("defaultField"))
                                .put("isDatabaseCall", cmd.optInt("isDatabaseCall")).put("params", cmd.optJSONArray("params")));
                    }
                    list.put(new JSONObject().put("integrationID", in.optString("integrationID")).put("name", in.optString("name"))
                            .put("label", in.optString("label")).put("sort", in.optInt("sort")).put("ver", in.optInt("ver")).put("commands", out));
                }
                return new JSONObject().put("integrationCommands", list);
            }
            case "getUserMyBeepsIntegrationsV2Rest": {
                User me = me(c);
                JSONArray list = new JSONArray();
                for (JSONObject in : integrations(me)) {
                    if (!in.optBoolean("app", true)) continue; // a bot, not a web app
                    JSONObject copy = new JSONObject(in.toString());
                    copy.put("_id", copy.optString("integrationID"));
                    copy.remove("projects");
                    copy.remove("files");
                    JSONArray cmds = copy.optJSONArray("commands");
                    for (int k = 0; cmds != null && k < cmds.length(); k++) {
                        JSONObject cmd = cmds.getJSONObject(k);
                        if (me.appsTokens.has("badge:" + copy.optString("integrationID") + cmd.optString("cmd"))) cmd.put("bCnt", 0);
                        // a web app's page lives on this server
                        if (cmd.optString("url").startsWith("/")) cmd.put("url", c.base + cmd.optString("url"));
                    }
                    list.put(copy);
                }
                return new JSONObject().put("data", list)
                        .put("integartionUrls", new JSONArray().put(new JSONObject().put("contentType", 11).put("url", c.base)));
            }
            case "getUserIntegrationProjects": {
                for (JSONObject in : integrations(me(c))) {
                    if (in.optString("integrationID").equals(b.optString("integrationID"))) {
                        return new JSONObject().put("Data", in.optJSONArray("projects") == null ? new JSONArray() : in.getJSONArray("projects"));
                    }
                }
                throw new Fail(1001, "no such integration");
            }
            case "resetIntegrationCommandBadge": {
                User me = me(c);
                me.appsTokens.put("badge:" + b.optString("intID") + b.optString("cNm"), now);
                b.put("emitUsers", new JSONArray().put(me.id));
                b.put("emitData", new JSONObject().put("serverEvent", "resetIntegrationCommandBadge").put("intID", b.optString("intID"))
                        .put("cNm", b.optString("cNm")).put("uID", me.id).put("bCnt", 0));
                relay(c, me);
                return new JSONObject().put("intID", b.optString("intID")).put("cNm", b.optString("cNm")).put("bCnt", 0);
            }
            case "setAppsToken": {
                // only the pair last issued for that integration becomes its apps token
                User me = me(c);
                JSONObject issued = me.appsTokens.optJSONObject("issued:" + b.optString("integrationID"));
                if (issued == null || !issued.optString("tK").equals(b.optString("appsToken"))
                        || !issued.optString("sK").equals(b.optString("appsSecretKey"))) throw new Fail(1001, "not an apps token of this integration");
                me.appsTokens.put(b.optString("integrationID"), issued);
                return new JSONObject().put("integrationID", b.optString("integrationID"));
            }
            case "getAuthTokenSecretKeyV2": {
                User u = store.users.get(b.optString("uID"));
                if (u == null || !u.orgId.equals(b.optString("orgID"))) throw new Fail(1005, "user id does not exist");
                for (JSONObject in : integrations(u)) {
                    if (!in.optString("integrationID").equals(b.optString("intID"))) continue;
                    JSONObject pair = new JSONObject().put("tK", Store.newId() + Store.newId()).put("sK", Store.newId());
                    u.appsTokens.put("issued:" + b.optString("intID"), new JSONObject(pair.toString()).put("cmdN", b.optString("cmdN")));
                    return pair;
                }
                throw new Fail(1001, "no such integration");
            }
            case "api/getFileMobileDetails": {
                User u = store.users.get(b.optString("userID"));
                JSONArray list = new JSONArray();
                List<String> wanted = Store.ids(b.optJSONArray("arrIntID"));
                for (JSONObject in : u == null ? Collections.<JSONObject>emptyList() : integrations(u)) {
                    JSONArray files = in.optJSONArray("files");
                    for (int k = 0; files != null && wanted.contains(in.optString("integrationID")) && k < files.length(); k++) {
                        String id = files.getString(k);
                        if (store.files.containsKey(id)) {
                            list.put(new JSONObject().put("fNm", store.files.get(id).name).put("fUrl", c.base + "/download?mediaID=" + id));
                        }
                    }
                }
                return new JSONObject().put("filesList", list);
            }
            case "putLogs":
            case "SaveClickAnalysis":
            case "sendUserFeedback": {
                Object records = b.opt(c.event.equals("putLogs") ? "ed" : c.event.equals("SaveClickAnalysis") ? "emitData" : "comment");
                if (records == null) throw new Fail(400, "nothing to store");
                store.logs.add(new JSONObject().put("event", c.event).put("at", Store.iso(now)).put("data", records));
                while (store.logs.size() > 1000) store.logs.remove(0);
                return new JSONObject().put("stored", records instanceof JSONArray ? ((JSONArray) records).length() : 1);
            }
            // endregion
            default:
                throw new Fail(404, "unknown event " + c.event);
        }
    }

    // region files (POST /upload and the drive variants, GET /download, GET /images/...)

    JSONObject upload(Map<String, String> headers, byte[] data, String contentType) {
        synchronized (store) {
            try {
                Session s = store.sessions.get(headers.get("token"));
                if (s == null || s.expires < System.currentTimeMillis()) return error(1101, "invalid or expired token");
                if (contentType != null && contentType.startsWith("multipart/form-data")) data = firstPart(data, contentType);
                FileRec f = new FileRec();
                f.id = headers.containsKey("key") && !headers.get("key").isEmpty() ? headers.get("key") : Store.newId();
                f.name = headers.containsKey("filename") ? headers.get("filename") : f.id;
                f.type = headers.containsKey("contenttype") && !headers.get("contenttype").equals("application/octet-stream")
                        ? headers.get("contenttype") : sniff(data, f.name);
                f.uploadedBy = s.userId;
                f.orgId = store.users.get(s.userId).orgId;
                f.uploaded = System.currentTimeMillis();
                f.data = data;
                store.files.put(f.id, f);
                return new JSONObject().put("statusCode", 0).put("mediaID", f.id).put("imageUpdateDate", Store.iso(f.uploaded))
                        .put("size", data.length);
            } catch (JSONException e) {
                return error(500, e.toString());
            }
        }
    }

    /** The _search answer for the user of the token header: what that user may see; 1101 for an unknown token. */
    JSONObject search(Map<String, String> headers, JSONObject body, int size) throws JSONException {
        synchronized (store) {
            try {
                return Search.search(store, me(new Call("_search", body, headers, null, null, null, null)), body, size);
            } catch (Fail f) {
                return error(f.code, f.getMessage());
            }
        }
    }

    /** A stored file for a download (token required) or a thumbnail (/images/..., no token). */
    FileRec file(String id, String token, boolean needToken) {
        synchronized (store) {
            if (needToken && !store.sessions.containsKey(token)) return null;
            return id == null ? null : store.files.get(id);
        }
    }

    private static byte[] firstPart(byte[] data, String contentType) {
        String boundary = "--" + contentType.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int start = text.indexOf("\r\n\r\n", text.indexOf(boundary));
        int end = text.indexOf("\r\n" + boundary, start + 4);
        return start < 0 || end < 0 ? data : Arrays.copyOfRange(data, start + 4, end);
    }

    private static String sniff(byte[] d, String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') return "image/png";
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8) return "image/jpeg";
        if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') return "image/gif";
        if (d.length > 3 && d[0] == '%' && d[1] == 'P' && d[2] == 'D' && d[3] == 'F') return "application/pdf";
        return lower.endsWith(".txt") ? "text/plain" : lower.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
    }

    // endregion

    // region helpers

    /** The calling user: by the REST token header, the body's token or the socket's user. 1101 when the token is unknown or expired. */
    private User me(Call c) {
        String token = token(c);
        User u;
        if (!token.isEmpty()) {
            Session s = store.sessions.get(token);
            if (s == null || s.expires < System.currentTimeMillis()) throw new Fail(1101, "invalid or expired token");
            u = store.users.get(s.userId);
        } else {
            u = c.socketUser == null ? null : store.users.get(c.socketUser);
        }
        if (u == null || u.deleted) throw new Fail(1101, "invalid or expired token");
        c.user = u.id;
        return u;
    }

    private static String token(Call c) {
        String t = header(c, "token");
        return t.isEmpty() ? c.body.optString("token", c.body.optString("tk", "")) : t;
    }

    private static String header(Call c, String name) {
        String v = c.headers.get(name);
        return v == null ? "" : v;
    }

    private Session newSession(User u, Call c) {
        Session s = new Session();
        s.token = Store.newId() + Store.newId();
        s.secretKey = Store.newId();
        s.refreshToken = Store.newId();
        s.userId = u.id;
        s.deviceId = header(c, "deviceid").isEmpty() ? c.body.optString("deviceID", c.body.optString("deviceId", "")) : header(c, "deviceid");
        s.deviceName = header(c, "devicename");
        s.deviceType = header(c, "devicetype").isEmpty() ? "2" : header(c, "devicetype");
        s.ip = header(c, "ip").isEmpty() ? c.ip : header(c, "ip");
        s.created = System.currentTimeMillis();
        s.expires = s.created + store.tokenLifetime;
        for (Session old : new ArrayList<>(store.sessions.values())) {
            if (old.userId.equals(u.id) && !s.deviceId.isEmpty() && s.deviceId.equals(old.deviceId)) store.sessions.remove(old.token);
        }
        store.sessions.put(s.token, s);
        try {
            push(Collections.singleton(u.id), "addSession", sessionJson(s), null);
        } catch (JSONException ignored) {
        }
        return s;
    }

    private static JSONObject tokens(Session s, JSONObject reply) throws JSONException {
        return reply.put("serverDate", Store.iso(System.currentTimeMillis())).put("token", s.token).put("secretKey", s.secretKey)
                .put("tokenData", new JSONObject().put("token", s.token).put("secretKey", s.secretKey)
                        .put("refreshToken", s.refreshToken).put("expiresAt", Store.iso(s.expires)));
    }

    private JSONObject sessionJson(Session s) throws JSONException {
        return new JSONObject().put("timestamp", String.valueOf(s.created)).put("userID", s.userId)
                .put("organizationID", store.users.get(s.userId).orgId).put("deviceName", s.deviceName)
                .put("deviceType", s.deviceType).put("IP", s.ip).put("deviceID", s.deviceId).put("country", "");
    }

    private Invite invite(String personId) {
        for (Invite i : store.invites.values()) if (personId.equals(i.personId)) return i;
        throw new Fail(1001, "no such invitation");
    }

    private String code() {
        return String.valueOf(100000 + random.nextInt(900000));
    }

    private Group group(Call c, User me) {
        Group g = store.groups.get(c.body.optString("groupID"));
        if (g == null || g.deleted || !g.orgId.equals(me.orgId)) throw new Fail(501, "group not found");
        return g;
    }

    /** The team's members among the given ids (a public group may list everyone). */
    private List<String> members(JSONArray list, User me) {
        List<String> ids = new ArrayList<>();
        for (String id : Store.ids(list)) {
            User u = store.users.get(id);
            if (u != null && !u.deleted && u.orgId.equals(me.orgId)) ids.add(id);
        }
        return ids;
    }

    private List<JSONObject> integrations(User u) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = store.org(u.orgId).integrations;
        for (int i = 0; i < all.length(); i++) list.add(all.getJSONObject(i));
        return list;
    }

    private static List<String> ids(List<User> users) {
        List<String> list = new ArrayList<>();
        for (User u : users) list.add(u.id);
        return list;
    }

    private JSONObject updateProfile(Call c) throws JSONException {
        JSONObject b = c.body;
        long now = System.currentTimeMillis();
        boolean signUp = b.optInt("isSignUp") == 1;
        User me;
        if (signUp) {
            me = store.users.get(b.optString("userID"));
            if (me == null || store.org(me.orgId) == null || !me.password.isEmpty()) throw new Fail(1005, "user id does not exist");
            me.password = b.optString("password");
            me.mNumber = b.optString("phonenumber", me.mNumber);
        } else {
            me = me(c);
        }
        if (b.has("name")) me.name = b.optString("name");
        if (b.has("status")) me.status = b.optString("status");
        if (b.has("lastSeenPrivacy")) me.lastSeenPrivacy = b.optInt("lastSeenPrivacy");
        for (int i = 0; b.optJSONArray("fieldTags") != null && i < b.getJSONArray("fieldTags").length(); i++) {
            // the app sends the changed tags only: each replaces the user's tag of its tagID
            JSONObject tag = b.getJSONArray("fieldTags").getJSONObject(i);
            for (int k = 0; k < me.fieldTags.length(); k++) {
                if (me.fieldTags.getJSONObject(k).optString("tagID").equals(tag.optString("tagID"))) me.fieldTags.remove(k--);
            }
            me.fieldTags.put(tag);
        }
        JSONObject user = b.optJSONObject("user");
        if (user != null && user.has("email")) {
            String email = user.optString("email").trim().toLowerCase(Locale.ROOT);
            if (!email.contains("@") || (store.userByEmail(email, me.orgId) != null && store.userByEmail(email, me.orgId) != me)) {
                throw new Fail(409, "e-mail in use");
            }
            me.email = email;
        }
        if (b.has("photoID")) {
            me.photoID = b.optString("photoID");
            me.thumb = thumb(b.optString("profileThumb"), me.photoID, me);
        }
        me.updatedOn = now;
        push(ids(store.orgUsers(me.orgId)), "contactUpdate", new JSONObject().put("user", Store.longUser(me, null)), c);
        if (!signUp) return new JSONObject().put("user", Store.longUser(me, me)).put("fieldTags", me.fieldTags);
        JSONObject reply = Store.longUser(me, me);
        reply.put("organization", Store.orgJson(store.org(me.orgId)));
        return tokens(newSession(me, c), reply);
    }

    /** A thumbnail sent as base64 is stored as its own file; the key of that file, else of the image. */
    private String thumb(String base64, String imageKey, User me) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64.replaceFirst("^data:[^,]*,", ""));
            if (data.length == 0) return imageKey;
            FileRec f = new FileRec();
            f.id = "thumb-" + imageKey;
            f.name = f.id + ".png";
            f.type = sniff(data, f.name);
            f.uploadedBy = me.id;
            f.orgId = me.orgId;
            f.uploaded = System.currentTimeMillis();
            f.data = data;
            store.files.put(f.id, f);
            return f.id;
        } catch (IllegalArgumentException e) {
            return imageKey;
        }
    }

    /**
     * Stores one sent message (short or long keys) and pushes it as "newChatMessages" to the other
     * recipients; a known message id is answered with code 11000 and the stored message as "op".
     */
    private JSONObject send(Call c, User me, JSONObject in) throws JSONException {
        long now = System.currentTimeMillis();
        String id = first(in, "mID", "messageID", "a");
        if (id == null) throw new Fail(400, "no message id");
        JSONObject known = store.messageById.get(id);
        if (known != null) {
            JSONObject op = store.longMessage(known);
            throw new Fail(11000, "duplicate message", new JSONObject().put("code", 11000).put("op", op));
        }
        String target = first(in, "tID", "targetID");
        int chatType = in.has("tT") ? in.optInt("tT") : in.optInt("targetType", 1);
        if (chatType == 2 ? !store.canSee(me, store.groups.get(target)) || !store.groups.get(target).members.containsKey(me.id)
                : target == null || !store.users.containsKey(target) || !store.users.get(target).orgId.equals(me.orgId)) {
            throw new Fail(1005, "no such chat");
        }
        if (chatType == 1 && store.users.get(target).blocked.contains(me.id)) throw new Fail(403, "blocked");
        JSONObject m = new JSONObject().put("a", id).put("sUID", me.id).put("tID", target).put("tT", chatType)
                .put("cT", in.has("cT") ? in.optInt("cT") : in.optInt("contentType")).put("oID", me.orgId)
                .put("cD", first(in, "cD", "createdDate") == null ? Store.iso(now) : first(in, "cD", "createdDate"))
                .put("srDt", Store.iso(now)).put("mScore", now);
        String text = first(in, "m", "messageText", "message");
        if (text != null) m.put("m", text);
        Object mentions = in.opt("mentions");
        if (mentions instanceof JSONArray) m.put("mentions", mentions);
        for (String[] k : new String[][]{{"sTMT", "sourceTransmissionMediumType"}, {"mAMKey", "mapAppMessageKey"}, {"iID", "integrationID"},
                {"aTID", "actionTypeID"}}) {
            if (first(in, k) != null) m.put(k[0], in.opt(in.has(k[0]) ? k[0] : k[1]));
        }
        String mediaId = in.optString("mediaID", "");
        if (!mediaId.isEmpty()) {
            FileRec f = store.files.get(mediaId);
            if (f == null) throw new Fail(501, "media not uploaded");
            m.put("mMD", Store.media(f));
        }
        store.add(m, now);
        push(store.recipients(m), "newChatMessages", store.longMessage(m), c);
        return store.longMessage(m);
    }

    private static String first(JSONObject o, String... keys) {
        for (String k : keys) {
            Object v = o.opt(k);
            if (v != null && v != JSONObject.NULL && !v.toString().isEmpty()) return v.toString();
        }
        return null;
    }

    /** Stores the group activities the app sent ("emitActivity") and pushes them; false when there were none. */
    private boolean activities(Call c, User me, Group g) throws JSONException {
        JSONArray list = c.body.optJSONArray("emitActivity");
        if (list == null || list.length() == 0) return false;
        for (int i = 0; i < list.length(); i++) {
            JSONObject a = list.getJSONObject(i);
            JSONObject meta = a.optJSONObject("activityMetaData");
            if (meta == null || store.messageById.containsKey(a.optString("messageID"))) continue;
            JSONObject extra = new JSONObject();
            for (String k : new String[]{"groupName", "groupProfileImage", "isPublic"}) if (meta.has(k)) extra.put(k, meta.get(k));
            activity(c, me, g, meta.optInt("activityType"), meta.optString("affectedUserID", null), extra)
                    .put("a", a.optString("messageID", Store.newId()));
        }
        return true;
    }

    /** Stores one group activity (type 6 message) with its readable text; returns it for its id. */
    private JSONObject activity(Call c, User me, Group g, int type, String affected, JSONObject extra) throws JSONException {
        long now = System.currentTimeMillis();
        User other = affected == null ? null : store.users.get(affected);
        String who = other == null ? "" : other.name;
        String[] texts = {"", me.name + " created the group " + g.name, me.name + " changed the group photo",
                me.name + " renamed the group to " + g.name, me.name + " added " + who,
                me == other ? me.name + " left" : me.name + " removed " + who, me.name + " made " + who + " the admin"};
        JSONObject meta = extra == null ? new JSONObject() : extra;
        meta.put("0", type);
        if (affected != null) meta.put("2", affected);
        final JSONObject m = new JSONObject().put("a", Store.newId()).put("sUID", me.id).put("tID", g.id).put("tT", 2).put("cT", 6)
                .put("oID", g.orgId).put("m", type > 0 && type < texts.length ? texts[type] : "").put("cD", Store.iso(now))
                .put("srDt", Store.iso(now)).put("mScore", now).put("aMD", meta);
        pending.add(new Runnable() {
            @Override
            public void run() {
                try {
                    store.add(m, System.currentTimeMillis());
                    Set<String> to = store.groupAudience(store.groups.get(m.getString("tID")));
                    if (m.getJSONObject("aMD").has("2")) to.add(m.getJSONObject("aMD").getString("2"));
                    // the group's first activity goes to the creator's own connection too: it puts the group on Recent
                    push(to, "newChatMessages", store.longMessage(m), type == 1 ? null : c);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        return m;
    }

    /** Activities are stored and pushed after the handler's change and its group push (see handle). */
    private final List<Runnable> pending = new ArrayList<>();

    private void groupPush(Call c, Group g, String event, Collection<String> to) throws JSONException {
        for (String id : to) {
            User u = store.users.get(id);
            if (u != null) push(Collections.singleton(id), event, store.longGroup(g, u), c);
        }
    }

    /** Passes the request's "emitData" (its "serverEvent" names the event) to its "emitUsers" of the team. */
    private void relay(Call c, User me) throws JSONException {
        Object data = c.body.opt("emitData");
        JSONArray items = data instanceof JSONArray ? (JSONArray) data : new JSONArray().put(data);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || item.optString("serverEvent").isEmpty()) continue;
            JSONArray users = item.optJSONArray("emitUsers") != null ? item.getJSONArray("emitUsers") : c.body.optJSONArray("emitUsers");
            push(members(users, me), item.getString("serverEvent"), item, c);
        }
    }

    private void push(Collection<String> userIds, String event, JSONObject data, Call c) {
        transport.push(userIds, event, data, c == null ? null : c.client);
    }

    // endregion
}
