/*
 * Stand-in for the app's servers, which can't be reached from here (app.backend.example,
 * api.service.example, app-server.example, captcha-host.example, upload.example, api.xkzil.com).
 * One HTTPS server on the loopback address, port 443, answers all of them by path: the account,
 * captcha, update, announcement, vote, project and upload endpoints (POST JSON in, {success,
 * message, data} out) and the tools on api.xkzil.com. The names reach it through the hosts file
 * stubs/hosts (-Djdk.net.hosts.file); its certificate comes from the key store named by
 * javax.net.ssl.trustStore, which the build generates. Accounts, codes, votes and uploads live in
 * memory; the stand-in of the mail server appends each mailed code to the file named by
 * stubs.mail.log. Data files are read from the folder named by stubs.dir.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubBackend {
    private static HttpsServer server;
    private static volatile String lastCaptcha;

    private static final Random random = new Random();
    private static final Path dir = Paths.get(System.getProperty("stubs.dir", "stubs"));
    private static final Path mailLog = Paths.get(System.getProperty("stubs.mail.log", "target/stub-mail.log"));

    // State. The server runs every exchange on its one dispatcher thread, so no locking is needed.
    private static final List<Map<String, Object>> users = new ArrayList<>();
    private static final Map<Object, String> passwords = new HashMap<>();
    private static final Map<String, String> mailedCodes = new HashMap<>();
    private static final Map<String, String> captchas = new HashMap<>(); // per client address
    private static final Map<String, Map<String, Integer>> votes = new HashMap<>(); // per vote_id
    private static final List<Map<String, Object>> projects = new ArrayList<>();
    private static final Map<Object, byte[]> zips = new HashMap<>();

    /** Starts the server once per JVM; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", StubBackend::handle);
        // Its dispatcher thread takes the daemon flag of the thread that starts it: this one does
        // not keep the JVM alive once the tests or the start are done.
        Thread t = new Thread(s::start);
        t.setDaemon(true);
        t.start();
        t.join();
        server = s;
    }

    /** The answer drawn into the last captcha image (what a user reads off the picture). */
    public static String lastCaptchaAnswer() {
        return lastCaptcha;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (ex.getRequestMethod().equals("GET")) {
                get(ex, path, name, query);
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            @SuppressWarnings("unchecked")
            Map<String, Object> req = body.isBlank() ? new HashMap<>() : (Map<String, Object>) Json.parse(body);
            Map<String, Object> reply = post(ex, name, req);
            if (reply == null) {
                send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(ex, 500, "application/json; charset=utf-8",
                    Json.write(reply(false, "服务器错误: " + e, null)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void get(HttpExchange ex, String path, String name, Map<String, String> q) throws Exception {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        switch (name) {
            case "login.php": // the page WebViewProxy's hidden WebView loads before it sends anything
                send(ex, 200, "text/html; charset=utf-8",
                        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>登录</title></head><body>ok</body></html>"
                                .getBytes(StandardCharsets.UTF_8));
                return;
            case "captcha.php": {
                String answer = String.format("%04d", random.nextInt(10000));
                captchas.put(client, answer);
                lastCaptcha = answer;
                send(ex, 200, "image/png", Images.captcha(answer, random));
                return;
            }
            case "bingbzz.php": {
                int[] size = "UHD".equals(q.get("resolution")) ? new int[] {3840, 2160} : new int[] {1920, 1080};
                String idx = q.getOrDefault("idx", "0");
                Random r = idx.equals("random") ? new Random() : new Random(idx.hashCode());
                send(ex, 200, "image/png", Images.wallpaper(size[0], size[1], r));
                return;
            }
            case "web-whois.php":
                send(ex, 200, "text/plain; charset=utf-8", whois(q.getOrDefault("domain", "")).getBytes(StandardCharsets.UTF_8));
                return;
            case "qq-avatar.php": {
                String qq = q.getOrDefault("qq", "");
                if (!qq.matches("[1-9]\\d{4,10}")) {
                    send(ex, 400, "text/plain; charset=utf-8", "QQ号无效".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                int size = Math.max(40, Math.min(640, Integer.parseInt(q.getOrDefault("size", "140"))));
                send(ex, 200, "image/png", Images.avatar(Long.parseLong(qq), size));
                return;
            }
            case "url_to_qrcode_local.php": {
                String url = q.getOrDefault("url", "");
                if (url.isEmpty()) {
                    send(ex, 400, "text/plain; charset=utf-8", "缺少url参数".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                int size = Math.max(100, Math.min(1000, Integer.parseInt(q.getOrDefault("size", "400"))));
                send(ex, 200, "image/png", Images.qrCode(url, size));
                return;
            }
            default:
                if (path.equals("/")) { // a page for the web-page tool, on any of the names
                    send(ex, 200, "text/html; charset=utf-8", Files.readAllBytes(dir.resolve("page.html")));
                } else {
                    send(ex, 404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
                }
        }
    }

    private static Map<String, Object> post(HttpExchange ex, String name, Map<String, Object> req) throws Exception {
        String client = ex.getRemoteAddress().getAddress().getHostAddress();
        switch (name) {
            case "login.php": {
                String account = str(req, "account");
                Map<String, Object> u = find("username", account);
                if (u == null) u = find("email", account);
                if (account.isEmpty() || u == null || !passwords.get(u.get("user_id")).equals(str(req, "password"))) {
                    return reply(false, "账号或密码错误", null);
                }
                return reply(true, "登录成功", u);
            }
            case "register.php": {
                String username = str(req, "username");
                String email = str(req, "email");
                if (username.isEmpty() || str(req, "password").isEmpty()) return reply(false, "用户名和密码不能为空", null);
                if (find("username", username) != null) return reply(false, "用户名已存在", null);
                if (!email.isEmpty()) {
                    if (find("email", email) != null) return reply(false, "该邮箱已注册", null);
                    if (!useCode(email, str(req, "captcha"), true)) return reply(false, "邮箱验证码错误", null);
                }
                Map<String, Object> u = new LinkedHashMap<>();
                u.put("user_id", (long) users.size() + 1);
                u.put("username", username);
                u.put("nickname", username);
                u.put("email", email);
                u.put("bio", "");
                u.put("gender", "hidden");
                u.put("points", 0L);
                u.put("balance", 0.0);
                u.put("created_at", now());
                users.add(u);
                passwords.put(u.get("user_id"), str(req, "password"));
                return reply(true, "注册成功", u);
            }
            case "verify_captcha.php": {
                String answer = captchas.get(client);
                if (answer == null) return reply(false, "请先获取图形验证码", null);
                if (!answer.equalsIgnoreCase(str(req, "captcha"))) return reply(false, "图形验证码错误", null);
                captchas.remove(client);
                return reply(true, "验证成功", null);
            }
            case "send_captcha.php": {
                String email = str(req, "email");
                if (email.isEmpty()) return reply(false, "请输入邮箱", null);
                if (find("email", email) != null) return reply(false, "该邮箱已注册", null);
                mail(email, "注册验证码");
                return reply(true, "验证码已发送", null);
            }
            case "forgot_password.php": {
                String email = str(req, "email");
                if (email.isEmpty()) return reply(false, "请输入邮箱", null);
                if (find("email", email) == null) return reply(false, "该邮箱未注册", null);
                mail(email, "验证码");
                return reply(true, "验证码已发送", null);
            }
            case "reset_password.php": {
                String email = str(req, "email");
                Map<String, Object> u = find("email", email);
                if (email.isEmpty() || u == null) return reply(false, "该邮箱未注册", null);
                boolean verifyOnly = Boolean.TRUE.equals(req.get("verify_only"));
                if (!verifyOnly && str(req, "new_password").isEmpty()) return reply(false, "新密码不能为空", null);
                if (!useCode(email, str(req, "captcha"), !verifyOnly)) return reply(false, "验证码错误或已过期", null);
                if (verifyOnly) return reply(true, "验证码正确", null);
                passwords.put(u.get("user_id"), str(req, "new_password"));
                return reply(true, "密码重置成功", null);
            }
            case "update_profile.php":
                return updateProfile(req);
            case "check_update.php":
                return reply(true, "ok", Json.parse(Files.readString(dir.resolve("update.json"))));
            case "announcement.php":
                return reply(true, "ok", Json.parse(Files.readString(dir.resolve("announcement.json"))));
            case "vote.php": {
                @SuppressWarnings("unchecked")
                Map<String, Object> a = (Map<String, Object>) Json.parse(Files.readString(dir.resolve("announcement.json")));
                String option = str(req, "option");
                if (!"vote".equals(a.get("type")) || !String.valueOf(a.get("id")).equals(str(req, "vote_id"))) {
                    return reply(false, "投票不存在", null);
                }
                if (!((List<?>) a.get("options")).contains(option)) return reply(false, "选项无效", null);
                Map<String, Integer> counts = votes.computeIfAbsent(str(req, "vote_id"), k -> new LinkedHashMap<>());
                counts.merge(option, 1, Integer::sum);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("vote_id", a.get("id"));
                data.put("results", new LinkedHashMap<>(counts));
                return reply(true, "投票成功", data);
            }
            case "get_projects.php": {
                boolean mine = "my".equals(str(req, "type"));
                List<Object> list = new ArrayList<>();
                for (int k = projects.size() - 1; k >= 0; k--) {
                    Map<String, Object> p = projects.get(k);
                    if (!mine || p.get("user_id").toString().equals(str(req, "user_id"))) list.add(p);
                }
                return reply(true, "ok", list);
            }
            case "upload_project.php": {
                Map<String, Object> u = find("user_id", str(req, "user_id"));
                if (u == null) return reply(false, "请先登录", null);
                if (str(req, "name").isEmpty()) return reply(false, "项目名称不能为空", null);
                byte[] zip;
                try {
                    zip = Base64.getDecoder().decode(str(req, "file"));
                } catch (IllegalArgumentException e) {
                    return reply(false, "文件无效", null);
                }
                try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
                    if (in.getNextEntry() == null) return reply(false, "文件不是有效的ZIP", null);
                }
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("id", (long) projects.size() + 1);
                p.put("user_id", u.get("user_id"));
                p.put("name", str(req, "name"));
                p.put("description", str(req, "description"));
                p.put("language", str(req, "language"));
                p.put("tags", str(req, "tags"));
                p.put("author", u.get("nickname"));
                p.put("size", (long) zip.length);
                p.put("created_at", now());
                projects.add(p);
                zips.put(p.get("id"), zip);
                return reply(true, "上传成功", p);
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> updateProfile(Map<String, Object> req) {
        Map<String, Object> u = find("user_id", str(req, "user_id"));
        if (u == null) return reply(false, "用户不存在", null);
        String value = str(req, "value");
        switch (str(req, "field")) {
            case "username":
                if (value.isEmpty()) return reply(false, "用户名不能为空", null);
                Map<String, Object> other = find("username", value);
                if (other != null && other != u) return reply(false, "用户名已存在", null);
                u.put("username", value);
                break;
            case "bio":
                u.put("bio", value);
                break;
            case "gender":
                if (!List.of("male", "female", "hidden").contains(value)) return reply(false, "性别无效", null);
                u.put("gender", value);
                break;
            case "email":
                if (value.isEmpty()) return reply(false, "邮箱不能为空", null);
                if (find("email", value) != null) return reply(false, "该邮箱已被使用", null);
                if (!useCode((String) u.get("email"), str(req, "captcha"), true)) return reply(false, "验证码错误或已过期", null);
                u.put("email", value);
                break;
            case "password":
                if (!passwords.get(u.get("user_id")).equals(str(req, "old_password"))) return reply(false, "原密码错误", null);
                if (value.isEmpty()) return reply(false, "新密码不能为空", null);
                passwords.put(u.get("user_id"), value);
                break;
            default:
                return reply(false, "不支持修改该字段", null);
        }
        return reply(true, "修改成功", u);
    }

    /** The stand-in of the mail server: a new code for the address, appended to the mail log. */
    private static void mail(String email, String subject) throws IOException {
        String code = String.format("%06d", random.nextInt(1000000));
        mailedCodes.put(email, code);
        Files.createDirectories(mailLog.toAbsolutePath().getParent());
        Files.writeString(mailLog, now() + " To: " + email + " Subject: " + subject + " Code: " + code + "\n",
                StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** Whether code is the one last mailed to email; a used code is gone. */
    private static boolean useCode(String email, String code, boolean use) {
        if (code.isEmpty() || !code.equals(mailedCodes.get(email))) return false;
        if (use) mailedCodes.remove(email);
        return true;
    }

    /** The record in the registry file whose "Domain Name:" is the domain, blocks split by blank lines. */
    private static String whois(String domain) throws IOException {
        if (domain.isEmpty()) return "请提供域名";
        for (String block : Files.readString(dir.resolve("whois.txt")).split("\n\\s*\n")) {
            if (block.trim().toLowerCase().startsWith("domain name: " + domain.toLowerCase() + "\n")) return block.trim() + "\n";
        }
        return "No match for domain \"" + domain.toUpperCase() + "\".\n";
    }

    private static Map<String, Object> find(String field, String value) {
        for (Map<String, Object> u : users) {
            if (!value.isEmpty() && String.valueOf(u.get(field)).equals(value)) return u;
        }
        return null;
    }

    private static String str(Map<String, Object> req, String key) {
        Object v = req.get(key);
        return v == null ? "" : v.toString().trim();
    }

    private static Map<String, Object> reply(boolean success, String message, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("success", success);
        r.put("message", message);
        if (data != null) r.put("data", data);
        return r;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
