package com.rentavo.m1.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OraclePreparedStatement;

import org.junit.Test;

import com.rentavo.m1.util.ClassProperties;

/** Runs with -Dm1.datasource=test: the in-memory H2 database of config/m1.properties. */
public class SMSConnectionFactoryTest {

	static String one(Connection c, String sql) throws SQLException {
		Statement s = c.createStatement();
		ResultSet r = s.executeQuery(sql);
		r.next();
		String v = r.getString(1);
		s.close();
		return v;
	}

	/** main claims the due SM rows of TSUMSSU41 (state 1 -> 2, poll key 3) and reads them back. */
	@Test
	public void mainClaimsDueRows() throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		Statement s = c.createStatement();
		s.executeUpdate("delete from TSUMSSU41");
		s.executeUpdate("insert into TSUMSSU41 (발송서버접수식별자,거래구분,메시지구분,발송상태구분,예약일시) values "
				+ "('1','UMSSTD0001','SM','1','20200101000000'),('2','UMSWEB0001','SM','1','20200101000000'),"
				+ "('3','UMSSTD0001','SM','1','29990101000000'),('4','UMSSTD0001','LM','1','20200101000000')");
		SMSConnectionFactory.main(new String[0]);
		assertEquals("1,2", one(c, "select listagg(발송서버접수식별자, ',') within group (order by 발송서버접수식별자)"
				+ " from TSUMSSU41 where 발송상태구분='2' and 폴링키=3"));
		c.close();
	}

	/** TAG failover: the primary URL fails once, the next connection comes from jdbcUrlSecondary. */
	@Test
	public void failedPrimarySwitchesToSecondary() throws Exception {
		Properties saved = (Properties) ClassProperties.global.clone();
		String tag = System.getProperty("m1.datasource", "");
		try {
			System.setProperty("m1.datasource", "failover");
			SMSConnectionFactory.refresh();
			try {
				SMSConnectionFactory.getConnectionEx();
				fail("primary should fail");
			} catch (SQLException e) {
			}
			Connection c = SMSConnectionFactory.getConnectionEx();
			assertEquals("0", one(c, "select count(*) from TSUMSSU47 where 1=0"));
			c.close();
		} finally {
			System.setProperty("m1.datasource", tag);
			SMSConnectionFactory.refresh();
			ClassProperties.global.putAll(saved);
		}
	}

	/** SQLSyntaxHelper binds an Integer by name, a map's decimal, and a map's number through its custom type */
	@Test
	public void sqlSyntaxHelperBindsNumbersOfAnyKind() throws Exception {
		SQLSyntaxHelper.customTypes.put("HEX", new SQLSyntaxHelper.HexType());
		SQLSyntaxHelper h = new SQLSyntaxHelper("select cast(@n as varchar(20)) || '/' || cast(@d as varchar(20)) || '/' || @HEX:h from dual");
		Connection c = SMSConnectionFactory.getConnectionEx();
		PreparedStatement ps = c.prepareStatement(h.getJdbcSql());
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("d", new BigDecimal("1.5"));
		m.put("h", 12);
		h.setValueAll(ps, m);
		assertEquals(1, h.setValueAll(ps, "n", 7));
		ResultSet r = ps.executeQuery();
		r.next();
		assertEquals("7/1.5/3132", r.getString(1));
		c.close();
	}

	/** SQLSyntaxHelper: an FC parameter whose file is missing stays unbound, so the statement fails as it does for B, C and F */
	@Test
	public void missingClobFileLeavesItsParameterUnbound() throws Exception {
		Connection c = SMSConnectionFactory.getConnectionEx();
		SQLSyntaxHelper h = new SQLSyntaxHelper("select @FC:f from dual", null, c);
		PreparedStatement ps = c.prepareStatement(h.getJdbcSql());
		h.setStringAll(ps, "f", "target/no-such-clob.txt");
		try {
			ps.executeQuery();
			fail("an empty CLOB was bound");
		} catch (SQLException e) {
		}
		c.close();
	}

	/** SQLSyntaxHelper: RETURNING parameters keep their columns 1, 2 when the statement is bound again */
	@Test
	public void returningParametersKeepTheirColumns() throws Exception {
		SQLSyntaxHelper h = new SQLSyntaxHelper("update T set A = @a returning B, C into @out:b, @out:c");
		PreparedStatement ps = (PreparedStatement) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { OraclePreparedStatement.class }, (p, m, a) -> null);
		h.setStringAll(ps, "a", "1");
		h.setStringAll(ps, "a", "2");
		assertEquals("{b=1, c=2}", h.getReturningParameterMap().toString());
	}
}
