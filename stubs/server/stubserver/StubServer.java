// Stand-in for the app's backend servers, which cannot be had: the config server (config.example),
// the Wi-Fi gateway / portal ("blist", gateway.example/auth.php), the cloud billing server
// (cloudbilling.example), the user service (upservice.example, /uup/...) and the ad server
// (ad.example, also images, feedback and the APK; uploaded files are kept there and served back).
// Test code only; the app is not changed for it.
// It listens on 127.0.0.1 at System property http.proxyPort (default 18089): the JVM proxy settings
// send it every request with the absolute URL, and it routes by host + path. State lives in memory,
// seeded from seed.json (next to this file); answers follow from what the app sent and that state.
//
// Java API (tests and the start command; any copy of this class may be called, see OWNER):
//   ensureStarted()              start once per JVM (also seeds)
//   reset()                      re-seed: nobody signed in, phone authorised at the seed's gatewayMerchant
//   setAuthorised(boolean)       gateway switch: this phone authorised at the seed's gateway merchant, or not
//   setAuthorised(int)           authorised at that merchant (0 = not authorised); a new auth token each time
//   setNewVersion(code, forced)  the update offer of the config answer (status "2" forced, "1" optional)
//   lastSmsCode(phone)           the last SMS code "sent" to that phone (null if none)
//   expireSession()              drops the billing session: the next billing call answers 307
//   account(username)            the live account as a Map (password, phone, balances {merchantId: money}, ...)
//   balance(username, merchant)  the account's money at that merchant (0 = platform)
//   list(name)                   a live list of Maps: bills, held (bought packages), devices, history, refunds,
//                                feedback, messages, packages, merchants, accounts, applications (unbind requests)
//   ads()                        the ad server's live image lists as a Map (initad, advert, bannerad, indexad, ...)
//   phoneMac()                   this phone's MAC (from the config request; 02:00:00:00:00:00 if empty)
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer implements HttpHandler {

    private static final String BILLING = "http://cloudbilling.example";
    private static final String UP = "http://upservice.example";
    private static final String AD = "http://ad.example";
    private static final String GATEWAY = "http://gateway.example/auth.php";
    private static final long DAY = 24L * 3600 * 1000;
    private static final String[] TYPES = {"计时", "包时", "流量"};
    private static final String[] UNITS = {"", "小时", "天", "GB"};
    private static final String[] PAY_KEYS = {"", "YOUR_APP_ID_1", "", "", "YOUR_WECHAT_APP_ID_1"};

    private static HttpServer server;
    private static JSONObject db;
    private static String session, token, phoneMac;
    private static int gatewayMerchant, seq;
    private static Random random;
    private static final Map<String, String> sms = new HashMap<>();
    private static final Set<String> smsChecked = new HashSet<>();
    private static final Map<String, Answer> uploads = new HashMap<>();

    // ---------------------------------------------------------------- Java API

    // Robolectric may load this class once per sandbox: the copy that serves registers itself in the
    // system properties, and every copy's API calls go to it (so API results are plain Map / List).
    private static final String OWNER = "stubserver.api";

    public static void ensureStarted() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(OWNER) != null) {
                return;
            }
            seed();
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18089)), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", new StubServer());
            // started from a daemon thread, its dispatcher thread is a daemon too: it keeps no JVM alive
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            System.getProperties().put(OWNER, (BiFunction<String, Object[], Object>) StubServer::call);
        }
    }

    public static void reset() {
        api("reset");
    }

    public static void setAuthorised(boolean on) {
        api("setAuthorised", on);
    }

    public static void setAuthorised(int merchantId) {
        api("setAuthorised", merchantId);
    }

    public static void setNewVersion(int versionCode, boolean forced) {
        api("setNewVersion", versionCode, forced);
    }

    public static String lastSmsCode(String phone) {
        return (String) api("lastSmsCode", phone);
    }

    public static void expireSession() {
        api("signIn", (Object) null);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> account(String username) {
        return (Map<String, Object>) api("account", username);
    }

    public static double balance(String username, int merchantId) {
        return (Double) api("balance", username, merchantId);
    }

    @SuppressWarnings("unchecked")
    public static List<Object> list(String name) {
        return (List<Object>) api("list", name);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> ads() {
        return (Map<String, Object>) api("ads");
    }

    public static String phoneMac() {
        return (String) api("phoneMac");
    }

    @SuppressWarnings("unchecked")
    private static Object api(String name, Object... args) {
        ensureStarted();
        return ((BiFunction<String, Object[], Object>) System.getProperties().get(OWNER)).apply(name, args);
    }

    private static synchronized Object call(String name, Object[] args) {
        switch (name) {
            case "reset":
                seed();
                return null;
            case "setAuthorised":
                authorise(args[0] instanceof Boolean ? ((Boolean) args[0] ? db.getIntValue("gatewayMerchant") : 0) : (Integer) args[0]);
                return null;
            case "setNewVersion":
                JSONObject v = db.getJSONObject("version");
                v.put("version_code", args[0]);
                v.put("version", args[0] + ".0.0");
                v.put("status", (Boolean) args[1] ? "2" : "1");
                return null;
            case "lastSmsCode":
                return sms.get(args[0]);
            case "signIn":
                session = (String) args[0];
                return null;
            case "account":
                return accountOf((String) args[0]);
            case "balance":
                return balance(accountOf((String) args[0]), (Integer) args[1]);
            case "list":
                return table((String) args[0]);
            case "ads":
                return db.getJSONObject("ads");
            default:
                return phoneMac;
        }
    }

    private static void seed() {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            db = JSON.parseObject(new String(in.readAllBytes(), UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        random = new Random(7);
        seq = 1000;
        session = null;
        phoneMac = "02:00:00:00:00:00";
        sms.clear();
        smsChecked.clear();
        uploads.clear();
        authorise(db.getIntValue("gatewayMerchant"));
        for (Object o : table("held")) {
            JSONObject h = (JSONObject) o;
            if (h.containsKey("createDay")) {
                h.put("createTime", System.currentTimeMillis() + h.getLongValue("createDay") * DAY);
            }
            if (h.containsKey("startDay")) {
                start(h, System.currentTimeMillis() + h.getLongValue("startDay") * DAY);
            }
        }
    }

    private static void authorise(int merchantId) {
        gatewayMerchant = merchantId;
        token = merchantId > 0 ? "tk" + merchantId + Integer.toHexString(random.nextInt()) : null;
    }

    // ---------------------------------------------------------------- HTTP

    private static class Req {
        String host, path;
        Map<String, String> p = new HashMap<>();
        List<Answer> files = new ArrayList<>();

        String s(String key) {
            String v = p.get(key);
            return v == null ? "" : v;
        }

        int i(String key) {
            try {
                return Integer.parseInt(s(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    private static class Answer {
        int status;
        String type, location;
        byte[] body;

        Answer(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Answer a;
        synchronized (StubServer.class) {
            try {
                a = route(parse(ex, body));
            } catch (Exception e) {
                a = text(500, String.valueOf(e));
            }
        }
        if (a == null) {
            a = text(404, "not found");
        }
        ex.getResponseHeaders().set("Content-Type", a.type);
        if (a.location != null) {
            ex.getResponseHeaders().set("Location", a.location);
        }
        ex.sendResponseHeaders(a.status, a.body.length == 0 ? -1 : a.body.length);
        if (a.body.length > 0) {
            ex.getResponseBody().write(a.body);
        }
        ex.close();
    }

    private static Req parse(HttpExchange ex, byte[] body) {
        Req r = new Req();
        URI uri = ex.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
        r.host = String.valueOf(host).replaceAll(":.*", "");
        r.path = uri.getPath();
        form(r.p, uri.getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            String all = new String(body, ISO_8859_1);
            for (String part : all.split("--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                int end = part.indexOf("\r\n\r\n");
                String head = end < 0 ? "" : part.substring(0, end), name = attr(head, "name");
                if (name != null && attr(head, "filename") != null) {
                    Matcher t = Pattern.compile("(?i)content-type: *(\\S+)").matcher(head);
                    r.files.add(new Answer(200, t.find() ? t.group(1) : "application/octet-stream",
                            part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1)));
                } else if (name != null) {
                    r.p.put(name, new String(part.substring(end + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8));
                }
            }
        } else {
            form(r.p, new String(body, UTF_8));
        }
        return r;
    }

    private static void form(Map<String, String> p, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                p.put(decode(kv.substring(0, i)), decode(kv.substring(i + 1)));
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static Answer route(Req r) throws Exception {
        switch (r.host) {
            case "config.example":
                return r.path.equals("/loadconf.php") ? config(r) : null;
            case "gateway.example":
                return r.path.endsWith("/feedback.php/") ? feedback(r) : r.path.equals("/auth.php") ? gateway(r) : null;
            case "ad.example":
                return ad(r);
            case "cloudbilling.example":
                // without a cached config the app glues the billing domain in front of /uup/ paths too
                return r.path.startsWith("/uup/") ? uup(r) : billing(r);
            case "upservice.example":
                return uup(r);
            default:
                // the portal pages the gateway redirects to after "pass"
                return r.host.startsWith("www.") ? text(200, "<html>portal</html>") : null;
        }
    }

    private static Answer text(int status, String s) {
        return new Answer(status, "text/plain;charset=utf-8", s.getBytes(UTF_8));
    }

    private static Answer json(JSONObject o) {
        return new Answer(200, "application/json;charset=utf-8", toText(o).getBytes(UTF_8));
    }

    /** Billing envelope: {code, mess}; the payload goes into mess as JSON text. */
    private static Answer mess(int code, Object payload) {
        return json(obj("code", code, "mess", payload instanceof String ? payload : toText(payload)));
    }

    /** User service envelope: {code, desc, data} (mess repeats desc: some screens toast mess). */
    private static Answer up(int code, String desc, Object data) {
        return json(obj("code", code, "desc", desc, "mess", desc, "data", data == null || data instanceof String ? data : toText(data)));
    }

    private static String toText(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
    }

    // ---------------------------------------------------------------- config, gateway, ads, feedback

    private static Answer config(Req r) {
        if (!r.s("mac").isEmpty()) {
            phoneMac = r.s("mac").toUpperCase();
        }
        return mess(200, obj("blist", GATEWAY, "domain", obj("ad", AD, "cloudbilling", BILLING, "upservice", UP),
                "interval", "5", "iset", 1, "update_android", db.getJSONObject("version")));
    }

    private static Answer gateway(Req r) {
        String type = r.s("reqtype");
        if (type.equals("getauth")) {
            return text(200, "getauth(\"" + (token != null ? token : "noauth") + "\")");
        } else if (type.equals("temp") && token != null) {
            return text(200, "");
        } else if (type.equals("pass") && token != null && token.equals(r.s("auth"))) {
            Answer a = text(302, "");
            a.location = r.s("location");
            return a;
        }
        return text(403, "noauth");
    }

    private static Answer ad(Req r) throws IOException {
        JSONObject ads = db.getJSONObject("ads");
        switch (r.path) {
            case "/initad.php":
                return mess(200, obj("initad", ads.get("initad")));
            case "/mainad.php":
                return mess(200, obj("advert", ads.get("advert"), "bannerad", ads.get("bannerad")));
            case "/indexad.php":
                return mess(200, obj("indexad", ads.get("indexad"), "userinfobg", ads.get("userinfobg")));
            case "/feedback.php/":
                return feedback(r);
        }
        if (r.path.startsWith("/img/")) {
            return uploads.containsKey(r.path) ? uploads.get(r.path) : new Answer(200, "image/png", png(r.path));
        } else if (r.path.endsWith(".apk")) {
            return new Answer(200, "application/vnd.android.package-archive", "PK\3\4 stand-in apk".getBytes(ISO_8859_1));
        }
        return null;
    }

    private static Answer feedback(Req r) {
        if (r.s("desc").isEmpty()) {
            return mess(400, "请填写反馈内容");
        }
        JSONObject f = new JSONObject(new HashMap<String, Object>(r.p));
        f.put("images", keep(r, "feedback"));
        table("feedback").add(f);
        return mess(200, "提交成功");
    }

    /** Keeps the request's uploaded files on the ad server's image paths; answers their URLs. */
    private static List<String> keep(Req r, String name) {
        List<String> urls = new ArrayList<>();
        for (Answer file : r.files) {
            String path = "/img/" + name + "-" + (++seq);
            uploads.put(path, file);
            urls.add(AD + path);
        }
        return urls;
    }

    /** A solid-colour PNG, its colour taken from the name (for images that nothing uploaded). */
    private static byte[] png(String name) throws IOException {
        int w = 120, h = 80, rgb = name.hashCode() & 0x9F9F9F | 0x404040;
        byte[] raw = new byte[h * (1 + w * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + w * 3);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (16 - 8 * ((x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    // ---------------------------------------------------------------- billing server

    private static Answer billing(Req r) throws Exception {
        switch (r.path) {
            case "/authstr":
                if (token == null || !token.equals(r.s("auth"))) {
                    return mess(400, "认证信息无效");
                }
                JSONObject gw = merchant(gatewayMerchant);
                return mess(200, obj("apsn", gw.get("apsn"), "auth", token, "groupId", gw.get("groupId"), "identify", phoneMac,
                        "merchantId", gatewayMerchant, "ukey", gw.get("ukey"), "userip", gw.get("userip")));
            case "/loginAction":
                return login(r);
            case "/app/logout":
                if (r.s("noauth").equals("1")) {
                    for (JSONObject d : rows("devices", "identify", r.s("identify").toUpperCase())) {
                        if (d.getIntValue("merchantId") == r.i("merchantId")) {
                            offline(d);
                        }
                    }
                }
                // and ends the session like /logout
            case "/logout":
                session = null;
                return mess(200, "已退出");
        }
        if (session == null) {
            return mess(307, "登录已失效");
        }
        String u = session;
        JSONObject a = accountOf(u);
        int m = r.i("merchantId");
        switch (r.path) {
            case "/app/terminal/merter":
                return mess(200, "ok");
            case "/app/terminal/currentPackage":
                return currentPackage(r, a, m);
            case "/app/terminal/packages":
                return heldPackages(r, a, m);
            case "/api/terminal/orderPackage": {
                JSONObject h = find("held", "rid", r.s("packageIds"));
                if (h == null || !u.equals(h.getString("username")) || h.getIntValue("status") != 1) {
                    return mess(400, "套餐不可用");
                }
                JSONObject cur = inUse(u, h.getIntValue("merchantId"));
                if (cur != null) {
                    cur.put("status", 1);
                }
                start(h, System.currentTimeMillis());
                return mess(200, "套餐已生效");
            }
            case "/api/terminal/setAutoPackage":
                a.put("autoPackage", r.i("autoPackage"));
                return mess(200, "设置成功");
            case "/app/terminal/pack/bindDevices": {
                JSONObject h = find("held", "rid", r.s("packageRid"));
                if (h == null) {
                    return mess(400, "套餐不存在");
                }
                JSONArray macs = new JSONArray();
                for (Object mac : h.getJSONArray("bound")) {
                    JSONObject d = device(u, (String) mac, m);
                    macs.add(obj("identify", mac, "isDefault", d == null ? 0 : d.get("isDefault"),
                            "remarks", d == null ? "" : d.get("remarks"), "status", d != null && d.getIntValue("online") == 1 ? 0 : 1));
                }
                return mess(200, macs);
            }
            case "/app/terminal/commitApplication": {
                JSONObject h = find("held", "rid", r.s("packageRid"));
                JSONObject d = device(u, r.s("identify"), m);
                if (h == null || !h.getJSONArray("bound").contains(r.s("identify").toUpperCase())) {
                    return mess(400, "该设备未绑定此套餐");
                } else if (d != null && d.getIntValue("online") == 1) {
                    return mess(400, "在线设备不能解绑");
                }
                h.getJSONArray("bound").remove(r.s("identify").toUpperCase());
                table("applications").add(obj("username", u, "packageRid", h.get("rid"), "packageRname", r.s("packageRname"),
                        "identify", r.s("identify").toUpperCase(), "remarks", r.s("remarks"), "time", System.currentTimeMillis()));
                return mess(200, "解绑申请已通过");
            }
            case "/api/auth":
                return wifiLogin(r, a, 0);
            case "/api/auth/change":
                return wifiLogin(r, a, 1);
            case "/api/auth/changeDevice":
                return wifiLogin(r, a, 2);
            case "/api/noauth": {
                JSONObject d = device(u, r.s("identify"), m);
                if (d == null || d.getIntValue("online") != 1) {
                    return mess(400, "设备不在线");
                } else if (needsAudit(a, m)) {
                    return mess(399, "请先完成实名认证");
                }
                offline(d);
                return mess(200, "下线成功");
            }
            case "/app/terminal/devices": {
                List<Object> list = new ArrayList<>();
                int online = 0;
                for (JSONObject d : rows("devices", "username", u)) {
                    if (d.getIntValue("merchantId") == m) {
                        JSONObject row = d.clone();
                        row.put("bind", boundAnywhere(u, d.getString("identify")) ? 1 : 0);
                        list.add(row);
                        online += d.getIntValue("online");
                    }
                }
                return mess(200, obj("onlineNum", online, "share", allowed(u, m), "page", page(list, r)));
            }
            case "/app/terminal/addDevice": {
                String mac = r.s("identify").toUpperCase();
                if (!mac.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
                    return mess(400, "MAC地址格式不正确");
                } else if (device(u, mac, m) != null) {
                    return mess(400, "设备已存在");
                }
                addDevice(u, mac, m);
                return mess(200, "添加成功");
            }
            case "/api/terminal/device/delete": {
                JSONObject d = device(u, r.s("identify"), m);
                if (d == null || d.getIntValue("online") == 1) {
                    return mess(400, d == null ? "设备不存在" : "请先将设备下线");
                }
                table("devices").remove(d);
                return mess(200, "删除成功");
            }
            case "/api/terminal/updDevice": {
                JSONObject d = device(u, r.s("identify"), m);
                if (d == null) {
                    return mess(400, "设备不存在");
                }
                d.put("remarks", r.s("remarks"));
                return mess(200, "修改成功");
            }
            case "/app/terminal/myDeviceManager":
                if (device(u, r.s("identify"), m) == null) {
                    return mess(400, "设备不存在");
                }
                for (JSONObject d : rows("devices", "username", u)) {
                    if (d.getIntValue("merchantId") == m) {
                        d.put("isDefault", d.getString("identify").equalsIgnoreCase(r.s("identify")) ? 1 : 0);
                    }
                }
                return mess(200, "已设为默认设备");
            case "/app/terminal/merchants": {
                List<Object> list = new ArrayList<>();
                for (String id : a.getJSONObject("balances").keySet()) {
                    JSONObject mer = merchant(Integer.parseInt(id));
                    if (mer != null) {
                        JSONObject h = inUse(u, mer.getIntValue("id"));
                        list.add(obj("enterTime", mer.get("enterTime"), "id", mer.get("id"), "logoUrl", mer.get("logoUrl"),
                                "merchantId", mer.get("id"), "money", balance(a, mer.getIntValue("id")), "name", mer.get("name"),
                                "packageName", h == null ? "" : pkg(h).get("name"), "percent", h == null ? 0 : h.get("percent")));
                    }
                }
                return mess(200, obj("auditStatus", a.get("auditState"), "logoURL", a.get("headImg"), "page", page(list, r)));
            }
            case "/app/terminal/buyPackages": {
                if (merchant(m) == null) {
                    return mess(400, "商户不存在");
                }
                List<Object> list = new ArrayList<>();
                for (JSONObject p : rows("packages", "merchantId", m)) {
                    if (!r.p.containsKey("type") || p.getIntValue("type") == r.i("type")) {
                        list.add(packageBean(p, a));
                    }
                }
                return mess(200, obj("page", page(list, r), "money", balance(a, m)));
            }
            case "/api/packages/details":
                return packageDetail(r, a, m);
            case "/app/terminal/buyPackage":
                return buyPackage(r, a, m);
            case "/api/captcha/send":
                if (a.getString("phone").isEmpty()) {
                    return mess(400, "请先绑定手机号");
                }
                sendSms(a.getString("phone"));
                return mess(200, obj("response", "验证码已发送至" + a.getString("phone").replaceAll("(\\d{3})\\d{4}", "$1****"), "expire", 120));
            case "/api/terminal/get/merchant/payinfo":
                return r.i("type") == 1 || r.i("type") == 4 ? mess(200, PAY_KEYS[r.i("type")]) : mess(400, "不支持的支付方式");
            case "/pay/get/payKey": {
                JSONObject b = bill(u, r.s("billSn"));
                return b == null ? mess(400, "账单不存在") : mess(200, PAY_KEYS[b.getString("type").equals("4") ? 4 : 1]);
            }
            case "/api/charge":
                return charge(r, a);
            case "/api/pay/continue":
            case "/api/pay/continue/charge": {
                JSONObject b = bill(u, r.s("billSn"));
                if (b == null || !b.getString("status").equals("1") || (r.i("ac") != 1 && r.i("ac") != 4)) {
                    return mess(400, "账单不能继续支付");
                } else if (b.getString("ac").equals("2") && needsAudit(a, b.getIntValue("merchantId"))) {
                    return mess(399, "请先完成实名认证");
                }
                b.put("type", r.s("ac"));
                return mess(200, payInfo(b));
            }
            case "/api/pay/wechatCheck": {
                // asked only after the WeChat stand-in reported the payment done
                JSONObject b = bill(u, r.s("sn"));
                if (b == null || b.getString("status").equals("7")) {
                    return mess(400, "订单不存在或已关闭");
                } else if (b.getString("status").equals("1")) {
                    settle(b);
                }
                return mess(200, "支付成功");
            }
            case "/app/api/tempForPay":
                return token != null && token.equals(r.s("auth")) ? mess(200, "已临时放行") : mess(400, "无法临时放行");
            case "/app/terminal/chargeBill":
            case "/app/terminal/closeBill": {
                JSONObject b = bill(u, r.s("sn"));
                if (b == null || !b.getString("status").equals("1") || a.getIntValue("closeNum") <= 0) {
                    return mess(400, "账单不能关闭");
                }
                b.put("status", "7");
                a.put("closeNum", a.getIntValue("closeNum") - 1);
                return mess(200, "账单已关闭");
            }
            case "/app/terminal/billInfo": {
                // closeNum: the closes of unpaid bills that the account has left
                JSONObject b = bill(u, r.s("sn"));
                return b == null ? mess(400, "账单不存在") : mess(200, obj("closeNum", a.get("closeNum")).fluentPutAll(b));
            }
            case "/api/terminal/bills/bynew":
                return bills(r, u, m);
            case "/api/terminal/loginHistory": {
                List<Object> list = new ArrayList<>();
                long from = r.s("startTime").isEmpty() ? 0 : time(r.s("startTime"));
                long to = r.s("stopTime").isEmpty() ? Long.MAX_VALUE : time(r.s("stopTime"));
                for (JSONObject h : rows("history", "username", u)) {
                    long start = Long.parseLong(h.getString("startTime"));
                    if (h.getIntValue("merchantId") == m && start >= from && start <= to) {
                        list.add(0, h);
                    }
                }
                JSONObject page = page(list, r);
                page.put("totalCount", String.valueOf(list.size()));
                return mess(200, page);
            }
            case "/api/terminal/broadcast/list": {
                // the platform's messages (merchant 0) and those of the merchant named, else of the account's merchants
                List<Object> list = new ArrayList<>();
                for (Object o : table("messages")) {
                    String from = ((JSONObject) o).getString("merchant_id");
                    if (from.equals("0") || (m > 0 ? from.equals(String.valueOf(m)) : a.getJSONObject("balances").containsKey(from))) {
                        list.add(o);
                    }
                }
                return mess(200, page(list, r));
            }
            case "/api/terminal/refund/merchants": {
                List<Object> list = new ArrayList<>();
                for (String id : a.getJSONObject("balances").keySet()) {
                    JSONObject mer = merchant(Integer.parseInt(id));
                    if (mer != null && balance(a, mer.getIntValue("id")) > 0) {
                        list.add(obj("merchant_id", mer.get("id"), "merchant_name", mer.get("name"),
                                "money", money(balance(a, mer.getIntValue("id"))), "merchant_logo", mer.get("logoUrl"), "type", 1));
                    }
                }
                return mess(200, obj("mht", balance(a, 0) > 0 ? money(balance(a, 0)) : "", "remainTotal", money(total(a)), "merchants", list));
            }
            case "/app/terminal/page/refund":
                return mess(200, page(rows("refunds", "username", u), r));
            case "/app/terminal/apply/refund":
                return applyRefund(r, a, m);
            case "/app/terminal/get/refund": {
                JSONObject f = find("refunds", "id", r.s("refundId"));
                if (f == null || !u.equals(f.getString("username"))) {
                    return mess(400, "退款记录不存在");
                }
                return mess(200, obj("sn", f.get("sn"), "type", f.get("type"), "realName", f.get("realName"), "username", u,
                        "alipayNum", f.get("alipay_num"), "money", f.get("money"), "reason", f.get("reason"),
                        "createTime", f.get("create_time"), "status", f.get("status"), "refunderName", f.get("refunder_name"),
                        "dealTime", f.get("deal_time"), "dealGuy", f.get("deal_guy"), "result", f.get("result"), "dealType", f.get("dealType")));
            }
            case "/api/terminal/setSharePass":
                if (r.s("password").length() < 6 || !r.s("password").equals(r.s("surepass"))) {
                    return mess(400, "两次密码不一致或长度不足6位");
                }
                a.put("sharePass", r.s("password"));
                return mess(200, "共享密码设置成功");
        }
        return null;
    }

    /** Account login; the share password gives 202 (the shared-account screen). */
    private static Answer login(Req r) {
        JSONObject a = accountOf(r.s("username"));
        boolean share = a != null && !a.getString("sharePass").isEmpty() && a.getString("sharePass").equals(r.s("password"));
        if (a == null || !(share || a.getString("password").equals(r.s("password")))) {
            return mess(422, "用户名或密码错误");
        }
        session = a.getString("username");
        if (token != null && token.equals(r.s("auth"))) {
            a.getJSONObject("balances").putIfAbsent(String.valueOf(gatewayMerchant), 0.0);
        }
        return json(obj("code", share ? 202 : 200, "mess", "登录成功", "userInfo", userBean(a)));
    }

    private static Answer currentPackage(Req r, JSONObject a, int m) {
        JSONObject mer = merchant(m);
        if (mer == null) {
            return mess(400, "商户不存在");
        }
        String u = a.getString("username");
        JSONObject h = inUse(u, m), cur = null;
        if (h != null) {
            JSONObject p = pkg(h);
            cur = obj("capacity", capacity(p), "deviceNum", onlineCount(u, m), "start", date(h.getLongValue("startTime")),
                    "end", date(h.getLongValue("endTime")), "percent", h.get("percent"), "pid", p.get("id"), "pname", p.get("name"),
                    "ptype", TYPES[p.getIntValue("type")], "rid", h.get("rid"), "type", p.get("type"), "unit", p.get("unit"),
                    "shareNum", p.get("shareNum"));
        }
        int usable = 0;
        for (JSONObject x : rows("held", "username", u)) {
            usable += x.getIntValue("merchantId") == m && x.getIntValue("status") <= 2 ? 1 : 0;
        }
        JSONObject d = device(u, r.s("identify"), m);
        // replaceOnline: the other devices online fill the package, so using it here takes one's place
        int allowed = allowed(u, m), others = onlineCount(u, m) - (d == null ? 0 : d.getIntValue("online"));
        return mess(200, obj("currentPackage", cur, "enabled", 1, "merchantLogo", mer.get("logoUrl"), "merchantName", mer.get("name"),
                "money", balance(a, m), "online", d == null ? 0 : d.get("online"), "usablePackTotal", usable,
                "replaceOnline", h != null && others >= allowed, "userInfo", userBean(a), "shareNum", allowed));
    }

    private static Answer heldPackages(Req r, JSONObject a, int m) {
        String u = a.getString("username");
        List<Object> list = new ArrayList<>();
        for (int pass = 0; pass < 3; pass++) {
            for (JSONObject h : rows("held", "username", u)) {
                int status = h.getIntValue("status");
                if (h.getIntValue("merchantId") == m && (status == 2 ? 0 : status == 1 ? 1 : 2) == pass) {
                    JSONObject p = pkg(h);
                    list.add(obj("appId", 1, "bind", p.get("bind"), "capacity", capacity(p), "deviceNum", onlineCount(u, m),
                            "endTime", h.getLongValue("endTime"), "expiredTime", expiry(p, h.getLongValue("createTime")),
                            "id", String.valueOf(h.get("rid")), "createdTime", date(h.getLongValue("createTime")), "merchantId", m, "name", p.get("name"),
                            "percent", h.get("percent"), "price", obj("price", h.get("price"), "remarks", ""), "priority", "1",
                            "rid", h.get("rid"), "sn", h.get("sn"), "startTime", h.getLongValue("startTime"), "status", status,
                            "shareNum", p.get("shareNum"), "type", TYPES[p.getIntValue("type")], "unit", p.get("unit"),
                            "used", h.getLongValue("used"), "username", u));
                }
            }
        }
        JSONObject t = page(list, r);
        JSONObject mer = merchant(m);
        t.putAll(obj("auditStatus", a.get("auditState"), "autoPackage", a.get("autoPackage"), "money", balance(a, m),
                "logoUrl", mer == null ? "" : mer.get("logoUrl")));
        return mess(200, t);
    }

    /**
     * Using a package at the gateway's merchant (mode 0 /api/auth, 1 .../change: the other devices go
     * offline, 2 .../changeDevice: this phone takes the first bound device's place). 201 puts this phone
     * online and starts a login-history row.
     */
    private static Answer wifiLogin(Req r, JSONObject a, int mode) {
        if (token == null || !token.equals(r.s("auth"))) {
            return mess(400, "认证信息无效");
        }
        String u = a.getString("username");
        int m = gatewayMerchant;
        if (needsAudit(a, m)) {
            return mess(399, "请先完成实名认证");
        }
        JSONObject h = inUse(u, m);
        if (h == null) {
            return mess(1001, "没有生效中的套餐，请先购买");
        }
        JSONObject p = pkg(h);
        int allowed = p.getIntValue("shareNum");
        JSONArray bound = h.getJSONArray("bound");
        if (p.getIntValue("bind") == 1 && !bound.contains(phoneMac)) {
            if (mode == 2 && !bound.isEmpty()) {
                bound.remove(0);
            }
            if (bound.size() >= allowed) {
                return mess(1007, "套餐绑定的设备已满，是否将本机换为绑定设备");
            }
            bound.add(phoneMac);
        }
        int others = 0;
        for (JSONObject d : rows("devices", "username", u)) {
            if (d.getIntValue("merchantId") == m && d.getIntValue("online") == 1 && !d.getString("identify").equals(phoneMac)) {
                if (mode == 1) {
                    offline(d);
                } else {
                    others++;
                }
            }
        }
        if (others >= allowed) {
            return mess(1006, "在线设备已达上限，是否切换到本机上网");
        }
        JSONObject d = device(u, phoneMac, m);
        if (d == null) {
            d = addDevice(u, phoneMac, m);
            d.put("oui", "Android");
            d.put("remarks", "本机");
        }
        if (d.getIntValue("online") != 1) {
            d.put("online", 1);
            d.put("sessId", "S" + (++seq));
            table("history").add(obj("deviceId", d.get("id"), "username", u, "merchantId", m, "identify", phoneMac, "oui", d.get("oui"),
                    "remarks", d.get("remarks"), "outputoctets", 0, "packType", p.get("type"), "type", TYPES[p.getIntValue("type")],
                    "startTime", String.valueOf(System.currentTimeMillis()), "stopTime", ""));
        }
        return mess(201, "认证成功");
    }

    private static Answer packageDetail(Req r, JSONObject a, int m) {
        JSONObject p = find("packages", "id", r.s("packageId"));
        if (p == null || p.getIntValue("merchantId") != m) {
            return mess(400, "套餐不存在");
        }
        JSONObject promo = p.getJSONObject("promotion");
        JSONObject chosen = phonePromotion(p, a.getString("phone"));
        JSONArray phones = null;
        if (p.containsKey("phonePromotions")) {
            phones = new JSONArray();
            for (Object o : p.getJSONArray("phonePromotions")) {
                JSONObject ph = ((JSONObject) o).clone();
                ph.put("chosed", o == chosen);
                phones.add(ph);
            }
        }
        int type = p.getIntValue("type"), unit = p.getIntValue("unit");
        return mess(200, obj("promotionId", promo == null ? 0 : promo.get("promotion_id"), "promotionPackageId", promo == null ? 0 : p.get("id"),
                "packageId", p.get("id"), "packageUnit", unit, "packageType", type, "capacity", p.get("capacity"),
                "shareNum", p.get("shareNum"), "bind", p.get("bind"), "havePromotion", promo != null,
                "price", chosen != null ? chosen.getDoubleValue("price") : price(p, a), "oldPrice", p.get("price"),
                "usableMoney", balance(a, m), "promotion_package_remain", promoRemain(p, a), "promotion", promo,
                "packageName", p.get("name"), "packageTypeStr", TYPES[type], "packageUnitStr", UNITS[unit],
                "merchantName", merchant(m).get("name"), "phonePromotions", phones, "description", p.get("description"),
                "expiredDateStr", p.getLongValue("days") == 0 ? null : expiry(p, System.currentTimeMillis()),
                "promotionPrice", promo == null ? p.get("price") : round(p.getDoubleValue("price") * promo.getDoubleValue("discount") / 100),
                "additionals", p.get("additionals")));
    }

    /**
     * Buying a package: ac 5 pays from the balance at once; ac 1 (Alipay) / 4 (WeChat) make an unpaid bill
     * and answer its pay info. With a captcha, the phone promotion's price applies.
     */
    private static Answer buyPackage(Req r, JSONObject a, int m) {
        String u = a.getString("username"), ac = r.s("ac");
        JSONObject p = find("packages", "id", r.s("packageId"));
        if (p == null || p.getIntValue("merchantId") != m || !ac.matches("[145]")) {
            return mess(400, "套餐不存在");
        } else if (needsAudit(a, m)) {
            return mess(399, "请先完成实名认证");
        }
        JSONObject unpaid = unpaidBill(u);
        if (unpaid != null) {
            return json(obj("code", 2017, "desc", unpaid.get("ac"), "mess", "您有未支付的账单，请先处理"));
        }
        for (JSONObject h : rows("held", "username", u)) {
            if (h.getIntValue("packageId") == p.getIntValue("id") && h.getIntValue("status") == 1) {
                return mess(230, "您已购买该套餐，可直接使用");
            }
        }
        double price = price(p, a);
        boolean promotion = p.containsKey("promotion") && promoRemain(p, a) != 0;
        if (r.p.containsKey("captcha")) {
            JSONObject chosen = phonePromotion(p, a.getString("phone"));
            if (chosen == null || !r.s("captcha").equals(sms.get(a.getString("phone")))) {
                return mess(400, "验证码错误");
            }
            price = chosen.getDoubleValue("price");
            promotion = false;
        }
        if (ac.equals("5") && balance(a, m) < price) {
            return mess(400, "余额不足");
        } else if (promotion) {
            JSONObject used = (JSONObject) a.computeIfAbsent("promoUsed", k -> new JSONObject());
            used.put(p.getString("id"), used.getIntValue(p.getString("id")) + 1);
        }
        JSONObject b = newBill(u, u, "2", ac, price, p.getString("name"), m);
        b.put("packageId", p.get("id"));
        if (ac.equals("5")) {
            a.getJSONObject("balances").put(String.valueOf(m), round(balance(a, m) - price));
            settle(b);
            return mess(200, "购买成功");
        }
        return mess(200, payInfo(b));
    }

    /** Top-up of the own balance, or of acceptName's (ac "4" bill); credited when paid. */
    private static Answer charge(Req r, JSONObject a) {
        String u = a.getString("username");
        double amount;
        try {
            amount = Double.parseDouble(r.s("number"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        JSONObject to = r.p.containsKey("acceptName") ? accountOf(r.s("acceptName")) : a;
        if (amount <= 0 || to == null || (r.i("ac") != 1 && r.i("ac") != 4)) {
            return mess(400, to == null ? "用户不存在" : "充值金额或支付方式不正确");
        }
        JSONObject unpaid = unpaidBill(u);
        if (unpaid != null) {
            return json(obj("code", 2017, "desc", unpaid.get("ac"), "mess", "您有未支付的账单，请先处理"));
        }
        boolean other = to != a;
        JSONObject b = newBill(u, to.getString("username"), other ? "4" : "1", r.s("ac"), amount, other ? u : "账户充值", gatewayMerchant);
        return mess(200, payInfo(b));
    }

    private static Answer bills(Req r, String u, int m) throws Exception {
        String ac = r.s("ac");
        long from = r.s("extStartTime").isEmpty() ? 0 : time(r.s("extStartTime"));
        long to = r.s("extEndTime").isEmpty() ? Long.MAX_VALUE : time(r.s("extEndTime"));
        List<Object> list = new ArrayList<>();
        double total = 0;
        for (Object o : table("bills")) {
            JSONObject b = (JSONObject) o;
            boolean mine = u.equals(b.getString("owner")), forMe = u.equals(b.getString("username"));
            boolean acOk = ac.equals("80") ? b.getString("ac").equals("4") && mine
                    : ac.equals("90") ? b.getString("ac").equals("4") && forMe && !mine
                    : ac.isEmpty() || ac.equals(b.getString("ac"));
            if ((mine || forMe) && acOk && (m <= 0 || b.getIntValue("merchantId") == m)
                    && (!r.p.containsKey("status") || r.s("status").equals(b.getString("status")))
                    && (!r.p.containsKey("type") || r.s("type").equals(b.getString("type")))
                    && b.getLongValue("time") >= from && b.getLongValue("time") <= to) {
                list.add(0, b);
                total += b.getDoubleValue("money");
            }
        }
        return mess(200, obj("billPage", page(list, r), "billTotal", list.size(), "moneyTotal", round(total)));
    }

    /** A refund takes all the money left at the merchant (merchantId absent: the platform balance). */
    private static Answer applyRefund(Req r, JSONObject a, int m) {
        double amount = balance(a, m);
        boolean alipay = r.i("type") == 1;
        if (amount <= 0) {
            return mess(400, "没有可退的余额");
        } else if (alipay && (r.s("alipayNum").isEmpty() || r.s("realName").isEmpty())) {
            return mess(400, "请填写支付宝账号和真实姓名");
        }
        a.getJSONObject("balances").put(String.valueOf(m), 0.0);
        JSONObject mer = merchant(m);
        table("refunds").add(obj("id", ++seq, "sn", "RF" + seq, "money", money(amount), "alipay_num", r.s("alipayNum"),
                "username", a.get("username"), "merchant_id", m > 0 ? String.valueOf(m) : "", "type", alipay ? 1 : 2,
                "reason", r.s("reason"), "create_time", System.currentTimeMillis(), "refunder_name", mer == null ? "" : mer.get("name"),
                "status", 2, "deal_time", 0, "deal_guy", "", "result", "", "realName", r.s("realName"), "dealType", alipay ? "支付宝" : "现金"));
        return mess(200, "退款申请已提交");
    }

    // ---------------------------------------------------------------- user service (/uup)

    private static Answer uup(Req r) {
        JSONObject a = find("accounts", "id", r.s("userId"));
        if (a == null && !r.path.matches(".*(regist|search).*")) {
            return up(400, "用户不存在", null);
        }
        switch (r.path) {
            case "/uup/captcha/regist/sms":
                if (accountOf(r.s("username")) != null || find("accounts", "phone", r.s("phone")) != null) {
                    return up(400, "用户名或手机号已被注册", null);
                }
                return sendSms(r.s("phone"));
            case "/uup/ssoUser/registuup": {
                if (accountOf(r.s("username")) != null || !r.s("captcha").equals(sms.get(r.s("phone")))) {
                    return up(400, "验证码错误或用户名已存在", null);
                }
                JSONObject balances = new JSONObject(true);
                if (r.i("merchantId") > 0) {
                    balances.put(r.s("merchantId"), 0.0);
                }
                table("accounts").add(obj("id", ++seq, "username", r.s("username"), "password", r.s("password"), "sharePass", "",
                        "phone", r.s("phone"), "nickName", r.s("username"), "realName", "", "idcardNo", "", "email", "",
                        "headImg", "", "auditState", 5, "autoPackage", 0, "closeNum", 3, "createTime", System.currentTimeMillis(), "balances", balances));
                return up(200, "注册成功", null);
            }
            case "/uup/user/account/search": {
                JSONObject f = accountOf(r.s("key"));
                f = f != null ? f : find("accounts", "phone", r.s("key"));
                if (f == null) {
                    return up(400, "用户不存在", null);
                }
                return up(200, "查询成功", obj("id", f.getString("id"), "userId", f.getString("id"), "username", f.get("username"),
                        "nickName", f.get("nickName"), "headImg", f.get("headImg"), "auditState", f.get("auditState"), "type", 1,
                        "phone", f.get("phone"), "enabled", 1, "wifiOnlineNum", 0, "wifiUserId", f.get("id")));
            }
            case "/uup/captcha/send":
            case "/uup/captcha/find_pass/sms":
                return sendSms(a.getString("phone"));
            case "/uup/captcha/findPassSms/check":
                if (!r.s("captcha").equals(sms.get(a.getString("phone")))) {
                    return up(400, "验证码错误", null);
                }
                smsChecked.add(a.getString("id"));
                return up(200, "验证成功", null);
            case "/uup/pass/resetBySms":
                if (r.s("pass").length() < 6 || !smsChecked.remove(a.getString("id"))) {
                    return up(400, "请先验证手机，密码至少6位", null);
                }
                a.put("password", r.s("pass"));
                return up(200, "密码已重置", null);
            case "/uup/ssoUser/reset/pass":
                if (r.s("password").length() < 6 || !r.s("captcha").equals(sms.get(a.getString("phone")))) {
                    return up(400, "验证码错误或密码太短", null);
                }
                a.put("password", r.s("password"));
                return up(200, "密码修改成功", null);
            case "/uup/captcha/updPhone/send":
                if (!r.s("oldPhone").equals(a.getString("phone")) || find("accounts", "phone", r.s("newPhone")) != null) {
                    return up(400, "原手机号不正确或新手机号已被使用", null);
                }
                return sendSms(r.s("newPhone"));
            case "/uup/ssoUser/phone":
                if (!r.s("captcha").equals(sms.get(r.s("phone")))) {
                    return up(400, "验证码错误", null);
                }
                a.put("phone", r.s("phone"));
                return up(200, "绑定成功", obj("phone", r.s("phone")));
            case "/uup/ssoUser/info":
                return up(200, "", sso(a));
            case "/uup/user/head/update":
                if (r.files.isEmpty()) {
                    return up(400, "请选择图片", null);
                }
                a.put("headImg", keep(r, "head-" + a.get("id")).get(0));
                return up(200, "上传成功", a.getString("headImg"));
            case "/uup/ssoAudit/uploadAuditPhoto":
                return r.files.isEmpty() ? up(400, "请选择图片", null) : up(200, "上传成功", obj("photoUrl", keep(r, "audit").get(0)));
            case "/uup/ssoAudit/setUserinfo":
                if (r.s("name").isEmpty() || !r.s("cardid").matches("\\d{17}[\\dXx]")) {
                    return up(400, "姓名或身份证号不正确", null);
                }
                a.put("realName", r.s("name"));
                a.put("idcardNo", r.s("cardid"));
                a.put("auditPhoto", r.s("photoUrl"));
                a.put("auditState", 4);
                return up(200, "已提交审核", sso(a));
        }
        return null;
    }

    private static Answer sendSms(String phone) {
        if (!phone.matches("1\\d{10}")) {
            return up(400, "手机号不正确", null);
        }
        sms.put(phone, String.format("%06d", random.nextInt(1000000)));
        return up(200, "验证码已发送", obj("response", "验证码已发送", "expire", 120));
    }

    // ---------------------------------------------------------------- state helpers

    private static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < kv.length; i += 2) {
            o.put((String) kv[i], kv[i + 1]);
        }
        return o;
    }

    private static List<JSONObject> rows(String list, String key, Object value) {
        List<JSONObject> out = new ArrayList<>();
        for (Object o : table(list)) {
            if (String.valueOf(((JSONObject) o).get(key)).equals(String.valueOf(value))) {
                out.add((JSONObject) o);
            }
        }
        return out;
    }

    private static JSONObject find(String list, String key, Object value) {
        List<JSONObject> found = rows(list, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    private static JSONObject page(List<?> rows, Req r) {
        int page = Math.max(1, r.i("page")), num = r.i("num") > 0 ? r.i("num") : 10;
        int from = (int) Math.min(rows.size(), (long) (page - 1) * num), to = (int) Math.min(rows.size(), (long) from + num);
        return obj("currentPage", page, "pageNum", (int) Math.max(1, (rows.size() + (long) num - 1) / num), "num", num,
                "totalCount", rows.size(), "list", new ArrayList<Object>(rows.subList(from, to)));
    }

    private static JSONArray table(String name) {
        return db.getJSONArray(name);
    }

    private static JSONObject accountOf(String username) {
        return find("accounts", "username", username);
    }

    private static JSONObject merchant(int id) {
        return find("merchants", "id", id);
    }

    private static JSONObject pkg(JSONObject held) {
        return find("packages", "id", held.get("packageId"));
    }

    private static JSONObject inUse(String u, int m) {
        for (JSONObject h : rows("held", "username", u)) {
            if (h.getIntValue("merchantId") == m && h.getIntValue("status") == 2) {
                return h;
            }
        }
        return null;
    }

    private static void start(JSONObject h, long time) {
        h.put("status", 2);
        h.put("startTime", time);
        h.put("endTime", time + pkg(h).getIntValue("days") * DAY);
    }

    private static JSONObject device(String u, String mac, int m) {
        for (JSONObject d : rows("devices", "username", u)) {
            if (d.getIntValue("merchantId") == m && d.getString("identify").equalsIgnoreCase(mac)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject addDevice(String u, String mac, int m) {
        JSONObject mer = merchant(m);
        JSONObject d = obj("id", ++seq, "username", u, "merchantId", m, "identify", mac, "remarks", "", "oui", "",
                "online", 0, "isDefault", 0, "appId", 1, "groupId", mer == null ? 0 : mer.get("groupId"), "type", 1, "sessId", "");
        table("devices").add(d);
        return d;
    }

    private static void offline(JSONObject d) {
        d.put("online", 0);
        for (JSONObject h : rows("history", "deviceId", d.get("id"))) {
            if (h.getString("stopTime").isEmpty()) {
                h.put("stopTime", String.valueOf(System.currentTimeMillis()));
            }
        }
    }

    /** The number of devices that the account's package in use at the merchant allows (0 without one). */
    private static int allowed(String u, int m) {
        JSONObject h = inUse(u, m);
        return h == null ? 0 : pkg(h).getIntValue("shareNum");
    }

    private static int onlineCount(String u, int m) {
        int n = 0;
        for (JSONObject d : rows("devices", "username", u)) {
            n += d.getIntValue("merchantId") == m ? d.getIntValue("online") : 0;
        }
        return n;
    }

    private static boolean boundAnywhere(String u, String mac) {
        for (JSONObject h : rows("held", "username", u)) {
            if (h.getIntValue("status") == 2 && h.getJSONArray("bound").contains(mac)) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsAudit(JSONObject a, int m) {
        JSONObject mer = merchant(m);
        return mer != null && mer.getBooleanValue("needAudit") && a.getIntValue("auditState") != 1;
    }

    private static double balance(JSONObject a, int m) {
        return a.getJSONObject("balances").getDoubleValue(String.valueOf(m));
    }

    private static double total(JSONObject a) {
        double total = 0;
        for (Object v : a.getJSONObject("balances").values()) {
            total += ((Number) v).doubleValue();
        }
        return round(total);
    }

    private static String capacity(JSONObject p) {
        return p.getIntValue("capacity") + UNITS[p.getIntValue("unit")];
    }

    private static JSONObject packageBean(JSONObject p, JSONObject a) {
        JSONObject promo = p.getJSONObject("promotion");
        JSONObject telecom = null;
        if (p.containsKey("phonePromotions")) {
            telecom = new JSONObject();
            for (Object o : p.getJSONArray("phonePromotions")) {
                JSONObject ph = (JSONObject) o;
                String key = new String[]{"", "chinaMobile", "chinaUnicom", "chinaTelecommunications"}[ph.getIntValue("telecomId")];
                telecom.put(key, money(ph.getDoubleValue("price")));
            }
        }
        return obj("id", p.getString("id"), "merchant_id", p.getString("merchantId"), "name", p.get("name"),
                "type", TYPES[p.getIntValue("type")], "capacity", capacity(p), "unit", p.get("unit"), "price", price(p, a),
                "oldPrice", money(p.getDoubleValue("price")), "share_num", p.get("shareNum"), "bind", p.get("bind"), "enabled", 1,
                "discount", promo == null ? 100 : promo.get("discount"), "expiredTime", expiry(p, System.currentTimeMillis()),
                "has_promotion", promo != null, "promotion_enabled", promo != null, "limit_count", promo == null ? null : promo.get("limit_count"),
                "has_additional", p.containsKey("additionals"), "has_phone_promotion", telecom != null, "telecomPromotions", telecom);
    }

    /** The price without a phone promotion: the promotion's while the account's daily limit lasts. */
    private static double price(JSONObject p, JSONObject a) {
        JSONObject promo = p.getJSONObject("promotion");
        if (promo == null || promoRemain(p, a) == 0) {
            return p.getDoubleValue("price");
        }
        return round(p.getDoubleValue("price") * promo.getDoubleValue("discount") / 100);
    }

    private static int promoRemain(JSONObject p, JSONObject a) {
        JSONObject promo = p.getJSONObject("promotion");
        if (promo == null || promo.get("limit_count") == null) {
            return -1;
        }
        JSONObject used = a.getJSONObject("promoUsed");
        return Math.max(0, promo.getIntValue("limit_count") - (used == null ? 0 : used.getIntValue(p.getString("id"))));
    }

    /** The phone promotion whose number prefixes match the account's phone. */
    private static JSONObject phonePromotion(JSONObject p, String phone) {
        for (Object o : p.containsKey("phonePromotions") ? p.getJSONArray("phonePromotions") : new JSONArray()) {
            for (Object prefix : ((JSONObject) o).getJSONArray("phoneList")) {
                if (phone != null && phone.startsWith((String) prefix)) {
                    return (JSONObject) o;
                }
            }
        }
        return null;
    }

    private static JSONObject newBill(String owner, String user, String ac, String type, double money, String remarks, int m) {
        JSONObject b = obj("sn", "SN" + (++seq), "owner", owner, "username", user, "merchantId", m, "ac", ac, "type", type,
                "status", "1", "money", round(money), "remarks", remarks, "time", System.currentTimeMillis(),
                "terminalId", phoneMac, "zfSn", "");
        table("bills").add(b);
        return b;
    }

    private static JSONObject bill(String u, String sn) {
        JSONObject b = find("bills", "sn", sn);
        return b != null && (u.equals(b.getString("owner")) || u.equals(b.getString("username"))) ? b : null;
    }

    private static JSONObject unpaidBill(String u) {
        for (JSONObject b : rows("bills", "owner", u)) {
            if (b.getString("status").equals("1")) {
                return b;
            }
        }
        return null;
    }

    /** A bill gets paid: a package bill gives the package, a top-up credits the balance. */
    private static void settle(JSONObject b) {
        b.put("status", "2");
        if (!b.getString("type").equals("5")) {
            b.put("zfSn", "ZF" + b.getString("sn"));
        }
        if (b.getString("ac").equals("2")) {
            table("held").add(obj("rid", ++seq, "sn", b.get("sn"), "username", b.get("username"), "packageId", b.get("packageId"),
                    "merchantId", b.get("merchantId"), "status", 1, "percent", 0, "used", 0, "price", b.get("money"),
                    "createTime", System.currentTimeMillis(), "startTime", 0, "endTime", 0, "bound", new JSONArray()));
        } else {
            JSONObject to = accountOf(b.getString("username"));
            String m = b.getString("merchantId");
            to.getJSONObject("balances").put(m, round(to.getJSONObject("balances").getDoubleValue(m) + b.getDoubleValue("money")));
        }
    }

    private static String payInfo(JSONObject b) {
        String sn = b.getString("sn");
        if (b.getString("type").equals("4")) {
            String nonce = Integer.toHexString(random.nextInt());
            // sign is a hex hashCode of sn and nonce, not a WeChat Pay signature, which is a
            // digest over the sorted fields and the merchant key.
            return toText(obj("appid", PAY_KEYS[4], "partnerid", "1900000109", "prepayid", "wx" + sn, "package", "Sign=WXPay",
                    "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                    "sign", Integer.toHexString((sn + nonce).hashCode()).toUpperCase(), "sn", sn));
        }
        // sign is a fixed text, not an RSA signature over the other order fields as in Alipay
        // order strings; the PayTask stub only stores the string.
        return "partner=\"2088000000000000\"&out_trade_no=\"" + sn + "\"&subject=\"" + b.get("remarks")
                + "\"&total_fee=\"" + money(b.getDoubleValue("money")) + "\"&sign_type=\"RSA\"&sign=\"stand-in\"";
    }

    private static JSONObject userBean(JSONObject a) {
        return obj("id", a.get("id"), "username", a.get("username"), "nickName", a.get("nickName"), "realName", a.get("realName"),
                "name", a.get("realName"), "cardid", a.get("idcardNo"), "phone", a.get("phone"), "email", a.get("email"),
                "auditStatus", a.get("auditState"), "autoPackage", a.get("autoPackage"), "money", total(a), "enabled", 1,
                "logo", a.get("headImg"), "photoUrl", a.get("headImg"), "sharePass", a.get("sharePass"), "shareNum", 0,
                "createTime", a.get("createTime"), "userSource", 1, "version", 1);
    }

    private static JSONObject sso(JSONObject a) {
        return obj("username", a.get("username"), "userId", a.getString("id"), "nickName", a.get("nickName"), "phone", a.get("phone"),
                "type", "1", "auditState", a.get("auditState"), "sex", "", "campusId", "", "headImg", a.get("headImg"),
                "realName", a.get("realName"), "idcardNo", a.get("idcardNo"), "email", a.get("email"));
    }

    private static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String money(double v) {
        return String.format("%.2f", v);
    }

    /** The end of a package's validity (days) bought at that time, as the app shows times; "" for no end. */
    private static String expiry(JSONObject p, long bought) {
        long days = p.getLongValue("days");
        return days == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(bought + days * DAY));
    }

    private static String date(long t) {
        return t == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(t));
    }

    private static long time(String s) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s).getTime();
    }
}
