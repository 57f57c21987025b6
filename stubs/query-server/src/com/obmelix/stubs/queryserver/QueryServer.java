/*
 * Stand-in for the remote query service (the "site") that the app reaches through UltraQueryApi,
 * UltraDeviceInfoApi, its web login page and AppUpdateManager's update manifest. It is not that
 * service: it keeps accounts, the service catalog, device records and print templates in the TSV
 * files of its data folder (stubs/query-server/data), login sessions, balances and orders in memory,
 * and computes each answer from them. Plain JDK HTTP server on 127.0.0.1. The web login is at /login
 * (a known account gets a "token" cookie); the update manifest at /apk/update.json or /app/manifest.json.
 * Start: java stubs/query-server/src/com/obmelix/stubs/queryserver/QueryServer.java [port] [dataDir]
 * then enter http://127.0.0.1:PORT as the site in the app's Site settings.
 */
package com.obmelix.stubs.queryserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public final class QueryServer {
    static final String API = "/addons/imeiultraquery/index/";
    static final String SOFT_NAME = "查询服务(本地替身)";
    /** The update offered: one above the app's versionCode 39. */
    static final int UPDATE_VERSION_CODE = 40;
    static final String UPDATE_VERSION_NAME = "0.1.26";
    static final String APK_NAME = "obmelix-" + UPDATE_VERSION_NAME + ".apk";
    /** Name of the cookie that a web login sets. */
    public static final String TOKEN_COOKIE = "token";
    static final Map<String, String> LABELS = Map.ofEntries(
        Map.entry("device_name", "设备名称"), Map.entry("model_number", "型号号码"), Map.entry("color", "颜色"),
        Map.entry("capacity", "容量"), Map.entry("serial", "序列号"), Map.entry("imei", "IMEI"),
        Map.entry("fmi", "ID锁"), Map.entry("sim_lock", "网络锁"), Map.entry("carrier", "运营商"),
        Map.entry("warranty", "保修状态"), Map.entry("activation", "激活日期"));
    static final Set<String> ALERT_VALUES = Set.of("开启", "有锁");

    private static QueryServer running;

    private final HttpServer http;
    private final List<Map<String, String>> accounts, services, devices, templates;
    private final Map<String, Map<String, String>> sessions = new HashMap<>();
    private final Map<String, Double> balances = new HashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final byte[] apk;
    private int nextOrderId = 10001;

    private static final class Order {
        final int id;
        String status;
        int polls;
        Order(int id, String status) { this.id = id; this.status = status; }
    }

    private record Reply(int status, String type, byte[] body, String cookie) {}

    private record Raw(String json) {}

    /** Starts the stand-in with the data shipped in stubs/query-server/data; port 0 picks a free one. */
    public static int start(int port) throws IOException {
        return start(port, Paths.get("stubs/query-server/data"));
    }

    /** Starts (or restarts, with fresh state) the stand-in and returns the port it listens on. */
    public static synchronized int start(int port, Path dataDir) throws IOException {
        stop();
        running = new QueryServer(port, dataDir);
        return running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) running.http.stop(0);
        running = null;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765,
            Paths.get(args.length > 1 ? args[1] : "stubs/query-server/data"));
        System.out.println("Query service stand-in on http://127.0.0.1:" + port);
    }

    private QueryServer(int port, Path dir) throws IOException {
        accounts = readTsv(dir.resolve("accounts.tsv"));
        services = readTsv(dir.resolve("services.tsv"));
        devices = readTsv(dir.resolve("devices.tsv"));
        templates = readTsv(dir.resolve("templates.tsv"));
        accounts.forEach(a -> balances.put(a.get("id"), Double.parseDouble(a.get("money"))));
        apk = ("stand-in update package " + UPDATE_VERSION_NAME + "\n").repeat(256).getBytes(StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            reply = route(ex, ex.getRequestURI().getPath(), parseForm(ex.getRequestURI().getRawQuery()));
        } catch (RuntimeException e) {
            reply = json(400, fail("请求无法处理: " + e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        if (reply.cookie() != null) ex.getResponseHeaders().add("Set-Cookie", reply.cookie());
        ex.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String bearer = header(ex, "Authorization").replaceFirst("^Bearer\\s*", "");
        switch (path) {
            case API + "electron_check":
                return ok(map("soft_name", SOFT_NAME, "app_soft_notice", notice()));
            case API + "soft_service_list": {
                if (!bearer.isBlank() && account(bearer) == null) return authFailure(bearer);
                List<Object> list = new ArrayList<>();
                for (Map<String, String> s : services) {
                    list.add(map("id", Integer.parseInt(s.get("id")), "soft_service_name", s.get("soft_service_name"),
                        "service_identifier", s.get("service_identifier"), "service_name", s.get("service_name"),
                        "result_process_id", Integer.parseInt(s.get("result_process_id")), "price", s.get("price"),
                        "usable_print_tag_list", Arrays.asList(s.get("usable_print_tag_list").split(","))));
                }
                return ok(list);
            }
            case API + "electron_get_userinfo": {
                Map<String, String> a = account(q.get("token"));
                if (a == null) return authFailure(q.get("token"));
                return ok(map("id", Integer.parseInt(a.get("id")), "username", a.get("username"),
                    "nickname", a.get("nickname"), "money", String.format(Locale.ROOT, "%.2f", balances.get(a.get("id"))), "avatar", ""));
            }
            case API + "electron_config": {
                String token = q.getOrDefault("token", "");
                if (!token.isBlank() && account(token) == null) return authFailure(token);
                return ok(map("soft_name", SOFT_NAME, "app_soft_notice", notice(), "soft_versions", UPDATE_VERSION_NAME));
            }
            case API + "get_print_template": {
                Map<String, String> a = account(header(ex, "token"));
                if (a == null) return authFailure(header(ex, "token"));
                List<Object> list = new ArrayList<>();
                for (Map<String, String> t : templates) {
                    boolean system = t.get("owner").equals("system");
                    if (!system && !t.get("owner").equals(a.get("id"))) continue;
                    list.add(map("template_name", t.get("template_name"), "is_system", system ? 1 : 0,
                        "user_id", system ? "" : t.get("owner"), "template_data", List.of(map(
                            "displayName", t.get("displayName"), "selectedSize", t.get("selectedSize"),
                            "canvas", map("width", Integer.parseInt(t.get("width")), "height", Integer.parseInt(t.get("height"))),
                            "elements", new Raw(t.get("elements"))))));
                }
                return ok(list);
            }
            case "/api/daya.php/submit_order":
                return submitOrder(q);
            case API + "soft_service_result_process": {
                if (account(q.get("token")) == null) return authFailure(q.get("token"));
                Map<String, String> body = parseObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, String> s = find(services, "id", body.getOrDefault("soft_service_id", ""));
                if (s == null) return json(200, fail("查询服务不存在"));
                return ok(map("response", formatResult(body.getOrDefault("api_result", ""))));
            }
            case API + "electron_get_device_info_by_device_info":
            case API + "electron_get_lock_info_by_device_info": {
                if (account(header(ex, "TOKEN")) == null) return authFailure(header(ex, "TOKEN"));
                Map<String, String> d = findDevice(q.get("SerialNumber"), q.get("InternationalMobileEquipmentIdentity"),
                    q.get("InternationalMobileEquipmentIdentity2"));
                if (d == null) return json(200, fail("未找到该设备的信息"));
                if (path.endsWith("electron_get_lock_info_by_device_info")) return ok(map("lock_info", lockInfo(d)));
                Map<String, Object> info = deviceInfo(d);
                info.put("soft_ver", q.getOrDefault("ProductVersion", "").isBlank() ? d.get("ios") : q.get("ProductVersion"));
                info.put("build_ver", q.getOrDefault("BuildVersion", "").isBlank() ? d.get("build") : q.get("BuildVersion"));
                return ok(map("device_info", info, "five_code_match", fiveCodeMatch(d, q)));
            }
            case API + "get_device_info_by_iboot": {
                if (account(q.get("token")) == null) return authFailure(q.get("token"));
                Map<String, String> d = findDevice(q.get("serial_number"), null, null);
                if (d != null) return ok(deviceInfo(d));
                Map<String, String> model = devices.stream()
                    .filter(x -> x.get("hardware_model").equalsIgnoreCase(q.getOrDefault("i_boot_model", "").trim()))
                    .findFirst().orElse(null);
                if (model == null) return json(200, fail("未识别的iBoot型号: " + q.getOrDefault("i_boot_model", "")));
                return ok(map("iboot_model", model.get("hardware_model"), "device_model", model.get("product_type"),
                    "device_name", model.get("device_name"), "device_only_name", model.get("device_name"),
                    "iboot_version", q.getOrDefault("i_boot_version", "")));
            }
            case "/", "/login":
                return "POST".equals(ex.getRequestMethod()) ? login(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))) : page("", null);
            case "/apk/update.json", "/app/manifest.json":
                return json(200, map("versionCode", UPDATE_VERSION_CODE, "versionName", UPDATE_VERSION_NAME,
                    "apkFileName", APK_NAME, "releaseNotes", List.of("修复若干问题", "改进查询结果显示"),
                    "apkSha256", sha256(apk), "apkSize", apk.length, "force", false));
            case "/apk/" + APK_NAME, "/app/" + APK_NAME:
                return new Reply(200, "application/vnd.android.package-archive", apk, null);
            default:
                return json(404, map("code", 404, "msg", "接口不存在: " + path));
        }
    }

    /** One order per account, service and identifier; a repeat submission polls the open order. */
    private Reply submitOrder(Map<String, String> q) {
        Map<String, String> a = account(q.get("token"));
        if (a == null) return authFailure(q.get("token"));
        Map<String, String> s = find(services, "service_identifier", q.getOrDefault("identifier", ""));
        if (s == null) return json(200, fail("查询服务不存在: " + q.getOrDefault("identifier", "")));
        String id = q.getOrDefault("imei_sn", "").trim().toUpperCase(Locale.ROOT);
        if (!validIdentifier(id)) return json(200, fail("请输入正确的IMEI或序列号"));
        Map<String, String> d = findDevice(id, id, id);
        String key = a.get("id") + "|" + s.get("id") + "|" + id;
        Order order = orders.get(key);
        if (order == null || !order.status.equals("processing")) {
            double price = Double.parseDouble(s.get("price"));
            if (d != null && balances.get(a.get("id")) < price) return json(200, fail("余额不足，请充值后再查询"));
            if (d != null) balances.merge(a.get("id"), -price, Double::sum);
            order = new Order(nextOrderId++, d == null ? "abnormal" : Integer.parseInt(s.get("polls")) > 0 ? "processing" : "completed");
            orders.put(key, order);
        } else if (++order.polls >= Integer.parseInt(s.get("polls"))) {
            order.status = "completed";
        }
        String result = switch (order.status) {
            case "abnormal" -> "未找到该IMEI/序列号的设备记录: " + id;
            case "processing" -> "";
            default -> resultLines(s, d);
        };
        return json(200, map("code", 0, "msg", order.status.equals("processing") ? "订单处理中，请稍后刷新" : "查询成功",
            "result", result, "data", map("order_status", order.status, "order_id", order.id)));
    }

    private Reply login(Map<String, String> form) {
        Map<String, String> a = accounts.stream()
            .filter(x -> x.get("username").equals(form.get("username")) && x.get("password").equals(form.get("password")))
            .findFirst().orElse(null);
        if (a == null) return page("用户名或密码错误", null);
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a);
        return page("登录成功，欢迎 " + a.get("nickname"), TOKEN_COOKIE + "=" + token + "; Path=/");
    }

    private Reply page(String message, String cookie) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + SOFT_NAME + " 登录</title></head><body>"
            + "<h3>" + SOFT_NAME + "</h3><p id=\"message\">" + message + "</p>"
            + (cookie != null ? "" : "<form method=\"post\" action=\"/login\"><input name=\"username\" placeholder=\"用户名\">"
            + "<input name=\"password\" type=\"password\" placeholder=\"密码\"><button type=\"submit\">登录</button></form>")
            + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8), cookie);
    }

    private Map<String, String> account(String token) {
        if (token == null || token.isBlank()) return null;
        Map<String, String> a = sessions.get(token.trim());
        return a != null ? a : find(accounts, "token", token.trim());
    }

    /** No token: HTTP 401. A token nobody holds: HTTP 200 with a nonzero code. */
    private Reply authFailure(String token) {
        if (token == null || token.isBlank()) return json(401, map("code", 401, "msg", "请先登录"));
        return json(200, map("code", 401, "msg", "token无效或已过期，请先登录"));
    }

    private Map<String, String> findDevice(String serial, String imei, String imei2) {
        for (Map<String, String> d : devices) {
            if (serial != null && !serial.isBlank() && d.get("serial").equalsIgnoreCase(serial.trim())) return d;
        }
        for (Map<String, String> d : devices) {
            for (String i : new String[] {imei, imei2}) {
                if (i != null && !i.isBlank() && (i.trim().equals(d.get("imei")) || i.trim().equals(d.get("imei2")))) return d;
            }
        }
        return null;
    }

    private Map<String, Object> deviceInfo(Map<String, String> d) {
        Map<String, Object> info = map("iboot_model", d.get("hardware_model"), "device_model", d.get("product_type"),
            "device_name", d.get("device_name"), "device_only_name", d.get("device_name"), "region_info", d.get("region"),
            "iboot_version", d.get("iboot"), "soft_ver", d.get("ios"), "build_ver", d.get("build"),
            "model_number", d.get("model_number"), "serial_number", d.get("serial"), "imei", d.get("imei"),
            "imei2", d.get("imei2"), "extend.TotalDiskCapacity", d.get("capacity"),
            "extend.DeviceEnclosureColor", d.get("color"), "battery_health", d.get("battery"),
            "battery_cycle_count", d.get("cycles"));
        info.values().removeIf(v -> v.toString().isBlank());
        return info;
    }

    private Map<String, Object> lockInfo(Map<String, String> d) {
        List<String> lines = List.of("网络锁: " + d.get("sim_lock"), "运营商: " + d.get("carrier"), "ID锁: " + d.get("fmi"));
        return map("lock_code", d.get("sim_lock").equals("有锁") ? 1 : 0, "lock_message", String.join("，", lines),
            "lock_sim_lock", d.get("sim_lock"), "lock_carrier", d.get("carrier"),
            "lock_result_str", String.join("<br>", lines), "lock_result_list", lines);
    }

    /** Status 1 when at least three of the five codes sent match the record, 2 when any differs. */
    private Map<String, Object> fiveCodeMatch(Map<String, String> d, Map<String, String> q) {
        String[][] pairs = {{"SerialNumber", "serial"}, {"InternationalMobileEquipmentIdentity", "imei"},
            {"InternationalMobileEquipmentIdentity2", "imei2"}, {"ModelNumber", "model_number"}, {"ProductType", "product_type"}};
        List<String> mismatched = new ArrayList<>();
        int compared = 0;
        for (String[] p : pairs) {
            String sent = q.getOrDefault(p[0], "").trim();
            if (sent.isEmpty() || d.get(p[1]).isEmpty()) continue;
            compared++;
            String known = d.get(p[1]);
            boolean same = p[0].equals("ModelNumber") ? modelCore(known).equalsIgnoreCase(modelCore(sent)) : known.equalsIgnoreCase(sent);
            if (!same) mismatched.add(p[0]);
        }
        if (!mismatched.isEmpty()) return map("status", "2", "message", "不匹配: " + String.join(", ", mismatched));
        return compared >= 3 ? map("status", "1", "message", "五码匹配正确") : map("status", "0", "message", "信息不足，无法匹配");
    }

    /** "MQ0D3CH/A" and "MQ0D3" name the same model: the region suffix is dropped. */
    private static String modelCore(String modelNumber) {
        int slash = modelNumber.indexOf('/');
        return slash < 0 ? modelNumber : modelNumber.substring(0, slash).replaceAll("[A-Za-z]{1,3}$", "");
    }

    private String resultLines(Map<String, String> s, Map<String, String> d) {
        StringJoiner lines = new StringJoiner("\n");
        for (String field : s.get("fields").split(",")) lines.add(LABELS.get(field) + ": " + d.get(field));
        return lines.toString();
    }

    /** Each "label: value" line becomes bold label and coloured value, red for a lock that is on. */
    private static String formatResult(String raw) {
        StringJoiner html = new StringJoiner("<br>");
        for (String line : raw.split("\n")) {
            int colon = line.indexOf(": ");
            if (colon < 0) { html.add(line); continue; }
            String value = line.substring(colon + 2).trim();
            html.add("<b>" + line.substring(0, colon) + "</b>: <span style=\"color:" + (ALERT_VALUES.contains(value) ? "#c62828" : "#2e7d32")
                + "\">" + value + "</span>");
        }
        return html.toString();
    }

    private static boolean validIdentifier(String id) {
        return id.matches("\\d{15}") || id.matches("[A-Z0-9]{8,12}") && id.matches(".*[A-Z].*");
    }

    private String notice() {
        return "本站点为本地替身，提供 " + services.size() + " 项查询服务，收录 " + devices.size() + " 台设备。";
    }

    private static Reply ok(Object data) {
        return json(200, map("code", 0, "msg", "ok", "data", data));
    }

    private static Map<String, Object> fail(String msg) {
        return map("code", 1, "msg", msg);
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", toJson(body).getBytes(StandardCharsets.UTF_8), null);
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static String toJson(Object v) {
        if (v instanceof Map<?, ?> m) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            m.forEach((k, x) -> j.add(toJson(k.toString()) + ":" + toJson(x)));
            return j.toString();
        }
        if (v instanceof List<?> l) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            l.forEach(x -> j.add(toJson(x)));
            return j.toString();
        }
        if (v instanceof Raw r) return r.json();
        if (v instanceof Number || v instanceof Boolean) return v.toString();
        StringBuilder b = new StringBuilder("\"");
        for (char c : String.valueOf(v).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Reads one flat JSON object; values that are not strings are kept as their text. */
    static Map<String, String> parseObject(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] i = {s.indexOf('{') + 1};
        while (true) {
            skipSpace(s, i);
            if (s.charAt(i[0]) == '}') return out;
            String key = readString(s, i);
            skipSpace(s, i);
            i[0]++;
            skipSpace(s, i);
            String value;
            if (s.charAt(i[0]) == '"') {
                value = readString(s, i);
            } else {
                int start = i[0];
                while (",}".indexOf(s.charAt(i[0])) < 0) i[0]++;
                value = s.substring(start, i[0]).trim();
            }
            out.put(key, value);
            skipSpace(s, i);
            if (s.charAt(i[0]) == ',') i[0]++;
        }
    }

    private static void skipSpace(String s, int[] i) {
        while (Character.isWhitespace(s.charAt(i[0]))) i[0]++;
    }

    private static String readString(String s, int[] i) {
        StringBuilder b = new StringBuilder();
        i[0]++;
        while (true) {
            char c = s.charAt(i[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') { b.append(c); continue; }
            char e = s.charAt(i[0]++);
            switch (e) {
                case 'n' -> b.append('\n');
                case 'r' -> b.append('\r');
                case 't' -> b.append('\t');
                case 'b' -> b.append('\b');
                case 'f' -> b.append('\f');
                case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                default -> b.append(e);
            }
        }
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String header(HttpExchange ex, String name) {
        String value = ex.getRequestHeaders().getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static Map<String, String> find(List<Map<String, String>> rows, String column, String value) {
        return rows.stream().filter(r -> r.get(column).equals(value)).findFirst().orElse(null);
    }

    private static List<Map<String, String>> readTsv(Path file) throws IOException {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] header = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] cells = line.split("\t", -1);
            if (header == null) { header = cells; continue; }
            Map<String, String> row = new HashMap<>();
            for (int c = 0; c < header.length; c++) row.put(header[c], c < cells.length ? cells[c].trim() : "");
            rows.add(row);
        }
        return rows;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
