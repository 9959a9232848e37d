// Replacement of the app's own backend, which can't be had: the server's entry point and transports (REST, socket.io, files, IP lookup, search) on one port.
package stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.corundumstudio.socketio.transport.NamespaceClient;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaderValues;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

/**
 * Replacement of the app's own backend, which can't be had: a small working server that answers
 * what the app sends, with its state in memory, seeded from
 * stubs/server/seed.json. One port serves everything: REST (POST /&lt;event&gt;, JSON body, token
 * header), socket.io with acks (Engine.IO v3, as socket.io-client 1.0.2 speaks it) and pushes to
 * the other members' sockets, files (/upload, /download, /images/...), the public-IP lookup
 * (GET /) and an Elasticsearch-style /_search. Its syncOS answer names this server for every host.
 * <p>
 * Run: {@code StubServer [port [seed.json]]} (default port 8090, loopback; -Dstubserver.host to
 * bind another address). Tests: {@code int port = StubServer.start(0);} ... {@code StubServer.stop(port);}
 */
public final class StubServer implements Events.Transport {

    private static final Map<Integer, StubServer> RUNNING = new ConcurrentHashMap<>();
    private static final ObjectMapper MAPPER = new ObjectMapper();

    volatile Store store;
    private volatile Events events;
    private final String seedPath;
    private final SocketIOServer io;
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stubserver-timer");
        t.setDaemon(true);
        return t;
    });
    private volatile Channel channel;

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090, args.length > 1 ? args[1] : null);
        System.out.println("stubserver: listening on http://" + host() + ":" + port);
        Thread.currentThread().join();
    }

    /** Starts a server with the seed from the class path (seed.json) on the port (0 = a free one); returns the bound port. */
    public static int start(int port) throws Exception {
        return start(port, null);
    }

    /** As start(port), with the seed read from that file when the path is not null. */
    public static int start(int port, String seedPath) throws Exception {
        StubServer server = new StubServer(port, seedPath);
        server.io.startAsync().syncUninterruptibly();
        int bound = ((InetSocketAddress) server.channel.localAddress()).getPort();
        RUNNING.put(bound, server);
        return bound;
    }

    /** The running server on that port (its state for tests), or null. */
    public static StubServer get(int port) {
        return RUNNING.get(port);
    }

    public static void stop(int port) {
        StubServer server = RUNNING.remove(port);
        if (server != null) {
            server.io.stop();
            server.timer.shutdownNow();
        }
    }

    /** Starts again from the seed: its state reloaded, every socket dropped; for tests that must not see each other's changes. */
    public void reset() throws IOException, JSONException {
        Store fresh = new Store(new JSONObject(new JSONTokener(seed(seedPath))));
        store = fresh;
        events = new Events(fresh, this);
        if (io != null) {
            for (SocketIOClient client : io.getAllClients()) client.disconnect();
        }
    }

    /** Ends every session (tokens then answer 1101 and refreshTokenV2 1100); for tests of the forced logout. */
    public void endSessions() {
        synchronized (store) {
            store.sessions.clear();
        }
    }

    /** Lets every token expire (calls then answer 1101 while refreshTokenV2 still works); for tests of the refresh. */
    public void expireTokens() {
        synchronized (store) {
            for (Store.Session s : store.sessions.values()) s.expires = 0;
        }
    }

    /** Answers the event as if that user had sent it on the socket (pushes to the others included); for tests. */
    public JSONObject as(String userId, String event, JSONObject body) {
        String base = "http://" + host() + ":" + ((InetSocketAddress) channel.localAddress()).getPort();
        return events.handle(new Events.Call(event, body, new HashMap<String, String>(), "127.0.0.1", base, null, userId));
    }

    /** What putLogs, SaveClickAnalysis and sendUserFeedback stored, oldest first ({event, at, data}); for tests. */
    public List<Object> logs() {
        synchronized (store) {
            return new java.util.ArrayList<>(store.logs);
        }
    }

    /** The apps token that user's setAppsToken set for the integration (tK, sK, and the cmdN it was issued for), or null; for tests. */
    public JSONObject appsToken(String userId, String integrationId) {
        synchronized (store) {
            return store.users.get(userId).appsTokens.optJSONObject(integrationId);
        }
    }

    /** Adds a member, new to the app (first login), to the team of that subdomain (made when new); for tests that must leave the seed users alone. */
    public void addMember(String email, String password, String subdomain, boolean defaultPassword) throws JSONException {
        synchronized (store) {
            Store.Org o = store.orgBySubdomain(subdomain);
            if (o == null) {
                o = new Store.Org();
                o.id = Store.newId();
                o.name = subdomain;
                o.subdomain = subdomain;
                o.settings = new JSONObject(store.orgs.get(0).settings.toString()).put("ON", subdomain);
                o.notificationDefaults = store.orgs.get(0).notificationDefaults;
                store.orgs.add(o);
            }
            Store.User u = new Store.User();
            u.id = Store.newId();
            u.orgId = o.id;
            u.name = email.substring(0, email.indexOf('@'));
            u.email = email;
            u.password = password;
            u.defaultPassword = defaultPassword;
            u.firstLogin = true;
            u.updatedOn = o.updatedOn = System.currentTimeMillis();
            store.users.put(u.id, u);
        }
    }

    /** Installs an integration (long keys, as in the seed) for the team of that subdomain, as its web page would; for tests. */
    public void install(String subdomain, JSONObject integration) {
        synchronized (store) {
            Store.Org o = store.orgBySubdomain(subdomain);
            o.integrations.put(integration);
            o.updatedOn = System.currentTimeMillis();
        }
    }

    /** Adds a profile field tag (long keys, as in the seed) to the team and to each of its members, as its web page would; for tests. */
    public void addTag(String subdomain, JSONObject tag) throws JSONException {
        synchronized (store) {
            Store.Org o = store.orgBySubdomain(subdomain);
            o.tags.put(tag);
            for (Store.User u : store.orgUsers(o.id)) {
                u.fieldTags.put(new JSONObject().put("tagID", tag.getString("_id")).put("name", tag.optString("name"))
                        .put("createdOn", tag.optString("createdOn")).put("value", ""));
                u.updatedOn = o.updatedOn = System.currentTimeMillis();
            }
        }
    }

    /** Sets a member's phone number and role (1 admin, 50 restricted, 100 guest), as the team's web page would; for tests. */
    public void setMember(String userId, String mNumber, int roleType) {
        boolean changed;
        synchronized (store) {
            Store.User u = store.users.get(userId);
            changed = u.roleType != roleType;
            u.mNumber = mNumber;
            u.roleType = roleType;
            u.updatedOn = System.currentTimeMillis();
        }
        try {
            // the member's app hears of the new role
            if (changed) push(java.util.Collections.singleton(userId), "userRoleChanged", new JSONObject().put("userId", userId).put("roleType", roleType), null);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes one of the team's settings (the syncOS orgSettings keys), as its web page would: the next sync says "reload the config"; for tests. */
    public void configure(String subdomain, String key, Object value) throws JSONException {
        synchronized (store) {
            Store.Org o = store.orgBySubdomain(subdomain);
            o.settings.put(key, value);
            o.updatedOn = System.currentTimeMillis();
        }
    }

    /** Asks that member's app for its logs (the member's record, gcmV2's "D"), as the team's web page would; for tests. */
    public void askForLogs(String email) {
        synchronized (store) {
            store.userByEmail(email, null).canSendLog = true;
        }
    }

    /** Asks every app older than that version to upgrade (the bulk replies' "cVer"); for tests. */
    public void requireAppVersion(String version) {
        synchronized (store) {
            store.requiredAppVersion = version;
        }
    }

    private static String host() {
        return System.getProperty("stubserver.host", "127.0.0.1");
    }

    private StubServer(int port, String seedPath) throws IOException, JSONException {
        this.seedPath = seedPath;
        reset();
        Configuration config = new Configuration();
        config.setHostname(host());
        config.setPort(port);
        config.setAllowCustomRequests(true);
        config.setHttpCompression(false);
        config.setWebsocketCompression(false);
        config.setUseLinuxNativeEpoll(false);
        config.setMaxHttpContentLength(64 << 20);
        config.setBossThreads(1);
        config.setWorkerThreads(4);
        config.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(config) {
            @Override
            protected void applyConnectionOptions(ServerBootstrap bootstrap) {
                super.applyConnectionOptions(bootstrap);
                bootstrap.handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void handlerAdded(ChannelHandlerContext ctx) {
                        channel = ctx.channel();
                    }
                });
            }
        };
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(WRONG_URL_HANDLER, "stubHttp", new Http(config.getContext()));
            }
        });
        io.addConnectListener(client -> {
            nudge(client);
            String user = null;
            synchronized (store) {
                Store.Session s = store.sessions.get(client.getHandshakeData().getSingleUrlParam("token"));
                if (s != null) user = s.userId;
            }
            if (user != null) bind(client, user);
        });
        io.addDisconnectListener(client -> {
            String user = client.get("uid");
            client.del("uid");
            if (user != null) presence(user, client);
        });
        for (final String name : Events.SOCKET_EVENTS) {
            io.addEventListener(name, Object.class, (client, data, ack) -> onSocket(name, client, data, ack));
        }
    }

    private static String seed(String path) throws IOException {
        if (path != null) return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        InputStream in = StubServer.class.getClassLoader().getResourceAsStream("seed.json");
        if (in == null) throw new IOException("seed.json is not on the class path");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    // region socket.io

    private void onSocket(String event, SocketIOClient client, Object data, AckRequest ack) throws Exception {
        JSONObject body = data instanceof String ? new JSONObject((String) data)
                : data == null ? new JSONObject() : new JSONObject(MAPPER.writeValueAsString(data));
        Events.Call call = new Events.Call(event, body, new HashMap<String, String>(), client.getHandshakeData().getAddress().getAddress().getHostAddress(),
                "http://" + client.getHandshakeData().getHttpHeaders().get("Host"), client, client.<String>get("uid"));
        JSONObject reply = events.handle(call);
        if (call.user != null && !call.user.equals(client.get("uid"))) bind(client, call.user);
        if (ack.isAckRequested()) ack.sendAckData(java(reply));
        if (event.equals("logout") && reply.optInt("statusCode") == 0) client.del("uid");
    }

    /**
     * socket.io-client 1.0.2 ends its switch to websocket only when its current poll returns, and
     * holds every emit until then; netty-socketio answers one poll, so a poll sent just after it
     * would stay open. As Engine.IO servers do, a noop goes to the polling transport every 100 ms
     * while the client is still on it (5 s at most).
     */
    private void nudge(final SocketIOClient client) {
        final AtomicInteger left = new AtomicInteger(50);
        final ScheduledFuture<?>[] task = new ScheduledFuture<?>[1];
        task[0] = timer.scheduleWithFixedDelay(() -> {
            if (left.decrementAndGet() < 0 || !client.isChannelOpen() || client.getTransport() != Transport.POLLING) {
                if (task[0] != null) task[0].cancel(false);
                return;
            }
            ((NamespaceClient) client).getBaseClient().send(new Packet(PacketType.NOOP), Transport.POLLING);
        }, 100, 100, TimeUnit.MILLISECONDS);
    }

    private void bind(SocketIOClient client, String user) {
        client.set("uid", user);
        presence(user, null);
    }

    /** Tells the team that the user is on line or off line (and stamps last seen). */
    private void presence(String userId, SocketIOClient leaving) {
        boolean online = online(userId);
        Collection<String> team;
        synchronized (store) {
            Store.User u = store.users.get(userId);
            if (u == null) return;
            if (!online) u.lastSeen = System.currentTimeMillis();
            team = new java.util.ArrayList<>();
            for (Store.User other : store.orgUsers(u.orgId)) team.add(other.id);
        }
        try {
            push(team, "user:ConnectionStatusUpdate", new JSONObject().put("userId", userId).put("isOnline", online), leaving);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void push(Collection<String> userIds, String event, JSONObject data, Object exceptClient) {
        Object payload = java(data);
        for (SocketIOClient client : io.getAllClients()) {
            if (client != exceptClient && userIds.contains(client.<String>get("uid"))) client.sendEvent(event, payload);
        }
    }

    @Override
    public boolean online(String userId) {
        for (SocketIOClient client : io.getAllClients()) if (userId.equals(client.get("uid"))) return true;
        return false;
    }

    @Override
    public void drop(String token) {
        for (SocketIOClient client : io.getAllClients()) {
            if (token.equals(client.getHandshakeData().getSingleUrlParam("token"))) client.disconnect();
        }
    }

    private static Object java(JSONObject json) {
        try {
            return MAPPER.readValue(json.toString(), Map.class);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // endregion

    // region plain HTTP (REST, files, IP lookup, search) on the socket.io port

    private final class Http extends ChannelInboundHandlerAdapter {
        private final String socketPath;

        Http(String socketPath) {
            this.socketPath = socketPath;
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith(socketPath)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            try {
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, String> h : req.headers()) headers.put(h.getKey().toLowerCase(), h.getValue());
                QueryStringDecoder url = new QueryStringDecoder(req.uri());
                String ip = ((InetSocketAddress) ctx.channel().remoteAddress()).getAddress().getHostAddress();
                String base = "http://" + (headers.containsKey("host") ? headers.get("host")
                        : host() + ":" + ((InetSocketAddress) ctx.channel().localAddress()).getPort());
                Object[] reply = answer(req.method().name(), url, headers, ByteBufUtil.getBytes(req.content()), ip, base);
                byte[] body = reply[2] instanceof byte[] ? (byte[]) reply[2] : reply[2].toString().getBytes(StandardCharsets.UTF_8);
                FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf((Integer) reply[0]),
                        Unpooled.wrappedBuffer(body));
                res.headers().set(HttpHeaderNames.CONTENT_TYPE, reply[1]).setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                if (keepAlive) res.headers().set(HttpHeaderNames.CONNECTION, HttpHeaderValues.KEEP_ALIVE);
                ChannelFuture done = ctx.writeAndFlush(res);
                if (!keepAlive) done.addListener(ChannelFutureListener.CLOSE);
            } finally {
                req.release();
            }
        }
    }

    /** {HTTP status, content type, body (String or bytes)} for one plain HTTP request. */
    private Object[] answer(String method, QueryStringDecoder url, Map<String, String> headers, byte[] body, String ip, String base) {
        String path = url.path();
        String json = "application/json; charset=utf-8";
        try {
            if (method.equals("GET") && (path.equals("/") || path.equals("/ip"))) {
                return new Object[]{200, "text/plain; charset=utf-8", ip};
            }
            if (method.equals("GET") && (path.equals("/download") || path.startsWith("/images/"))) {
                boolean download = path.equals("/download");
                String id = download ? headers.get("mediaid") : path.substring(path.lastIndexOf('/') + 1);
                List<String> param = url.parameters().get("mediaID");
                if (id == null && param != null) id = param.get(0);
                Store.FileRec f = events.file(id, headers.get("token"), download && param == null);
                if (f == null) return new Object[]{404, "text/plain", "not found"};
                return new Object[]{200, f.type, f.data};
            }
            if (!method.equals("POST")) return new Object[]{405, "text/plain", "method not allowed"};
            if (path.endsWith("upload")) {
                return new Object[]{200, json, events.upload(headers, body, headers.get("content-type"))};
            }
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JSONObject request = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            if (path.equals("/_search")) {
                List<String> size = url.parameters().get("size");
                return new Object[]{200, json, events.search(headers, request, size == null ? 10 : Integer.parseInt(size.get(0))).toString(2)};
            }
            return new Object[]{200, json, events.handle(new Events.Call(path.substring(1), request, headers, ip, base, null, null))};
        } catch (JSONException | NumberFormatException e) {
            return new Object[]{200, json, Events.error(400, "bad request: " + e.getMessage())};
        }
    }

    // endregion
}
