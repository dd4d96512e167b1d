/*
 * Stand-in for the ERP server (exra/...) and the attendance server (Beacon_Web/...), used by runs
 * and tests only; it is not part of the app. Every answer is computed from the seed file
 * stubs/seed.json and from the state that requests change (login failures, frozen accounts,
 * messages, approvals, punches). Data is kept in memory only.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public final class ServerStandIn {
    private static final String[] GREETING = {"", "開始上班，祝您工作順利!!", "辛苦您了，下班!!", "加油，請早點休息!!"};

    private final HttpServer server;
    private final JSONObject seed;
    private final Map<String, JSONObject> staff = new LinkedHashMap<>();   // id -> seed entry
    private final Map<String, String> status = new HashMap<>();            // id -> active/frozen/left
    private final Map<String, Integer> failures = new HashMap<>();         // id -> wrong passwords
    private final Map<String, String> approvals = new LinkedHashMap<>();   // item id -> state
    private final List<JSONObject> messages = new ArrayList<>();
    private final List<JSONObject> punches = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> posted = new HashMap<>();

    private ServerStandIn(int port, JSONObject seed) throws Exception {
        this.seed = seed;
        JSONArray s = seed.getJSONArray("staff");
        for (int i = 0; i < s.length(); i++) {
            JSONObject o = s.getJSONObject(i);
            staff.put(o.getString("id"), o);
            status.put(o.getString("id"), o.optString("status", "active"));
        }
        JSONArray a = seed.getJSONArray("approvals");
        for (int i = 0; i < a.length(); i++) approvals.put(a.getJSONObject(i).getString("id"), "pending");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Loads stubs/seed.json (relative to the working directory) and serves on port (0 = any free one). */
    public static ServerStandIn start(int port) {
        try {
            String text = new String(Files.readAllBytes(Paths.get("stubs", "seed.json")), StandardCharsets.UTF_8);
            return new ServerStandIn(port, new JSONObject(text));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Decoded form fields (query fields included) of every POST to path, e.g. "exra/gcm", in order. */
    public synchronized List<Map<String, String>> posted(String path) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : posted.getOrDefault(norm(path), new ArrayList<>())) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** Stored attendance punches (own and proxy), oldest first. */
    public synchronized List<JSONObject> punches() {
        List<JSONObject> out = new ArrayList<>();
        try {
            for (JSONObject p : punches) out.add(new JSONObject(p.toString()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    public static void main(String[] a) throws InterruptedException {
        ServerStandIn s = start(a.length > 0 ? Integer.parseInt(a[0]) : 8080);
        System.out.println("stand-in serving at " + s.base());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private static String norm(String path) {
        String p = path == null ? "" : path.replaceAll("/+", "/");
        while (p.startsWith("/")) p = p.substring(1);
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s; // not valid percent-encoding: keep it as it came
        }
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            into.put(dec(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : dec(pair.substring(eq + 1)));
        }
    }

    private static final class Reply {
        final int code; final String type; final byte[] body;
        Reply(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        static Reply text(String s) { return new Reply(200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply json(Object o) { return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }
        static Reply html(String s) { return new Reply(200, "text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
        static Reply missing(String s) { return new Reply(404, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }
    }

    private void handle(HttpExchange ex) {
        Reply r;
        try {
            // The raw target, not getRawPath(): "//Beacon_Web/x" would parse as host "Beacon_Web".
            String target = ex.getRequestURI().toString().replaceFirst("^[a-zA-Z]+://[^/]*", "");
            int q = target.indexOf('?');
            String path = norm(q < 0 ? target : target.substring(0, q));
            Map<String, String> f = new LinkedHashMap<>();
            parseForm(q < 0 ? null : target.substring(q + 1), f);
            boolean post = "POST".equalsIgnoreCase(ex.getRequestMethod());
            if (post) {
                try (InputStream in = ex.getRequestBody()) {
                    parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), f);
                }
            }
            synchronized (this) {
                if (post) posted.computeIfAbsent(path, k -> new ArrayList<>()).add(new LinkedHashMap<>(f));
                r = route(path, f, ex.getRequestHeaders().getFirst("Host"));
            }
        } catch (Exception e) {
            r = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            ex.getResponseBody().write(r.body);
        } catch (Exception ignored) {
            // client went away
        } finally {
            ex.close();
        }
    }

    private Reply route(String path, Map<String, String> f, String host) throws Exception {
        switch (path) {
            case "exra/login": return Reply.text(login(f));
            case "exra/checkversion": {
                JSONObject app = seed.getJSONObject("app");
                return Reply.json(new JSONObject().put("version", app.getString("version"))
                        .put("update_status", app.getString("update_status")).put("store_url", app.getString("store_url")));
            }
            case "exra/mlist": return Reply.text(mlist(f));
            case "exra/photo": return photo(f.getOrDefault("id", ""));
            case "exra/gcm": return Reply.text(gcm(f));
            case "exra/comlist": {
                JSONArray out = new JSONArray();
                JSONArray cs = seed.getJSONArray("companies");
                for (int i = 0; i < cs.length(); i++)
                    out.put(new JSONObject().put("id", cs.getJSONObject(i).getString("id")).put("name", cs.getJSONObject(i).getString("name")));
                return Reply.json(out);
            }
            case "exra/search": return Reply.json(search(f));
            case "exra/web": return Reply.html(web(f, host == null ? "127.0.0.1" : host));
            case "exra/approve": return Reply.text(approve(f));
            case "Beacon_Web/check_staff_first_attendance_v4erp.php":
            case "Beacon_Web/check_staff_first_attendance_v3erp.php":
                return Reply.json(new JSONObject().put("data", stations(f.getOrDefault("staffid", ""))));
            case "Beacon_Web/download_post_titles.php": {
                JSONArray out = new JSONArray();
                JSONArray ps = seed.getJSONArray("posts");
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.getJSONObject(i), o = new JSONObject();
                    for (String k : new String[]{"comid", "Post_First_Name", "Post_Second_Name", "work_start", "work_end", "flexibility", "Position_Group"})
                        o.put(k, p.getString(k));
                    out.put(o);
                }
                return Reply.json(new JSONObject().put("data", out));
            }
            case "Beacon_Web/insert_attendance_data134_v5erp.php": return Reply.json(punch(f.get("data")));
            case "Beacon_Web/insert_attendance_proxy_data131.php": return Reply.text(proxyPunch(f));
            default: return Reply.missing("no such page: " + path);
        }
    }

    // ---------------------------------------------------------------- ERP server

    /** Publishes a new app release: exra/checkversion answers with it from then on. */
    public synchronized void release(String version, String updateStatus) {
        try {
            seed.getJSONObject("app").put("version", version).put("update_status", updateStatus);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private boolean is(String id, String state) {
        return state.equals(status.get(id));
    }

    private String login(Map<String, String> f) {
        if (f.containsKey("username")) {
            JSONObject s = null;
            for (JSONObject o : staff.values()) if (o.optString("username").equals(f.get("username"))) s = o;
            if (s == null) return "-1";
            String id = s.optString("id");
            if (is(id, "left")) return "0";
            if (is(id, "frozen")) return "-2";
            if (s.optString("password").equals(f.get("password"))) {
                failures.remove(id);
                return id;
            }
            int n = failures.merge(id, 1, Integer::sum);
            if (n >= 5) status.put(id, "frozen");
            return String.valueOf(-2 - Math.min(n, 5));
        }
        String id = f.getOrDefault("id", "");
        if (!staff.containsKey(id) || is(id, "left")) return "0";
        return is(id, "frozen") ? "-2" : id;
    }

    private String companyName(String id) {
        JSONObject c = find("companies", "id", id, null, null);
        return c == null ? null : c.optString("name");
    }

    private static List<String> ids(String csv) {
        List<String> out = new ArrayList<>();
        for (String s : (csv == null ? "" : csv).split(",")) if (!s.trim().isEmpty() && !out.contains(s.trim())) out.add(s.trim());
        return out;
    }

    private JSONObject contact(JSONObject s) throws Exception {
        JSONObject o = new JSONObject();
        o.put("name", s.optString("name")).put("remark", s.optString("position")).put("id", s.optString("id"))
                .put("department", s.optString("department")).put("tel", s.optString("tel"))
                .put("tel2", s.optString("tel2")).put("w", s.optString("w", "1")).put("gcm", s.optString("gcm", "0"))
                .put("level", s.optString("level"));
        return o;
    }

    private String mlist(Map<String, String> f) throws Exception {
        String myId = f.getOrDefault("id", "");
        JSONObject me = staff.get(myId);
        if (me == null) return "false";
        JSONArray out = new JSONArray();
        out.put(new JSONObject().put("name", seed.optString("selfGroupName", "我的資料")).put("data", new JSONObject()
                .put("name", me.optString("name")).put("com", String.valueOf(companyName(me.optString("com"))))
                .put("position", me.optString("position")).put("id", myId)
                .put("department", me.optString("department")).put("level", me.optString("level"))));
        List<String> coms = ids(f.get("com"));
        if (coms.isEmpty()) coms.add(me.optString("com"));
        for (String c : coms) {
            String name = companyName(c);
            if (name == null) continue;
            JSONArray data = new JSONArray();
            for (JSONObject s : staff.values())
                if (s.optString("com").equals(c) && !s.optString("id").equals(myId) && is(s.optString("id"), "active")) data.put(contact(s));
            out.put(new JSONObject().put("name", name).put("data", data));
        }
        List<String> friends = ids(f.get("friend"));
        if (!friends.isEmpty()) {
            JSONArray data = new JSONArray();
            for (String id : friends)
                if (staff.containsKey(id) && !id.equals(myId) && !is(id, "left")) data.put(contact(staff.get(id)));
            out.put(new JSONObject().put("name", seed.optString("friendGroupName", "個人聯絡人")).put("data", data));
        }
        return out.toString();
    }

    private Reply photo(String id) throws Exception {
        JSONObject s = staff.get(id);
        String colour = s == null ? "" : s.optString("photo");
        if (colour.isEmpty()) return Reply.missing("no photo for " + id);
        System.setProperty("java.awt.headless", "true");
        Color c = Color.decode(colour);
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(c);
        g.fillRect(0, 0, 48, 48);
        g.setColor(c.brighter().brighter());
        g.fillOval(14, 6, 20, 20);   // head
        g.fillOval(6, 28, 36, 32);   // shoulders
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        return new Reply(200, "image/png", png.toByteArray());
    }

    private String gcm(Map<String, String> f) throws Exception {
        String sid = f.getOrDefault("sid", ""), rid = f.getOrDefault("rid", "");
        if (!staff.containsKey(sid) || !staff.containsKey(rid)) return "false";
        String type = f.getOrDefault("type", "1");
        if ("2".equals(type)) {  // read receipt: sid has read what rid sent
            for (JSONObject m : messages)
                if (m.optString("sid").equals(rid) && m.optString("rid").equals(sid)) m.put("read", f.getOrDefault("content", ""));
        }
        messages.add(new JSONObject().put("sid", sid).put("rid", rid).put("content", f.getOrDefault("content", ""))
                .put("type", type).put("read", ""));
        return "ok";
    }

    private JSONArray search(Map<String, String> f) throws Exception {
        String myId = f.getOrDefault("id", ""), name = f.getOrDefault("name", "");
        boolean all = "true".equalsIgnoreCase(f.get("edit")) || "1".equals(f.get("edit"));
        JSONObject me = staff.get(myId);
        JSONArray out = new JSONArray();
        for (JSONObject s : staff.values()) {
            String id = s.optString("id");
            if (id.equals(myId) || is(id, "left") || !s.optString("name").contains(name)) continue;
            if (!all && (me == null || !me.optString("com").equals(s.optString("com")))) continue;
            out.put(new JSONObject().put("id", id).put("name", s.optString("name")).put("department", s.optString("department")));
        }
        return out;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String js(String s) {
        return esc(s.replace("\\", "\\\\").replace("'", "\\'"));
    }

    private String web(Map<String, String> f, String host) throws Exception {
        String title = f.getOrDefault("title", ""), approvalTitle = seed.optString("approvalTitle", "簽核");
        String link = "http://" + host + "/exra/web?title=";
        StringBuilder b = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(esc(title)).append("</title></head><body><h1>").append(esc(title)).append("</h1>\n");
        JSONObject user = staff.get(f.getOrDefault("emp", ""));
        if (user != null) b.append("<p id=\"user\">").append(esc(user.optString("name"))).append(" ")
                .append(esc(user.optString("department"))).append("</p>\n");
        JSONObject subject = staff.get(f.getOrDefault("id", ""));
        if (subject != null) b.append("<p id=\"subject\">").append(esc(subject.optString("name"))).append(" ")
                .append(esc(subject.optString("department"))).append(" ").append(esc(subject.optString("position"))).append("</p>\n");
        if (title.contains(approvalTitle)) {
            JSONArray items = seed.getJSONArray("approvals");
            int pending = 0;
            b.append("<ul>\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject it = items.getJSONObject(i);
                String id = it.getString("id"), state = approvals.get(id);
                JSONObject who = staff.get(it.optString("applicant"));
                String text = id + " " + it.optString("kind") + " " + (who == null ? "" : who.optString("name")) + " " + it.optString("detail");
                b.append("<li id=\"").append(esc(id)).append("\">").append(esc(text));
                if ("pending".equals(state)) {
                    pending++;
                    b.append(" <button onclick=\"window.android.showDialog('核准 ").append(js(text)).append("？', 'approve', 'item', '")
                            .append(js(id)).append("', 'type', '1')\">核准</button>")
                            .append(" <button onclick=\"window.android.showDialog('駁回 ").append(js(text)).append("？', 'approve', 'item', '")
                            .append(js(id)).append("', 'type', '2')\">駁回</button>")
                            .append(" <button onclick=\"window.android.showX('審核 ").append(js(text)).append("？', 'approve?item=")
                            .append(js(id)).append("')\">審核</button>")
                            .append(" <button onclick=\"window.android.showToast('").append(js(text)).append("')\">明細</button>");
                } else {
                    b.append(" (").append("approved".equals(state) ? "已核准" : "已駁回").append(")");
                }
                b.append("</li>\n");
            }
            b.append("</ul>\n<p id=\"pending\">待簽核 ").append(pending).append(" 筆</p>\n");
        } else {
            b.append("<p><a href=\"").append(esc(link + java.net.URLEncoder.encode(approvalTitle, "UTF-8")))
                    .append("\">").append(esc(approvalTitle)).append("</a></p>\n");
        }
        b.append("<p><a href=\"").append(esc(link + java.net.URLEncoder.encode("首頁", "UTF-8"))).append("\">首頁</a></p>\n");
        return b.append("</body></html>\n").toString();
    }

    private String approve(Map<String, String> f) {
        String item = f.getOrDefault("item", ""), type = f.getOrDefault("type", "1");
        String state = approvals.get(item);
        if (state == null) return "no such item: " + item;
        if (!"pending".equals(state)) return "already " + state;
        if (!"1".equals(type) && !"2".equals(type)) return "bad type: " + type;
        approvals.put(item, "1".equals(type) ? "approved" : "rejected");
        return "ok";
    }

    // ---------------------------------------------------------------- attendance server

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /** Staff member by user name, phone or ID card; null if unknown or left. */
    private JSONObject findStaff(String key) {
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return null;
        for (JSONObject s : staff.values())
            if ((k.equals(s.optString("username")) || k.equals(s.optString("tel")) || k.equalsIgnoreCase(s.optString("idcard")))
                    && !is(s.optString("id"), "left")) return s;
        return null;
    }

    private JSONObject find(String listName, String field, String value, String field2, String value2) {
        JSONArray a = seed.optJSONArray(listName);
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o.optString(field).equals(value) && (field2 == null || o.optString(field2).equals(value2))) return o;
        }
        return null;
    }

    private JSONArray stations(String staffId) throws Exception {
        JSONArray out = new JSONArray();
        JSONObject s = findStaff(staffId);
        if (s == null) return out;
        JSONArray st = s.optJSONArray("stations");
        for (int i = 0; st != null && i < st.length(); i++) {
            JSONObject a = st.getJSONObject(i);
            JSONObject site = find("sites", "comid", a.optString("comid"), null, null);
            if (site == null) continue;
            JSONObject post = find("posts", "comid", a.optString("comid"), "Post_Second_Name", a.optString("Staff_Titles"));
            out.put(new JSONObject().put("comid", site.optString("comid")).put("comname", site.optString("comname"))
                    .put("UUID", site.optString("UUID")).put("MAC_Address", site.optString("MAC_Address"))
                    .put("Staff_Name", s.optString("name")).put("Local_IP", site.optString("Local_IP"))
                    .put("Position_Group", post == null ? "" : post.optString("Position_Group"))
                    .put("Staff_Titles", a.optString("Staff_Titles")).put("work_date", now("yyyy-MM-dd"))
                    .put("work_start", a.optString("work_start", "00:00:00")).put("work_end", a.optString("work_end", "00:00:00"))
                    .put("position_work_start", post == null ? "00:00:00" : post.optString("work_start"))
                    .put("position_work_end", post == null ? "00:00:00" : post.optString("work_end"))
                    .put("staff_type", a.optString("staff_type", "1")));
        }
        return out;
    }

    private boolean hasStation(JSONObject s, String comid) {
        JSONArray st = s.optJSONArray("stations");
        for (int i = 0; st != null && i < st.length(); i++) if (st.optJSONObject(i).optString("comid").equals(comid)) return true;
        return false;
    }

    private JSONObject earlier(String staffId, String rtime, String st) {
        for (JSONObject p : punches)
            if (p.optString("staff").equals(staffId) && p.optString("RTime").equals(rtime) && p.optString("Status").equals(st)) return p;
        return null;
    }

    private JSONArray punch(String data) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray in;
        try {
            in = new JSONArray(data == null ? "" : data);
        } catch (Exception e) {
            in = new JSONArray();
        }
        if (in.length() == 0)
            out.put(new JSONObject().put("status", "error").put("message", "error@資料格式錯誤").put("UPTime", "").put("RTime", ""));
        for (int i = 0; i < in.length(); i++) {
            JSONObject p = in.optJSONObject(i) == null ? new JSONObject() : in.getJSONObject(i);
            String rtime = p.optString("RTime"), st = p.optString("Status");
            JSONObject s = findStaff(p.optString("StaffID"));
            JSONObject r = new JSONObject().put("RTime", rtime).put("UPTime", "").put("status", "error");
            if (s == null) r.put("message", "error@查無此人員資料");
            else if (!st.matches("[123]")) r.put("message", "error@打卡狀態錯誤");
            else if (!hasStation(s, p.optString("comid"))) r.put("message", "error@此打卡站不屬於您");
            else {
                JSONObject old = earlier(s.optString("id"), rtime, st);
                String up = old != null ? old.optString("UPTime") : now("yyyy-MM-dd HH:mm:ss");
                if (old == null) {
                    JSONObject kept = new JSONObject(p.toString()).put("staff", s.optString("id")).put("UPTime", up);
                    punches.add(kept);
                }
                r.put("status", "ok").put("UPTime", up)
                        .put("message", old != null ? "ok@此筆打卡已上傳" : "ok@" + s.optString("name") + GREETING[Integer.parseInt(st)]);
            }
            out.put(r);
        }
        return out;
    }

    private String proxyPunch(Map<String, String> f) throws Exception {
        String phone = f.getOrDefault("Phone", "").trim(), card = f.getOrDefault("CardID", "").trim();
        String st = f.getOrDefault("Status", ""), rtime = f.getOrDefault("RTime", "");
        JSONObject s = null;
        for (JSONObject o : staff.values())
            if (!phone.isEmpty() && phone.equals(o.optString("tel")) && card.equalsIgnoreCase(o.optString("idcard"))
                    && !is(o.optString("id"), "left")) s = o;
        if (s == null || !st.matches("[123]") || find("sites", "comid", f.getOrDefault("comid", ""), null, null) == null)
            return "error";
        if (earlier(s.optString("id"), rtime, st) == null) {
            JSONObject kept = new JSONObject(new LinkedHashMap<>(f)).put("staff", s.optString("id"))
                    .put("UPTime", now("yyyy-MM-dd HH:mm:ss"));
            punches.add(kept);
        }
        return s.optString("name") + "@" + st;
    }
}
