/*
 * Sends one bulk SMS recipient per run() call and records the outcome. It first checks the
 * blacklist table; a listed number has its row marked rejected and nothing is sent. Otherwise it
 * picks one of three send paths from the network id and the configured API route: a direct JSON
 * POST, a RabbitMQ publish, or an HTTP GET to the job's route URL. Each path returns a text
 * result, and run() turns it into a status row update in sys_recipient. Every recipient value is
 * fixed in the constructor, while the MQ connection, database helper, logger and props are passed
 * in from outside.
 */
package com.sms.bulk;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.sms.bulk.db.MySQL;
import com.sms.bulk.utils.Logging;
import com.sms.bulk.utils.Props;
import com.sms.bulk.utils.Utils;

import java.io.IOException;
import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * Implements Runnable, so each instance can run as one task on a worker thread, carrying
 * everything needed for a single recipient row.
 */
public final class VasBulkJob implements Runnable {

    private final transient MySQL mysql;
    private final transient Logging log;
    private final transient Props props;
    private final transient Utils utils;

    /**
     * Key of the sys_recipient row that every UPDATE in this class targets; it also appears in
     * every log line.
     */
    private final transient int recipient_id;
    private final transient String date_send;
    private final transient String mobile;
    private final transient int sender_id;
    private final transient String source;
    private final transient String mno_reference;
    private transient String message;
    private final transient int sms_units;
    /**
     * Number of send attempts read before this job, used by updateRecord for the give-up threshold
     * and the retry interval.
     */
    private final transient int sys_sends;
    private final transient int network_id;
    private final transient int partner_id;
    private final transient String airtel_account;
    private final transient String sys_link_id;
    private final transient String route;

    /**
     * Used only by sendThruMQ, which opens and closes its own channel per message; this class
     * never closes the connection itself.
     */
    private final transient Connection mq_con;

    public VasBulkJob(Connection _mq_con, MySQL _mysql, Logging _log, Props _props, Utils _utils, String _route,
                      int _sender_id, String _source, String _mno_reference, String _airtel_account, int _recipient_id,
                      String _date_send, String _mobile, String _message, int _sms_units, int _sys_sends, String _sys_link_id,
                      int _partner_id, int _network_id) {

        this.mq_con = _mq_con;
        this.mysql = _mysql;
        this.log = _log;
        this.props = _props;
        this.utils = _utils;

        this.route = _route;
        this.sender_id = _sender_id;
        this.source = _source;
        this.mno_reference = _mno_reference;
        this.airtel_account = _airtel_account;

        this.recipient_id = _recipient_id;
        this.date_send = _date_send;
        this.mobile = _mobile;
        this.message = _message;
        this.sms_units = _sms_units;
        this.sys_sends = _sys_sends;
        this.sys_link_id = _sys_link_id;
        this.partner_id = _partner_id;
        this.network_id = _network_id;
    }

    @Override
    public void run() {

        // Chooses between the direct POST and the MQ publish, but only for network 1.
        String api_route = props.getApiRoute(); //get actual route from properties
        String msg_to = "";

        // Only the log preview is trimmed: a 45-character message logs its first 40 characters,
        // while a 40-character one is logged whole.
        if (message.length() >= 41) {
            msg_to = message.substring(0, 40);
        } else {
            msg_to = message;
        }

        info("p:" + partner_id + "|n:" + network_id + "|" + mno_reference + "|un:" + sms_units + "|sd:" + sys_sends + "|" + api_route + "|" + msg_to);

        //check if msisdn is blacklisted
        if (inBlacklist()) {
            //message is blacklisted

            int MessageRejected = 21;

            // A blacklisted row still has its attempt counted and gets status_id 21 with the
            // processed sys_status, then the method returns before any send or updateRecord call.
            Utils.updateSQLi("UPDATE " + this.props.getBulkDbName()
                            + ".sys_recipient SET sys_sends = (sys_sends + '1'), status_id = '" + MessageRejected + "', sys_status = '"
                            + this.props.getProcessedStatus() + "' WHERE recipient_id = '" + recipient_id + "'",
                    this.mysql);

            err("in blacklist!");
            return;

        }

        // The timer covers only the send call; for example, 1500 ms elapsed is logged as 1.5.
        double start = System.currentTimeMillis();

        String send_result;
        // Network 1 with route "direct" goes to sendToSaf, network 1 with any other route goes to
        // RabbitMQ, and every other network goes to sendToOther whatever the route setting is.
        if (network_id == 1 & api_route.equals("direct")) {
            //send directly to MNO
            send_result = this.sendToSaf();

        } else if (network_id == 1) {
            //send via rabbitmq
            send_result = this.sendThruMQ();

        } else {
            //send to other networks
            send_result = this.sendToOther();

        }

        double end = System.currentTimeMillis();
        double time = (end - start) / 1000.0;

        info("send [" + time + "] >> " + send_result);

        // build status
        if (send_result.contains("Success")) {
            // Success is a substring match, so both "mq;Success" and "Success" count, while
            // "mq;Failed", "Failed;..." and "Unknown" fall to the unprocessed branch. Text from
            // readGetUrl is judged the same way.
            this.updateRecord(props.getProcessedStatus());
        } else {
            this.updateRecord(props.getUnprocessedStatus());
        }

    }

    /**
     * Builds the same dataSet JSON body as sendToSaf and publishes it to the default exchange with
     * routing key mq_sms, so it goes to the queue of that name. Delivery mode 2 marks the message
     * persistent. "mq;Success" means only that publish returned without an exception.
     */
    private String sendThruMQ() {

        String rkey = "mq_sms";
        Channel channel = null;
        try {
            channel = mq_con.createChannel();
            AMQP.BasicProperties.Builder properties = new AMQP.BasicProperties.Builder();
            Map<String, Object> headers = new HashMap<>();

            headers.put("recipient_id", "" + this.recipient_id);

            String channel_ = "sms";
            long timeStamp = Instant.now().getEpochSecond();
            // With recipient 5, partner 7, sender 3, date_send "d" and 2 units, the id is
            // "5x7x3xdx2".
            String requestId = this.recipient_id + "x" + this.partner_id + "x" + this.sender_id + "x" + this.date_send + "x" + this.sms_units;

            Map<String, Object> main_body = new HashMap<>();
            main_body.put("timeStamp", timeStamp);

            List< Object> dataSet = new ArrayList< Object>();
            Map<String, Object> dataSet_data = new HashMap<>();
            dataSet_data.put("userName", this.mno_reference);
            dataSet_data.put("channel", channel_);
            dataSet_data.put("oa", this.source);
            dataSet_data.put("msisdn", this.mobile);
            dataSet_data.put("message", this.message);
            dataSet_data.put("uniqueId", requestId);
            dataSet_data.put("actionResponseURL", this.props.getApiDlr());
            dataSet.add(dataSet_data);

            main_body.put("dataSet", dataSet);

            ObjectMapper mapper = new ObjectMapper();
            String main_body_json = mapper.writeValueAsString(main_body);

            // getBytes with no argument encodes the JSON in the platform default charset.
            channel.basicPublish("", rkey, properties.deliveryMode(2).headers(headers).build(), main_body_json.getBytes());

            // A failed publish returns "mq;Failed" and its channel is closed in finally.
            if (channel.isOpen()) {
                // Closing here and again in finally does not clash, because finally checks isOpen
                // first and skips a channel that is already closed.
                channel.close();
            }
            return "mq;Success";

        } catch (IOException ie) {
            err("IOException: " + ie.getMessage());
            return "mq;Failed";
        } catch (TimeoutException te) {
            err("IOException: " + te.getMessage());
            return "mq;Failed";
        } finally {
            try {
                if (channel != null && channel.isOpen()) {
                    channel.close();
                }
            } catch (IOException | TimeoutException ce) {
                err("IOException: " + ce.getMessage());
            }
        }

    }

    /**
     * Forwards every job field as a query parameter on a GET to the route URL. Text fields pass
     * through Utils.en, while numbers and mno_reference are appended as they are. The reply text
     * goes back to run() unchanged.
     */
    private String sendToOther() {
        info("send thru other...");

        String get_url = this.route
                + "?sender_id=" + sender_id
                + "&source=" + Utils.en(source)
                + "&mno_reference=" + mno_reference
                + "&airtel_account=" + Utils.en(airtel_account)
                + "&sms_units=" + sms_units
                + "&recipient_id=" + recipient_id
                + "&date_send=" + Utils.en(date_send)
                + "&mobile=" + Utils.en(mobile)
                + "&message=" + Utils.en(message)
                + "&sys_sends=" + sys_sends
                + "&sys_link_id=" + Utils.en(sys_link_id)
                + "&partner_id=" + partner_id
                + "&network_id=" + network_id;

        return Utils.readGetUrl(get_url, recipient_id);
    }

    /**
     * Receives the processed or unprocessed status from run() and may replace it with the failed
     * status before writing.
     */
    private void updateRecord(int status) {

        // sys_sends is the count read before this attempt, so +1 counts the current one. With max
        // sends 3 and sys_sends 2, 3 >= 3 marks an unsent row failed; a processed one stays
        // processed.
        if (status != this.props.getProcessedStatus() && (this.sys_sends + 1) >= this.props.getMaxSends()) {
            info("failed completely!!");
            status = this.props.getFailedStatus();
        }

        //then update record
        int next_send_interval = 0;
        String updateQuery = "";
        // An unsent row gets sys_next_send set to now plus an interval from Utils.getInterval,
        // based on its status, prior sends and the configured base interval. A processed row
        // leaves sys_next_send untouched. Both branches add one to sys_sends in SQL and write the
        // same value to status_id and sys_status.
        if (status != this.props.getProcessedStatus()) {
            next_send_interval = Utils.getInterval(status, this.sys_sends,
                    this.props.getNextSendInterval());
            updateQuery = "UPDATE "+ this.props.getBulkDbName()
                    +".sys_recipient SET sys_sends = (sys_sends + '1'), sys_next_send = (unix_timestamp() + '"
                            + next_send_interval + "'), status_id = '" + status + "', sys_status = '" + status + "'"
                            + " WHERE recipient_id = '" + recipient_id + "'";

        } else {
            updateQuery = "UPDATE "+ this.props.getBulkDbName()
                    +".sys_recipient SET sys_sends = (sys_sends + '1'), status_id = '" + status
                            + "', sys_status = '" + status + "' WHERE recipient_id = '" + recipient_id + "'";

        }

        // The value returned by updateSQLi is logged with the sends count, status and interval,
        // giving one summary line per job.
        int rows = Utils.updateSQLi(updateQuery, this.mysql);

        info("sends: " + this.sys_sends + " | status: " + status + " | intv: " + next_send_interval + " | upd: " + rows);
    }

    /**
     * POSTs the JSON body to the configured direct API with a bearer token that
     * Utils.getAccessToken reads from a token file, then parses the reply as a map. A "SUCCESS"
     * status gives "Success", any other status gives "Failed;" plus that status, and a missing
     * status or any exception leaves "Unknown", which run() treats as unprocessed.
     */
    private String sendToSaf() {

        RestTemplate rt = new RestTemplate();
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.add("X-Requested-With", "XMLHttpRequest");
        headers.add("X-Authorization", "Bearer " + Utils.getAccessToken("/var/www/html/vas_apps/utils/sdp.token"));

        //send to saf
        String channel = "sms";
        long timeStamp = Instant.now().getEpochSecond();
        // Puts source in the third position where sendThruMQ puts sender_id, so the same row gets
        // different uniqueIds on the two paths.
        String requestId = this.recipient_id + "x" + this.partner_id + "x" + this.source + "x" + this.date_send + "x" + this.sms_units;

        Map<String, Object> main_body = new HashMap<>();
        main_body.put("timeStamp", timeStamp);

        List< Object> dataSet = new ArrayList< Object>();
        Map<String, Object> dataSet_data = new HashMap<>();
        dataSet_data.put("userName", this.mno_reference);
        dataSet_data.put("channel", channel);
        dataSet_data.put("oa", this.source);
        dataSet_data.put("msisdn", this.mobile);
        dataSet_data.put("message", this.message);
        dataSet_data.put("uniqueId", requestId);
        dataSet_data.put("actionResponseURL", this.props.getApiDlr());
        dataSet.add(dataSet_data);

        main_body.put("dataSet", dataSet);

        URI uri = null;
        ObjectMapper mapper = new ObjectMapper();
        String final_status = "Unknown";
        try {

            uri = new URI(this.props.getApiDirect());

            // Pretty-printing only adds whitespace; the fields sent are the same as in the compact
            // MQ body.
            String main_body_json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(main_body);

            HttpEntity<String> request = new HttpEntity<String>(main_body_json, headers);

            String send_result = rt.postForObject(uri, request, String.class);
            info("res >> " + send_result); //result will be in json
            TypeReference<HashMap<String, Object>> typeRef = new TypeReference<HashMap<String, Object>>() {
            };

            Map<String, Object> map_result = mapper.readValue(send_result, typeRef);

            Object status = map_result.get("status");

            if (status != null) {

                Object message_ = map_result.get("message");
                Object keyword_ = map_result.get("keyword");
                Object statusCode_ = map_result.get("statusCode");
                Object errorCode_ = map_result.get("errorCode");

                info("data >> s: " + status + " | m: " + message_ + " | k: " + keyword_ + " | st.c: " + statusCode_ + " | ec: " + errorCode_);

                // The match is exact and case-sensitive: a status of "success" becomes
                // "Failed;success".
                if (status.equals("SUCCESS")) {
                    final_status = "Success";
                } else {
                    final_status = "Failed;" + status;
                }

            } else { //status cant be null

                err("unknown status returned. not likely!!");
            }

        } catch (Exception ce) {
            // A bad URI, an HTTP error status (which RestTemplate raises as an exception by
            // default) and unparsable JSON all end here, leaving final_status as "Unknown".
            err("Exception: " + ce.getMessage());
        }

        info("final status: " + final_status);
        return final_status;
    }

    /**
     * Prefixes each line with the thread name, recipient id, mobile and source, so the lines of
     * jobs running at the same time can be told apart.
     */
    private void info(String info) {
        this.log.info(Thread.currentThread().getName() + " |" + recipient_id + "|" + mobile + "|" + source + "| " + info);
    }

    private void err(String err) {
        this.log.error(Thread.currentThread().getName() + " |" + recipient_id + "|" + mobile + "|" + source + "| " + err);
    }

    /**
     * Looks for any usr_blacklist row matching this sender_id (bound as a string) and the mobile.
     * A match returns true. A SQL error is logged and returns false, so the message is still sent.
     */
    private boolean inBlacklist() {
        boolean blacklisted = false;

        java.sql.Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            conn = this.mysql.getConnection();
            String fetch_sql = "select * from  `" + props.getBulkDbName() + "`.`usr_blacklist` where sender_id = ?"
                    + " and msisdn = ? limit 1";
            stmt = conn.prepareStatement(fetch_sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            stmt.setString(1, String.valueOf(this.sender_id));
            stmt.setString(2, this.mobile);
            rs = stmt.executeQuery();

            if (rs.next()) {
                //found in blacklist
                blacklisted = true;
            }
        } catch (SQLException ex) {
            err("fetch blacklist error: " + ex.getMessage());

        } finally {
            // The result set, statement and connection are each closed in their own try, so a
            // failure closing one does not skip the others.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ex) {
                    err("close err: " + ex.getMessage());
                }
            }
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (SQLException ex) {
                    err("close err: " + ex.getMessage());
                }
            }
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException ex) {
                    err("close err: " + ex.getMessage());
                }
            }
        }

        return blacklisted;
    }

}
