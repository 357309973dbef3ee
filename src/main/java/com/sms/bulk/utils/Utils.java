/*
 * Static helpers for the bulk job daemons: timestamps, HTTP GET reads, URL encoding, file appends,
 * single-statement MySQL updates and selects, send-interval arithmetic, token file reading and
 * finding the starting recipient of a bulk run. Every logging call goes through one static Logging
 * field that only the constructor sets, so an instance must be created before any method that logs
 * is called. The update and insert helpers pass a failed SQL statement to updateFile, which
 * creates the failed-queries file if needed and lets writeToFile append the text. Checked
 * exceptions are caught and logged inside the methods; callers get an empty string, zero, false or
 * the passed-in result set instead.
 */
package com.sms.bulk.utils;

import com.sms.bulk.db.MySQL;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Utils{
    
    /**
     * Shared by every static method and assigned only in the constructor, so it stays null until
     * an instance exists.
     */
    private static transient Logging log;
    
    /**
     * Exists only to set the shared logger; each later instance replaces it for all callers.
     */
    public Utils(Logging _log){
        log = _log;
    } 
    
    public static String getCurrentTime(){
        // A formatter made per call is never shared between threads, which SimpleDateFormat does
        // not tolerate; the output is time of day only, e.g. 14:05:09.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        Date date = new Date();
        return (sdf.format(date));
    }
    
    public static String getDateTime(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return (sdf.format(date));
    }
    
    /**
     * True for any string Integer.parseInt accepts, such as "-42"; false for null, empty, decimals
     * or values beyond int range such as "3000000000".
     */
    public static boolean isInteger(String str){
        try{
            Integer.parseInt(str);
            return true;
        }catch(NumberFormatException nfe) {
            return false;
        }
    }
    
    /**
     * Returns the response body with its lines joined directly, since readLine strips the line
     * breaks; on a failure it returns whatever was read so far, often empty. The ref value only
     * tags the error log lines.
     */
    public static String readGetUrl(String get_url, int ref){
        
        String result = "";
        BufferedReader bufferedReader = null;
        
        try {
            URL url = new URL(get_url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Connecting may take up to 40 seconds, and each read may block up to 60 seconds
            // before an IOException ends the call.
            conn.setConnectTimeout(40000);
            conn.setReadTimeout(60000);

            // An HTTP error status of 400 or above makes getInputStream throw, so error bodies are
            // never read and the result stays empty.
            InputStream inputStream = conn.getInputStream();
            // Decodes with the platform default charset, not one taken from the response headers.
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

            bufferedReader = new BufferedReader(inputStreamReader);
            String line = "";
            while ((line = bufferedReader.readLine()) != null) {
                log.info("api res: " + line);
                result += line;
            }
            bufferedReader.close();

        } catch (MalformedURLException e) {
            log.error("["+ref+"] MalformedURLException: " + e.getMessage());
        } catch (IOException e) {
            log.error("["+ref+"] IOException: " + e.getMessage());
        } catch (Exception e) {
            log.error("["+ref+"] Other Exception: " + e.getMessage());
        } finally {
            // A read that fails part way still closes the stream, and with it the connection.
            try {
                if (bufferedReader != null) bufferedReader.close();
            } catch (IOException e) {}
        }
     
        return result;
    }
    
    /**
     * Percent-encodes for use in a query string, with spaces becoming plus signs; if encoding
     * throws, the input comes back unchanged.
     */
    public static String en(String string) {
        try {
            string = URLEncoder.encode(string, "UTF-8");
        } catch (Exception e) {}

        return string;
    }
    
    /**
     * Appends the data plus a line separator to the end of the file, creating the file when it is
     * absent; an IOException is logged as fatal and not rethrown, so that line is lost.
     */
    public static void writeToFile(final String filepath, final String data){
        PrintWriter printer = null;
        try {
            printer = new PrintWriter(new FileOutputStream(filepath, true));
            printer.println(data);
            printer.flush();
            printer.close();
            log.info("Appended query: "+data+" to file: "+filepath);
        } catch (IOException ex){
            log.fatal("Job "+Thread.currentThread().getName()+" |Failed to append query: "+data+" to file: "+filepath+". Error: "+ex.getMessage());
            if(printer != null)
                printer.close();
        }
    }
    
    /**
     * Both branches end by appending through writeToFile; the missing-file branch first creates an
     * empty file and logs a different message.
     */
    public static void updateFile(final String file, final String data){
        File myfile = new File(file);
        if(!myfile.exists()){
            log.info("Job "+Thread.currentThread().getName()+" Query file was not found, creating and appending file. Time: "+Utils.getDateTime());
            FileOutputStream fileOut = null;
            try{
                fileOut = new FileOutputStream(file);
                fileOut.close();
            }catch(IOException ex){
                log.fatal("Job "+Thread.currentThread().getName()+" |Unable to create file. Error: "+ex.getMessage());
                try{
                    if(fileOut != null)
                        fileOut.close();
                }catch(IOException e){
                    log.fatal("Job "+Thread.currentThread().getName()+" |Unable to close file handler. Error: "+e.getMessage());
                }
               
            }
            
            // Runs even when creating the file failed, so writeToFile still makes its own attempt
            // to open it.
            Utils.writeToFile(file, data);
            
        }else{
            log.info("Job "+Thread.currentThread().getName()+" Failed Update query: "+data+", appending to file..."+Utils.getCurrentTime());
            Utils.writeToFile(file, data);
        }
    }
    
    /**
     * Runs one statement on a connection from mysql and returns the affected row count, or 0 when
     * it fails; the text of a failing statement is appended to the failed-queries file.
     */
    public static int updateSQLi(String query, MySQL mysql){
        int rows_affected = 0;
        Connection conn = null;
        Statement stmt = null;
        
        double start = System.currentTimeMillis();
        try{
            conn = mysql.getConnection();
            stmt = conn.createStatement();
            rows_affected = stmt.executeUpdate( query );
            stmt.close();
            // The second close in finally has no effect on an already closed JDBC object.
            conn.close();
        }catch(SQLException ex){
            log.fatal("update failed ["+query+"] error: "+ex.getMessage());
            Utils.updateFile(MDConstants.FAILED_QUERIES_FILE, query);
        }finally{
            //close resources
            if(stmt != null)
                try{stmt.close();}catch(SQLException ex){log.error("Failed to close statement: "+ex.getMessage());}
            if(conn != null)
                try{conn.close();}catch(SQLException ex){log.fatal("Failed to close connection: "+ex.getMessage());}
            
        }
        
        
        double end = System.currentTimeMillis();
        // Elapsed milliseconds divided by 1000 give seconds for the log, e.g. 1250 ms is logged as
        // 1.25.
        double time = (end - start)/1000;
        log.sql("updateSQLi | "+time+" | "+query);
        
        return rows_affected;
    }
    
    /**
     * Same steps as updateSQLi, including the failed-queries file and the 0 on failure; only the
     * log label differs.
     */
    public static int insertSQLi(String query, MySQL mysql){
        int rows_affected = 0;
        Connection conn = null;
        Statement stmt = null;
        
        double start = System.currentTimeMillis();
        try{
            conn = mysql.getConnection();
            stmt = conn.createStatement();
            rows_affected = stmt.executeUpdate( query );
            stmt.close();
            conn.close();
        }catch(SQLException ex){
            log.fatal("update failed ["+query+"] error: "+ex.getMessage());
            Utils.updateFile(MDConstants.FAILED_QUERIES_FILE, query);
        }finally{
            //close resources
            if(stmt != null)
                try{stmt.close();}catch(SQLException ex){log.error("Failed to close statement: "+ex.getMessage());}
            if(conn != null)
                try{conn.close();}catch(SQLException ex){log.fatal("Failed to close connection: "+ex.getMessage());}
            
        }
        
        
        double end = System.currentTimeMillis();
        double time = (end - start)/1000;
        log.sql("insertSQLi | "+time+" | "+query);
        
        return rows_affected;
    }
    
    /**
     * The caller owns stmt and the returned set and must close both; on an SQLException the rs
     * argument comes back unchanged, so passing null lets the caller detect the failure.
     */
    public static ResultSet selectSQLi(Statement stmt, ResultSet rs, String query){
        double start = System.currentTimeMillis();
        try{
            rs = stmt.executeQuery(query);
        }catch(SQLException ex){
            log.fatal("select sqli error: "+ex.getMessage());
        }
        
        double end = System.currentTimeMillis();
        double time = (end - start)/1000;
        log.sql("selectSQLi | "+time+" | "+query);
        
        return rs;
    }
    
    /**
     * Counts of 1 to 5 give sys_sends times 60, e.g. 3 gives 180; counts of 6 or more are also
     * multiplied by multi_factor, e.g. 7 with factor 2 gives 840; zero or negative counts give 1.
     */
    public static int getInterval(int status, int sys_sends, int multi_factor){
        int interval = 1;
        if(sys_sends >=1 & sys_sends <=5){
            interval = sys_sends * 60;
        }else if(sys_sends >= 6){
            interval = sys_sends * 60 * multi_factor;
        }
        return interval;
    }
    
    /**
     * Reads the whole file, joins its lines with no separator and trims the ends; a missing or
     * unreadable file gives an empty string.
     */
    public static String getAccessToken(String token_file){
        String token = "";
        try{
            FileInputStream fin = new FileInputStream (token_file);
            DataInputStream  in = new DataInputStream (fin); 
            BufferedReader br = new BufferedReader (new InputStreamReader (in));
            String data = null;
            
                while ((data = br.readLine()) != null){
                    token += data;  
                }
            
            br.close();
            in.close();
            fin.close();
        }catch (IOException ex){log.error("token failed >> "+ex.getMessage());}
        
        return token.trim();
    }
    
    /*BULK JOBS*/
    public static String getMinimums(Props props, MySQL mysql, String level){
        // Returns the row with the lowest recipient_id as "recipient_id,message_id,sys_next_send".
        // Level "one" requires both status columns to equal the unprocessed status; if nothing
        // matches, it retries at level "two", which drops those filters, and if that also finds
        // nothing it returns a default. Any other level value runs the level-one query with no
        // fallback.
        String minimums = "";
        
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs=null;
        try{
            
            conn = mysql.getConnection();
            stmt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,ResultSet.CONCUR_UPDATABLE);
            // A row qualifies only if sys_next_send is no older than the expire interval in days
            // before now, e.g. with 3 days, a send time four days ago is excluded.
            String query = "select concat(r.recipient_id, ',', message_id, ',', sys_next_send) minimums from "+props.getBulkDbName()+".sys_recipient r "
                         + "where r.sys_status = '"+props.getUnprocessedStatus()+"' and r.status_id = '"+props.getUnprocessedStatus()+"' "
                         + "and r.sys_next_send >= unix_timestamp(subdate(now(), interval '"+props.getExpireInterval()+"' day)) "
                         + "order by r.recipient_id asc limit 1";
            if(level.equals("two")){
                query = "select concat(r.recipient_id, ',', message_id, ',', sys_next_send) minimums from "+props.getBulkDbName()+".sys_recipient r "
                         + "where r.sys_next_send >= unix_timestamp(subdate(now(), interval '"+props.getExpireInterval()+"' day)) "
                         + "order by r.recipient_id asc limit 1";
            }
            rs = stmt.executeQuery(query);
            // The query ends in limit 1, so at most one row is read; no row leaves minimums empty,
            // which triggers the fallbacks below.
            while (rs.next()){
                minimums = rs.getString("minimums");
            }
            
        }catch(SQLException ex){
            // An SQL error also leaves the value empty, so it falls through to the next level.
            log.error("fetch bucket error: "+ex.getMessage());
        }finally{
            if(rs != null){
                try{rs.close();}catch(SQLException ex){log.fatal("Failed to close ResultSet | Error: "+ex.getMessage());}
            }
            if(stmt != null){
                try{stmt.close();}catch(SQLException ex){log.fatal("Failed to close statement | Error: "+ex.getMessage());}
            }
            if(conn != null){
                try{conn.close();}catch(SQLException ex){log.fatal("Failed to close connection | Error: "+ex.getMessage());}
            }
        }
        
        if(minimums.equals("") && level.equals("one")){
            log.info("getting minimums: two");
            // The recursive call applies its own default, so a level-one call never reaches the
            // block below itself.
            minimums = getMinimums(props, mysql, "two");
        }
        
        if(minimums.equals("") && level.equals("two")){
            log.info("getting minimums: default");
            long unixTime = (new Date().getTime()) / 1000L;
            // 172800 seconds is two days, so the default names recipient 1 and message 1 with a
            // send time two days before now, e.g. 1700000000 gives 1699827200.
            long twoDaysAgo = unixTime - 172800L;
            return "1,1,"+twoDaysAgo;
        }
        return minimums;
    }
    
}
