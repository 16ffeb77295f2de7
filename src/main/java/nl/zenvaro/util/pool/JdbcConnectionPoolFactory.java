package nl.zenvaro.util.pool;

import java.util.HashMap;
import java.util.Map;

public class JdbcConnectionPoolFactory {

	// One pool per name, so its connections are handed out again on later requests.
	private static final Map<String, JdbcConnectionPool>	iPools	= new HashMap<String, JdbcConnectionPool>();

	public static synchronized JdbcConnectionPool createConnectionPool(String pPoolID) {
		return iPools.computeIfAbsent(pPoolID, JdbcConnectionPool::new);
	}

}
