// Stand-in for the app's upload server, which is not to be had here: java stubs/UploadServer.java [port]
// Takes the multipart POST of ApiService.uploadAudio on localhost, stores the file in a folder that it
// prints, and answers {"data": ...} with what it received.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?");

    public static void main(String[] args) throws Exception {
        Path folder = Files.createTempDirectory("uploads");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", exchange -> {
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            // ISO-8859-1 maps each byte to one char, so the file's bytes survive the split.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> fields = new HashMap<>();
            String file = null;
            for (String part : body.split("\r\n--" + Pattern.quote(type.substring(type.indexOf("boundary=") + 9)))) {
                int start = part.indexOf("\r\n\r\n");
                Matcher name = NAME.matcher(part);
                if (start < 0 || !name.find()) {
                    continue;
                }
                String content = part.substring(start + 4);
                if (name.group(3) != null) {
                    file = Paths.get(name.group(3)).getFileName().toString();
                    Files.write(folder.resolve(file), content.getBytes(StandardCharsets.ISO_8859_1));
                    fields.put("size", String.valueOf(content.length()));
                }
                fields.put(name.group(1), name.group(3) != null ? file : content);
            }
            fields.put("token", exchange.getRequestHeaders().getFirst("Authorization"));
            StringBuilder data = new StringBuilder();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                data.append(data.length() == 0 ? "" : ",").append('"').append(field.getKey()).append("\":\"")
                        .append(String.valueOf(field.getValue()).replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            byte[] answer = (file == null ? "{\"error\":\"no file\"}" : "{\"data\":{" + data + "}}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(file == null ? 400 : 200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Upload server on " + server.getAddress() + ", storing files in " + folder);
    }
}
