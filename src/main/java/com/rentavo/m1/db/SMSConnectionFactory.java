/*
 * Builds and hands out JDBC connections from pools kept in static state, configured from a
 * ClassProperties source chosen by the m1.datasource system property. At class load it reads the
 * settings into static fields, applies credentials from external password helpers over them, and
 * creates an unconfigured primary and secondary pool of the chosen vendor type. Each pool is
 * configured by setDataSourceProperties the first time a connection is requested, so the settings
 * must be loaded before any connection call. A failed request on the default pair flips
 * bPrimaryActive so the next call uses the other pool. Named pools are built on demand and cached
 * in hashSources, and releaseAll and refresh close every pool and rebuild from fresh properties.
 */
package com.rentavo.m1.db;

import com.rentavo.m1.util.ClassProperties;
import com.tmax.tibero.jdbc.ext.TbConnectionPoolDataSource;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

public class SMSConnectionFactory {

	/**
	 * Time in milliseconds of the last releaseAll that was not skipped; 0 until one has run, which
	 * lets the first call always pass the 30-second check.
	 */
	static long lastReleased = 0L;
	static DataSource dataSourcePrimary;
	static DataSource dataSourceSecondary;
	/**
	 * Named pools keyed by the dsName given to getConnectionEx(String), created on first use under
	 * a lock on this table and emptied by refresh.
	 */
	public final static Hashtable<String, DataSource> hashSources = new Hashtable<String, DataSource>();
	/**
	 * Static fields are initialized in text order, so cprops must be built before every field
	 * below that reads it. An unset or empty m1.datasource selects the one-argument constructor;
	 * any other value is passed on as the second argument.
	 */
	static ClassProperties cprops = System
			.getProperty("m1.datasource", "").equals("")
			? new ClassProperties(new SMSConnectionFactory())
			: new ClassProperties(new SMSConnectionFactory(),
					System.getProperty("m1.datasource"));
	/**
	 * An explicit dbcpVendor wins; otherwise csvFlag=true gives "oracle" and false gives "apache",
	 * and createDataSource turns any value other than "oracle" or "tibero" into a BasicDataSource.
	 */
	static String dbcpVendor = cprops.getProperty("dbcpVendor", cprops
			.getProperty("csvFlag", false) ? "oracle" : "apache");;
	static String driverType = cprops.getProperty("driverType", "thin");
	static String jdbcDriver = cprops.getProperty("jdbcDriver",
			"oracle.jdbc.driver.OracleDriver");
	static String jdbcUrl = cprops.getProperty("jdbcUrl",
			"jdbc:oracle:thin:scott/tiger@localhost:1521:KBSMS");
	/**
	 * All four sizes reach a BasicDataSource; the Oracle and Tibero pools take only maxActive, as
	 * their connection limit.
	 */
	static int maxActive = cprops.getProperty("maxActive", 30);
	static int maxIdle = cprops.getProperty("maxIdle", 1);
	static int minIdle = cprops.getProperty("minIdle", 0);
	static int initialSize = cprops.getProperty("initialSize", 10);
	
	/**
	 * When this is empty, getConnectionEx() sends jdbcUrl to both pools, so a failover retries the
	 * same database through the second pool.
	 */
	static String jdbcUrlSecondary = cprops.getProperty("jdbcUrlSecondary", "");
	/**
	 * Chooses which of the two default pools getActiveDataSource returns; each failed default
	 * connection request flips it and refresh sets it back to true.
	 */
	static boolean bPrimaryActive = true;

	static String userid = "";
	static String passwd = "";
	static {
		// Read in an earlier static block than the one calling applyExternalCredentials, so the
		// external helpers can overwrite these values.
		userid = cprops.getProperty("userid", "");
		passwd = cprops.getProperty("passwd", "");
	}
	static String validationQuery = cprops.getProperty(
			"validationQuery", "");
	static boolean testOnBorrow = cprops.getProperty(
			"testOnBorrow", false);
	static boolean testWhileIdle = cprops.getProperty(
			"testWhileIdle", false);
	static long timeBetweenEvictionRunsMillis = cprops.getProperty(
			"timeBetweenEvictionRunsMillis", -1);
	static boolean notSupportCallableStatement = cprops.getProperty(
			"notSupportCallableStatement", false);
	String BrokerQueueID = "broker";

	/**
	 * Stays null until one of the connection methods first runs, which is why each of them creates
	 * it lazily and null-checks it before logging.
	 */
	static Logger logger = null;

	static {

		applyExternalCredentials();
		
		try {
			// A failure here is swallowed and leaves the pool null, so getActiveDataSource can
			// return null for that side.
			dataSourcePrimary = createDataSource(dbcpVendor);
		} catch (Exception e1) {
		}
		try {
			dataSourceSecondary = createDataSource(dbcpVendor);
		} catch (Exception e1) {
		}
	}

	public static DataSource createDataSource(String dbcpVendor)
			throws Exception {
		try {
			// The Oracle and Tibero choices wrap a vendor pooled source in JdbcConnectionPool;
			// every pool starts without a URL or credentials, and setDataSourceProperties fills
			// those in on first use.
			if (dbcpVendor.equals("oracle")) {
				return JdbcConnectionPool.create(new OracleConnectionPoolDataSource());
			} else if (dbcpVendor.equals("tibero")) {
				return JdbcConnectionPool.create(new TbConnectionPoolDataSource());
			} else {
				return new BasicDataSource();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void closeDataSource(DataSource ds) throws Exception {
		if (ds == null) {
			return;
		}
		try {
			// Anything other than a JdbcConnectionPool is cast to BasicDataSource, so another
			// DataSource type raises ClassCastException, which the second catch prints and
			// rethrows.
			if (ds instanceof JdbcConnectionPool) {
				((JdbcConnectionPool) ds).dispose();
			} else {
				((BasicDataSource) ds).close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void refresh() {
		ClassProperties.refresh();

		try {
			// Close failures are ignored so that a broken pool never stops the rebuild that
			// follows.
			closeDataSource(dataSourcePrimary);
		} catch (Exception e1) {
		}
		try {
			closeDataSource(dataSourceSecondary);
		} catch (Exception e1) {
		}
		try {
			// The new pools are created with the dbcpVendor value held now, before the properties
			// are re-read below; because configuration is lazy, the other re-read values are what
			// these pools receive on their first connection request.
			dataSourcePrimary = createDataSource(dbcpVendor);
		} catch (Exception e1) {
		}
		try {
			dataSourceSecondary = createDataSource(dbcpVendor);
		} catch (Exception e1) {
		}

		Map.Entry<String, DataSource> e;
		DataSource dataSource;
		Iterator<Map.Entry<String, DataSource>> itr = hashSources.entrySet()
				.iterator();
		while (itr.hasNext()) {
			e = itr.next();
			dataSource = e.getValue();
			// Each entry is removed before its pool is closed, so the next getConnectionEx(name)
			// builds a fresh pool rather than getting a closed one.
			itr.remove();
			try {
				closeDataSource(dataSource);
			} catch (Exception e1) {
			}
		}

		// Rebuilds cprops by the same m1.datasource rule used at class load, so a changed system
		// property takes effect here.
		cprops = System
				.getProperty("m1.datasource", "")
				.equals("")
				? new ClassProperties(new SMSConnectionFactory())
				: new ClassProperties(new SMSConnectionFactory(),
						System.getProperty("m1.datasource"));
		boolean csvFlag = cprops.getProperty("csvFlag", false);
		dbcpVendor = cprops.getProperty("dbcpVendor", csvFlag ? "oracle"
				: "apache");;
		jdbcDriver = cprops.getProperty("jdbcDriver",
				"oracle.jdbc.driver.OracleDriver");
		jdbcUrl = cprops.getProperty("jdbcUrl",
				"jdbc:oracle:thin:scott/tiger@localhost:1521:KBSMS");
		maxActive = cprops.getProperty("maxActive", 30);
		maxIdle = cprops.getProperty("maxIdle", 1);
		minIdle = cprops.getProperty("minIdle", 0);
		initialSize = cprops.getProperty("initialSize", 10);
		
		jdbcUrlSecondary = cprops.getProperty("jdbcUrlSecondary", "");
		// Every refresh starts again on the primary pool, whatever failovers happened before.
		bPrimaryActive = true;

		userid = cprops.getProperty("userid", "");
		passwd = cprops.getProperty("passwd", "");
		// Called after userid and passwd are reset so the external helpers override the property
		// values again, as at class load.
		applyExternalCredentials();
		validationQuery = cprops.getProperty(
				"validationQuery", "");
		testOnBorrow = cprops.getProperty("testOnBorrow", false);
		testWhileIdle = cprops.getProperty("testWhileIdle", false);
		timeBetweenEvictionRunsMillis = cprops.getProperty(
				"timeBetweenEvictionRunsMillis", -1);
		notSupportCallableStatement = cprops.getProperty(
				"notSupportCallableStatement", false);
	}

	/**
	 * Puts the external password sources over userid and passwd, at start and on every refresh.
	 */
	private static void applyExternalCredentials() {
		ShinhanPwd sPwd;
		// "NONE" means no configuration was given; otherwise the first helper, using shbk.pwd.node
		// (default "ebdba"), replaces both user id and password.
		String shbkconf = System.getProperty("shbk.pwd.conf", "NONE");
		// 환경파일 관련해서 문제가 발생하면 NONE
		if (!shbkconf.equals("NONE")) {
			sPwd = new ShinhanPwd();

			sPwd.config(shbkconf, System.getProperty("shbk.pwd.node", "ebdba"));
			userid = sPwd.getUserId();
			passwd = sPwd.getPwd();
		}
		
		// 시스템접속용 패스워드 조회 기능
		HanabankPwd hPwd;
		// This second source replaces only the password and runs after the first, so with both set
		// the user id comes from the first helper and the password from the second; on failure the
		// previous password is kept.
		String hanabk = System.getProperty("trustnet.home", "NONE");
		if (!hanabk.equals("NONE")) {
			hPwd = new HanabankPwd();
			try {
				String hanabkconfig = System.getProperty("trustnet.conf", "NONE");
				passwd = hPwd.getDbmsPasswd(hanabkconfig);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized static void releaseAll() {

		// Calls within 30,000 ms of the last release that ran are ignored: a release at t=0 makes
		// a call at t=10 s return at once, while one at t=31 s proceeds.
		if (lastReleased > 0
				&& (System.currentTimeMillis() - lastReleased) < 30 * 1000) {
			
			Logger.getRootLogger().info("연속된 데이터소스 클랜징 무시....");
			return;
		}

		lastReleased = System.currentTimeMillis();

		// Named pools are closed but left in the table here; refresh at the end removes them and
		// closes each a second time, with its errors ignored.
		Iterator<DataSource> itr = hashSources.values().iterator();
		while (itr.hasNext()) {
			try {
				DataSource ds = itr.next();
				closeDataSource(ds);
			} catch (Exception e) {
				Logger.getRootLogger().error("커넥션(A) 해제 오류", e);
			}
		}

		try {
			closeDataSource(dataSourcePrimary);
		} catch (Exception e) {
			Logger.getRootLogger().error("커넥션(P) 해제 오류", e);
		}
		try {
			closeDataSource(dataSourceSecondary);
		} catch (Exception e) {
			Logger.getRootLogger().error("커넥션(S) 해제 오류", e);
		}
		
		// refresh closes the primary and secondary pools once more, ignoring errors, then builds
		// new ones and re-reads all properties.
		refresh();

	}
	
	public static DataSource getActiveDataSource()
	{
		// Returns null if the chosen pool could not be created.
		return bPrimaryActive? dataSourcePrimary : dataSourceSecondary;
	}
	
	public static int getNumActive() {
		int activeNum = 0;
		DataSource dataSource = getActiveDataSource();
		// A null or unknown pool type matches neither branch, so the count is 0.
		if (dataSource instanceof BasicDataSource) {
			BasicDataSource bds = (BasicDataSource)getActiveDataSource();
			activeNum = bds.getNumActive();
		} else if (dataSource instanceof JdbcConnectionPool) {
			JdbcConnectionPool jdp = (JdbcConnectionPool)getActiveDataSource();
			activeNum = jdp.getActiveConnections();
		}
		return activeNum;
	}

	public static int getNumIdle() {
		int idleNum = 0;
		DataSource dataSource = getActiveDataSource();
		if (dataSource instanceof BasicDataSource) {
			BasicDataSource bds = (BasicDataSource)getActiveDataSource();
			idleNum = bds.getNumIdle();
		} else if (dataSource instanceof JdbcConnectionPool) {
			// JdbcConnectionPool exposes no idle count here, so -1 stands for unknown, unlike the
			// 0 returned when there is no pool.
			idleNum = -1; //not set..
		}
		return idleNum;
	}

	public static Connection newDirectConnection() throws SQLException {
		if (logger == null) {
			logger = Logger.getLogger(SMSConnectionFactory.class);
		}

		try {
			Connection sqlConn = null;
			
			// Loading and instantiating the driver class registers it with DriverManager; this
			// path uses no pool and ignores jdbcUrlSecondary and bPrimaryActive.
			Class.forName(jdbcDriver).newInstance();

			try {
				// With an empty userid the URL alone is used; otherwise the stored userid and
				// passwd are passed.
				if (userid.equals("")) {
					sqlConn = DriverManager.getConnection(jdbcUrl);
				} else {
					sqlConn = DriverManager.getConnection(jdbcUrl, userid, passwd);
				}
			} catch (SQLException e1) {
				if (logger != null) {
					logger.error("DB연결오류", e1);
				}
				throw e1;
			}
			return sqlConn;
		} catch (InstantiationException e) {
			if (logger != null) {
				logger.error("DB연결오류", e);
			}
		} catch (IllegalAccessException e) {
			if (logger != null) {
				logger.error("DB연결오류", e);
			}
		} catch (ClassNotFoundException e) {
			if (logger != null) {
				logger.error("DB연결오류", e);
			}
		}
		// Reached only when the driver class cannot be found or instantiated, after logging; a
		// failed connect instead rethrows its SQLException.
		return null;
	}

	public synchronized static Connection getConnectionEx(String dsName) throws SQLException {
		if (logger == null) {
			logger = Logger.getLogger(SMSConnectionFactory.class);
		}
		// A null or blank name falls back to the primary/secondary pair.
		if (dsName == null || dsName.trim().equals("")) {
			return getConnectionEx();
		} else if (dsName.startsWith("jndi:")) {
			try {
				Context context = new InitialContext();
				// Only the part after the five-character "jndi:" prefix is looked up, so
				// "jndi:jdbc/app" looks up "jdbc/app"; naming errors come back as SQLException.
				DataSource dataSource = (DataSource) context
						.lookup(dsName.substring(5));
				return dataSource.getConnection();
		    } catch (NamingException e) {
				e.printStackTrace();
				throw new SQLException(e);
		    }
		}
		
		HashMap<String, Object> dsProps = new HashMap<String, Object>();
		dsProps.put("jdbcUrl", jdbcUrl);
		dsProps.put("jdbcDriver", jdbcDriver);
		Connection sqlConn;
		DataSource ds = null;
		// Holding the table lock across lookup, creation and configuration keeps two callers from
		// building or configuring the same named pool twice.
		synchronized (hashSources) {
			ds = (DataSource) hashSources.get(dsName);
			if (ds == null) {
				// Named pools default to "apache", not to the global dbcpVendor.
				String sDbcpVendor = cprops.getProperty("dbcpVendor." + dsName,
						"apache");
				try {
					ds = createDataSource(sDbcpVendor);
				} catch (Exception e) {
					throw new SQLException(e);
				}
				hashSources.put(dsName, ds);
			}
			// The dsProps values are placeholders for this call: with a dsName,
			// setDataSourceProperties reads the URL and other settings from name-suffixed keys
			// such as "jdbcUrl.batch" for dsName "batch".
			setDataSourceProperties(ds, dsProps, dsName, true);
			sqlConn = null;
		}

		try {
			sqlConn = ds.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
			if (logger != null) {
				logger.error("DB연결오류", e1);
			}
			throw e1;
		}
		return sqlConn;
	}
	
	public synchronized static Connection getConnectionEx() throws SQLException {
		if (logger == null) {
			logger = Logger.getLogger(SMSConnectionFactory.class);
		}

		String sUrl = jdbcUrl;
		// With a secondary URL set, the primary pool gets jdbcUrl and the secondary gets
		// jdbcUrlSecondary.
		if (!jdbcUrlSecondary.equals("")) {
			sUrl = bPrimaryActive ? jdbcUrl : jdbcUrlSecondary;
		}
		String sDriver = jdbcDriver;

		DataSource dataSource = getActiveDataSource();
		HashMap<String, Object> dsProps = new HashMap<String, Object>();
		dsProps.put("jdbcUrl", sUrl);
		dsProps.put("jdbcDriver", sDriver);
		Connection sqlConn;
		// Pools are configured only once on first use, except Tibero pools, which are reconfigured
		// whenever the URL differs.
		synchronized (dataSource) {
			setDataSourceProperties(dataSource, dsProps, null, false);
			sqlConn = null;
		}

		try {
			sqlConn = dataSource.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
			if (logger != null) {
				logger.error("DB연결오류 primary=" + bPrimaryActive, e1);
			}
			// Flipping here makes the next call try the other pool: a primary failure sets
			// bPrimaryActive to false, so the next call uses dataSourceSecondary.
			bPrimaryActive = !bPrimaryActive;
			throw e1;
		} catch (Exception e1) {
			e1.printStackTrace();
			if (logger != null) {
				logger.error("DB연결오류 primary=" + bPrimaryActive, e1);
			}
			bPrimaryActive = !bPrimaryActive;
			throw new SQLException(e1);
		}
		return sqlConn;
	}
	
	public static ClassProperties getProperties() {
		return cprops;
	}


	/**
	 * Always passes jdbcUrl, even to the secondary pool, and reports a failure to connect as an
	 * unchecked NullPointerException whose cause is the original exception.
	 */
	@Deprecated
	public synchronized static Connection getConnection() {
		if (logger == null) {
			logger = Logger.getLogger(SMSConnectionFactory.class);
		}

		String sUrl = jdbcUrl;
		String sDriver = jdbcDriver;

		DataSource dataSource = getActiveDataSource();
		HashMap<String, Object> dsProps = new HashMap<String, Object>();
		dsProps.put("jdbcUrl", sUrl);
		dsProps.put("jdbcDriver", sDriver);
		Connection sqlConn;
		synchronized (dataSource) {
			try {
				setDataSourceProperties(dataSource, dsProps, null, true);
			} catch (SQLException e) {
				e.printStackTrace();
				if (logger != null) {
					logger.error("DB연결오류", e);
				}
				// An SQLException while configuring the pool ends the JVM with status -7.
				System.exit(-7);
				return null;
			}
			sqlConn = null;
		}

		try {
			sqlConn = dataSource.getConnection();
		} catch (SQLException e1) {
			e1.printStackTrace();
			if (logger != null) {
				logger.error("DB연결오류(org) primary=" + bPrimaryActive, e1);
			}
			bPrimaryActive = !bPrimaryActive;
			throw (NullPointerException) new NullPointerException(e1.toString()).initCause(e1);
		} catch (Exception e1) {
			e1.printStackTrace();
			if (logger != null) {
				logger.error("DB연결오류(org) primary=" + bPrimaryActive, e1);
			}
			bPrimaryActive = !bPrimaryActive;
			throw (NullPointerException) new NullPointerException(e1.toString()).initCause(e1);
		}
		return sqlConn;
	}

	private static void setDataSourceProperties(DataSource dataSource,
			HashMap<String, Object> dsProps, String dsName, boolean resetLogWriter) throws SQLException {
		// Prefix for the console lines, for example "batch." for dsName "batch"; empty for the
		// default pools.
		String dsNamePrefix = dsName != null ? dsName + "." : "";
		String sUrl = (String)dsProps.get("jdbcUrl");
		String sDriver = (String)dsProps.get("jdbcDriver");
		if (dataSource instanceof JdbcConnectionPool) {
			JdbcConnectionPool jcp;
			String sDriverType = driverType;
			int iMaxActive = maxActive;
			String sUserid = userid;
			String sPasswd = passwd;
			String sDbcpVendor = dbcpVendor;
			int iPoolingTimeout = 300;
			// For a named pool every value, including vendor and URL, comes from keys ending in
			// "." plus the name, with a default of 10 for maxActive and 300 for poolingTimeout.
			if (dsName != null) {
				sDbcpVendor = cprops.getProperty("dbcpVendor." + dsName, "apache");
				sUrl = cprops.getProperty("jdbcUrl." + dsName, "jdbc:tibero:thin:scott/tiger@localhost:1521:KBSMS");
				iMaxActive= cprops.getProperty("maxActive." + dsName, 10);
				sUserid = cprops.getProperty("userid." + dsName, "");
				sPasswd = cprops.getProperty("passwd." + dsName, "");
				iPoolingTimeout = cprops.getProperty("poolingTimeout." + dsName, 300);
			}
			jcp = (JdbcConnectionPool)dataSource;
			ConnectionPoolDataSource cpds = jcp.getConnectionPoolDataSource();
			if (cpds instanceof OracleConnectionPoolDataSource) {
				OracleConnectionPoolDataSource pds = (OracleConnectionPoolDataSource)cpds;
				// A null driver type marks an Oracle source that has not been set up yet, so it is
				// configured once and later URL changes are not applied.
				if (pds.getDriverType() == null) {
					pds.setDriverType(sDriverType);
					pds.setURL(sUrl);
					jcp.setMaxConnections(iMaxActive);
					jcp.setLoginTimeout(iPoolingTimeout);
					if (!sUserid.equals("")) {
						pds.setUser(sUserid);
						pds.setPassword(sPasswd);
					}

					System.out.println(dsNamePrefix + "Set up a new data source.");
					System.out.println(dsNamePrefix + "dbcpVendor=" + sDbcpVendor);
					System.out.println(dsNamePrefix + "DataSource:MaxActive=" + iMaxActive);
					System.out.println(dsNamePrefix + "DataSource:poolingTimeout=" + iPoolingTimeout);
				}
			} else if (cpds instanceof TbConnectionPoolDataSource) {
				TbConnectionPoolDataSource pds = (TbConnectionPoolDataSource)cpds;
				// A Tibero source is reconfigured whenever its URL differs from the requested one;
				// a setup SQLException is logged, not thrown, and the setup lines are still
				// printed.
				if (pds.getURL() == null || !(pds.getURL().equals(sUrl))) {
					try {
						pds.setDriverType(sDriverType);
						pds.setURL(sUrl);
						jcp.setMaxConnections(iMaxActive);
						jcp.setLoginTimeout(iPoolingTimeout);
						if (!sUserid.equals("")) {
							pds.setUser(sUserid);
							pds.setPassword(sPasswd);
						}
					} catch (SQLException e) {
						e.printStackTrace();
						if (logger != null) {
							logger.error("DB연결오류", e);
						}
					}
					
					System.out.println(dsNamePrefix + "Set up a new data source.");
					System.out.println(dsNamePrefix + "dbcpVendor=" + sDbcpVendor);
					System.out.println(dsNamePrefix + "DataSource:MaxActive=" + iMaxActive);
					System.out.println(dsNamePrefix + "DataSource:poolingTimeout=" + iPoolingTimeout);
				}
				// Only Tibero-backed pools get a log writer in this branch.
				if (resetLogWriter) {
					jcp.setLogWriter(new PrintWriter(System.out));
				}
			}
		} else {
			BasicDataSource bds = (BasicDataSource)dataSource;
			// A null URL marks a BasicDataSource not yet configured, so its settings are applied
			// once per pool instance.
			if (bds.getUrl() == null) {
				String sDbcpVendor = dbcpVendor;
				String sUserid = userid;
				String sPasswd = passwd;
				int iMaxActive = maxActive;
				int iMaxIdle = maxIdle;
				int iMinIdle = minIdle;
				int iInitialSize = initialSize;
				String sValidationQuery = validationQuery;
				boolean bTestOnBorrow = testOnBorrow;
				boolean bTestWhileIdle = testWhileIdle;
				long lTimeBetweenEvictionRunsMillis = timeBetweenEvictionRunsMillis;
				boolean bNotSupportCallableStatement = notSupportCallableStatement;
				if (dsName != null) {
					sDbcpVendor = cprops.getProperty("dbcpVendor." + dsName, "apache");
					sDriver = cprops.getProperty("jdbcDriver." + dsName,
							"oracle.jdbc.driver.OracleDriver");
					sUrl = cprops.getProperty("jdbcUrl." + dsName,
							"jdbc:oracle:thin:scott/tiger@localhost:1521:KBSMS");
					iMaxActive = cprops.getProperty("maxActive." + dsName, 30);
					iMaxIdle = cprops.getProperty("maxIdle." + dsName, 1);
					iMinIdle = cprops.getProperty("minIdle." + dsName, 0);
					iInitialSize = cprops.getProperty("initialSize." + dsName, 10);
					sUserid = cprops.getProperty("userid." + dsName, "");
					sPasswd = cprops.getProperty("passwd." + dsName, "");
					sValidationQuery = cprops.getProperty(
							"validationQuery." + dsName, "");
					bTestOnBorrow = cprops.getProperty(
							"testOnBorrow." + dsName, false);
					bTestWhileIdle = cprops.getProperty(
							"testWhileIdle." + dsName, false);
					lTimeBetweenEvictionRunsMillis = cprops.getProperty(
							"timeBetweenEvictionRunsMillis." + dsName, -1);
					bNotSupportCallableStatement = cprops.getProperty(
							"notSupportCallableStatement." + dsName, false);

					// 시스템접속용 패스워드 조회 기능
					ShinhanPwd sPwd;
					// Named pools repeat the external password lookup on their local values,
					// overriding the "userid." and "passwd." keys in the same order as
					// applyExternalCredentials.
					String shbkconf = System.getProperty("shbk.pwd.conf", "NONE");
					// 환경파일 관련해서 문제가 발생하면 NONE
					if (!shbkconf.equals("NONE")) {
						sPwd = new ShinhanPwd();
						sPwd.config(shbkconf, System.getProperty("shbk.pwd.node", "ebdba"));
						
						sUserid = sPwd.getUserId();
						sPasswd = sPwd.getPwd();
					}
					// 시스템접속용 패스워드 조회 기능
					HanabankPwd hPwd;
					String hanabk = System.getProperty("trustnet.home", "NONE");
					if (!hanabk.equals("NONE")) {
						hPwd = new HanabankPwd();
						try {
							String hanabkconfig = System.getProperty("trustnet.conf", "NONE");
							sPasswd = hPwd.getDbmsPasswd(hanabkconfig);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

				// Username and password are set only for a non-empty user id, so otherwise the
				// pool is given no credentials.
				bds.setDriverClassName(sDriver);
				bds.setUrl(sUrl);
				if (!sUserid.equals("")) {
					bds.setUsername(sUserid);
					bds.setPassword(sPasswd);
				}
				bds.setMaxActive(iMaxActive);
				bds.setMaxIdle(iMaxIdle);
				bds.setMinIdle(iMinIdle);
				bds.setInitialSize(iInitialSize);

				// 검증 쿼리가 있는 경우,
				if (!sValidationQuery.equals("")) {
					// The test flags and eviction interval are applied only when a validation
					// query exists, so without one they keep the pool's own defaults.
					bds.setValidationQuery(sValidationQuery);
					bds.setTestOnBorrow(bTestOnBorrow);
					bds.setTestWhileIdle(bTestWhileIdle);
					bds.setTimeBetweenEvictionRunsMillis(lTimeBetweenEvictionRunsMillis);
				}
				
				// DbcpVendor 정보 찍어주기.
				System.out.println(dsNamePrefix + "Set up a new data source.");
				System.out.println(dsNamePrefix + "dbcpVendor=" + sDbcpVendor);
				System.out.println(dsNamePrefix + "DataSource:MaxActive=" + iMaxActive);
				System.out.println(dsNamePrefix + "DataSource:InitialSize=" + iInitialSize);
				System.out.println(dsNamePrefix + "DataSource:minIdle=" + iMinIdle);
				System.out.println(dsNamePrefix + "DataSource:MaxIdle=" + bds.getMaxIdle());
				System.out.println(dsNamePrefix + "DataSource:MaxOpenPreparedStatements=" + bds.getMaxOpenPreparedStatements());
				System.out.println(dsNamePrefix + "DataSource:MaxWait=" + bds.getMaxWait());
				System.out.println(dsNamePrefix + "DataSource:validationQuery=" + sValidationQuery);
				System.out.println(dsNamePrefix + "DataSource:testOnBorrow=" + bTestOnBorrow);
				System.out.println(dsNamePrefix + "DataSource:testWhileIdle=" + bTestWhileIdle);
				System.out.println(dsNamePrefix + "DataSource:timeBetweenEvictionRunsMillis=" + lTimeBetweenEvictionRunsMillis);
				System.out.println(dsNamePrefix + "DataSource:notSupportCallableStatement=" + bNotSupportCallableStatement);

				// An SQLException from setting the log writer is rethrown, after the pool's other
				// settings have already been applied.
				if (resetLogWriter) {
					try {
						bds.setLogWriter(new PrintWriter(System.out));
					} catch (SQLException e) {
						e.printStackTrace();
						throw e;
					}
				}
			}
		}
	}
	
	/**
	 * Manual check: gets a connection (named when an argument is given), runs a sequence query, an
	 * update and a select in one transaction, prints the selected key values and commits, rolling
	 * back and closing on an SQLException.
	 */
	public static void main(String[] args) {
		Connection conn = null;
		try {
			conn = args.length > 0 ? getConnectionEx(args[0]) : getConnectionEx();
			conn.setAutoCommit(false);
			Statement s = conn.createStatement();
			ResultSet r = s
					.executeQuery("select SQ_UMS01_POLLKEY.nextval from dual");
			if (r.next()) {
				System.out.println("first");
			}
			s.clearBatch();
			// The rownum < 50 condition caps the update at 49 rows, and the select below reads
			// rows that carry the same values set here.
			int r1 = s.executeUpdate("update TSUMSSU41 set 발송상태구분='2', 폴링키=3, 폴링시각=sysdate where 발송상태구분='1' and 메시지구분 = 'SM' and 예약일시 <= to_char(sysdate,'yyyymmddHH24MISS') and rownum < 50");
			s.clearBatch();
			System.out.println("second="+r1);
			ResultSet r2 = s
					.executeQuery("select t41.* from TSUMSSU41 t41 where (t41.거래구분 ='UMSSTD0001' "
							+ "or t41.거래구분='UMSAIS0001' or t41.거래구분='UMSWEB0001' or t41.거래구분='UMSBAT0001') and t41.발송상태구분='2' and t41.폴링키 = 3");
			s.clearBatch();
			while (r2.next()) {
				System.out.println(r2.getInt("폴링키"));
			}
			conn.commit();
			r.close();
			r2.close();
			s.close();
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
			if (conn != null) {
				try {
					conn.rollback();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
				try {
					conn.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}
	}
}
