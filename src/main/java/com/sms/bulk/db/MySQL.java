package com.sms.bulk.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A HikariCP pool over MySQL Connector/J. The pool opens on the first getConnection, so the daemon
 * can be built while the database is still down; close() on a connection hands it back.
 */
public final class MySQL {

    private final transient String url;
    private final transient String user;
    private final transient String password;
    private final transient String poolName;
    private final transient int maxConnections;
    private transient HikariDataSource pool;

    public MySQL(final String host, final String port, final String dbName, final String user, final String password,
                 final String poolName, final int maxConnections) {
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + dbName;
        this.user = user;
        this.password = password;
        this.poolName = poolName;
        this.maxConnections = maxConnections;
    }

    public Connection getConnection() throws SQLException {
        return pool().getConnection();
    }

    private synchronized HikariDataSource pool() {
        if (pool == null) {
            HikariConfig config = new HikariConfig();
            config.setJdbcUrl(url);
            config.setUsername(user);
            config.setPassword(password);
            config.setPoolName(poolName);
            config.setMaximumPoolSize(maxConnections);
            pool = new HikariDataSource(config);
        }
        return pool;
    }
}
