/*
 * Hands out long sequence numbers for each domain/tag pair, built as high*max + low. Each pair
 * gets a SequenceSource configured from ClassProperties keys named after this class, with ".tag"
 * appended when the tag is not empty. The low part counts in memory by step; when it reaches max,
 * a new high value is fetched from the database with the configured SQL. Sources are cached in a
 * synchronized map, and numbering on each source is synchronized.
 */
package com.rentavo.m1.util;

import com.rentavo.m1.db.SMSConnectionFactory;
import com.rentavo.m1.db.SQLSyntaxHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ProcessSequence
{
	/**
	 * Keyed by domain + "_" + tag; each source is created lazily, once.
	 */
	private final static Map<String,SequenceSource> domains
		= Collections.synchronizedMap(new HashMap<String,SequenceSource>());
	
	static private Logger logger = Logger.getRootLogger(); 
	
	private static class SequenceSource
	{
		long seqStart = 0;
		long seqNow = 0;
		long seqMax = 1000000;
		long seqStep = 1;
		long seqDB = 0;
		
		boolean disableDBSequence = false;

		String sqlSelectSequenceTable = "";
		String sqlSelectNextval = "";
		String dbTag = "";
		String domainString = "";
		
		long tStart = System.currentTimeMillis();
		
		/**
		 * Reads keys such as "<class>.start.sms", or "<class>.start" for an empty tag. If parsing
		 * fails, fields already read keep their values. seqNow is set to seqMax in both paths, so
		 * the first call fetches a high value before issuing any number.
		 */
		SequenceSource(String tag, String domain)
		{
			try
			{
				String tagName = tag.equals("")? "" : String.format(".%s", tag) ;
				
				seqStart = Long.parseLong(
					ClassProperties.global.getProperty(ProcessSequence.class.getName()+".start"+tagName,"0") );
				seqStep = Long.parseLong(
					ClassProperties.global.getProperty(ProcessSequence.class.getName()+".step"+tagName,"1") );
				seqMax = Long.parseLong(
					ClassProperties.global.getProperty(ProcessSequence.class.getName()+".max"+tagName,"1000000") );
	
				disableDBSequence = Boolean.parseBoolean(
					ClassProperties.global.getProperty(ProcessSequence.class.getName()+".disableDBSequence" + tagName,"false"));
				
				sqlSelectSequenceTable
					= ClassProperties.global.getProperty(ProcessSequence.class.getName()+".querySequenceTable" + tagName,"");
				
				sqlSelectNextval
					= ClassProperties.global.getProperty(ProcessSequence.class.getName()+".queryNextval" + tagName,"");
				
				dbTag = ClassProperties.global.getProperty(ProcessSequence.class.getName()+".db" + tagName,"");
				
				seqDB = 0;
				seqNow = seqMax;
				
				domainString = domain;
			}
			catch (Exception e)
			{
				seqNow = seqMax;
			}
		}
		
		/**
		 * Example with start 0, step 1, max 1000000: the first call makes seqNow 1000001, which is
		 * at least max, so seqNow resets to 0. If the database returns 7, the call returns
		 * 7000000, and later calls return 7000001 and up to 7999999 before fetching again. With
		 * the DB disabled, seqDB stays 0 and numbers wrap back to start.
		 */
		synchronized long nextSequence(Map<String,Object> vars)
		{
			seqNow+=seqStep;
			
			if( seqNow >= seqMax )
			{
				seqNow = seqStart;
				
				if( !disableDBSequence )
				{
					//DB------------------------------------
					long high = nextHighSequence(vars);
					
					if( high < 0 )
					{
						// seqNow is set back to max so the next call retries the database; the
						// negative value goes to the caller as is.
						seqNow = seqMax;
						return high;
					}
					
					seqDB = high;
				}
			}
			
			return seqDB*seqMax + seqNow; 
		}
		
		/**
		 * Returns -1 when there is no connection, no row, an SQLException, or a value that is not a
		 * number.
		 */
		long nextHighSequence(Map<String,Object> vars)
		{
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
			ResultSet rs = null;
			
			String seqTableName = null;
			long seq = -1;

			long tSelectSequenceTable = 0;
			long tSelectNextval = 0;
			
			String sqlNextVal = sqlSelectNextval;
			
			Connection conn = null;
			
			logger.debug( "[DB 시퀀스 채번]" );
			
			try
			{
				// 1단계 작업분할..
				markTime();
				
				conn = getConnection();
				
				if( conn==null )
				{
					logger.error( "[DB연결오류]" );
					return -1;
				}

				//IF 아래가  IDENTITY, SEQ_GEN... 테이블방식이라면.. sqlSelectNextval안의 ${} 변수를 교체...
				if( !sqlSelectSequenceTable.equals("") )
				{
					SQLSyntaxHelper sqlhlpr = new SQLSyntaxHelper(sqlSelectSequenceTable);
					pstmt = conn.prepareStatement(sqlhlpr.getJdbcSql());
					
					// The {"domain": domainString} default is used only when vars is null; a
					// caller's map without "domain" is passed as given.
					if( vars==null )
					{
						vars = new HashMap<String,Object>();
						vars.put("domain", domainString);
					}
					
					sqlhlpr.setValueAll(pstmt, vars );
					
					rs = pstmt.executeQuery();
					// If there is no row, queryNextval runs with its placeholders unreplaced.
					if( rs.next() )
					{
						//변수를 replace...
						//java또는 streaming에서 쓰는 변수와 동일포맷임을 감안...(${})..
						Pattern patVar = Pattern.compile("\\$\\{[^\\}\\$]+\\}");
						Matcher m = patVar.matcher(sqlNextVal);
						StringBuffer parsed = new StringBuffer();
						
						while(m.find())
						{
							String sKey = sqlNextVal.substring(m.start(),m.end());
							String varName = sKey.substring(2, sKey.length()-1).trim();
							
							Object oValue = rs.getObject(varName);
							
							// A NULL column ends the fetch through the catch below, and the method
							// returns -1.
							if( oValue==null )
								throw new SQLException("NULL value for " + varName);
							
							m.appendReplacement(parsed, oValue.toString());
						}
						
						m.appendTail(parsed);
						
						sqlNextVal = parsed.toString();
					}
					
					rs.close();
					rs = null;
					
					pstmt.close();
					pstmt = null;
				}

				tSelectSequenceTable = markTime();
				
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sqlNextVal);
				if( rs.next() )
				{
					// BIGINT and INTEGER are read as numbers; any other type is parsed from its
					// text, so a NUMERIC "42" gives 42. A NULL or non-numeric value leaves the
					// result at -1.
					int colType = rs.getMetaData().getColumnType(1);
					switch(colType)
					{
						case java.sql.Types.BIGINT:
							seq = rs.getLong(1);
							break;
						case java.sql.Types.INTEGER:
							seq = rs.getInt(1);
							break;
						default:
							seq = Long.parseLong(rs.getString(1));
							break;
					}
				}
				
				tSelectNextval = markTime();
			}
			catch (SQLException | NumberFormatException e)
			{
				e.printStackTrace();
			}
			finally
			{
				if( rs!=null ) { try { rs.close(); } catch (SQLException e) { e.printStackTrace(); } }
				rs=null;
				if( stmt!=null ) { try { stmt.close(); } catch (SQLException e) { e.printStackTrace(); } }
				stmt=null;
				if( pstmt!=null ) { try { pstmt.close(); } catch (SQLException e) { e.printStackTrace(); } }
				pstmt=null;
				if( conn!=null ) { try { conn.close(); } catch (SQLException e) { e.printStackTrace(); } }
				conn=null;
			}
			
			markTime();
			
			logger.debug( "[DB 시퀀스 채번 시간: querySequenceTable("+tSelectSequenceTable+"), queryNextval("+ tSelectNextval+")]" );
			
			return seq;
		}
		
		Connection getConnection() throws SQLException
		{
			return SMSConnectionFactory.getConnectionEx(dbTag);
		}
	
		/**
		 * Returns the milliseconds since the previous mark on this source and resets the mark. The
		 * first mark in nextHighSequence therefore discards the time since the last fetch.
		 */
		long markTime()
		{
			long t = System.currentTimeMillis();
			long itv = t - tStart;
			tStart = t;
			
			return itv;
		}
	}

	
	/**
	 * 도메인명과 파티션명.
	 */
	public static long nextSequence(String domain, String tag, Map<String,Object> vars )
	{
		String key = domain + "_" + tag;
		
		SequenceSource source = domains.get(key);
			
		if( source==null )
		{
			synchronized(domains)
			{
				if( !domains.containsKey(key) )
				{
					source = new SequenceSource(tag, domain);
					domains.put(key, source);
				}
				else
					source = domains.get(key);
			}
		}

		return source.nextSequence(vars);
	}
	
	/**
	 * With vars null, the sequence table query gets only the domain parameter.
	 */
	public static long nextSequence(String domain, String tag )
	{
		return nextSequence(domain, tag, null);
	}
}
