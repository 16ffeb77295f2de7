/*
 * Tests the MID transaction export servlet against a real database. Rows for message ids 9001 to
 * 9003 are inserted before the tests and deleted after them, through the pool named by the
 * MIDTransactionExport.Archive.pool setting. Each test drives doGet or doPost with a mocked
 * request, session and response, then compares the bytes written to the response stream with the
 * expected semicolon-separated CSV. The last test checks that repeated failing and succeeding
 * exports do not run the database out of connections.
 */
package nl.zenvaro.lmf.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against the archive that src/main/sql/schema.sql creates, with rows of its own.
 */
public class MIDTransactionExportTest {

	/**
	 * Expected first line: every column name is quoted and, like every row asserted below, the
	 * line ends in CRLF.
	 */
	private static final String	HEADER	= "\"Transaction date\";\"Clearing date\";\"Retrieval ref no\";\"Amount\";\"Amount currency\";\"Settle currency\";"
			+ "\"Card billing currency\";\"Transaction type\";\"DB/CR\";\"Card number\";\"Terminal id\";\"Name location\";\r\n";

	/**
	 * The factory keeps one pool per name, so each call here returns the same pool and a returned
	 * connection can be borrowed again.
	 */
	private static JdbcConnectionPool pool() {
		return JdbcConnectionPoolFactory.createConnectionPool(ConfigurationProperties.get().getClassProperty(new MIDTransactionExport(), "Archive.pool"));
	}

	/**
	 * Runs the statements in order on one borrowed connection, then hands that connection back to
	 * the pool.
	 */
	private static void execute(String... pSql) throws Exception {
		Connection lConn = pool().borrowConnection();
		try (Statement lStmt = lConn.createStatement()) {
			for (String lSql : pSql) {
				lStmt.execute(lSql);
			}
		}
		pool().returnConnection(lConn);
	}

	@BeforeClass
	public static void insertRows() throws Exception {
		// Clears rows left by an earlier run that stopped before cleanUp, so the fixed keys 9001
		// to 9003 can be inserted again.
		cleanUp();
		// Message 9001 has three rows for TESTMID, 9002 has two rows for the translation key
		// rules, and 9003 belongs to OTHERMID, so exporting it as TESTMID must fail.
		execute("INSERT INTO PP_ACQ_DETAILS VALUES (9001,'TESTMID','2026-12-01 10:00:00','SALES','PP_ACQ_TRX'),"
				+ "(9002,'TESTMID','2026-12-02 10:00:00','MIXED','PP_ACQ_TRX'),(9003,'OTHERMID','2026-12-03 10:00:00','SALES','PP_ACQ_TRX')",
				"INSERT INTO PP_TRX_TYPE VALUES ('DB_00_200_1240_T','Test purchase'),('CR_20_200_1240_T','Test refund'),('CR_00__1240_','Test credit')",
				"INSERT INTO PP_ACQ_TRX VALUES (9001,'2026-11-30','2026-12-01',3003,7,'EUR','EUR','USD','trxDB','00','200','1240','T','411111','T1','Shop \"A\"'),"
						+ "(9001,'2026-11-28','2026-12-01',1001,1234.5,'EUR','EUR','EUR','trxCR','20','200','1240','T','550000','T2','Shop B'),"
						+ "(9001,'2026-11-29','2026-12-01',2002,0.1,'USD','EUR','USD',NULL,'00','200','1240','T','411111','T1','Shop C'),"
						+ "(9002,'2026-12-01','2026-12-02',1,1,'EUR','EUR','EUR','trxCR','00',NULL,'1240','null','1','T','L'),"
						+ "(9002,'2026-12-01','2026-12-02',2,1,'EUR','EUR','EUR','trxcr','20','200','1240','T','1','T','L')");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		execute("DELETE FROM PP_ACQ_DETAILS WHERE ACQ_MSG_ID BETWEEN 9001 AND 9003", "DELETE FROM PP_ACQ_TRX WHERE acq_msg_id BETWEEN 9001 AND 9003",
				"DELETE FROM PP_TRX_TYPE WHERE TRX_VALUE LIKE 'Test %'");
	}

	/**
	 * Exports by GET, or by POST where pPost is set, and returns the CSV text.
	 */
	private static String export(String pMsgId, String pMid, boolean pPost, HttpServletResponse pResponse) throws Exception {
		HttpServletRequest lRequest = mock(HttpServletRequest.class);
		HttpSession lSession = mock(HttpSession.class);
		when(lRequest.getParameter("acq_msg_id")).thenReturn(pMsgId);
		when(lRequest.getSession()).thenReturn(lSession);
		when(lSession.getAttribute("P_PP_ID")).thenReturn(pMid);
		ByteArrayOutputStream lBytes = new ByteArrayOutputStream();
		// Collects whatever the servlet writes, byte by byte, so export can return it as text;
		// isReady always answers true because writes go straight into memory.
		when(pResponse.getOutputStream()).thenReturn(new ServletOutputStream() {

			@Override
			public void write(int pByte) {
				lBytes.write(pByte);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener pListener) {
			}
		});
		if (pPost) {
			new MIDTransactionExport().doPost(lRequest, pResponse);
		}
		else {
			new MIDTransactionExport().doGet(lRequest, pResponse);
		}
		// Decodes the bytes with the platform default charset.
		return lBytes.toString();
	}

	@Test
	public void exportsTheMessageAsCsvByGetAndPost() throws Exception {
		// GET and POST must give the same text and the same header.
		for (boolean lPost : new boolean[] { false, true }) {
			HttpServletResponse lResponse = mock(HttpServletResponse.class);
			// Rows come out ordered by transaction date, not in insert order. Amounts get two
			// decimals, so 1234.5 becomes 1234.50, 0.1 becomes 0.10 and 7 becomes 7.00. The row
			// whose type column is NULL is exported as DB and matches DB_00_200_1240_T, "Test
			// purchase". A double quote inside a field is doubled.
			assertEquals(HEADER + "\"20261128\";\"20261201\";1001;1234.50;\"EUR\";\"EUR\";\"EUR\";\"Test refund\";\"CR\";\"550000\";\"T2\";\"Shop B\";\r\n"
					+ "\"20261129\";\"20261201\";2002;0.10;\"USD\";\"EUR\";\"USD\";\"Test purchase\";\"DB\";\"411111\";\"T1\";\"Shop C\";\r\n"
					+ "\"20261130\";\"20261201\";3003;7.00;\"EUR\";\"EUR\";\"USD\";\"Test purchase\";\"DB\";\"411111\";\"T1\";\"Shop \"\"A\"\"\";\r\n",
					export("9001", "TESTMID", lPost, lResponse));
			// The file name joins the session MID, the date of the PP_ACQ_DETAILS row as yyyyMMdd,
			// and its type SALES.
			verify(lResponse).addHeader("Content-Disposition", "attachment;filename=TESTMID_20261201_SALES.csv");
		}
	}

	@Test
	public void translationKeyRules() throws Exception {
		// Splitting on CRLF leaves the header at index 0.
		String[] lRows = export("9002", "TESTMID", false, mock(HttpServletResponse.class)).split("\r\n");
		// A null FUNC_CODE and the text "null" as REVERSALFLAG are empty parts: CR_00__1240_.
		assertTrue(lRows[1], lRows[1].contains(";\"Test credit\";\"CR\";"));
		// Only exactly trxCR is CR, so trxcr looks up DB_20_200_1240_T, which is unknown.
		assertTrue(lRows[2], lRows[2].contains(";\"null\";\"DB\";"));
	}

	@Test
	public void failuresEndInServletException() {
		// A missing message id, a missing session MID, and a message of another MID each end in a
		// ServletException.
		assertThrows(ServletException.class, () -> export(null, "TESTMID", false, mock(HttpServletResponse.class)));
		assertThrows(ServletException.class, () -> export("9001", null, false, mock(HttpServletResponse.class)));
		assertThrows(ServletException.class, () -> export("9003", "TESTMID", false, mock(HttpServletResponse.class)));
	}

	@Test
	public void exportsKeepWorkingPastMaxConnections() throws Exception {
		// Reads the server's connection limit so the loop below can run past it.
		Connection lConn = pool().borrowConnection();
		int lMax;
		try (Statement lStmt = lConn.createStatement(); ResultSet lResult = lStmt.executeQuery("SELECT @@max_connections")) {
			lResult.next();
			lMax = lResult.getInt(1);
		}
		pool().returnConnection(lConn);
		// Each export, failed ones too, gives its connection back to the pool.
		for (int i = 0; i <= lMax; i++) {
			// With lMax + 1 rounds, more failing and more succeeding exports run than the server
			// allows connections at once. Any export that held on to its connection would
			// therefore push later ones past the limit.
			assertThrows(ServletException.class, () -> export("9003", "TESTMID", false, mock(HttpServletResponse.class)));
			assertTrue(export("9001", "TESTMID", false, mock(HttpServletResponse.class)).startsWith(HEADER));
		}
	}

}
