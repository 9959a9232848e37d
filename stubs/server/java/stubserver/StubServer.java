// Replacement of the app's own backend, which can't be had: the server's entry point and transports (REST, socket.io, files, IP lookup, search) on one port.
package stubserver;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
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
 * what the app sends (shared/reference/protocol.md), with its state in memory, seeded from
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

    final Store store;
    private final Events events;
    private final SocketIOServer io;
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
        if (server != null) server.io.stop();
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

    private static String host() {
        return System.getProperty("stubserver.host", "127.0.0.1");
    }

    private StubServer(int port, String seedPath) throws IOException, JSONException {
        store = new Store(new JSONObject(new JSONTokener(seed(seedPath))));
        events = new Events(store, this);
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
                return new Object[]{200, json, Search.search(store, request, size == null ? 10 : Integer.parseInt(size.get(0))).toString(2)};
            }
            return new Object[]{200, json, events.handle(new Events.Call(path.substring(1), request, headers, ip, base, null, null))};
        } catch (JSONException | NumberFormatException e) {
            return new Object[]{200, json, Events.error(400, "bad request: " + e.getMessage())};
        }
    }

    // endregion
}
