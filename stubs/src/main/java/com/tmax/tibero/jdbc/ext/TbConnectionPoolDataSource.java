/*
 * STAND-IN for Tibero JDBC's com.tmax.tibero.jdbc.ext.TbConnectionPoolDataSource (Tibero's driver
 * is not on any public registry). Only the members M1 calls. It hands on to DriverManager with its
 * URL, user and password, so any JDBC URL on the class path (H2 here) can be used; the driver
 * type is kept but not used.
 */
package com.tmax.tibero.jdbc.ext;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Logger;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class TbConnectionPoolDataSource implements ConnectionPoolDataSource {

	private String url;
	private String user;
	private String password;
	private String driverType;
	private int loginTimeout;
	private PrintWriter logWriter;

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public void setDriverType(String driverType) throws SQLException {
		this.driverType = driverType;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public PooledConnection getPooledConnection() throws SQLException {
		return getPooledConnection(user, password);
	}

	public PooledConnection getPooledConnection(String user, String password) throws SQLException {
		Connection conn = user == null ? DriverManager.getConnection(url)
				: DriverManager.getConnection(url, user, password);
		return new TbPooledConnection(conn);
	}

	public PrintWriter getLogWriter() {
		return logWriter;
	}

	public void setLogWriter(PrintWriter out) {
		logWriter = out;
	}

	/**
	 * The timeout is stored and returned but never applied: getPooledConnection connects through
	 * DriverManager, which uses its own login timeout. The ConnectionPoolDataSource contract
	 * instead has the data source itself wait at most this many seconds for a connection.
	 */
	public void setLoginTimeout(int seconds) {
		loginTimeout = seconds;
	}

	public int getLoginTimeout() {
		return loginTimeout;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}

	/**
	 * One physical connection. close() on the handle given out tells the listeners (the pool)
	 * instead of closing the physical connection.
	 */
	static class TbPooledConnection implements PooledConnection {
		final Connection physical;
		final List<ConnectionEventListener> listeners = new CopyOnWriteArrayList<ConnectionEventListener>();

		TbPooledConnection(Connection physical) {
			this.physical = physical;
		}

		public Connection getConnection() throws SQLException {
			return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(),
					new Class<?>[] { Connection.class }, new InvocationHandler() {
						boolean closed = false;

						public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
							if (m.getName().equals("close")) {
								if (!closed) {
									closed = true;
									for (ConnectionEventListener l : listeners) {
										l.connectionClosed(new ConnectionEvent(TbPooledConnection.this));
									}
								}
								return null;
							} else if (m.getName().equals("isClosed")) {
								return closed;
							} else if (closed) {
								throw new SQLException("Connection is closed");
							}
							try {
								return m.invoke(physical, args);
							} catch (InvocationTargetException e) {
								throw e.getCause();
							}
						}
					});
		}

		public void close() throws SQLException {
			physical.close();
		}

		public void addConnectionEventListener(ConnectionEventListener l) {
			listeners.add(l);
		}

		public void removeConnectionEventListener(ConnectionEventListener l) {
			listeners.remove(l);
		}

		public void addStatementEventListener(StatementEventListener l) {
		}

		public void removeStatementEventListener(StatementEventListener l) {
		}
	}
}
