package nl.zenvaro.util.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Collects SQL text and prepares it on a connection.
 */
public class SqlBuilder {

	private final StringBuilder	iSql	= new StringBuilder();

	public void append(String pSql) {
		this.iSql.append(pSql);
	}

	public PreparedStatement createPreparedStatement(Connection pConn) throws SQLException {
		return pConn.prepareStatement(this.iSql.toString());
	}

}
