/*
 * Holds the shared status codes and the fixed paths of the failed-query log and the default
 * properties file; the private constructor keeps the class from being instantiated.
 */
package com.sms.bulk.utils;

public final class MDConstants {
    
    public static final int PING_SUCCESS = 100;
    public static final int PING_FAILED = 101;
    public static final int WAIT_STATUS = 2;
    public static final int DAEMON_RUNNING = 1005;
    public static final int DAEMON_INTERRUPTED = 1006;
    public static final int DAEMON_RESUMING = 1007;
    
    public static final String FAILED_QUERIES_FILE = "/daemons/conf/FAILED_QUERIES.TXT";
    public static final String DEFAULT_PROPS = "/daemons/conf/default_values.properties";
    
    private MDConstants(){
    }
}
