// Part of the school server stand-in: images and files (solid-colour placeholders for the seeded
// names, and what the app uploads to api/fileupload).
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class FileOps {
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern UPLOADABLE = Pattern.compile("[^/;~&#+% ]+\\.(jpg|png|bmp|pdf|doc|docx)");
    private static final int MAX = 3 * 1024 * 1024;

    static void register(SchoolServer s) throws IOException {
        Store db = s.db;
        for (Map<String, String> f : db.t("file")) {
            db.files.put(f.get("Name"), placeholder(f.get("Name")));
        }
        SchoolServer.Page files = ex -> {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            byte[] b = db.files.get(path.substring(ex.getHttpContext().getPath().length()));
            if (b == null) {
                SchoolServer.reply(ex, 404, "not found");
            } else {
                SchoolServer.reply(ex, 200, "application/octet-stream", b);
            }
        };
        s.page("/resource/temp/", files);
        s.page("/resource/files/", files);
        s.page("/file/image", ex -> {
            Map<String, String> q = SchoolServer.form(String.valueOf(ex.getRequestURI().getRawQuery()));
            byte[] b = db.files.get(q.getOrDefault("Params", ""));
            BufferedImage img = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
            if (img == null) {
                SchoolServer.reply(ex, 404, "not found");
                return;
            }
            int w = img.getWidth(), h = img.getHeight();
            if (q.containsKey("w")) {
                w = Integer.parseInt(q.get("w"));
                h = Math.max(1, img.getHeight() * w / img.getWidth());
            } else if (q.containsKey("h")) {
                h = Integer.parseInt(q.get("h"));
                w = Math.max(1, img.getWidth() * h / img.getHeight());
            }
            BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(img, 0, 0, w, h, null);
            g.dispose();
            // Not image/png: the JDK's URLConnection.getContent() would hand the app an ImageProducer
            // where it casts to InputStream (PhotoGallery, DetailsGallery), as Android's does not.
            SchoolServer.reply(ex, 200, "application/octet-stream", png(out));
        });
        s.page("/api/fileupload", ex -> SchoolServer.reply(ex, 200, upload(db, ex)));
    }

    /** Stores the uploaded_file part; its name in ["..."], or "fail" when refused. */
    static String upload(Store db, HttpExchange ex) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        byte[] body = SchoolServer.read(ex);
        if (at < 0) {
            return "fail";
        }
        String boundary = "--" + type.substring(at + 9).trim();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !part.substring(0, head).contains("name=\"uploaded_file\"")) {
                continue;
            }
            Matcher m = FILENAME.matcher(part.substring(0, head));
            String name = m.find() ? m.group(1) : "";
            String data = part.substring(head + 4);
            if (data.endsWith("\r\n")) {
                data = data.substring(0, data.length() - 2);
            }
            if (!UPLOADABLE.matcher(name).matches() || data.isEmpty() || data.length() >= MAX) {
                return "fail";
            }
            String stored = name;
            for (int n = 1; db.files.containsKey(stored); n++) {
                stored = n + "_" + name;
            }
            db.files.put(stored, data.getBytes(StandardCharsets.ISO_8859_1));
            return "[\"" + stored + "\"]";
        }
        return "fail";
    }

    /** A solid-colour PNG for image names, a one-page PDF or plain text for the others. */
    static byte[] placeholder(String name) throws IOException {
        String lower = name.toLowerCase();
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".bmp")) {
            BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.5f, 0.8f)));
            g.fillRect(0, 0, 64, 48);
            g.dispose();
            return png(img);
        }
        if (lower.endsWith(".pdf")) {
            return ("%PDF-1.1\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
                    + "2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n"
                    + "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 100]>>endobj\n"
                    + "trailer<</Root 1 0 R>>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
        }
        return ("Placeholder file " + name + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }
}
