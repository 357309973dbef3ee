/*
 * Polls the bulk database for recipients whose send time is due and hands each one to a VasBulkJob
 * on a thread pool. processRequests is the per-cycle entry point: it checks that the database port
 * answers, then doWork replays the update queries stored in the failed-queries file
 * (rollbackSystem, doRecon) and only then pulls a bucket with fetchBucket. Each bucket uses one
 * message-broker connection for all its jobs, and the pool is drained before that connection is
 * closed. The constructor blocks until the database port is reachable, or ends the process when
 * the properties reported load errors.
 */
package com.sms.bulk;

import com.rabbitmq.client.ConnectionFactory;
import com.sms.bulk.db.MySQL;
import com.sms.bulk.utils.Logging;
import com.sms.bulk.utils.MDConstants;
import com.sms.bulk.utils.Props;
import com.sms.bulk.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * One instance serves every scheduled cycle, so its fields, including isCurrentPoolShutDown, carry
 * over from one bucket to the next.
 */
public final class VasBulkDaemon
{
    private transient Props props;
    private transient Utils utils;
    private transient Logging logging;
    private transient MySQL mysql;
    private transient int currentRunID;
    /**
     * Set true once the current bucket's pool has been through shutdownAndAwaitTermination.
     * fetchBucket resets it to false when it creates a pool and checks it in finally, so the pool
     * is not shut down a second time.
     */
    private transient boolean isCurrentPoolShutDown=false;




    /**
     * With no property load errors, it loops until a TCP connection to the database host and port
     * opens, sleeping 10 seconds between attempts. With any errors, it logs and prints each one
     * and ends the JVM with status 1, so no instance is returned.
     */
    public VasBulkDaemon( final Props properties, final Utils _utils, final Logging log, final MySQL mysqlConnection ) {
        props=properties;
        utils=_utils;
        logging=log;
        mysql=mysqlConnection;
        currentRunID=props.getCurrentRunID();

        List<String> errors = properties.getLoadErrors();
        int sz = errors.size();

        if( sz <= 0 ) {
            log.info("All the required properties were loaded successfully...");
            // pingTime only feeds the log message below; the retry loop itself waits a fixed 10
            // seconds.
            double pingTime = props.getSleepTime() / 1000.0;

            log.info("Checking whether the database is up and running... (Sending ping every " + pingTime + " sec(s)...)");
            while( true ) {
                int state = pingDatabaseServer(props.getDbHost(), props.getDbPort());
                if( state==MDConstants.PING_SUCCESS )//alive
                {
                    log.info("Database is up and running...");
                    break;
                }

                log.error("Unable to start daemon because the database is not responding. Retrying in 10 seconds...");
                try{ Thread.sleep( 10000 ); } catch(InterruptedException ex ) { log.error( "Error while waiting for database: " + ex.getMessage() ); }
            }
        }
        else {
            log.info("There were exactly " + sz + " error(s) during the load operation...");

            for( String err : errors ) {
                log.fatal( err );
            }
            for( int y=0; y < errors.size(); y++) {
                System.out.println( errors.get(y) );
            }
            log.info( "Unable to start daemon because " + sz + " error(s) occured during load.");

            System.out.println( "In Daemon: Unable to start daemon because " + sz + " error(s) occured during load.");
            System.exit( 1 );
        }
    }

    /**
     * Returns PING_SUCCESS when a TCP connection to host:port opens and PING_FAILED on an unknown
     * host or any I/O failure. This only shows that the port is listening. No login or query is
     * tried.
     */
    private int pingDatabaseServer( final String host, final String port ) {
        int state;
        try {
            int portNumber = Integer.parseInt(port);
            Socket ps = new Socket(host, portNumber);
            ps.setSoTimeout(props.getSleepTime());

            if (ps.isConnected()) state = MDConstants.PING_SUCCESS; else state = MDConstants.PING_FAILED;
            ps.close();
        } catch (UnknownHostException ex) {
            state = MDConstants.PING_FAILED;
        } catch (SocketException ex) {
            state = MDConstants.PING_FAILED;
        } catch (IOException ex) {
            state = MDConstants.PING_FAILED;
        }
        return state;
    }

    private void doWait( final long time )
    {
        try{ Thread.sleep( time ); } catch(InterruptedException ex){ logging.error("Interrupted while sleeping: " + ex.getMessage()); }
    }
    /**
     * Reads one bucket of due recipients and runs a VasBulkJob for each row. It returns true when
     * at least one row matched, even if a later step failed. It blocks until every job finishes or
     * the pool is forced down, so two buckets never run at the same time.
     */
    private boolean fetchBucket()
    {
        // Lower bounds, in the order record ID, message ID, next-send time, taken from the lowest
        // due recipient within the expiry window (Utils.getMinimums). Rows below any of them are
        // not selected.
        final String minimums = Utils.getMinimums(props, mysql, "one");
        logging.info("minimums: " + minimums);
        // For example, the minimums string "120,45,5000" selects rows with recipient ID >= 120,
        // message ID >= 45, and next-send time between 5000 and the database's current Unix time.
        String[] minimums_r = minimums.split(","); // Record ID, message ID, next send time
        String min_rec_id = minimums_r[0];
        String min_msg_id = minimums_r[1];
        String min_nxt_se = minimums_r[2];
        boolean got_bucket = false;

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        com.rabbitmq.client.Connection mq_con = null;
        ExecutorService executor = null;
        // Joins each unprocessed recipient to its message and sender ID. LIMIT caps the bucket at
        // the configured size. No ORDER BY is given, so the database decides which matching rows
        // fill the bucket.
        String query = "SELECT sc.sender_id, sc.sender_value, sc.mno_ref mno_reference, sc.airtel_account, r.recipient_id, m.date_send, r.mobile, m.message, m.sms_units, r.sys_sends, m.partner_id, r.sys_link_id, r.network_id " +
                "FROM " + props.getBulkDbName() + ".sys_recipient r join " + props.getBulkDbName() + ".sys_message m " +
                "on r.message_id = m.message_id join " + props.getBulkDbName() + ".sys_sender_id sc " +
                "on m.sender_id = sc.sender_id " +
                "WHERE m.message_id >= '" + min_msg_id + "' AND r.recipient_id >= '" + min_rec_id + "' " +
                "AND r.sys_status = '" + props.getUnprocessedStatus() + "' AND r.sys_next_send >= '" + min_nxt_se + "' AND r.sys_next_send <= unix_timestamp() " +
                "LIMIT " + props.getBucketSize();


        try
        {
            conn = mysql.getConnection();
            // A scrollable result set is needed because the first rs.next() only probes for data
            // and beforeFirst then rewinds the cursor. A forward-only set would make beforeFirst
            // throw SQLException.
            stmt = conn.createStatement(
                    ResultSet.TYPE_SCROLL_SENSITIVE,
                    ResultSet.CONCUR_UPDATABLE
            );
            rs = stmt.executeQuery( query );
            // Test whether result set has data (don't care about value)..
            boolean found = rs.next(); // If data, rs.next() returns true	

            if( !found )
            {
                logging.info( "no records!" );
                // An empty bucket returns false before any broker connection or pool is created,
                // so finally has only the JDBC objects to close.
                return got_bucket;
            }
            else
            {
                got_bucket = true;
                rs.beforeFirst(); // Move cursor before first row for subsequent iteration

                logging.info("create mq connection...");

                // The broker connection is opened only when rows exist and is shared by every job
                // of this bucket. A failure to connect is caught as IOException or
                // TimeoutException and still leaves got_bucket true.
                ConnectionFactory factory = new ConnectionFactory();
                factory.setHost("localhost");
                factory.setPort(5672);
                factory.setUsername("mq_vas");
                factory.setPassword("MQ_PASSWORD");
                factory.setVirtualHost("mq_vas");


                mq_con = factory.newConnection();

                logging.info("mq connected...");

                // At most getNumOfThreads jobs run at once; the remaining rows wait in the
                // executor's queue.
                executor = Executors.newFixedThreadPool( props.getNumOfThreads() );

                isCurrentPoolShutDown=false;
                
                while( rs.next() )
                {	
                    int sender_id = rs.getInt("sender_id");
                    String source = rs.getString("sender_value");
                    String mno_reference = rs.getString("mno_reference");
                    String airtel_account = rs.getString("airtel_account");
                    int recipient_id = rs.getInt("recipient_id");
                    String date_send = rs.getString("date_send");
                    String mobile = rs.getString("mobile");
                    String message = rs.getString("message");
                    int sms_units = rs.getInt("sms_units");
                    int sys_sends = rs.getInt("sys_sends");
                    String sys_link_id = rs.getString("sys_link_id");
                    int partner_id = rs.getInt("partner_id");
                    int network_id = rs.getInt("network_id");

                    String route = props.getApi();

                    logging.info(recipient_id + "|" + mobile + "|" + source + " | new task...");

                    // Each job gets the row's values plus the shared broker connection and MySQL
                    // pool. The route is the same configured API for every row.
                    Runnable task = new VasBulkJob(
                            mq_con, mysql, logging, props, utils, route,
                            sender_id, source, mno_reference, airtel_account, recipient_id, date_send, mobile, message, sms_units, sys_sends, sys_link_id, partner_id, network_id);
                    executor.execute( task );

                } // End while

                // The JDBC objects are closed before the wait on the pool rather than after it.
                // Closing them again in finally has no effect, since JDBC close on an already
                // closed object does nothing.
                rs.close();
                stmt.close();
                conn.close();

                /**SHUTTING DOWN PROCEDURE -- CRITICAL*/
                shutdownAndAwaitTermination( executor );
            }
        }
        catch( SQLException ex )
        {
            logging.error( "fetch bucket error: " + ex.getMessage() );
        }
        catch( IOException e )
        {
            logging.error( "MQ IOException: "+e.getMessage());
        }
        catch( TimeoutException e )
        {
            logging.error( "TimeoutException: "+e.getMessage());
        }
        finally
        {
            if( rs != null )
            {
                try
                {
                    rs.close();
                }
                catch( SQLException ex )
                {
                    logging.fatal( "Failed to close ResultSet | Error: " + ex.getMessage() );
                }
            }

            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException ex )
                {
                    logging.fatal( "Failed to close statement | Error: " + ex.getMessage() );
                }
            }

            if( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch( SQLException ex )
                {
                    logging.fatal( "Failed to close connection | Error: " + ex.getMessage() );
                }
            }

            // A pool left running by an error is waited on before mq_con, which its jobs use, is closed.
            if( executor != null && !isCurrentPoolShutDown )
            {
                shutdownAndAwaitTermination( executor );
            }

            if( mq_con != null )
            {
                try
                {
                    mq_con.close();
                    logging.info("closed mq connection");
                }
                catch( IOException ex )
                {
                    logging.fatal( "Failed to close mq connection | Error: " + ex.getMessage() );
                }
            }
        }

        return got_bucket;
    }


    /**
     * Stops the pool from taking new tasks and waits up to 15 seconds. If jobs are still running,
     * it interrupts them with shutdownNow and waits up to 15 seconds more, so the wait is at most
     * about 30 seconds. The flag is set on every path, including interruption, where the thread's
     * interrupt status is restored.
     */
    private void shutdownAndAwaitTermination(ExecutorService pool) {
        logging.info("Executor pool waiting for tasks to complete");
        pool.shutdown(); // Disable new tasks from being submitted
        try {
            // Wait a while for existing tasks to terminate
            if (!pool.awaitTermination(15, TimeUnit.SECONDS)) {
                logging.error("pool terminated with unfinished tasks. resetting");
                pool.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!pool.awaitTermination(15, TimeUnit.SECONDS))
                {
                    logging.error("pool terminated with unfinished tasks. Resetting");
                }
            }
            else
            {
                logging.info("pool done all tasks");
            }

        } catch (InterruptedException ie) {
            logging.error("Executor pool shutdown error: "+ie.getMessage());
            // (Re-)Cancel if current thread also interrupted
            pool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
        isCurrentPoolShutDown=true;

    }



    /**
     * False until a bucket with rows has had its pool shut down, and false again while a new
     * bucket's pool is running.
     */
    public boolean getIsCurrentPoolShutDown()
    {
        return isCurrentPoolShutDown;
    }

    /**
     * Rewrites the failed-queries file without the first line equal to query. The whole file is
     * read into memory, and List.remove drops only the first matching line, so duplicates remain.
     * The rest is written back over the file, even when nothing matched. A missing file is only
     * logged, not created.
     */
    private void deleteQuery( final String queryfile, final String query )
    {
        List<String> queries = new ArrayList<String>(1);
        String data;
        try
        {
            FileInputStream fin = new FileInputStream( queryfile );
            DataInputStream in = new DataInputStream(fin);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            while( ( data = br.readLine() ) != null )
            {
                queries.add( data );
            }
			
            br.close();
            in.close();
            fin.close();

            logging.info("I am just about to remove this query: " + query + " from file: " + queryfile );

            if( queries.contains( query ) )
            {
                queries.remove( query );
                logging.info("I have removed this query: " + query + " from file: " + queryfile );
            }

            PrintWriter pout = new PrintWriter(new FileOutputStream( queryfile, false ) );

            Iterator<String> it = queries.iterator();
			
            while (it.hasNext())
            {
                String newQueries = it.next();
                pout.println(newQueries);
            }
			
            pout.flush();
            pout.close();

        }
        catch( FileNotFoundException ex )
        {
            logging.error( "No failed queries file, continuing..." );
        }
        catch( IOException ex )
        {
            logging.fatal( "Unable to read/write to/from failed queries file. Error message: " + ex.getMessage() );
        }
    }

    /**
     * Runs one stored query through executeUpdate on a fresh connection. It returns true whenever
     * no SQLException was thrown, whatever the affected row count.
     */
    private boolean runUpdateRecon( final String query )
    {
        boolean is_successful;

        Connection conn = null;
        Statement stmt = null;

        try
        {
            conn=mysql.getConnection();
            stmt = conn.createStatement();
            stmt.executeUpdate( query );
			
            logging.info( "I have just successfully re-executed this failed query: " + query );
			
            stmt.close();
            conn.close();

            is_successful = true;
        }
        catch( SQLException ex )
        {
            logging.error( "Error re-executing query: " + ex.getMessage() );
            is_successful = false;
        }
        finally
        {
            if( stmt != null )
            {
                try
                {
                    stmt.close();
                }
                catch( SQLException ex )
                {
                    logging.fatal( "runUpdateRecon --- Failed to close Statement object. Error: " + ex.getMessage() );
                }
            }

            if( conn != null )
            {
                try
                {
                    conn.close();
                }
                catch( SQLException ex )
                {
                    logging.fatal( "runUpdateRecon --- Failed to close connection object. Error: " + ex.getMessage() );
                }
            }
        }

        return is_successful;
    }

    /**
     * Retries by recursion. currentTry starts at 0 from rollbackSystem and the call repeats while
     * currentTry < 3, so a query that keeps failing is executed four times before the fatal log.
     * Only a successful run removes the line from the file; a query that never succeeds stays
     * there and is replayed next cycle.
     */
    private void doRecon( final String query, final int currentTry )
    {
        int maxRetry = 3;

        if( runUpdateRecon( query ) == true )
        {
            logging.info( "I have just performed an update recon successfully, Query: " + query + ". About to delete it from file..." );
            deleteQuery( MDConstants.FAILED_QUERIES_FILE, query );
        }
        else
        {
            if( currentTry < maxRetry)
            {
                logging.info("Retry to re-execute failed query: " + query + ", " + currentTry + " out of  " + maxRetry );
                doRecon(query, (currentTry + 1));
            }
            else
            {
                logging.fatal("I tried recon 3 times but still failed. Please try it manually: " + query );
            }
        }
    }
	

    /**
     * Reads the file into a list in file order, skipping empty lines and repeats of a line already
     * seen, so a query stored twice is replayed once. A missing file gives an empty list.
     */
    private List<String> checkForFailedQueries( final String file )
    {
        List<String> queries = new ArrayList<String>(1);
        String data;

        try
        {
            FileInputStream fin = new FileInputStream( file );
            DataInputStream in = new DataInputStream( fin );
            BufferedReader br = new BufferedReader( new InputStreamReader( in ) );
			
            while( ( data = br.readLine() ) != null )
            {
                if( queries.contains( data ) == false && data.isEmpty() == false )
                    queries.add( data );
            }
			
            br.close();
            in.close();
            fin.close();
        }
        catch( FileNotFoundException ex )
        {
            logging.info( "No failed queries, continuing..." );
        }
        catch( IOException ex )
        {
            logging.fatal( "Unable to read failed queries file. Error message: " + ex.getMessage() );
        }

        return queries;
    }


	
    /**
     * Replays every distinct stored query in file order, one after another on the calling thread,
     * before any bucket is fetched.
     */
    private void rollbackSystem()
    {
        List<String> failedQueries = checkForFailedQueries( MDConstants.FAILED_QUERIES_FILE );
        int failures = failedQueries.size();
		
        logging.info( failures + " failed queries" );
		
        for( int i = 0; i < failures; i++ )
        {
            String reconQuery = failedQueries.get( i );
            logging.info( "Re-executing failed update query: " + reconQuery );
            doRecon( reconQuery, 0 );
        }
        logging.info("done rollback...");
    }

    /**
     * Returns fetchBucket's result, which runApplication uses to choose between the short and the
     * configured sleep.
     */
    private boolean doWork()
    {
        //before you start processing. be sure to re-execute all failed queries for the system stability.
        rollbackSystem();

        return fetchBucket();
    }

    /**
     * Runs one cycle. If the database port does not answer, it blocks here, retrying every 10
     * seconds, until the port answers. It returns true only when a bucket with rows was fetched.
     */
    public boolean processRequests()
    {

        boolean got_bucket = false;


        int daemonState = MDConstants.DAEMON_RUNNING;
        int state = pingDatabaseServer( props.getDbHost(), props.getDbPort() );

        if( state != MDConstants.PING_SUCCESS )
        {
            logging.fatal( "The database server: " + props.getDbHost() + " servicing on port: " + props.getDbPort() + " appears to be down " +
                    "(internal function for pingDatabaseServer() returned a PING_FAILED status)" );

            daemonState = MDConstants.DAEMON_INTERRUPTED;
            logging.info( "Connection to the database was interrupted, suspending service..." );

            while( true )
            {
                int istate = pingDatabaseServer( props.getDbHost(), props.getDbPort() );

                if( istate == MDConstants.PING_SUCCESS )//alive
                {
                    daemonState = MDConstants.DAEMON_RESUMING;
                    // After an outage the call returns false without doing any work.
                    // runApplication then sleeps the configured time, and the next cycle replays
                    // failed queries and fetches as usual.
                    return got_bucket;
                }
                else
                {
                    logging.error( "Unable to connect to the database. Retrying in 10 seconds.." );
                    doWait( 10000 );
                }
            }
        }

        if( daemonState == MDConstants.DAEMON_RUNNING )
        {
            got_bucket = doWork();
        }
        else
        {
            logging.info( "connection to the database was re-established. Restoring service..." );
            doWait( props.getSleepTime() );
            rollbackSystem(); //perform system rollback - recon.

            if (props.getCurrentRunID() > props.getMinRunID())
            {
                currentRunID = props.getMinRunID();
                logging.info("Performing system restore => resetting the Current_Run_ID to initial run_id [ " + currentRunID + " ]...");
            }
            logging.info("resuming daemon service...");
            daemonState = MDConstants.DAEMON_RUNNING;
            logging.info("daemon service resumed successfully, working...");
        }

        return got_bucket;
    }
}
