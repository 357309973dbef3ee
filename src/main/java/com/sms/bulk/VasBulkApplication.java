/*
 * Boots the bulk SMS daemon and drives it on a timer. main builds the Props, Logging, Utils, MySQL
 * pool and VasBulkDaemon into static fields before Spring starts, so the daemon's constructor,
 * which waits for the database, runs first. The scheduled method on the Spring-created instance
 * then reaches those same static objects once per cycle.
 */
package com.sms.bulk;

import com.sms.bulk.db.MySQL;
import com.sms.bulk.utils.Logging;
import com.sms.bulk.utils.Props;
import com.sms.bulk.utils.Utils;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@SpringBootApplication
@EnableScheduling
public class VasBulkApplication {

    private static Logging log;
    private static Props props;
    private static VasBulkDaemon md;
    private static MySQL mysql;
    private static transient Utils utils;


    public static void main(String[] args) {

        props = new Props();
        log = new Logging(props);
        utils = new Utils(log);

        log.info("Initializing vas prs daemon...");

        mysql = new MySQL(props.getDbHost(), props.getDbPort(), props.getBulkDbName(), props.getDbUserName(), props.getDbPassword(), props.getDbPoolName(), props.getMaxConnections());

        md = new VasBulkDaemon(props, utils, log, mysql);

        SpringApplication.run(VasBulkApplication.class, args);
    }

    @Scheduled(fixedRate = 1000)
    public void runApplication() {

        try {
            log.info("loop...");
            boolean got_bucket = md.processRequests();
            // The pause runs inside the scheduled call, so it delays the next cycle. It is 100 ms
            // after a bucket was found, so a backlog drains quickly, and otherwise the configured
            // sleep time.
            if (got_bucket) {
                log.info("had full bucket... don't even sleep!");
                Thread.sleep(100);
            } else {
                Thread.sleep(props.getSleepTime());
            }
        } catch (InterruptedException ex) {
            log.info("InterruptedException: " + ex.getMessage());
        }


    }

}
