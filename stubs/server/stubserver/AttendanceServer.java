// Stand-in for the attendance server the app talks to (https://portal.example/app and
// https://attendance.example/push, see shared/SERVER.md), for the tests and the start command.
// HTTPS on 127.0.0.1:443 with stubs/server.p12; the hosts file stubs/hosts sends both names here.
// Routes on the last path segment, so both hosts share it. State is in memory (Store), seeded
// from stubs/server-data.json. Paths are relative to the working directory (the project root);
// -Dstubserver.data and -Dstubserver.keystore override them.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class AttendanceServer {
    public static final String KEYSTORE_PROPERTY = "stubserver.keystore";
    public static final String DEFAULT_KEYSTORE = "stubs/server.p12";
    private static final String PASSWORD = "changeit";
    private static final String JSON = "application/json; charset=UTF-8";
    private static final String CONTROL_NAME = "stubserver:type=AttendanceServer";

    /**
     * Registered JVM-wide, so that a copy of this class loaded by another class loader (another
     * Robolectric sandbox) can stop this one and take the port over.
     */
    public interface Control {
        void shutdown();
    }

    private static AttendanceServer running;

    /** What the server holds; tests read it directly. */
    public final Store store = new Store();
    /** The key handed out by getEncKey.do: new for each server start, kept by reset(). */
    public final Aes aes = Aes.random();
    private final Api api = new Api(store, aes);
    private final HttpsServer http;
    private final ExecutorService pool;

    private AttendanceServer() throws Exception {
        store.reset();
        http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1")), 443), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http.createContext("/", this::handle);
        pool = Executors.newCachedThreadPool(task -> {
            Thread t = new Thread(task, "stubserver");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server once per JVM and returns it; later calls return the same one. */
    public static synchronized AttendanceServer start() {
        if (running != null) return running;
        try {
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            ObjectName name = new ObjectName(CONTROL_NAME);
            if (beans.isRegistered(name)) beans.invoke(name, "shutdown", null, null);
            running = new AttendanceServer();
            beans.registerMBean(new StandardMBean((Control) AttendanceServer::stop, Control.class), name);
        } catch (Exception e) {
            throw new IllegalStateException("cannot start the stub server on 127.0.0.1:443", e);
        }
        return running;
    }

    public static synchronized void stop() {
        if (running == null) return;
        try {
            ObjectName name = new ObjectName(CONTROL_NAME);
            MBeanServer beans = ManagementFactory.getPlatformMBeanServer();
            if (beans.isRegistered(name)) beans.unregisterMBean(name);
        } catch (Exception ignored) {
            // nothing registered: nothing to undo
        }
        running.http.stop(0);
        running.pool.shutdownNow();
        running = null;
    }

    /** Back to the seeded state (the key stays). */
    public void reset() {
        store.reset();
    }

    public String key() {
        return aes.key;
    }

    /** What AesCipher would send for this text with the current key. */
    public String encrypt(String plain) {
        return aes.encrypt(plain);
    }

    public String decrypt(String encrypted) {
        return aes.decrypt(encrypted);
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE)))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        // The JDK's own provider, whatever a test sandbox put first in the provider list.
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(managers.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            Map<String, String> params = new LinkedHashMap<>();
            readForm(exchange.getRequestURI().getRawQuery(), params);
            readForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            store.record(name, params);
            if (name.equals("fileDownload.do")) {
                try {
                    Store.StoredFile file = api.download(params);
                    exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.name + "\"");
                    send(exchange, 200, file.mime, file.bytes);
                } catch (Api.Fail f) {
                    send(exchange, 404, JSON, Api.fail(f.code));
                }
                return;
            }
            JSONObject reply = api.call(name, params);
            send(exchange, reply == null ? 404 : 200, JSON, reply == null ? Api.fail("error.api.page_400") : reply);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, JSON, Api.fail("error.api.system_err"));
        } finally {
            exchange.close();
        }
    }

    /** Adds the pairs of an application/x-www-form-urlencoded text (UTF-8). */
    private static void readForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, JSONObject json) throws IOException {
        send(exchange, status, type, json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        AttendanceServer server = start();
        System.out.println("stub attendance server on https://127.0.0.1:443 (portal.example, attendance.example), key "
                + server.key() + ", seed " + Store.dataFile().toAbsolutePath());
        new CountDownLatch(1).await();
    }
}
