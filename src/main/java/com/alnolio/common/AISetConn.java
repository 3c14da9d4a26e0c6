package com.alnolio.common;

import com.valmeto.VDb;

import java.sql.Connection;

/**
 * 리포트 데이타셋용 커넥션 : VDb 의 dbManager 설정으로 연결한다.
 */
public class AISetConn extends VDb {

	/** 기본 데이타베이스 커넥션 */
	public Connection getConn() {
		return getDb();
	}

	/** key 에 해당하는 데이타베이스 커넥션 */
	public Connection getConn(String key) {
		return getDb(key);
	}
}
