/*
 * Stand-in for the app's maker's server: the account and contact-version services, the app list and the
 * promoted app, with the images their replies name. It is a small HTTP server on 127.0.0.1 (JDK only) that
 * reads its store from a data folder at start (stubs/server/data). The app's URLs stay as written; the
 * JVM's http.proxyHost/http.proxyPort settings point them here, so each request arrives with the whole URL
 * as its request URI. It answers https too: https.proxyHost/https.proxyPort point at a second port that
 * takes the JVM's CONNECT host:443 and relays it to an HTTPS server on 127.0.0.1 with the same handler, its
 * certificate (for the hosts below) made at start with the JDK's keytool; the host trusts it through
 * getSslContext(). Deleting a version changes the store in memory only.
 *
 * Run: java stubs/server/java/standin/server/StandInServer.java [port] [dataDir]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StandInServer {

    // Codes the app reads (index into its HTTPResponseCode).
    private static final int CODE_SUCCESS = 1;
    private static final int CODE_LOGIN_ERROR = 2;
    private static final int CODE_INVALID_INPUT = 3;
    private static final int CODE_NO_LATEST_APPLICATION = 9;

    // Hosts and path prefixes under which the replies' image paths are asked for
    // ("http://ads.example/crossappad" + appImgUrl, "http://www.apps.example/QuickContact/" + icon_image).
    private static final String[][] IMAGE_BASES = {
            {"ads.example", "/crossappad/"},
            {"www.apps.example", "/QuickContact/"}};

    // Host names the certificate is made for.
    private static final String CERT_HOSTS =
            "dns:www.contact-backup.example,dns:www.studio.example,dns:ads.example,dns:www.apps.example";
    private static final String KEY_PASSWORD = "stand-in";
    // Made once per class loader: keytool takes a second.
    private static Path keyStoreFile;
    private static SSLContext sslContext;

    private static final Pattern CONTACT_TAG = Pattern.compile("<contact>");
    private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|amp|lt|gt|quot|apos);");

    private final Path dataDir;
    private final List<User> users;
    private final List<VersionRecord> versions;
    private final List<App> apps;
    private final List<Promotion> promotions;
    private HttpServer server;
    private HttpsServer httpsServer;
    private ServerSocket tunnel;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private StandInServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        this.users = new ArrayList<>();
        for (String[] row : readTable(dataDir.resolve("users.txt"), 3)) {
            users.add(new User(row[0], row[1], row[2]));
        }
        this.versions = new ArrayList<>();
        for (String[] row : readTable(dataDir.resolve("versions.txt"), 4)) {
            int id = Integer.parseInt(row[0]);
            String contactsXml = new String(Files.readAllBytes(dataDir.resolve("versions").resolve(id + ".xml")),
                    StandardCharsets.UTF_8).trim();
            versions.add(new VersionRecord(id, row[1], row[2], Integer.parseInt(row[3]), contactsXml));
        }
        this.apps = new ArrayList<>();
        for (String[] row : readTable(dataDir.resolve("apps.txt"), 7)) {
            apps.add(new App(row[0], row[1], row[2], row[3], row[4], row[5], row[6]));
        }
        this.promotions = new ArrayList<>();
        for (String[] row : readTable(dataDir.resolve("promotions.txt"), 4)) {
            promotions.add(new Promotion(row[0], row[1], Integer.parseInt(row[2]), row[3]));
        }
    }

    /** Starts the server on 127.0.0.1; port 0 takes any free port. */
    public static StandInServer start(int port, Path dataDir) {
        try {
            StandInServer standIn = new StandInServer(dataDir.toAbsolutePath().normalize());
            standIn.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            standIn.server.createContext("/", standIn::handle);
            standIn.server.start();
            standIn.httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
            standIn.httpsServer.setHttpsConfigurator(new HttpsConfigurator(makeSslContext()));
            standIn.httpsServer.createContext("/", standIn::handle);
            standIn.httpsServer.start();
            standIn.tunnel = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            Thread acceptor = new Thread(standIn::acceptTunnels, "stand-in CONNECT");
            acceptor.setDaemon(true);
            acceptor.start();
            return standIn;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The port for https.proxyPort: it answers CONNECT and relays to the HTTPS server. */
    public int getTunnelPort() {
        return tunnel.getLocalPort();
    }

    /** The requests answered so far, each as scheme://host/path. */
    public List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
        httpsServer.stop(0);
        try {
            tunnel.close();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Holds the certificate for the stand-in's hosts: the host's HTTPS socket factory comes from it. */
    public SSLContext getSslContext() {
        return sslContext;
    }

    private static synchronized SSLContext makeSslContext() throws Exception {
        if (sslContext == null) {
            Path dir = Files.createTempDirectory("stand-in-tls");
            dir.toFile().deleteOnExit();
            Path file = dir.resolve("stand-in.p12");
            file.toFile().deleteOnExit();
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(Arrays.asList(keytool, "-genkeypair", "-alias", "stand-in",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", "CN=stand-in",
                    "-ext", "SAN=" + CERT_HOSTS, "-storetype", "PKCS12", "-keystore", file.toString(),
                    "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD)).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed: " + output);
            }
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) {
                keyStore.load(in, KEY_PASSWORD.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            keyStoreFile = file;
            sslContext = context;
        }
        return sslContext;
    }

    // ---- the CONNECT tunnel

    private void acceptTunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                Thread thread = new Thread(() -> relay(client), "stand-in tunnel");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads "CONNECT host:port" and its headers, answers 200 and relays both ways to the HTTPS server. */
    private void relay(Socket client) {
        // Every CONNECT is relayed to the local HTTPS server, whatever host and port it names. A
        // real proxy would open a connection to the named host instead. So nothing sent over https
        // leaves this machine, and only hosts named in the made certificate pass the client's host
        // name check.
        try (Socket c = client; Socket target = new Socket(InetAddress.getByName("127.0.0.1"),
                httpsServer.getAddress().getPort())) {
            InputStream in = c.getInputStream();
            StringBuilder head = new StringBuilder();
            int b;
            while (head.indexOf("\r\n\r\n") < 0 && (b = in.read()) != -1) {
                head.append((char) b);
            }
            // A request that is not CONNECT gets no reply and its connection is closed, where a
            // proxy would forward it or answer it.
            if (!head.toString().startsWith("CONNECT ")) {
                return;
            }
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            c.getOutputStream().flush();
            Thread back = new Thread(() -> {
                try {
                    target.getInputStream().transferTo(c.getOutputStream());
                } catch (IOException e) {
                    // either side closed
                } finally {
                    try {
                        c.shutdownOutput();
                    } catch (IOException e) {
                        // already closed
                    }
                }
            }, "stand-in tunnel back");
            back.setDaemon(true);
            back.start();
            in.transferTo(target.getOutputStream());
            target.shutdownOutput();
            back.join();
        } catch (IOException | InterruptedException e) {
            // either side closed
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StandInServer standIn = start(port, dataDir);
        System.out.println("Stand-in server listening on 127.0.0.1:" + standIn.getPort() + " (data: " + dataDir + ")");
        System.out.println("Proxy settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + standIn.getPort()
                + " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + standIn.getTunnelPort());
        System.out.println("Trust settings: -Djavax.net.ssl.trustStore=" + keyStoreFile
                + " -Djavax.net.ssl.trustStorePassword=" + KEY_PASSWORD);
    }

    // ---- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
                if (host != null && host.indexOf(':') >= 0) {
                    host = host.substring(0, host.indexOf(':'));
                }
            }
            String path = uri.getPath() == null ? "" : uri.getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            requests.add((exchange instanceof HttpsExchange ? "https://" : "http://") + host + path);
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }

            // The reply is chosen only by the last path segment, whatever the host, so nothing is
            // forwarded to the real hosts the way a proxy would forward it. Any name not listed
            // here falls through to the image look-up or a 404.
            switch (name) {
                case "getAvailableVersions.php":
                    send(exchange, 200, "text/xml; charset=utf-8", availableVersions(body));
                    break;
                case "getContactList1.php":
                    send(exchange, 200, "text/xml; charset=utf-8", contactList(body));
                    break;
                case "removeContactVersion1.php":
                    send(exchange, 200, "text/xml; charset=utf-8", removeVersion(body));
                    break;
                case "forgetPassword.php":
                    send(exchange, 200, "text/xml; charset=utf-8", forgetPassword(body));
                    break;
                case "getlatestapp.php":
                    send(exchange, 200, "application/json; charset=utf-8", latestApp(body));
                    break;
                case "getapplist.php":
                    send(exchange, 200, "application/json; charset=utf-8", appList());
                    break;
                default:
                    Path image = imageFile(host, path);
                    if (image != null && "GET".equals(exchange.getRequestMethod())) {
                        String type = name.endsWith(".png") ? "image/png" : "image/jpeg";
                        send(exchange, 200, type, Files.readAllBytes(image));
                    } else {
                        send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                    }
                    break;
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Path imageFile(String host, String path) {
        for (String[] base : IMAGE_BASES) {
            if (base[0].equalsIgnoreCase(host) && path.startsWith(base[1])) {
                Path imgDir = dataDir.resolve("img");
                Path file = dataDir.resolve(path.substring(base[1].length())).normalize();
                if (file.startsWith(imgDir) && Files.isRegularFile(file)) {
                    return file;
                }
            }
        }
        return null;
    }

    // ---- endpoints

    private synchronized String availableVersions(String body) {
        User user = findUser(tagValue("user", body), tagValue("pass", body));
        if (user == null) {
            return codeXml(CODE_LOGIN_ERROR);
        }
        StringBuilder xml = new StringBuilder("<data><code>" + CODE_SUCCESS + "</code>");
        for (VersionRecord version : versions) {
            if (version.mobile.equals(user.mobile)) {
                xml.append("<version><id>").append(version.id).append("</id><date>").append(escapeXml(version.date))
                        .append("</date><type>").append(version.type).append("</type><totalcontacts>")
                        .append(version.contactsCount).append("</totalcontacts></version>");
            }
        }
        return xml.append("</data>").toString();
    }

    private synchronized String contactList(String body) {
        User user = findUser(tagValue("user", body), tagValue("pass", body));
        if (user == null) {
            return codeXml(CODE_LOGIN_ERROR);
        }
        VersionRecord version = findVersion(user, tagValue("version", body));
        if (version == null) {
            return codeXml(CODE_INVALID_INPUT);
        }
        return "<data><code>" + CODE_SUCCESS + "</code>" + version.contactsXml + "</data>";
    }

    private synchronized String removeVersion(String body) {
        User user = findUser(tagValue("user", body), tagValue("pass", body));
        if (user == null) {
            return codeXml(CODE_LOGIN_ERROR);
        }
        VersionRecord version = findVersion(user, tagValue("version", body));
        if (version == null) {
            return codeXml(CODE_INVALID_INPUT);
        }
        versions.remove(version);
        return codeXml(CODE_SUCCESS);
    }

    private synchronized String forgetPassword(String body) {
        String mobile = tagValue("mobile", body);
        String email = tagValue("email", body);
        for (User user : users) {
            if (user.mobile.equals(mobile) && user.email.equalsIgnoreCase(email)) {
                return codeXml(CODE_SUCCESS);
            }
        }
        return codeXml(CODE_LOGIN_ERROR);
    }

    private synchronized String latestApp(String body) {
        String packageName = tagValue("appPkgName", body);
        Promotion promotion = findPromotion(tagValue("lang", body));
        if (promotion == null) {
            promotion = findPromotion("en");
        }
        if (promotion == null) {
            return "{\"code\":" + CODE_NO_LATEST_APPLICATION + "}";
        }
        String latestVersion = "";
        for (App app : apps) {
            if (app.packageName.equals(packageName)) {
                latestVersion = app.version;
            }
        }
        return "{\"code\":" + CODE_SUCCESS + ",\"appType\":" + promotion.appType
                + ",\"appPkgName\":" + jsonString(promotion.packageName)
                + ",\"appImgUrl\":" + jsonString(promotion.image)
                + ",\"version\":" + jsonString(latestVersion) + "}";
    }

    private synchronized String appList() {
        if (apps.isEmpty()) {
            return "{\"code\":" + CODE_NO_LATEST_APPLICATION + "}";
        }
        StringBuilder json = new StringBuilder("{\"code\":" + CODE_SUCCESS + ",\"applist\":[");
        for (Iterator<App> it = apps.iterator(); it.hasNext(); ) {
            App app = it.next();
            json.append("{\"id\":").append(jsonString(app.id))
                    .append(",\"title\":").append(jsonString(app.title))
                    .append(",\"desc\":").append(jsonString(app.description))
                    .append(",\"url\":").append(jsonString(app.url))
                    .append(",\"package\":").append(jsonString(app.packageName))
                    .append(",\"icon_image\":").append(jsonString(app.iconImage)).append('}');
            if (it.hasNext()) {
                json.append(',');
            }
        }
        return json.append("]}").toString();
    }

    // ---- store look-ups

    private User findUser(String mobile, String password) {
        for (User user : users) {
            if (user.mobile.equals(mobile) && user.password.equals(password)) {
                return user;
            }
        }
        return null;
    }

    private VersionRecord findVersion(User user, String id) {
        for (VersionRecord version : versions) {
            if (version.mobile.equals(user.mobile) && Integer.toString(version.id).equals(id.trim())) {
                return version;
            }
        }
        return null;
    }

    private Promotion findPromotion(String lang) {
        for (Promotion promotion : promotions) {
            if (promotion.lang.equalsIgnoreCase(lang)) {
                return promotion;
            }
        }
        return null;
    }

    // ---- text helpers

    /** Text of the first <tag>...</tag> in the body, entities decoded; "" when absent. */
    private static String tagValue(String tag, String xml) {
        Matcher matcher = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return matcher.find() ? decodeEntities(matcher.group(1)) : "";
    }

    private static String decodeEntities(String text) {
        Matcher matcher = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String entity = matcher.group(1);
            String value;
            switch (entity) {
                case "amp": value = "&"; break;
                case "lt": value = "<"; break;
                case "gt": value = ">"; break;
                case "quot": value = "\""; break;
                case "apos": value = "'"; break;
                default:
                    int codePoint = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16) : Integer.parseInt(entity.substring(1));
                    value = new String(Character.toChars(codePoint));
                    break;
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String codeXml(int code) {
        return "<data><code>" + code + "</code></data>";
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonString(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                    break;
            }
        }
        return out.append('"').toString();
    }

    /** Rows of a data file: fields split at "|" and trimmed; empty lines and "#" comments skipped. */
    private static List<String[]> readTable(Path file, int columns) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = trimmed.split("\\|", -1);
            if (fields.length != columns) {
                throw new IOException(file + ": expected " + columns + " fields: " + line);
            }
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim();
            }
            rows.add(fields);
        }
        return rows;
    }

    // ---- store records

    private static final class User {
        final String mobile;
        final String password;
        final String email;

        User(String mobile, String password, String email) {
            this.mobile = mobile;
            this.password = password;
            this.email = email;
        }
    }

    private static final class VersionRecord {
        final int id;
        final String mobile;
        final String date;
        final int type;
        final String contactsXml;
        final int contactsCount;

        VersionRecord(int id, String mobile, String date, int type, String contactsXml) {
            this.id = id;
            this.mobile = mobile;
            this.date = date;
            this.type = type;
            this.contactsXml = contactsXml;
            int count = 0;
            Matcher matcher = CONTACT_TAG.matcher(contactsXml);
            while (matcher.find()) {
                count++;
            }
            this.contactsCount = count;
        }
    }

    private static final class App {
        final String id;
        final String packageName;
        final String version;
        final String title;
        final String description;
        final String url;
        final String iconImage;

        App(String id, String packageName, String version, String title, String description, String url,
                String iconImage) {
            this.id = id;
            this.packageName = packageName;
            this.version = version;
            this.title = title;
            this.description = description;
            this.url = url;
            this.iconImage = iconImage;
        }
    }

    private static final class Promotion {
        final String lang;
        final String packageName;
        final int appType;
        final String image;

        Promotion(String lang, String packageName, int appType, String image) {
            this.lang = lang;
            this.packageName = packageName;
            this.appType = appType;
            this.image = image;
        }
    }
}
