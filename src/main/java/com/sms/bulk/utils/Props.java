/*
 * Loads one properties file in the constructor and checks it against two fixed key lists, while
 * every getter reads the loaded Properties afresh on each call, trimmed. Text keys only need a
 * non-blank value; number keys must also pass Utils.isInteger, and number getters parse on each
 * call. The error list is filled only during construction, so a caller checks getLoadErrors once,
 * right after building the object, before using any getter. Ports are validated as numbers but
 * handed out as text, since the JDBC URL is built from strings.
 */
package com.sms.bulk.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Reads the daemon's settings once. Nothing is thrown: a missing file, a missing setting or a
 * number that does not parse becomes one line of getLoadErrors, and its getter gives "" or 0.
 */
public final class Props {

    /**
     * Keys that are valid when their trimmed value is not blank; there are 9 of them.
     */
    private static final String[] TEXTS = {"db_host", "bulk_db_name", "db_user_name", "db_password",
        "db_pool_name", "api", "api_route", "api_direct", "api_dlr"};
    /**
     * Keys that must be present and also pass Utils.isInteger; there are 13 of them.
     */
    private static final String[] NUMBERS = {"db_port", "max_connections", "sleep_time", "current_run_id",
        "min_run_id", "bucket_size", "num_of_threads", "unprocessed_status", "processed_status", "failed_status",
        "max_sends", "next_send_interval", "expire_interval"};

    private final transient Properties settings = new Properties();
    private final transient List<String> loadErrors = new ArrayList<String>();

    public Props() {
        // Uses the settings path from MDConstants.DEFAULT_PROPS, the same file the tests copy and
        // read.
        this(MDConstants.DEFAULT_PROPS);
    }

    public Props(final String file) {
        // The stream is closed by try-with-resources on both paths; when the file cannot be
        // opened, settings stays empty, so the read error is followed by a missing-key line for
        // every key: 1 + 9 + 13 = 23 errors.
        try (FileInputStream in = new FileInputStream(file)) {
            settings.load(in);
        } catch (IOException ex) {
            loadErrors.add("Unable to read properties file " + file + ": " + ex.getMessage());
        }
        // Errors are added in array order, texts first and then numbers, so bucket_size is
        // reported before max_sends.
        for (String key : TEXTS) {
            if (text(key).isEmpty()) loadErrors.add("Property " + key + " is missing in " + file);
        }
        for (String key : NUMBERS) {
            // The else-if gives a missing number key one error, not a second "not a number" error
            // as well.
            if (text(key).isEmpty()) loadErrors.add("Property " + key + " is missing in " + file);
            else if (!Utils.isInteger(text(key))) loadErrors.add("Property " + key + " is not a number: " + text(key));
        }
    }

    private String text(final String key) {
        // The "" default and trim make an absent key and a key like "db_host=   " both read as "",
        // so both count as missing.
        return settings.getProperty(key, "").trim();
    }

    private int number(final String key) {
        // "42" gives 42; an absent or non-integer value such as "three" gives 0 without throwing.
        return Utils.isInteger(text(key)) ? Integer.parseInt(text(key)) : 0;
    }

    /**
     * Returns the list itself, so callers see and share the same instance the constructor filled.
     */
    public List<String> getLoadErrors() { return loadErrors; }

    public String getDbHost() { return text("db_host"); }
    /**
     * Stays a string although it is checked as a number, because the caller pastes it into the
     * JDBC URL.
     */
    public String getDbPort() { return text("db_port"); }
    public String getBulkDbName() { return text("bulk_db_name"); }
    public String getDbUserName() { return text("db_user_name"); }
    public String getDbPassword() { return text("db_password"); }
    public String getDbPoolName() { return text("db_pool_name"); }
    public String getApi() { return text("api"); }
    public String getApiRoute() { return text("api_route"); }
    public String getApiDirect() { return text("api_direct"); }
    public String getApiDlr() { return text("api_dlr"); }

    public int getMaxConnections() { return number("max_connections"); }
    public int getSleepTime() { return number("sleep_time"); }
    public int getCurrentRunID() { return number("current_run_id"); }
    public int getMinRunID() { return number("min_run_id"); }
    public int getBucketSize() { return number("bucket_size"); }
    public int getNumOfThreads() { return number("num_of_threads"); }
    public int getUnprocessedStatus() { return number("unprocessed_status"); }
    public int getProcessedStatus() { return number("processed_status"); }
    public int getFailedStatus() { return number("failed_status"); }
    public int getMaxSends() { return number("max_sends"); }
    public int getNextSendInterval() { return number("next_send_interval"); }
    public int getExpireInterval() { return number("expire_interval"); }
}
