/*
 * Runs VasBulkDaemon.processRequests end to end against the database and RabbitMQ named by the
 * default settings, while an in-process HttpServer records every HTTP request in sent and answers
 * with the reply chosen by answer. Before each test the recipient, message, sender and blacklist
 * tables are truncated, one sender and one message are seeded (both get id 1), the failed-queries
 * file is removed and answer goes back to "Success". daemon() rewrites the default settings so the
 * two API URLs point at this server, then builds a new daemon. Results are read back as
 * "sys_sends,sys_status,status_id" strings from row().
 */
package com.sms.bulk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.sms.bulk.db.MySQL;
import com.sms.bulk.utils.Logging;
import com.sms.bulk.utils.MDConstants;
import com.sms.bulk.utils.Props;
import com.sms.bulk.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs VasBulkDaemon.processRequests on rows of the real schema (.ci/services), with the relay and
 * the operator's API served by this test, at the URLs of the settings it hands the daemon.
 */
class VasBulkDaemonTest {

    /**
     * Default settings shared by all tests; MYSQL uses them and opens its pool on the first query.
     */
    private static final Props BASE = new Props();
    private static final Logging LOG = new Logging(BASE);
    private static final MySQL MYSQL = new MySQL(BASE.getDbHost(), BASE.getDbPort(), BASE.getBulkDbName(),
            BASE.getDbUserName(), BASE.getDbPassword(), BASE.getDbPoolName(), BASE.getMaxConnections());
    private static final Path FAILED = Path.of(MDConstants.FAILED_QUERIES_FILE);
    /**
     * Thread-safe because handlers write it on the server's thread while the test thread reads it.
     */
    private static final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Volatile for the same cross-thread reason; the tests set it to "Success" or "Failed".
     */
    private static volatile String answer;
    /**
     * Started once during class initialisation and kept for all tests until stop().
     */
    private static final HttpServer server = serve();

    private static HttpServer serve() {
        try {
            // Port 0 lets the system pick a free port, which daemon() reads back from getAddress.
            HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            // Records the raw query, still percent-encoded, so assertions compare encoded text
            // such as "Hello+%26+welcome".
            http.createContext("/relay", ex -> reply(ex, ex.getRequestURI().getRawQuery()));
            // Records the X-Authorization header, a newline, then the body, so a test can split
            // them at the first '\n'.
            http.createContext("/bulksms", ex -> reply(ex, ex.getRequestHeaders().getFirst("X-Authorization") + "\n"
                    + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            http.start();
            return http;
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    private static void reply(HttpExchange ex, String request) throws IOException {
        sent.add(request);
        // The relay path gets answer as is; the other path gets it upper-cased in JSON, so
        // "Failed" gives {"status":"FAILED"}.
        byte[] body = (ex.getRequestURI().getPath().equals("/relay") ? answer : "{\"status\":\"" + answer.toUpperCase() + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @BeforeEach
    void clean() throws Exception {
        // TRUNCATE also resets MySQL auto-increment, which is why the seeded sender, the message
        // and the first recipient each get id 1.
        for (String table : new String[] {"sys_recipient", "sys_message", "sys_sender_id", "usr_blacklist"}) {
            sql("TRUNCATE TABLE " + table);
        }
        sql("INSERT INTO sys_sender_id (sender_value, mno_ref, airtel_account) VALUES (?, ?, ?)", "ACME", "acme", "acme_airtel");
        // Message 1 belongs to sender 1 and partner 7, with a fixed date_send so the encoded date
        // and uniqueId in the assertions never change.
        sql("INSERT INTO sys_message (sender_id, partner_id, message, sms_units, date_send) VALUES (?, ?, ?, ?, ?)",
                1, 7, "Hello & welcome", 1, "2026-12-01 10:00:00");
        // Removed so a replay during processRequests sees only queries the test itself writes.
        Files.deleteIfExists(FAILED);
        sent.clear();
        answer = "Success";
    }

    private static void sql(String query, Object... values) throws Exception {
        try (Connection conn = MYSQL.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            // JDBC parameters are numbered from 1, hence i + 1.
            for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
            stmt.executeUpdate();
        }
    }

    /** Inserts a due recipient of message 1 and gives its id. */
    private static int recipient(String mobile, int network, int sends) throws Exception {
        // sys_next_send ten seconds in the past makes the new recipient due at once.
        sql("INSERT INTO sys_recipient (message_id, mobile, network_id, sys_sends, sys_next_send) VALUES (1, ?, ?, ?, unix_timestamp() - 10)",
                mobile, network, sends);
        // With the tables truncated and one test inserting at a time, the largest id is the row
        // just added.
        return Integer.parseInt(value("SELECT max(recipient_id) FROM sys_recipient"));
    }

    private static String value(String query, Object... values) throws Exception {
        try (Connection conn = MYSQL.getConnection(); PreparedStatement stmt = conn.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) stmt.setObject(i + 1, values[i]);
            ResultSet rs = stmt.executeQuery();
            // Gives null when the query returns no row.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** sys_sends, sys_status and status_id of a recipient. */
    private static String row(int id) throws Exception {
        // Example: a recipient sent once that succeeded reads "1,1,1".
        return value("SELECT concat_ws(',', sys_sends, sys_status, status_id) FROM sys_recipient WHERE recipient_id = ?", id);
    }

    private static VasBulkDaemon daemon(String route) throws IOException {
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(MDConstants.DEFAULT_PROPS)) {
            settings.load(in);
        }
        String base = "http://localhost:" + server.getAddress().getPort();
        settings.setProperty("api", base + "/relay");
        settings.setProperty("api_direct", base + "/bulksms");
        settings.setProperty("api_route", route);
        // Props only reads from a path, so the edited settings go through a temp file, deleted
        // right after because Props reads it once in its constructor.
        Path file = Files.createTempFile("vas_bulk", ".properties");
        try (FileOutputStream out = new FileOutputStream(file.toFile())) {
            settings.store(out, null);
        }
        Props props = new Props(file.toString());
        Files.delete(file);
        return new VasBulkDaemon(props, new Utils(LOG), LOG, MYSQL);
    }

    @Test
    void otherNetworksGoThroughTheRelay() throws Exception {
        int id = recipient("254730000001", 2, 0);

        // Route "mq" still sends network 2 through the relay; only network 1 depends on the route.
        assertTrue(daemon("mq").processRequests());

        assertEquals(1, id);
        assertEquals(1, sent.size());
        // ':' is encoded as %3A, spaces as '+' and '&' as %26 in the relayed query.
        assertTrue(sent.get(0).contains("recipient_id=1&date_send=2026-12-01+10%3A00%3A00&mobile=254730000001&message=Hello+%26+welcome"), sent.get(0));
        assertTrue(sent.get(0).contains("sender_id=1&source=ACME&mno_reference=acme"), sent.get(0));
        assertEquals("1,1,1", row(id));
    }

    @Test
    void networkOneGoesToRabbitMQ() throws Exception {
        // Connects to the factory's default host and port; the queue is purged first so basicGet
        // sees only this run's message.
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUsername("mq_vas");
        factory.setPassword("MQ_PASSWORD");
        factory.setVirtualHost("mq_vas");
        try (com.rabbitmq.client.Connection mq = factory.newConnection(); Channel channel = mq.createChannel()) {
            channel.queuePurge("mq_sms");
            int id = recipient("254700000001", 1, 0);

            assertTrue(daemon("mq").processRequests());

            // autoAck true removes the message from the queue as it is read.
            GetResponse got = channel.basicGet("mq_sms", true);
            JsonNode entry = new ObjectMapper().readTree(got.getBody()).path("dataSet").get(0);
            assertEquals("254700000001", entry.path("msisdn").asText());
            assertEquals("Hello & welcome", entry.path("message").asText());
            // The recipient id followed by values seeded in clean, joined with 'x'.
            assertEquals(id + "x7x1x2026-12-01 10:00:00x1", entry.path("uniqueId").asText());
            assertEquals("1,1,1", row(id));
            // Network 1 on route "mq" makes no HTTP request at all.
            assertTrue(sent.isEmpty());
        }
    }

    @Test
    void networkOneGoesDirectToTheOperator() throws Exception {
        int sentOk = recipient("254700000002", 1, 0);
        assertTrue(daemon("direct").processRequests());

        // The recorded header must carry the bearer token held in the token file.
        String token = Files.readString(Path.of("/var/www/html/vas_apps/utils/sdp.token")).trim();
        assertTrue(sent.get(0).startsWith("Bearer " + token + "\n"), sent.get(0));
        // The substring keeps the leading '\n', which the JSON parser skips as whitespace.
        JsonNode entry = new ObjectMapper().readTree(sent.get(0).substring(sent.get(0).indexOf('\n'))).path("dataSet").get(0);
        assertEquals("254700000002", entry.path("msisdn").asText());
        assertEquals("Hello & welcome", entry.path("message").asText());
        assertEquals("1,1,1", row(sentOk));

        // The server now answers {"status":"FAILED"}, so the second recipient ends with one send,
        // sys_status 0 and status_id 0.
        answer = "Failed";
        int refused = recipient("254700000003", 1, 0);
        assertTrue(daemon("direct").processRequests());
        assertEquals("1,0,0", row(refused));
    }

    @Test
    void blacklistedRecipientIsRejectedUnsent() throws Exception {
        // The blacklist entry is for sender 1, the seeded sender, so the recipient gets status_id
        // 21 without a request.
        sql("INSERT INTO usr_blacklist (sender_id, msisdn) VALUES (?, ?)", "1", "254730000009");
        int id = recipient("254730000009", 2, 0);

        assertTrue(daemon("mq").processRequests());

        assertTrue(sent.isEmpty());
        assertEquals("1,1,21", row(id));
    }

    @Test
    void statusFollowsOutcomeAndMaxSends() throws Exception {
        // Starting one below max_sends, a successful send reaches max_sends with status 1.
        int lastSent = recipient("254730000003", 2, BASE.getMaxSends() - 1);
        daemon("mq").processRequests();
        assertEquals(BASE.getMaxSends() + ",1,1", row(lastSent));

        answer = "Failed";
        // A failure below max_sends leaves status 0 and reschedules; a failure reaching max_sends
        // ends as sys_status 3, status_id 3.
        int retried = recipient("254730000004", 2, 1);
        int lastFailed = recipient("254730000005", 2, BASE.getMaxSends() - 1);
        daemon("mq").processRequests();

        assertEquals("2,0,0", row(retried));
        long wait = Long.parseLong(value("SELECT sys_next_send - unix_timestamp() FROM sys_recipient WHERE recipient_id = ?", retried));
        int interval = Utils.getInterval(0, 1, BASE.getNextSendInterval());
        // Five seconds of slack covers time passed between the daemon's update and this query.
        assertTrue(wait <= interval && wait >= interval - 5, "next send in " + wait);
        assertEquals(BASE.getMaxSends() + ",3,3", row(lastFailed));
    }

    @Test
    void failedQueriesAreReplayedAndKept() throws Exception {
        // After truncation this row is recipient 1, the row the replayed UPDATE targets.
        sql("INSERT INTO sys_recipient (message_id, mobile, network_id, sys_status) VALUES (1, ?, 2, 1)", "254730000006");
        String good = "UPDATE vas_bulk.sys_recipient SET sys_link_id = 'replayed' WHERE recipient_id = '1'";
        String bad = "UPDATE vas_bulk.no_such_table SET sys_link_id = 'lost'";
        // One query per line, as the replay reads them.
        Files.write(FAILED, List.of(good, bad));

        daemon("mq").processRequests();

        assertEquals("replayed", value("SELECT sys_link_id FROM sys_recipient WHERE recipient_id = 1"));
        // The successful query is dropped from the file and only the failing one is kept.
        assertEquals(List.of(bad), Files.readAllLines(FAILED));

        String failing = "UPDATE vas_bulk.sys_recipient SET no_such_column = 1";
        // A query that fails gives 0 and is appended after the one already kept.
        assertEquals(0, Utils.updateSQLi(failing, MYSQL));
        assertEquals(List.of(bad, failing), Files.readAllLines(FAILED));
        Files.delete(FAILED);
    }

    @Test
    void minimumsFallBackToAnyRowThenToTwoDaysAgo() throws Exception {
        new Utils(LOG);
        // 172800 seconds is 2 × 86400, two days.
        long twoDaysAgo = System.currentTimeMillis() / 1000 - 172800;
        // With no recipient rows the result is "1,1,<two days ago>"; substring(4) drops the "1,1,"
        // prefix.
        String fallback = Utils.getMinimums(BASE, MYSQL, "one");
        assertTrue(fallback.startsWith("1,1,"), fallback);
        assertTrue(Math.abs(Long.parseLong(fallback.substring(4)) - twoDaysAgo) <= 5, fallback);

        sql("INSERT INTO sys_recipient (message_id, mobile, network_id, sys_status, status_id, sys_next_send) VALUES (1, ?, 2, 1, 1, unix_timestamp() - 60)",
                "254730000007");
        String processed = value("SELECT concat_ws(',', recipient_id, message_id, sys_next_send) FROM sys_recipient");
        // Once a processed row exists, its id, message id and next send time are returned instead.
        assertEquals(processed, Utils.getMinimums(BASE, MYSQL, "one"));
    }
}
