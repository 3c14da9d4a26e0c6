package com.valmeto;

import com.valmeto.common.util.DatabaseConn;

import java.sql.Connection;

public class VDb extends DatabaseConn {
	
	/// Get a database connector
	/// @return DB connector (Connection)
	public Connection getDb()
	{		
		return inintDataBaseService();
	}
	
	/// Get a database connector for the given key
	/// @param key key of connection
	/// @return DB connector (Connection)	
	public Connection getDb(String key)
	{
		// The key is stored before inintDataBaseService runs. Keep that order so the key applies
		// to this call.
		setDataBaseNm(key);
		return inintDataBaseService();
	}
	
	/// Get a database connector error message
	/// @return DB error message
	public String getMsg()
	{
		return getErrorMessage();
	}
	
	
}
