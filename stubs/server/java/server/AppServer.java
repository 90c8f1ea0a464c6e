// Stand-in for the app's server (the app_api_v1 web service), written from the app's callers:
// JDK HttpServer + Gson, tables loaded from seed.json, every reply computed from the tables.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class AppServer {

    private static final String[] MONTHS = {"ม.ค.", "ก.พ.", "มี.ค.", "เม.ย.", "พ.ค.", "มิ.ย.",
            "ก.ค.", "ส.ค.", "ก.ย.", "ต.ค.", "พ.ย.", "ธ.ค."};
    // content table -> {detail fn_name, title_detail, category cmd}
    private static final Map<String, String[]> TABLES = new HashMap<>();
    // list fn -> content table
    private static final Map<String, String> LISTS = new HashMap<>();
    private static final List<String> NEWEST_FIRST = Arrays.asList("news", "gallery", "video", "fiveside");

    static {
        table("news", "newsDetail", "รายละเอียดข่าว", "news", "newsList");
        table("activity", "activityDetail", "รายละเอียดกิจกรรม", "", "activityListFront");
        table("gallery", "galleryDetail", "ภาพกิจกรรม", "gallery", "galleryList");
        table("video", "videoDetail", "วีดีโอ", "video", "videoList");
        table("fiveside", "fiveSideDetail", "", "fiveside", "fiveSideList");
        table("travel", "travelDetail", "สถานที่ท่องเที่ยว", "", "travelList");
        table("food", "foodDetail", "รายละเอียดร้านอาหาร", "", "foodList");
        table("otop", "otopDetail", "สินค้า OTOP", "", "otopList");
        table("place", "placeDetail", "รายละเอียดสถานที่สำคัญ", "", "importantPlaceList");
        table("citizen", "citizenGuideDetail", "คู่มือประชาชน", "citizen_guide", "citizenGuideList");
    }

    private static void table(String t, String fn, String title, String cmd, String list) {
        TABLES.put(t, new String[]{fn, title, cmd});
        LISTS.put(list, t);
    }

    private final JsonObject db;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, String> uploadTypes = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService pool;

    private AppServer(int port) throws IOException {
        db = loadSeed();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "app-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public static AppServer start(int port) {
        try {
            return new AppServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The tables this server answers from (the seed plus the writes since), e.g. the stored app version. */
    public JsonObject tables() {
        return db;
    }

    public static void main(String[] args) throws InterruptedException {
        AppServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.baseUrl());
        Thread.currentThread().join();
    }

    private static JsonObject loadSeed() throws IOException {
        InputStream in = AppServer.class.getResourceAsStream("/seed.json");
        if (in == null) in = new FileInputStream("stubs/server/data/seed.json");
        try (Reader r = new InputStreamReader(in, UTF_8)) {
            JsonObject db = new JsonParser().parse(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : db.entrySet()) {
                if (!e.getValue().isJsonArray()) continue;
                int n = 0;
                for (JsonElement x : e.getValue().getAsJsonArray()) {
                    n++;
                    if (!x.getAsJsonObject().has("id")) x.getAsJsonObject().addProperty("id", n);
                }
            }
            // Activity dates are kept as days from today, so coming events stay coming.
            for (JsonElement x : db.getAsJsonArray("activity"))
                for (String k : new String[]{"date", "end"})
                    x.getAsJsonObject().addProperty(k, LocalDate.now().plusDays(Long.parseLong(s(x.getAsJsonObject(), k).replace("+", ""))).toString());
            return db;
        }
    }

    // ---- HTTP ----

    private static final class Part {
        String name, file, type;
        byte[] data;
    }

    private static final class Req {
        String base, ip;
        Map<String, String> q = new HashMap<>();
        JsonObject body = new JsonObject();
        List<Part> parts = new ArrayList<>();

        String p(String k) {
            JsonElement e = body.get(k);
            if (e != null && !e.isJsonNull()) return e.getAsString();
            for (Part p : parts) if (p.name.equals(k) && p.file == null) return new String(p.data, UTF_8);
            String v = q.get(k);
            return v == null ? "" : v;
        }

        int n(String k, int d) {
            try {
                return Integer.parseInt(p(k).trim());
            } catch (NumberFormatException e) {
                return d;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] in = readAll(ex.getRequestBody());
            Req r = new Req();
            String host = ex.getRequestHeaders().getFirst("Host");
            r.base = host == null ? baseUrl() : "http://" + host + "/";
            r.ip = ex.getRemoteAddress().getAddress().getHostAddress();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String kv : raw.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) r.q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
                }
            }
            String ct = ex.getRequestHeaders().getFirst("Content-Type");
            String text = new String(in, UTF_8).trim();
            if (ct != null && ct.startsWith("multipart/")) r.parts = multipart(in, ct);
            else if (text.startsWith("{")) r.body = new JsonParser().parse(text).getAsJsonObject();
            String[] seg = ex.getRequestURI().getPath().substring(1).split("/");
            Object out;
            synchronized (this) {
                out = route(seg, r);
            }
            if (out == null) send(ex, 404, "text/plain", new byte[0]);
            else if (out instanceof JsonElement) send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(UTF_8));
            else if (out instanceof String) send(ex, 200, "text/html; charset=utf-8", ((String) out).getBytes(UTF_8));
            else send(ex, 200, (String) ((Object[]) out)[0], (byte[]) ((Object[]) out)[1]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        if (b.length > 0) ex.getResponseBody().write(b);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IOException e) {
            return s;
        }
    }

    private static final Pattern DISPOSITION = Pattern.compile("(?i)(name|filename)=\"([^\"]*)\"");

    // Minimal multipart/form-data reader: split on the boundary, headers up to the blank line.
    private static List<Part> multipart(byte[] body, String ct) {
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        List<Part> parts = new ArrayList<>();
        for (String chunk : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
            int h = chunk.indexOf("\r\n\r\n");
            if (h < 0) continue;
            String head = new String(chunk.substring(0, h).getBytes(ISO_8859_1), UTF_8);
            String data = chunk.substring(h + 4);
            if (data.endsWith("\r\n")) data = data.substring(0, data.length() - 2);
            Part p = new Part();
            p.data = data.getBytes(ISO_8859_1);
            Matcher m = DISPOSITION.matcher(head);
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase("name")) p.name = m.group(2);
                else p.file = m.group(2);
            }
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-type:")) p.type = line.substring(13).trim();
            }
            if (p.name != null) parts.add(p);
        }
        return parts;
    }

    // ---- routing ----

    private Object route(String[] seg, Req r) {
        String last = seg[seg.length - 1];
        switch (seg[0]) {
            case "img":
                return new Object[]{"image/png", png(last.replaceAll("\\.png$", ""))};
            case "upload":
                return uploads.containsKey(last) ? new Object[]{uploadTypes.get(last), uploads.get(last)} : null;
            case "file":
                return new Object[]{"text/plain; charset=utf-8", fileBytes(last)};
            case "page": {
                JsonObject it = seg.length == 3 ? find(seg[1], Integer.parseInt(seg[2])) : null;
                return it == null ? null : html(s(it, "subject"), description(it));
            }
            case "app_api_v1":
                return seg.length > 1 ? api(seg[1], r) : null;
            default:
                return null;
        }
    }

    private Object api(String fn, Req r) {
        JsonObject app = db.getAsJsonObject("app");
        switch (fn) {
            case "checkAppVersion": {
                boolean old = compareVersions(r.p("version"), s(app, "version")) < 0;
                JsonObject o = new JsonObject();
                o.addProperty("status", old ? "0" : "1");
                o.addProperty("important", old ? s(app, "important") : "0");
                o.addProperty("url", old ? s(app, "url") : "");
                o.addProperty("msg", old ? s(app, "msg") : "");
                return o;
            }
            case "cpanel_app": {
                JsonObject o = new JsonObject();
                o.addProperty("splash_screen", img(r, s(app, "splash_screen")));
                o.addProperty("head_image", img(r, s(app, "head_image")));
                int unread = 0;
                for (String t : new String[]{"complain", "contact"}) {
                    for (JsonObject c : all(t)) {
                        if (s(c, "uid").equals(r.p("uid")) && !s(c, "reply").isEmpty() && s(c, "read_status").equals("0")) unread++;
                    }
                }
                o.addProperty("alert_count", String.valueOf(unread));
                return o;
            }
            case "messageList": {
                JsonArray a = new JsonArray();
                for (JsonObject m : page(all("message"), r, 10)) a.add(obj(m, "id", "description"));
                return a;
            }
            case "iconList": {
                JsonArray a = new JsonArray();
                for (JsonObject m : page(all("icon"), r, 5)) {
                    JsonObject o = obj(m, "subject", "controller");
                    o.addProperty("display_image", img(r, "icon-" + s(m, "controller")));
                    a.add(o);
                }
                return a;
            }
            case "bannerList": {
                JsonArray a = new JsonArray();
                for (JsonObject m : page(all("banner"), r, 5)) {
                    JsonObject o = obj(m, "id", "subject", "url");
                    o.addProperty("display_image", img(r, "banner-" + s(m, "id")));
                    a.add(o);
                }
                return a;
            }
            case "categoryList": {
                JsonArray a = new JsonArray();
                JsonArray c = db.getAsJsonObject("categories").getAsJsonArray(r.p("cmd"));
                if (c != null) for (JsonElement e : c) a.add(choice(e.getAsJsonObject()));
                return a;
            }
            case "activityListFront": {
                JsonArray a = new JsonArray();
                for (JsonObject e : page(upcoming(), r, 5)) a.add(row("activity", e, r));
                return a;
            }
            case "calendarList": {
                JsonArray a = new JsonArray();
                for (JsonObject e : page(upcoming(), r, 10)) {
                    JsonObject o = row("activity", e, r);
                    LocalDate start = LocalDate.parse(s(e, "date")), end = LocalDate.parse(s(e, "end"));
                    o.addProperty("countdown", String.valueOf(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), start))));
                    o.addProperty("location", s(e, "place"));
                    o.addProperty("sdate", String.valueOf(start.getDayOfMonth()));
                    o.addProperty("smonth", MONTHS[start.getMonthValue() - 1]);
                    o.addProperty("syear", String.valueOf(start.getYear() + 543));
                    o.addProperty("edate", String.valueOf(end.getDayOfMonth()));
                    o.addProperty("emonth", MONTHS[end.getMonthValue() - 1]);
                    o.addProperty("eyear", String.valueOf(end.getYear() + 543));
                    a.add(o);
                }
                return a;
            }
            case "ActivityList":
                return activityList(r);
            case "searchList": {
                List<JsonObject> hits = new ArrayList<>();
                for (String t : new String[]{"news", "activity", "gallery", "travel", "food", "otop", "place"}) {
                    for (JsonObject o : content(t, r, "")) hits.add(row(t, o, r));
                }
                JsonObject o = new JsonObject();
                o.addProperty("total", hits.size());
                o.add("rs", array(page(hits, r, 15)));
                return o;
            }
            case "addLove":
            case "removeLove": {
                JsonObject it = find(r.p("table"), r.n("id", 0));
                if (it == null || !TABLES.containsKey(r.p("table"))) return null;
                it.addProperty("love", Math.max(0, num(it, "love") + (fn.equals("addLove") ? 1 : -1)));
                JsonObject o = new JsonObject();
                o.addProperty("love", num(it, "love"));
                return o;
            }
            case "commentList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : all("comment")) {
                    if (s(c, "tid").equals(r.p("tid")) && s(c, "uploadKey").equals(r.p("uploadKey"))) l.add(0, c);
                }
                JsonArray a = new JsonArray();
                for (JsonObject c : page(l, r, 10)) {
                    JsonObject o = obj(c, "id", "subject", "description", "name", "rating");
                    o.addProperty("create_date", thaiDate(s(c, "date")));
                    o.addProperty("table", s(c, "uploadKey").replaceAll("-\\d+$", ""));
                    a.add(o);
                }
                return a;
            }
            case "commentAdd": {
                boolean ok = filled(r, "tid", "uploadKey", "name", "email", "subject", "description");
                if (ok) add("comment", fields(r, "tid", "uploadKey", "name", "email", "subject", "description", "rating"));
                return status(ok, "บันทึกความคิดเห็นเรียบร้อยแล้ว", "กรุณากรอกข้อมูลให้ครบ");
            }
            case "ebookList": {
                JsonArray a = new JsonArray();
                for (JsonObject b : page(all("ebook"), r, 10)) {
                    String id = s(b, "id");
                    JsonObject o = obj(b, "id", "subject");
                    o.addProperty("link", b.has("pdf") ? r.base + "file/ebook-" + id + ".pdf" : "");
                    o.addProperty("img", img(r, "ebook-" + id));
                    o.addProperty("fn_name", "ebookDetail");
                    o.addProperty("num", num(b, "pages"));
                    o.addProperty("num_page", num(b, "pages") + " หน้า");
                    a.add(o);
                }
                return a;
            }
            case "ebookDetail": {
                JsonObject b = find("ebook", r.n("id", 0));
                if (b == null) return null;
                JsonArray a = new JsonArray();
                for (int k = 1; k <= num(b, "pages"); k++) a.add(img(r, "ebook-" + s(b, "id") + "-p" + k));
                return a;
            }
            case "contentServiceCount": {
                JsonObject o = new JsonObject();
                o.addProperty("count", services(r).size());
                return o;
            }
            case "contentServiceList": {
                List<JsonObject> l = services(r);
                int p = r.n("page", 1);
                if (p < 1 || p > l.size()) return null;
                JsonObject it = l.get(p - 1), o = new JsonObject();
                o.addProperty("subject", s(it, "subject"));
                o.addProperty("description", html(s(it, "subject"), description(it)));
                addFilesAndImages(o, "service", it, r);
                return o;
            }
            case "faqList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject f : all("faq")) if (matches(f, r.p("keyword"), "subject", "description")) l.add(f);
                JsonArray a = new JsonArray();
                for (JsonObject f : page(l, r, 10)) {
                    JsonObject o = obj(f, "id", "subject", "description");
                    o.addProperty("create_date", thaiDate(s(f, "date")));
                    a.add(o);
                }
                return a;
            }
            case "webboardList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject t : all("topic")) if (matches(t, r.p("keyword"), "subject", "detail", "nickname")) l.add(0, t);
                JsonArray a = new JsonArray();
                for (JsonObject t : page(l, r, 10)) {
                    JsonObject o = obj(t, "id", "subject", "nickname");
                    o.addProperty("create_date", thaiDate(s(t, "date")));
                    o.addProperty("hits", String.valueOf(num(t, "hits")));
                    o.addProperty("reply", String.valueOf(replies(s(t, "id")).size()));
                    a.add(o);
                }
                return a;
            }
            case "webboardDetail": {
                JsonObject t = find("topic", r.n("id", 0));
                if (t == null) return new JsonArray();
                if (r.n("start", 0) == 0) t.addProperty("hits", num(t, "hits") + 1);
                List<JsonObject> rows = new ArrayList<>();
                List<JsonObject> rs = replies(s(t, "id"));
                rows.add(post(t, t, "topic", rs.size()));
                for (JsonObject c : rs) rows.add(post(c, t, "reply", 0));
                return array(page(rows, r, 10));
            }
            case "addTopic": {
                boolean ok = filled(r, "nickname", "subject", "detail");
                if (ok) add("topic", fields(r, "nickname", "subject", "email", "detail")).addProperty("ip", r.ip);
                return status(ok, "ตั้งกระทู้เรียบร้อยแล้ว", "กรุณากรอกข้อมูลให้ครบ");
            }
            case "addComment": {
                boolean ok = filled(r, "nickname", "detail") && find("topic", r.n("tid", 0)) != null;
                if (ok) add("reply", fields(r, "tid", "nickname", "email", "detail")).addProperty("ip", r.ip);
                return status(ok, "แสดงความคิดเห็นเรียบร้อยแล้ว", "ไม่สามารถแสดงความคิดเห็นได้");
            }
            case "callCategory": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : all("phone_category")) {
                    boolean hit = matches(c, r.p("keyword"), "subject");
                    for (JsonObject p : all("phone")) {
                        hit |= s(p, "cid").equals(s(c, "id")) && matches(p, r.p("keyword"), "subject", "position");
                    }
                    if (hit) l.add(c);
                }
                JsonArray a = new JsonArray();
                for (JsonObject c : page(l, r, 20)) a.add(withImage(obj(c, "id", "subject"), r, "phonecat-"));
                return a;
            }
            case "callList": {
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject p : all("phone")) if (s(p, "cid").equals(r.p("cid"))) l.add(p);
                JsonArray a = new JsonArray();
                for (JsonObject p : page(l, r, 20)) a.add(withImage(obj(p, "id", "subject", "position"), r, "phone-"));
                return a;
            }
            case "callDetail": {
                JsonObject p = find("phone", r.n("id", 0));
                return p == null ? null : withImage(obj(p, "id", "subject", "position", "tel", "mobile"), r, "phone-");
            }
            case "siteDetail": {
                JsonObject o = obj(db.getAsJsonObject("site"), "name", "address", "faxphone", "email");
                o.addProperty("map", img(r, "map"));
                return o;
            }
            case "contactusLocation":
            case "temple_plan": {
                String key = fn.equals("temple_plan") ? "plan" : "site";
                JsonObject o = obj(db.getAsJsonObject(key), "lat", "lng", "subject");
                o.addProperty("img", img(r, key));
                return o;
            }
            case "contactusAdd": {
                boolean ok = filled(r, "name", "description");
                if (ok) addContact(r.p("uid"), r.p("name"), r.p("email"), r.p("tel"), r.p("address"), r.p("description"));
                return status(ok, "ส่งข้อมูลเรียบร้อยแล้ว", "กรุณากรอกข้อมูลให้ครบ");
            }
            case "contact_city": {
                boolean ok = filled(r, "contactname", "contactdetail");
                if (ok) addContact("0", r.p("contactname"), r.p("contactemail"), "", "", r.p("contactdetail"));
                return status(ok, "ส่งข้อมูลเรียบร้อยแล้ว", "กรุณากรอกข้อมูลให้ครบ");
            }
            case "contactusList":
            case "complainList": {
                String t = fn.equals("complainList") ? "complain" : "contact";
                List<JsonObject> l = new ArrayList<>();
                for (JsonObject c : all(t)) if (s(c, "uid").equals(r.p("uid"))) l.add(0, c);
                JsonArray a = new JsonArray();
                for (JsonObject c : page(l, r, 10)) a.add(followRow(t, c, r));
                return a;
            }
            case "followUpdateRead": {
                JsonObject c = find(r.p("fn_name").equals("contactus") ? "contact" : "complain", r.n("id", 0));
                if (c != null) c.addProperty("read_status", "1");
                return status(c != null, "", "ไม่พบข้อมูล");
            }
            case "complainAdd":
                return complainAdd(r);
            case "complainLogin":
                return login(r);
            case "forgot_password": {
                boolean ok = !r.p("email").isEmpty() && user("username", r.p("email")) != null;
                return status(ok, "ระบบได้ส่งรหัสผ่านใหม่ไปที่ " + r.p("email") + " แล้ว", "ไม่พบอีเมลนี้ในระบบ");
            }
            case "provinceList":
            case "amphurList": {
                JsonArray a = new JsonArray();
                for (JsonObject p : all(fn.equals("provinceList") ? "province" : "amphur")) {
                    if (fn.equals("provinceList") || s(p, "province_id").equals(r.p("province_id"))) a.add(choice(p));
                }
                return a;
            }
            default:
                break;
        }
        if (LISTS.containsKey(fn)) {
            String t = LISTS.get(fn);
            return array(rows(t, page(content(t, r, r.p("cid")), r, 10), r));
        }
        for (Map.Entry<String, String[]> e : TABLES.entrySet()) {
            if (e.getValue()[0].equals(fn)) {
                JsonObject it = find(e.getKey(), r.n("id", 0));
                if (it == null) return null;
                JsonObject o = row(e.getKey(), it, r);
                addFilesAndImages(o, e.getKey(), it, r);
                o.addProperty("table_file", e.getKey());
                o.addProperty("table_info", e.getKey());
                o.addProperty("lat", s(it, "lat"));
                o.addProperty("lng", s(it, "lng"));
                return o;
            }
        }
        JsonObject page = db.getAsJsonObject("pages").getAsJsonObject(fn);
        return page == null ? null : html(s(page, "title"), s(page, "body") + "<p><img src=\"" + img(r, "page-" + fn) + "\" width=\"100%\"></p>");
    }

    // ---- content tables ----

    private List<JsonObject> content(String t, Req r, String cid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : all(t)) {
            if ((cid.isEmpty() || cid.equals(s(o, "cid"))) && matches(o, r.p("keyword"), "subject", "description")) l.add(o);
        }
        if (NEWEST_FIRST.contains(t)) {
            l.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).thenComparing(o -> num(o, "id")).reversed());
        }
        return l;
    }

    private List<JsonObject> rows(String t, List<JsonObject> items, Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : items) l.add(row(t, o, r));
        return l;
    }

    // One list row carrying every key the app's adapters read for this kind of item.
    private JsonObject row(String t, JsonObject it, Req r) {
        String id = s(it, "id"), key = t + "-" + id;
        String[] conf = TABLES.get(t);
        String cate = "";
        JsonArray cats = conf[2].isEmpty() ? null : db.getAsJsonObject("categories").getAsJsonArray(conf[2]);
        if (cats != null) for (JsonElement c : cats) if (s(c.getAsJsonObject(), "id").equals(s(it, "cid"))) cate = s(c.getAsJsonObject(), "subject");
        int files = it.has("files") ? it.getAsJsonArray("files").size() : 0;
        int comments = 0;
        for (JsonObject c : all("comment")) if (s(c, "uploadKey").equals(key)) comments++;
        JsonObject o = new JsonObject();
        o.addProperty("id", num(it, "id"));
        o.addProperty("subject", s(it, "subject"));
        o.addProperty("description", t.equals("video") ? s(it, "url") : description(it).replace("=\"/", "=\"" + r.base));
        o.addProperty("display_image", img(r, key));
        o.addProperty("fn_name", conf[0]);
        o.addProperty("link", t.equals("citizen") && files == 1 ? fileUrl(r, key, 1, files(it).get(0)) : r.base + "page/" + t + "/" + id);
        o.addProperty("cid", s(it, "cid"));
        o.addProperty("table", t);
        o.addProperty("uploadKey", key);
        o.addProperty("title_detail", conf[1].isEmpty() ? cate : conf[1]);
        o.addProperty("create_date", thaiDate(s(it, "date")));
        o.addProperty("love", String.valueOf(num(it, "love")));
        o.addProperty("comment", String.valueOf(comments));
        o.addProperty("cate_name", cate);
        o.addProperty("file_len", files);
        return o;
    }

    private void addFilesAndImages(JsonObject o, String t, JsonObject it, Req r) {
        String key = t + "-" + s(it, "id");
        JsonArray file = new JsonArray(), img = new JsonArray();
        List<String> names = files(it);
        for (int k = 1; k <= names.size(); k++) {
            JsonObject f = new JsonObject();
            f.addProperty("filename", names.get(k - 1));
            f.addProperty("filepath", fileUrl(r, key, k, names.get(k - 1)));
            f.addProperty("filesizes", fileBytes(fileName(key, k, names.get(k - 1))).length + " B");
            file.add(f);
        }
        for (int k = 1; k <= num(it, "images"); k++) img.add(img(r, key + "-" + k));
        o.add("file", file);
        o.addProperty("filecount", file.size());
        o.add("img", img);
        o.addProperty("imgcount", img.size());
        if (!o.has("display_image")) o.addProperty("display_image", img(r, key));
    }

    private static List<String> files(JsonObject it) {
        List<String> l = new ArrayList<>();
        if (it.has("files")) for (JsonElement e : it.getAsJsonArray("files")) l.add(e.getAsString());
        return l;
    }

    private static String fileName(String key, int k, String name) {
        return key + "-" + k + name.substring(Math.max(0, name.lastIndexOf('.')));
    }

    private static String fileUrl(Req r, String key, int k, String name) {
        return r.base + "file/" + fileName(key, k, name);
    }

    private static byte[] fileBytes(String name) {
        return ("Sample document " + name + " from the app's server stand-in.\n").getBytes(UTF_8);
    }

    private static String description(JsonObject it) {
        return it.has("description") ? s(it, "description") : "<p>" + s(it, "subject") + "</p>";
    }

    private List<JsonObject> services(Req r) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject o : all("service")) if (r.p("cid").isEmpty() || r.p("cid").equals(s(o, "cid"))) l.add(o);
        return l;
    }

    // ---- activities ----

    private List<JsonObject> upcoming() {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject e : byStartDate()) if (!LocalDate.parse(s(e, "end")).isBefore(LocalDate.now())) l.add(e);
        return l;
    }

    private List<JsonObject> byStartDate() {
        List<JsonObject> l = all("activity");
        l.sort(Comparator.comparing((JsonObject o) -> s(o, "date")).thenComparing(o -> num(o, "id")));
        return l;
    }

    private JsonArray activityList(Req r) {
        String from = r.p("start_date"), to = r.p("end_date");
        List<JsonObject> flat = new ArrayList<>();
        String header = null;
        for (JsonObject e : byStartDate()) {
            if (!matches(e, r.p("keyword"), "subject", "description", "place", "from")) continue;
            if (!from.isEmpty() && s(e, "end").compareTo(from) < 0) continue;
            if (!to.isEmpty() && s(e, "date").compareTo(to) > 0) continue;
            LocalDate d = LocalDate.parse(s(e, "date"));
            String h = MONTHS[d.getMonthValue() - 1] + " " + (d.getYear() + 543);
            if (!h.equals(header)) {
                JsonObject o = new JsonObject();
                o.addProperty("id", 0);
                for (String k : new String[]{"subject", "event_date", "table", "description", "uploadKey", "fn_name", "link", "title_detail", "from", "place"}) o.addProperty(k, "");
                o.addProperty("header", h);
                flat.add(o);
                header = h;
            }
            JsonObject o = row("activity", e, r);
            String when = thaiDate(s(e, "date"));
            if (!s(e, "end").equals(s(e, "date"))) when += " - " + thaiDate(s(e, "end"));
            o.addProperty("header", "");
            o.addProperty("event_date", when);
            o.addProperty("from", s(e, "from"));
            o.addProperty("place", s(e, "place"));
            flat.add(o);
        }
        return array(page(flat, r, 10));
    }

    // ---- webboard ----

    private List<JsonObject> replies(String tid) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject c : all("reply")) if (s(c, "tid").equals(tid)) l.add(c);
        return l;
    }

    private static JsonObject post(JsonObject p, JsonObject topic, String type, int replies) {
        JsonObject o = obj(p, "id", "detail", "nickname", "email");
        o.addProperty("tid", s(topic, "id"));
        o.addProperty("subject", type.equals("topic") ? s(topic, "subject") : "Re: " + s(topic, "subject"));
        o.addProperty("create_date", thaiDate(s(p, "date")));
        o.addProperty("create_ip", s(p, "ip"));
        o.addProperty("reply", String.valueOf(replies));
        o.addProperty("type", type);
        return o;
    }

    // ---- users, complaints, contact messages ----

    private JsonObject user(String key, String value) {
        for (JsonObject u : all("user")) if (s(u, key).equalsIgnoreCase(value)) return u;
        return null;
    }

    private JsonObject login(Req r) {
        JsonObject u;
        if (r.p("login_type").equals("fb")) {
            if (r.p("facebook_id").isEmpty()) return status(false, "", "ไม่พบบัญชี Facebook");
            u = user("facebook_id", r.p("facebook_id"));
            if (u == null && !r.p("username").isEmpty()) u = user("username", r.p("username"));
            if (u == null) {
                String[] name = (r.p("fullname") + " ").split(" ", 2);
                u = add("user", fields(r, "username", "avatar"));
                u.addProperty("fname", name[0]);
                u.addProperty("lname", name[1].trim());
            }
            u.addProperty("facebook_id", r.p("facebook_id"));
        } else {
            u = user("username", r.p("username"));
            if (u == null || r.p("password").isEmpty() || !s(u, "password").equals(r.p("password"))) {
                return status(false, "", "อีเมลหรือรหัสผ่านไม่ถูกต้อง");
            }
        }
        JsonObject o = status(true, "เข้าสู่ระบบเรียบร้อยแล้ว", "");
        for (String k : new String[]{"prefix", "fname", "lname", "phone", "address", "tambon", "amphur", "province", "postcode"}) o.addProperty(k, s(u, k));
        o.addProperty("uid", s(u, "id"));
        o.addProperty("fullname", (s(u, "fname") + " " + s(u, "lname")).trim());
        o.addProperty("avatar", s(u, "avatar").isEmpty() ? img(r, "avatar-" + s(u, "id")) : s(u, "avatar"));
        o.addProperty("email", s(u, "username"));
        return o;
    }

    private JsonObject complainAdd(Req r) {
        if (!filled(r, "sendName", "sendText", "cid")) return status(false, "", "กรุณากรอกข้อมูลให้ครบ");
        JsonObject c = fields(r, "uid", "cid", "tel", "email", "latitude", "wantCall", "contact2");
        String amphur = "", province = "";
        JsonObject a = find("amphur", r.n("amphur", 0)), p = find("province", r.n("province", 0));
        if (a != null) amphur = "อ." + s(a, "subject");
        if (p != null) province = "จ." + s(p, "subject");
        String tambon = r.p("tambon").isEmpty() ? "" : "ต." + r.p("tambon");
        c.addProperty("subject", r.p("sendName"));
        c.addProperty("description", r.p("sendText"));
        c.addProperty("longitude", r.p("longtitude"));
        c.addProperty("fullname", (r.p("title") + r.p("fname") + " " + r.p("lname")).trim());
        c.addProperty("address", String.join(" ", r.p("address"), tambon, amphur, province, r.p("numberpost")).replaceAll("\\s+", " ").trim());
        c.addProperty("status", "อยู่ระหว่างการอนุมัติเรื่อง");
        for (String k : new String[]{"reply", "reply_by_admin", "tocontact"}) c.addProperty(k, "");
        c.addProperty("read_status", "0");
        add("complain", c);
        JsonArray imgs = new JsonArray();
        for (Part part : r.parts) {
            if (part.file == null) continue;
            String key = "complain-" + s(c, "id") + "-" + part.name + part.file.substring(Math.max(0, part.file.lastIndexOf('.')));
            uploads.put(key, part.data);
            uploadTypes.put(key, part.type == null ? "application/octet-stream" : part.type);
            imgs.add(key);
        }
        c.add("img", imgs);
        JsonObject o = status(true, "ส่งเรื่องร้องเรียนเรียบร้อยแล้ว", "");
        o.addProperty("id", num(c, "id"));
        return o;
    }

    private void addContact(String uid, String name, String email, String tel, String address, String text) {
        JsonObject c = new JsonObject();
        c.addProperty("uid", uid.isEmpty() ? "0" : uid);
        c.addProperty("subject", text.length() > 40 ? text.substring(0, 40) + "…" : text);
        c.addProperty("fullname", name);
        c.addProperty("email", email);
        c.addProperty("tel", tel);
        c.addProperty("address", address);
        c.addProperty("description", text);
        c.addProperty("status", "รับเรื่องแล้ว");
        c.addProperty("read_status", "0");
        c.addProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        add("contact", c);
    }

    private static JsonObject followRow(String t, JsonObject c, Req r) {
        JsonObject o = obj(c, "id");
        for (String k : new String[]{"subject", "fullname", "address", "tel", "email", "description", "latitude", "longitude",
                "status", "reply", "read_status", "reply_by_admin", "tocontact"}) o.addProperty(k, s(c, k));
        o.addProperty("create_date", thaiDate(s(c, "date")));
        o.addProperty("fn_name", t.equals("contact") ? "contactus" : "complain");
        o.addProperty("title_detail", t.equals("contact") ? "รายละเอียดการติดต่อ" : "รายละเอียดเรื่องร้องเรียน");
        JsonArray img = new JsonArray();
        if (c.has("img")) for (JsonElement e : c.getAsJsonArray("img")) img.add(r.base + "upload/" + e.getAsString());
        o.add("img", img);
        return o;
    }

    // ---- small helpers ----

    private List<JsonObject> all(String t) {
        List<JsonObject> l = new ArrayList<>();
        JsonArray a = db.getAsJsonArray(t);
        if (a != null) for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private JsonObject find(String t, int id) {
        for (JsonObject o : all(t)) if (num(o, "id") == id) return o;
        return null;
    }

    private JsonObject add(String t, JsonObject o) {
        int max = 0;
        for (JsonObject x : all(t)) max = Math.max(max, num(x, "id"));
        o.addProperty("id", max + 1);
        if (!o.has("date")) o.addProperty("date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
        if (!db.has(t)) db.add(t, new JsonArray());
        db.getAsJsonArray(t).add(o);
        return o;
    }

    // Page index start x rows.
    private static <T> List<T> page(List<T> l, Req r, int rows) {
        int n = Math.max(1, r.n("rows", rows)), from = Math.max(0, r.n("start", 0)) * n;
        return l.subList(Math.min(from, l.size()), Math.min(from + n, l.size()));
    }

    private static JsonArray array(List<JsonObject> l) {
        JsonArray a = new JsonArray();
        for (JsonObject o : l) a.add(o);
        return a;
    }

    private static JsonObject obj(JsonObject src, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) {
            if (k.equals("id")) o.addProperty(k, num(src, k));
            else o.addProperty(k, s(src, k));
        }
        return o;
    }

    // Spinner entry: id and subject, both strings.
    private static JsonObject choice(JsonObject src) {
        JsonObject o = new JsonObject();
        o.addProperty("id", s(src, "id"));
        o.addProperty("subject", s(src, "subject"));
        return o;
    }

    private static JsonObject fields(Req r, String... keys) {
        JsonObject o = new JsonObject();
        for (String k : keys) o.addProperty(k, r.p(k));
        return o;
    }

    private static boolean filled(Req r, String... keys) {
        for (String k : keys) if (r.p(k).trim().isEmpty()) return false;
        return true;
    }

    private static JsonObject status(boolean ok, String okMsg, String failMsg) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok ? "success" : "failed");
        o.addProperty("msg", ok ? okMsg : failMsg);
        return o;
    }

    private static boolean matches(JsonObject o, String keyword, String... keys) {
        if (keyword.trim().isEmpty()) return true;
        for (String k : keys) if (s(o, k).toLowerCase().contains(keyword.trim().toLowerCase())) return true;
        return false;
    }

    private static JsonObject withImage(JsonObject o, Req r, String prefix) {
        o.addProperty("display_image", img(r, prefix + s(o, "id")));
        return o;
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static int num(JsonObject o, String k) {
        try {
            return Integer.parseInt(s(o, k));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length && x[i].matches("\\d+") ? Integer.parseInt(x[i]) : 0;
            int q = i < y.length && y[i].matches("\\d+") ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    // "2026-12-17" -> "17 ธ.ค. 2569"; a time part, if any, is kept.
    private static String thaiDate(String iso) {
        if (iso.length() < 10) return iso;
        LocalDate d = LocalDate.parse(iso.substring(0, 10));
        return d.getDayOfMonth() + " " + MONTHS[d.getMonthValue() - 1] + " " + (d.getYear() + 543) + iso.substring(10);
    }

    private static String img(Req r, String name) {
        return r.base + "img/" + name + ".png";
    }

    private static String html(String title, String body) {
        String t = title.replace("&", "&amp;").replace("<", "&lt;");
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + t + "</title></head><body><h3>" + t + "</h3>" + body + "</body></html>";
    }

    // A plain 160x90 PNG in one colour derived from the name.
    static byte[] png(String name) {
        int w = 160, h = 90, c = name.hashCode();
        byte[] line = new byte[1 + w * 3];
        for (int x = 0; x < w; x++) {
            line[1 + x * 3] = (byte) (96 + (c & 0x7f));
            line[2 + x * 3] = (byte) (96 + ((c >> 8) & 0x7f));
            line[3 + x * 3] = (byte) (96 + ((c >> 16) & 0x7f));
        }
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) z.write(line);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(out);
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream i = new DataOutputStream(ihdr);
            i.writeInt(w);
            i.writeInt(h);
            i.write(new byte[]{8, 2, 0, 0, 0});
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", pixels.toByteArray());
            chunk(d, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(ISO_8859_1));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }
}
