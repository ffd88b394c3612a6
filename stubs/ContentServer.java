// Stand-in for the maker's content server, which can't be had here: serves the JSON that the
// player loads, composed from a data folder of playouts, clips, clip lists and projects.
// Run: java stubs/ContentServer.java <port, 0 for a free one> <data folder>; prints the port it took.
// GET /p/<playout>/c|l|pj/<id>.json answers {"playout":…,"clips":[…]} (and "project" for pj), with
// a list's or project's items and the playout's preroll expanded to their clips; 404 for the unknown.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {
    static Path data;

    static String read(String folder, String id) throws Exception {
        return Files.readString(data.resolve(folder).resolve(id + ".json")).trim();
    }

    // The clips that a list or project names in "items", as one JSON array.
    static String items(String json) throws Exception {
        Matcher m = Pattern.compile("\"items\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(json);
        List<String> clips = new ArrayList<>();
        if (m.find()) {
            Matcher id = Pattern.compile("\"(\\w+)\"").matcher(m.group(1));
            while (id.find()) clips.add(read("clips", id.group(1)));
        }
        return "[" + String.join(",", clips) + "]";
    }

    static String answer(String playoutId, String type, String id) throws Exception {
        String playout = read("playouts", playoutId);
        Matcher preroll = Pattern.compile("\"preroll\"\\s*:\\s*\"(\\w+)\"").matcher(playout);
        if (preroll.find()) playout = playout.replace(preroll.group(), "\"preroll\":" + read("clips", preroll.group(1)));
        String head = "{\"playout\":" + playout + ",\"clips\":";
        if (type.equals("c")) return head + "[" + read("clips", id) + "]}";
        String content = read(type.equals("l") ? "cliplists" : "projects", id);
        return head + items(content) + (type.equals("pj") ? ",\"project\":" + content : "") + "}";
    }

    public static void main(String[] args) throws Exception {
        data = Path.of(args[1]);
        Pattern path = Pattern.compile("/p/(\\w+)/(c|l|pj)/(\\w+)\\.json");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Matcher m = path.matcher(exchange.getRequestURI().getPath());
            byte[] body;
            int status = 200;
            try {
                if (!m.matches()) throw new IllegalArgumentException();
                body = answer(m.group(1), m.group(2), m.group(3)).getBytes(StandardCharsets.UTF_8);
            } catch (Exception e) {
                status = 404;
                body = "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println(server.getAddress().getPort());
    }
}
