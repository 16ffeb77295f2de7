package nl.zenvaro.util.pool;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import nl.zenvaro.util.ConfigurationProperties;

/**
 * The pool of one database, whose url, user and password are read from the configuration under
 * the pool's name. Borrowers never give the connection back, so the pool keeps one connection and
 * hands it out again while it is still valid.
 */
public class JdbcConnectionPool {

	private final String	iPoolID;

	private Connection		iConnection	= null;

	JdbcConnectionPool(String pPoolID) {
		this.iPoolID = pPoolID;
	}

	public synchronized Connection borrowConnection() throws SQLException {
		if (this.iConnection == null || !this.iConnection.isValid(5)) {
			ConfigurationProperties lConf = ConfigurationProperties.get();
			this.iConnection = DriverManager.getConnection(lConf.getProperty(this.iPoolID + ".url"), lConf.getProperty(this.iPoolID + ".user"),
					lConf.getProperty(this.iPoolID + ".password"));
		}
		return this.iConnection;
	}

}
