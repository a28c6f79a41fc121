/*
 * Serves a local HTTPS imitation of Reddit's JSON listings and image hosts from one folder. handle
 * splits the request path and sends /r/SUB/SORT/.json to listing, which writes the JSON by hand
 * from the sorted files of SUB and its posts.properties. It sends one-segment paths to findImage,
 * and anything else gets a 404. start needs a readable PKCS12 store named by -Dstandin.keystore.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for Reddit (the real site can't be reached here): a small local HTTPS server. Each
 * subfolder of the folder it is given is a subreddit; /r/SUB/SORT/.json lists its image files as
 * posts, and every image is served by name under whichever image host the post names. An optional
 * SUB/posts.properties sets, per file name, title, ups, over_18, author and host (i.redd.it when
 * unset). Runs reach it through the JVM hosts file and trust store that tools/standin-tls.sh makes.
 * It runs in a JVM of its own (see README): java -Dstandin.keystore=STORE -cp target/classes
 * standin.RedditStandIn IMAGE_FOLDER [PORT], port 443 by default.
 */
public final class RedditStandIn {

    private final File root;
    public RedditStandIn(File root) {
        this.root = root;
    }

    /**
     * Listens on 127.0.0.1:port with the key in the PKCS12 store named by -Dstandin.keystore.
     */
    public void start(int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        // The SORT segment is never read, and getPath drops the query, so hot, new or top and
        // parameters such as limit all give the same list, unlike Reddit.
        if (parts.length == 5 && parts[1].equals("r") && parts[4].equals(".json")) {
            File sub = new File(root, parts[2]);
            if (sub.isDirectory()) {
                reply(exchange, 200, "application/json", listing(sub).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } else if (parts.length == 2) {
            File image = findImage(parts[1]);
            if (image != null) {
                reply(exchange, 200, "image/" + extension(image.getName()), Files.readAllBytes(image.toPath()));
                return;
            }
        }
        reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String listing(File sub) throws IOException {
        Properties side = new Properties();
        File sideFile = new File(sub, "posts.properties");
        if (sideFile.isFile()) {
            try (InputStream in = new FileInputStream(sideFile)) {
                side.load(in);
            }
        }
        StringBuilder children = new StringBuilder();
        File[] files = sub.listFiles((dir, name) -> !name.equals("posts.properties"));
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            BufferedImage image = ImageIO.read(file);
            String base = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
            String host = side.getProperty(name + ".host", "i.redd.it");
            // An imgur page link names the image without its extension.
            String url = "https://" + host + "/" + (host.equals("imgur.com") ? base : name);
            boolean nsfw = Boolean.parseBoolean(side.getProperty(name + ".over_18", "false"));
            children.append(children.length() == 0 ? "" : ",")
                    .append("{\"kind\":\"t3\",\"data\":{\"id\":").append(quote("sti" + base.replaceAll("[^A-Za-z0-9]", "")))
                    .append(",\"title\":").append(quote(side.getProperty(name + ".title", base)))
                    .append(",\"subreddit\":").append(quote(sub.getName()))
                    .append(",\"author\":").append(quote(side.getProperty(name + ".author", "standin")))
                    .append(",\"ups\":").append(Integer.parseInt(side.getProperty(name + ".ups", "100")))
                    .append(",\"over_18\":").append(nsfw)
                    .append(",\"thumbnail\":").append(quote(nsfw ? "nsfw" : url))
                    .append(",\"url\":").append(quote(url));
            if (Boolean.parseBoolean(side.getProperty(name + ".preview", "true"))) {
                children.append(",\"preview\":{\"images\":[{\"source\":{\"url\":").append(quote(url))
                        .append(",\"width\":").append(image == null ? 0 : image.getWidth())
                        .append(",\"height\":").append(image == null ? 0 : image.getHeight())
                        .append("}}]}");
            }
            children.append("}}");
        }
        // The listing has no after or before cursor, unlike Reddit's, so a client only ever sees
        // one page.
        return "{\"kind\":\"Listing\",\"data\":{\"children\":[" + children + "]}}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private File findImage(String name) {
        File[] subs = root.listFiles(File::isDirectory);
        for (File sub : subs == null ? new File[0] : subs) {
            File image = new File(sub, name);
            if (image.isFile()) {
                return image;
            }
        }
        return null;
    }

    private static String extension(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return ext.equals("jpg") ? "jpeg" : ext;
    }

    public static void main(String[] args) throws Exception {
        new RedditStandIn(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 443);
        System.out.println("Reddit stand-in serving " + args[0]);
    }
}
