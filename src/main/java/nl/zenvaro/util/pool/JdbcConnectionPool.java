package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * The pool of one database, whose url, user and password are read from the configuration under
 * the pool's name. A borrowed connection is handed out again once it is returned, while it is
 * still valid; when none is free a new one is opened.
 */
public class JdbcConnectionPool {

	private final String			iPoolID;

	private final Deque<Connection>	iFree	= new ArrayDeque<Connection>();

	JdbcConnectionPool(String pPoolID) {
		this.iPoolID = pPoolID;
	}

	public synchronized Connection borrowConnection() throws SQLException {
		while (!this.iFree.isEmpty()) {
			Connection lConn = this.iFree.pop();
			if (lConn.isValid(5)) {
				return lConn;
			}
		}
		ConfigurationProperties lConf = ConfigurationProperties.get();
		return DriverManager.getConnection(lConf.getProperty(this.iPoolID + ".url"), lConf.getProperty(this.iPoolID + ".user"),
				lConf.getProperty(this.iPoolID + ".password"));
	}

	public synchronized void returnConnection(Connection pConn) {
		this.iFree.push(pConn);
	}

}
