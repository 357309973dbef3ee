package com.sms.bulk.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the daemon's log through SLF4J, which Spring Boot backs with Logback. SQL timings go to
 * their own logger, com.sms.bulk.sql, so they can be turned down apart from the rest.
 */
public final class Logging {

    private static final Logger LOG = LoggerFactory.getLogger("com.sms.bulk");
    private static final Logger SQL = LoggerFactory.getLogger("com.sms.bulk.sql");

    public Logging(final Props props) {
    }

    public void info(final String message) { LOG.info(message); }
    public void error(final String message) { LOG.error(message); }
    public void fatal(final String message) { LOG.error("FATAL " + message); }
    public void sql(final String message) { SQL.info(message); }
}
