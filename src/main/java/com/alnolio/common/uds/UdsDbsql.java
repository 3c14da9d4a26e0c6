/*
 * Adapts a String-valued parameter map and a procedure description to CommUdsSql, which does the
 * work; sqlDataBase only hands its arguments to the superclass.
 */
package com.alnolio.common.uds;

import com.valmeto.common.uds.CommUdsSql;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 프로시저 호출 (오라클 외) : mapParam 의 값으로 CommUdsSql 을 실행한다.
 */
public class UdsDbsql extends CommUdsSql {

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public UdsDbsql(Map<String, String> mapParam, String procInfo, Logger logger) {
		// The raw cast strips the map's type arguments for the parent constructor; the
		// suppressions above cover it.
		super(procInfo, (Map) mapParam, logger);
	}

	@Override
	protected ResultSet[] sqlDataBase(Connection connection, ResultSet[] resultset, CallableStatement callablestatement) throws SQLException {
		return super.sqlDataBase(connection, resultset, callablestatement);
	}
}
