/*
 * Stand-in for the app's backend, which cannot be had: a small working replacement written from
 * the app's own calls. One server on one port takes the MobileHandle calls (one handler per TP
 * code), the AMC and pack-machine calls, the print console's jobs (POST /) and the process
 * message websocket (/<content>/ws/<channel>). Its data comes from stubs/data.json and every
 * save changes it, so a later look-up shows the change.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

public class Backend extends NanoWSD {

    /** A handler of one call: the request body (with the query parameters) gives the reply. */
    public interface Handler {
        Object handle(JSONObject request, Backend backend);
    }

    public final JSONObject data;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    /** The print console's jobs, each the JSON array the app sent. */
    public final List<JSONArray> printed = new CopyOnWriteArrayList<>();
    /** Every call received, as "TP n" or the path, in order. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    private final AtomicInteger busy = new AtomicInteger();

    public Backend(int port) throws IOException {
        super("127.0.0.1", port);
        data = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/data.json").toPath()), StandardCharsets.UTF_8), Feature.OrderedField);
        SessionHandlers.register(this);
        PrintHandlers.register(this);
        ProcessHandlers.register(this);
        DispenseHandlers.register(this);
        PackHandlers.register(this);
        PickHandlers.register(this);
        WarehouseHandlers.register(this);
        ReviewHandlers.register(this);
        BucketHandlers.register(this);
        BoilHandlers.register(this);
        DeliveryHandlers.register(this);
        PatrolHandlers.register(this);
        RecheckHandlers.register(this);
        OfficeHandlers.register(this);
        StockHandlers.register(this);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        backend.start(0, false);
        System.out.println("stand-in listening on 127.0.0.1:" + backend.getListeningPort());
        Thread.currentThread().join();
    }

    /**
     * Registers the handler of TP code tp. Where the app uses one code for two calls, the later
     * handler answers null to a request that is not its own and the earlier one answers it.
     */
    public void on(int tp, Handler handler) {
        Handler before = handlers.get("TP" + tp);
        handlers.put("TP" + tp, before == null ? handler : (req, be) -> {
            Object reply = handler.handle(req, be);
            return reply != null ? reply : before.handle(req, be);
        });
    }

    /** Registers the handler of a path outside MobileHandle, such as "/tcmtsamc/redisData/x". */
    public void on(String path, Handler handler) {
        handlers.put(path, handler);
    }

    /** The number of calls being answered now. */
    public int busy() {
        return busy.get();
    }

    /** The address the app reaches this server at, "127.0.0.1:port". */
    public String address() {
        return "127.0.0.1:" + getListeningPort();
    }

    // ---- data ----

    public JSONArray table(String name) {
        JSONArray t = data.getJSONArray(name);
        if (t == null) {
            t = new JSONArray();
            data.put(name, t);
        }
        return t;
    }

    /** The first row of the table whose key equals value (compared as text), or null. */
    public JSONObject find(String table, String key, Object value) {
        for (JSONObject row : rows(table, key, value)) {
            return row;
        }
        return null;
    }

    /** Every row of the table whose key equals value (compared as text). */
    public List<JSONObject> rows(String table, String key, Object value) {
        List<JSONObject> list = new ArrayList<>();
        for (Object o : table(table)) {
            JSONObject row = (JSONObject) o;
            if (value != null && String.valueOf(value).equals(row.getString(key))) {
                list.add(row);
            }
        }
        return list;
    }

    /** The next free integer id of a table's "id" column. */
    public int nextId(String table) {
        int max = 0;
        for (Object o : table(table)) {
            max = Math.max(max, ((JSONObject) o).getIntValue("id"));
        }
        return max + 1;
    }

    /** Copies the keys the row has into a reply. */
    public static JSONObject copy(JSONObject to, JSONObject from, String... keys) {
        for (String key : keys) {
            if (from.get(key) != null) {
                to.put(key, from.get(key));
            }
        }
        return to;
    }

    public static JSONObject error(String msg) {
        return new JSONObject().fluentPut("errorMsg", msg);
    }

    public static JSONObject ok() {
        return new JSONObject().fluentPut("SF", "1");
    }

    // ---- websocket ----

    /** Sends a process message to every socket open on the channel. */
    public void push(String channel, String message) {
        for (Socket s : sockets) {
            if (s.channel.equals(channel)) {
                try {
                    s.send(message);
                } catch (IOException e) {
                    sockets.remove(s);
                }
            }
        }
    }

    /** The sockets open now, by channel. */
    public List<String> channels() {
        List<String> list = new ArrayList<>();
        for (Socket s : sockets) {
            list.add(s.channel);
        }
        return list;
    }

    @Override
    protected WebSocket openWebSocket(IHTTPSession handshake) {
        String uri = handshake.getUri();
        return new Socket(handshake, uri.substring(uri.lastIndexOf('/') + 1));
    }

    private class Socket extends WebSocket {
        final String channel;

        Socket(IHTTPSession handshake, String channel) {
            super(handshake);
            this.channel = channel;
        }

        @Override
        protected void onOpen() {
            sockets.add(this);
            // the employee's pending tips are sent as soon as the channel opens
            for (JSONObject tip : rows("processTips", "channel", channel)) {
                if (!tip.getBooleanValue("sent")) {
                    try {
                        send(tip.getString("message"));
                        tip.put("sent", true);
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }

        @Override
        protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            sockets.remove(this);
        }

        @Override
        protected void onMessage(WebSocketFrame message) {
        }

        @Override
        protected void onPong(WebSocketFrame pong) {
        }

        @Override
        protected void onException(IOException exception) {
            sockets.remove(this);
        }
    }

    // ---- http ----

    @Override
    protected Response serveHttp(IHTTPSession session) {
        busy.incrementAndGet();
        try {
            Map<String, String> files = new HashMap<>();
            if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
                session.parseBody(files);
            }
            String body = files.get("postData");
            String uri = session.getUri();
            String key = uri.endsWith("/MobileHandle") ? "TP" + session.getParms().get("TP") : uri;
            calls.add(key);
            Object reply;
            if ("/".equals(uri)) {
                reply = console(body);
            } else {
                Handler handler = handlers.get(key);
                if (handler == null) {
                    return NanoHTTPD.newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "no handler for " + key);
                }
                JSONObject request = body != null && body.trim().startsWith("{") ? JSON.parseObject(body, Feature.OrderedField) : new JSONObject(true);
                for (Map.Entry<String, String> p : session.getParms().entrySet()) {
                    request.putIfAbsent(p.getKey(), p.getValue());
                }
                for (Map.Entry<String, String> f : files.entrySet()) {
                    if (!"postData".equals(f.getKey())) {
                        request.put("file:" + f.getKey(), f.getValue());
                    }
                }
                synchronized (this) {
                    reply = handler.handle(request, this);
                }
            }
            String text = reply instanceof String ? (String) reply : JSON.toJSONString(reply);
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", text);
        } catch (Exception e) {
            e.printStackTrace();
            return NanoHTTPD.newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        } finally {
            busy.decrementAndGet();
        }
    }

    /** The print console: records a job (a JSON array of pages) and answers success. */
    private Object console(String body) {
        if (body == null || !body.trim().startsWith("[")) {
            return error("打印数据格式错误");
        }
        printed.add(JSON.parseArray(body));
        return new JSONObject().fluentPut("result", "success");
    }
}
