// Stands in for the cloud API hosts (accounts, places, agreement pages, backups, the app-update
// host and the web control page): one in-memory JDK HTTP server answering the paths ApiUrls builds.
// Every JSON answer is {code, msg, data}; code 200 is success, 401 an unknown session (header
// "token"). Verification codes it would mail or text are kept for codeFor(address).
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.imageio.ImageIO;

public final class CloudApiStandIn implements AutoCloseable {
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, JsonObject> users = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, JsonObject> places = new LinkedHashMap<>();
    private final Map<String, List<String>> members = new HashMap<>();
    private final Map<String, String> applyCodes = new HashMap<>();
    private final Map<Long, JsonObject> files = new LinkedHashMap<>();
    private final Map<Long, String> fileContents = new HashMap<>();
    private JsonObject release;
    private byte[] releaseApk;
    private long nextId = 1;

    public CloudApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of every host it stands in for. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The last verification code sent to an email address or phone number. */
    public synchronized String codeFor(String address) {
        return codes.get(address);
    }

    /** An account, as registering makes one. */
    public synchronized void addUser(String name, String password) {
        JsonObject info = new JsonObject();
        info.addProperty("name", name);
        info.addProperty("nickName", name);
        users.put(name, info);
        passwords.put(name, password);
    }

    /** A place of the user's, as creating one makes it. */
    public synchronized JsonObject addPlace(String user, String name) {
        JsonObject place = new JsonObject();
        String key = (nextId++) + UUID.randomUUID().toString().substring(0, 8);
        place.addProperty("id", key);
        place.addProperty("name", name);
        places.put(key, place);
        members.put(key, new ArrayList<>(List.of(user)));
        return place;
    }

    /** Publishes an app release that the update check offers to older versions. */
    public synchronized void publishApp(String version, int versionCode, String message, byte[] apk) {
        release = new JsonObject();
        release.addProperty("version", version);
        release.addProperty("versionCode", versionCode);
        release.addProperty("size", apk.length);
        release.addProperty("message", message);
        release.addProperty("force", false);
        release.addProperty("url", url() + "/app/" + versionCode + ".apk");
        releaseApk = apk;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> p = params(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                p.putAll(params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            }
            Map<String, String> session = session(ex);
            String token = String.valueOf(ex.getRequestHeaders().getFirst("token"));
            switch (path) {
                case "/sendImageCode":
                    session.put("imageCode", String.valueOf(1000 + random.nextInt(9000)));
                    send(ex, 200, "image/png", png(session.get("imageCode")));
                    return;
                case "/agreement":
                case "/privacy":
                case "/":
                    send(ex, 200, "text/html; charset=utf-8", ("<html><body><h1>" + path + "</h1><p>"
                            + ex.getRequestURI().getRawQuery() + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    return;
                case "/getAppUrl":
                    json(ex, 200, "ok", release != null
                            && release.get("versionCode").getAsInt() > Integer.parseInt(p.get("appVersionNum")) ? release : null);
                    return;
                default:
                    if (path.startsWith("/app/") && releaseApk != null) {
                        send(ex, 200, "application/vnd.android.package-archive", releaseApk);
                        return;
                    }
            }
            JsonElement data = answer(path, p, session, token);
            if (data instanceof JsonObject && ((JsonObject) data).has("code")) {
                JsonObject error = (JsonObject) data;
                json(ex, error.get("code").getAsInt(), error.get("msg").getAsString(), null);
            } else {
                json(ex, 200, "ok", data);
            }
        } catch (RuntimeException e) {
            json(ex, 400, String.valueOf(e), null);
        }
    }

    /** The data of a JSON answer, or {code, msg} for a refusal. */
    private JsonElement answer(String path, Map<String, String> p, Map<String, String> session, String token) {
        String user = tokens.get(token);
        switch (path) {
            case "/isNeedImageCode":
                JsonObject need = new JsonObject();
                need.addProperty("imageCode", failures(session) >= 3);
                return need;
            case "/loginPassword":
                return login(p, session);
            case "/sendEmailCode":
            case "/sendSmsCode":
                codes.put(p.containsKey("email") ? p.get("email") : p.get("phone"), String.valueOf(100000 + random.nextInt(900000)));
                return null;
            case "/registerEmail":
            case "/registerPhone":
                String name = p.containsKey("email") ? p.get("email") : p.get("phone");
                if (users.containsKey(name) || !checkCode(name, p.get("code"))) {
                    return refusal(1003, "The account exists or the code is wrong");
                }
                addUser(name, p.get("password"));
                return null;
            case "/resetPasswordEmail":
            case "/resetPasswordPhone":
                String account = p.containsKey("email") ? p.get("email") : p.get("phone");
                if (!users.containsKey(account) || !checkCode(account, p.get("code"))) {
                    return refusal(1003, "Unknown account or wrong code");
                }
                passwords.put(account, p.get("password"));
                return null;
            default:
                break;
        }
        if (user == null) {
            return refusal(401, "Not logged in");
        }
        String id = p.get("id");
        switch (path) {
            case "/logout":
                tokens.remove(token);
                return null;
            case "/resetPassword":
                if (!passwords.get(user).equals(p.get("oldPassword"))) {
                    return refusal(1004, "Wrong password");
                }
                passwords.put(user, p.get("password"));
                return null;
            case "/env/queryEnvList":
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> e : places.entrySet()) {
                    if (members.get(e.getKey()).contains(user)) {
                        list.add(e.getValue());
                    }
                }
                return list;
            case "/env/createEnv":
                return addPlace(user, p.get("name"));
            case "/env/editEnv":
                placeOf(user, id).addProperty("name", p.get("name"));
                return placeOf(user, id);
            case "/env/deleteEnv":
                placeOf(user, id);
                places.remove(id);
                return null;
            case "/env/sendApplyCode":
                placeOf(user, id);
                String applyCode = String.valueOf(100000 + random.nextInt(900000));
                applyCodes.put(applyCode, id);
                JsonObject code = new JsonObject();
                code.addProperty("applyCode", applyCode);
                return code;
            case "/env/commitApply":
                String joined = applyCodes.remove(p.get("applyCode"));
                if (joined == null || !places.containsKey(joined)) {
                    return refusal(1005, "Unknown code");
                }
                members.get(joined).add(user);
                return places.get(joined);
            case "/device-file/getDeviceFilePage":
                return filePage(user, p);
            case "/device-file/uploadDeviceFile":
                placeOf(user, p.get("envKey"));
                JsonObject file = new JsonObject();
                file.addProperty("id", nextId);
                file.addProperty("envKey", p.get("envKey"));
                file.addProperty("fileType", Integer.parseInt(p.getOrDefault("fileType", "0")));
                file.addProperty("fileName", p.getOrDefault("fileName", "backup"));
                file.addProperty("createTime", System.currentTimeMillis());
                files.put(nextId, file);
                fileContents.put(nextId++, p.getOrDefault("content", ""));
                return file;
            case "/device-file/deleteDeviceFile":
                long fileId = Long.parseLong(id);
                placeOf(user, files.get(fileId).get("envKey").getAsString());
                files.remove(fileId);
                return null;
            case "/device-file/shareDeviceFile":
                placeOf(user, p.get("envKey"));
                JsonObject shared = files.get(Long.parseLong(id)).deepCopy();
                shared.addProperty("content", fileContents.get(Long.parseLong(id)));
                return shared;
            default:
                return refusal(404, "Unknown path " + path);
        }
    }

    private JsonElement login(Map<String, String> p, Map<String, String> session) {
        String name = p.get("username");
        if (failures(session) >= 3 && !String.valueOf(p.get("imageCode")).equals(session.get("imageCode"))) {
            session.put("failures", String.valueOf(failures(session) + 1));
            return refusal(1002, "Wrong image code");
        }
        if (!users.containsKey(name) || !passwords.get(name).equals(p.get("password"))) {
            session.put("failures", String.valueOf(failures(session) + 1));
            return refusal(1001, "Wrong user name or password");
        }
        session.put("failures", "0");
        JsonObject info = users.get(name);
        // the phone's MQTT id for this account: kept when the phone sends one, else a new one
        long mqttId = Long.parseLong(p.getOrDefault("mqttId", "0"));
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        JsonObject data = new JsonObject();
        data.addProperty("sessionId", token);
        JsonObject userInfo = new JsonObject();
        userInfo.add("name", info.get("name"));
        userInfo.add("nickName", info.get("nickName"));
        data.add("userInfo", userInfo);
        data.addProperty("mqttId", mqttId != 0 ? mqttId : 1 + (random.nextLong() & 0xFFFFFFFFL));
        return data;
    }

    private JsonElement filePage(String user, Map<String, String> p) {
        placeOf(user, p.get("envKey"));
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject f : files.values()) {
            if (f.get("envKey").getAsString().equals(p.get("envKey"))
                    && f.get("fileType").getAsString().equals(p.get("fileType"))) {
                matching.add(f);
            }
        }
        int size = Integer.parseInt(p.get("pageSize"));
        int from = Math.min(matching.size(), (Integer.parseInt(p.get("pageNum")) - 1) * size);
        JsonObject page = new JsonObject();
        page.addProperty("total", matching.size());
        page.add("list", new Gson().toJsonTree(matching.subList(from, Math.min(matching.size(), from + size))));
        return page;
    }

    /** A place of the user's; its id is also its envKey. */
    private JsonObject placeOf(String user, String id) {
        if (!places.containsKey(id) || !members.get(id).contains(user)) {
            throw new IllegalArgumentException("no place " + id);
        }
        return places.get(id);
    }

    private boolean checkCode(String address, String code) {
        return code != null && code.equals(codes.get(address));
    }

    private static int failures(Map<String, String> session) {
        return Integer.parseInt(session.getOrDefault("failures", "0"));
    }

    private static JsonObject refusal(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private Map<String, String> session(HttpExchange ex) {
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        for (String part : cookie.split("; *")) {
            if (part.startsWith("SID=") && sessions.containsKey(part.substring(4))) {
                return sessions.get(part.substring(4));
            }
        }
        String sid = UUID.randomUUID().toString();
        ex.getResponseHeaders().add("Set-Cookie", "SID=" + sid + "; Path=/");
        sessions.put(sid, new HashMap<>());
        return sessions.get(sid);
    }

    private static Map<String, String> params(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void json(HttpExchange ex, int code, String msg, JsonElement data) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        if (data != null) {
            o.add("data", data);
        }
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The image code drawn as seven-segment digits, dark on light. */
    private static byte[] png(String digits) {
        int[] segments = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        int[][] rects = {{2, 0, 8, 2}, {10, 2, 2, 8}, {10, 12, 2, 8}, {2, 20, 8, 2}, {0, 12, 2, 8}, {0, 2, 2, 8}, {2, 10, 8, 2}};
        BufferedImage image = new BufferedImage(20 * digits.length() + 8, 32, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xF0F0E0));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(new java.awt.Color(0x203040));
        for (int i = 0; i < digits.length(); i++) {
            int bits = segments[digits.charAt(i) - '0'];
            for (int s = 0; s < 7; s++) {
                if ((bits & (1 << s)) != 0) {
                    g.fillRect(6 + 20 * i + rects[s][0], 5 + rects[s][1], rects[s][2], rects[s][3]);
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
