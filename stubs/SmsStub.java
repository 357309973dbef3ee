/*
 * Stand-in for the two outside HTTP services that the daemon sends to and that cannot be reached
 * here: the operator's bulk SMS API (setting api_direct, a JSON POST) and the GET relay for other
 * networks (setting api). It listens on the ports and paths of those settings, checks each request,
 * prints each message that it takes, and answers from what it was sent.
 * Start: java -cp <jackson-databind classpath> stubs/SmsStub.java [settings file]
 */
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public final class SmsStub {

    private static final String TOKEN_FILE = "/var/www/html/vas_apps/utils/sdp.token";
    private static final String[] FIELDS = {"msisdn", "message", "oa", "uniqueId"};
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(args.length > 0 ? args[0] : "/daemons/conf/default_values.properties")) {
            settings.load(in);
        }
        Map<Integer, HttpServer> servers = new HashMap<>();
        serve(servers, URI.create(settings.getProperty("api_direct").trim()), SmsStub::operator);
        serve(servers, URI.create(settings.getProperty("api").trim()), SmsStub::relay);
        servers.values().forEach(HttpServer::start);
        System.out.println("listening on " + servers.keySet());
    }

    private static void serve(Map<Integer, HttpServer> servers, URI uri, HttpHandler handler) throws IOException {
        HttpServer server = servers.get(uri.getPort());
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", uri.getPort()), 0);
            servers.put(uri.getPort(), server);
        }
        server.createContext(uri.getPath(), handler);
    }

    // A POST whose X-Authorization is the bearer token of the token file, and whose every dataSet
    // entry has msisdn, message, oa and uniqueId, is taken: {"status":"SUCCESS"}.
    private static void operator(HttpExchange ex) throws IOException {
        String status = "SUCCESS";
        String token = Files.readString(Path.of(TOKEN_FILE)).trim();
        JsonNode dataSet = null;
        if (!"POST".equals(ex.getRequestMethod())) {
            status = "METHOD_NOT_ALLOWED";
        } else if (token.isEmpty() || !("Bearer " + token).equals(ex.getRequestHeaders().getFirst("X-Authorization"))) {
            status = "UNAUTHORIZED";
        } else {
            try {
                dataSet = MAPPER.readTree(ex.getRequestBody()).path("dataSet");
                if (!dataSet.isArray() || dataSet.size() == 0) status = "NO_DATASET";
                for (JsonNode entry : dataSet) {
                    for (String field : FIELDS) {
                        if (entry.path(field).asText().isEmpty()) status = "MISSING_" + field.toUpperCase();
                    }
                }
            } catch (IOException e) {
                status = "INVALID_JSON";
            }
        }
        if (status.equals("SUCCESS")) {
            for (JsonNode entry : dataSet) {
                System.out.println("operator | " + entry.path("uniqueId").asText() + " | " + entry.path("oa").asText()
                        + " -> " + entry.path("msisdn").asText() + " | " + entry.path("message").asText());
            }
        }
        reply(ex, MAPPER.writeValueAsString(Map.of("status", status)));
    }

    // A GET with a mobile number and a message is taken: "Success", else "Failed".
    private static void relay(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String mobile = params.getOrDefault("mobile", "");
        String message = params.getOrDefault("message", "");
        boolean taken = "GET".equals(ex.getRequestMethod()) && mobile.matches("\\+?[0-9]{9,15}") && !message.isEmpty();
        if (taken) {
            System.out.println("relay | " + params.get("recipient_id") + " | network " + params.get("network_id")
                    + " | " + params.get("source") + " -> " + mobile + " | " + message);
        }
        reply(ex, taken ? "Success" : "Failed");
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
