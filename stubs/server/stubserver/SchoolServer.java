// Stand-in for the school's server, which can't be had here: answers the app's requests
// from its own seed data (stubs/server/seed.txt) on 127.0.0.1 at a given port.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolServer {

    /** One op of the app's request string S: computes the XML document of the reply. */
    public interface Op {
        String run(Req r) throws IOException;
    }

    /** One web page or other plain HTTP path. */
    public interface Page {
        void serve(HttpExchange ex) throws IOException;
    }

    public final Store db;
    /** Every request string S received, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    final Map<String, Op> ops = new HashMap<>();
    private final HttpServer http;

    public SchoolServer(int port, String seedFile) throws IOException {
        db = new Store(seedFile);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/app/", ex -> {
            String q = ex.getRequestURI().getRawQuery();
            String s = q == null ? "" : form(q).getOrDefault("Params", "");
            reply(ex, 200, "[[\"" + dispatch(s) + "\"]]");
        });
        http.createContext("/AppPost/Post/", ex -> {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (body.startsWith("Params=")) {
                body = form(body).get("Params");
            }
            reply(ex, 200, "[\"" + dispatch(body) + "\"]");
        });
        FileOps.register(this);
        AccountOps.register(this);
        SchoolDayOps.register(this);
        HomeworkOps.register(this);
        MediaOps.register(this);
        ExamOps.register(this);
        FeeLibraryOps.register(this);
        LeaveOps.register(this);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
    }

    public static SchoolServer start(int port) throws IOException {
        SchoolServer s = new SchoolServer(port, "stubs/server/seed.txt");
        s.http.start();
        return s;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public void op(String name, Op op) {
        ops.put(name, op);
    }

    public void page(String path, Page page) {
        http.createContext(path, ex -> {
            try {
                page.serve(ex);
            } catch (RuntimeException e) {
                reply(ex, 500, String.valueOf(e));
            }
        });
    }

    /** Runs one request string S; an unknown op or a failure answers the empty document. */
    String dispatch(String s) {
        requests.add(s);
        Req r = new Req(s);
        Op op = ops.get(r.op);
        if (op == null) {
            return Xml.EMPTY;
        }
        try {
            synchronized (db) {
                return op.run(r);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return Xml.EMPTY;
        }
    }

    /** Decodes form data (a query or a form body) as UTF-8. */
    public static Map<String, String> form(String q) {
        Map<String, String> m = new HashMap<>();
        for (String kv : q.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) {
                m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    public static void reply(HttpExchange ex, int status, String body) throws IOException {
        reply(ex, status, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(body);
        }
    }

    public static void html(HttpExchange ex, String title, String body) throws IOException {
        reply(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + Xml.esc(title)
                + "</title></head><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    public static byte[] read(HttpExchange ex) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ex.getRequestBody().transferTo(b);
        return b.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        SchoolServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("School server stand-in at " + s.url());
    }
}
