package com.rentavo.m1.db;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

/**
 * A small pool over the pooled connections of a ConnectionPoolDataSource (Oracle, Tibero). The
 * pooling itself is H2's org.h2.jdbcx.JdbcConnectionPool: a closed connection goes back to the
 * pool and is handed out again. This class adds getConnectionPoolDataSource(), which
 * SMSConnectionFactory uses to set the URL and account on the data source.
 */
public class JdbcConnectionPool implements DataSource {

	private final ConnectionPoolDataSource dataSource;
	private final org.h2.jdbcx.JdbcConnectionPool pool;

	protected JdbcConnectionPool(ConnectionPoolDataSource dataSource) {
		this.dataSource = dataSource;
		this.pool = org.h2.jdbcx.JdbcConnectionPool.create(dataSource);
	}

	public static JdbcConnectionPool create(ConnectionPoolDataSource dataSource) {
		return new JdbcConnectionPool(dataSource);
	}

	public ConnectionPoolDataSource getConnectionPoolDataSource() {
		return dataSource;
	}

	public void setMaxConnections(int max) {
		pool.setMaxConnections(max);
	}

	/**
	 * Seconds to wait for a free connection when all maxConnections are in use.
	 */
	public void setLoginTimeout(int seconds) throws SQLException {
		pool.setLoginTimeout(seconds);
	}

	public int getLoginTimeout() {
		return pool.getLoginTimeout();
	}

	public int getActiveConnections() {
		return pool.getActiveConnections();
	}

	/**
	 * Closes the idle connections; connections still in use are closed when they are handed back.
	 */
	public void dispose() {
		pool.dispose();
	}

	public Connection getConnection() throws SQLException {
		return pool.getConnection();
	}

	public Connection getConnection(String user, String password) throws SQLException {
		return pool.getConnection(user, password);
	}

	public PrintWriter getLogWriter() {
		return pool.getLogWriter();
	}

	public void setLogWriter(PrintWriter out) {
		pool.setLogWriter(out);
	}

	public Logger getParentLogger() {
		return pool.getParentLogger();
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		return pool.unwrap(iface);
	}

	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return pool.isWrapperFor(iface);
	}
}
