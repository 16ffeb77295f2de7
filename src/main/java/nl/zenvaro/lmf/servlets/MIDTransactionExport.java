/*
 * Streams one acquirer message's transactions to the client as a semicolon-separated CSV download.
 * doPost hands over to doGet, which reads the message id from the request and the MID from the
 * session, then looks up the file name and the detail table in PP_ACQ_DETAILS. It then loads a
 * key-to-description map with getTranslationTable and writes a header row and one row per
 * transaction through write. A single borrowed archive connection serves all three queries and
 * goes back to the pool in the finally block.
 */
package nl.zenvaro.lmf.servlets;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import nl.zenvaro.util.ConfigurationProperties;
import nl.zenvaro.util.Log4jUtil;
import nl.zenvaro.util.jdbc.SqlBuilder;
import nl.zenvaro.util.pool.JdbcConnectionPool;
import nl.zenvaro.util.pool.JdbcConnectionPoolFactory;

import org.apache.log4j.Logger;

public class MIDTransactionExport extends HttpServlet {

	private static final long	serialVersionUID	= 1L;

	public final static String	SOURCECODE_VERSION	= "$Revision: 1.5 $";

	private static Logger		log4j				= Log4jUtil.createLogger();

	// The archive pool name.
	private String				iConnectionPoolIDArchive	= "";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		if (MIDTransactionExport.log4j.isInfoEnabled()) {
			MIDTransactionExport.log4j.info("exporting...");
		}

		int lMsgAcqId = 0;
		String lMIDCode = null;
		String lFileName = null;
		String lDetailsTable = null;

		// Amounts always use '.' as the decimal separator whatever the server locale, with exactly
		// two decimals and no grouping, so 1234.5 becomes 1234.50.
		DecimalFormat lCurFormat = new DecimalFormat("#0.00");
		DecimalFormatSymbols lSymb = new DecimalFormatSymbols();
		lSymb.setDecimalSeparator('.');
		lSymb.setGroupingSeparator(',');
		lCurFormat.setDecimalFormatSymbols(lSymb);
		DecimalFormat lNumFormat = new DecimalFormat("#0");
		// Dates come out as eight digits: year, month, day.
		Format lDateFormat = new SimpleDateFormat("yyyyMMdd");

		// The pool id is kept in an instance field, so it is shared by every request on this
		// servlet. It stays "" until the property is configured.
		if (ConfigurationProperties.get().getClassProperty(this, "Archive.pool") != null) {
			this.iConnectionPoolIDArchive = ConfigurationProperties.get().getClassProperty(this, "Archive.pool");
			if (MIDTransactionExport.log4j.isDebugEnabled()) {
				MIDTransactionExport.log4j.debug("Obtaining database pool: " + this.iConnectionPoolIDArchive);
			}
		}

		JdbcConnectionPool lArchPool = null;
		Connection lConnArch = null;
		PreparedStatement lPreparedStatementACQDet = null;
		PreparedStatement lPreparedStatementTrx = null;
		try {

			// A missing id is rejected here. A non-numeric one throws NumberFormatException, which
			// the catch below wraps in a ServletException.
			if (request.getParameter("acq_msg_id") == null) {
				throw new ServletException("Parameter acq_msg_id not specified");
			}
			String lTmp = request.getParameter("acq_msg_id");
			lMsgAcqId = Integer.parseInt(lTmp);

			HttpSession lSess = request.getSession();
			// The MID comes from the session rather than the request, so the lookup below only
			// finds messages that belong to the MID in the caller's session.
			if (lSess.getAttribute("P_PP_ID") == null) {
				throw new ServletException("Parameter mid_code not specified");
			}
			lMIDCode = lSess.getAttribute("P_PP_ID").toString();

			if (MIDTransactionExport.log4j.isDebugEnabled()) {
				MIDTransactionExport.log4j.debug("Obtaining database connection...");
			}

			lArchPool = JdbcConnectionPoolFactory.createConnectionPool(this.iConnectionPoolIDArchive);

			ResultSet lResultSetACQDet = null;

			// This one connection serves the detail lookup, the translation table and the
			// transaction query, in that order.
			lConnArch = lArchPool.borrowConnection();

			SqlBuilder lACQDetStmt = new SqlBuilder();

			// The file name joins the MID, the creation date as yyyymmdd and trx_type with '_'.
			// Only the first matching row is used.
			lACQDetStmt.append("SELECT concat_ws('_',p.MID,date_format(p.create_date,'%Y%m%d'),p.trx_type) FILENAME, details_table FROM PP_ACQ_DETAILS p where "
					+ "p.ACQ_MSG_ID=? and " + "p.MID=?");

			lPreparedStatementACQDet = lACQDetStmt.createPreparedStatement(lConnArch);
			lPreparedStatementACQDet.setInt(1, lMsgAcqId);
			lPreparedStatementACQDet.setString(2, lMIDCode);
			lResultSetACQDet = lPreparedStatementACQDet.executeQuery();

			if (!lResultSetACQDet.next()) {
				throw new ServletException("Unknown message id or mid code");
			}
			else {
				// If FILENAME is SQL NULL, getString returns null and the name becomes "null.csv".
				lFileName = lResultSetACQDet.getString("FILENAME") + ".csv";
				lDetailsTable = lResultSetACQDet.getString("details_table");

			}

			lResultSetACQDet.close();
			lPreparedStatementACQDet.close();

			// The translation table is loaded before any output, so a failing query produces an
			// exception rather than a partly written file.
			Map<String, String> lTransTable = this.getTranslationTable(lConnArch);
			String lKey = null;

			// The headers are set before the output stream is fetched and written, while the
			// response is not yet committed.
			response.setContentType("text/csv; name=" + lFileName);
			response.addHeader("Content-Disposition", "attachment;filename=" + lFileName);
			OutputStream lOut = response.getOutputStream();
			// The header has twelve quoted columns, each followed by ';'. The CRLF that ends each
			// line is written bare.
			this.write(lOut, "Transaction date", true, true);
			this.write(lOut, "Clearing date", true, true);
			this.write(lOut, "Retrieval ref no", true, true);
			this.write(lOut, "Amount", true, true);
			this.write(lOut, "Amount currency", true, true);
			this.write(lOut, "Settle currency", true, true);
			this.write(lOut, "Card billing currency", true, true);
			this.write(lOut, "Transaction type", true, true);
			this.write(lOut, "DB/CR", true, true);
			this.write(lOut, "Card number", true, true);
			this.write(lOut, "Terminal id", true, true);
			this.write(lOut, "Name location", true, true);
			this.write(lOut, "\r\n", false, false);

			SqlBuilder lTrxStmt = new SqlBuilder();
			ResultSet lResultTrx = null;
			// details_table holds the name of the table containing the transactions
			lTrxStmt.append("SELECT * FROM " + lDetailsTable + " p WHERE p.acq_msg_id=? order by p.retrieval_ref_no;");
			// The table name comes from the details_table value read above and is joined into the
			// SQL text. Only acq_msg_id is bound as a parameter.
			lPreparedStatementTrx = lTrxStmt.createPreparedStatement(lConnArch);
			lPreparedStatementTrx.setInt(1, lMsgAcqId);
			lResultTrx = lPreparedStatementTrx.executeQuery();

			// Each row writes its columns in the same order as the header. The reference number
			// and the amount are the only unquoted fields.
			while (lResultTrx.next()) {

				this.write(lOut, lDateFormat.format(lResultTrx.getDate("TRX_DATE")), true, true);
				this.write(lOut, lDateFormat.format(lResultTrx.getDate("MSG_DATE")), true, true);
				this.write(lOut, lNumFormat.format(lResultTrx.getLong("RETRIEVAL_REF_NO")), false, true);
				this.write(lOut, lCurFormat.format(lResultTrx.getDouble("TRAN_AMT")), false, true);
				this.write(lOut, lResultTrx.getString("TRX_CCY"), true, true);
				this.write(lOut, lResultTrx.getString("SETT_CCY"), true, true);
				this.write(lOut, lResultTrx.getString("CARD_BILLING_CCY"), true, true);

				// The translation key joins direction, PROC_CODE, FUNC_CODE, MTI and REVERSALFLAG
				// with '_'. A null column or the text "null" becomes empty. For example, trxCR,
				// 00, null, 1240, N gives CR_00__1240_N. Any TRX_TYPE other than trxCR, null
				// included, counts as DB.
				lKey = lResultTrx.getString("TRX_TYPE") != null && lResultTrx.getString("TRX_TYPE").equals("trxCR") ? "CR" : "DB";

				lKey = lKey + "_";
				lKey = lKey + (lResultTrx.getString("PROC_CODE") != null && !lResultTrx.getString("PROC_CODE").equals("null") ? lResultTrx.getString("PROC_CODE") : "");

				lKey = lKey + "_";
				lKey = lKey + (lResultTrx.getString("FUNC_CODE") != null && !lResultTrx.getString("FUNC_CODE").equals("null") ? lResultTrx.getString("FUNC_CODE") : "");
				lKey = lKey + "_";
				lKey = lKey + (lResultTrx.getString("MTI") != null && !lResultTrx.getString("MTI").equals("null") ? lResultTrx.getString("MTI") : "");
				lKey = lKey + "_";
				lKey = lKey + (lResultTrx.getString("REVERSALFLAG") != null && !lResultTrx.getString("REVERSALFLAG").equals("null") ? lResultTrx.getString("REVERSALFLAG")
						: "");
				// A key with no entry in the map yields null, which write emits as the quoted text
				// "null".
				this.write(lOut, lTransTable.get(lKey), true, true);

				// The DB/CR column applies the same rule as the first part of the key: only trxCR
				// gives CR.
				this.write(lOut, "trxCR".equals(lResultTrx.getString("TRX_TYPE")) ? "CR" : "DB", true, true);
				this.write(lOut, lResultTrx.getString("ACCOUNTNUMBER"), true, true);
				this.write(lOut, lResultTrx.getString("CARD_ACC_TERM_ID"), true, true);
				this.write(lOut, lResultTrx.getString("CARD_ACC_NAME_LOCATION"), true, true);
				this.write(lOut, "\r\n", false, false);

			}
			lResultTrx.close();
			lPreparedStatementTrx.close();

		}
		catch (Exception e) {
			// Every failure, including I/O errors while streaming and the ServletExceptions thrown
			// above, reaches the container wrapped in a new ServletException.
			throw new ServletException(e);
		}
		finally {
			// Closing a statement closes its result set; one closed already is left as it is.
			try {
				if (lPreparedStatementACQDet != null) {
					lPreparedStatementACQDet.close();
				}
				if (lPreparedStatementTrx != null) {
					lPreparedStatementTrx.close();
				}
			}
			catch (SQLException e) {
				MIDTransactionExport.log4j.warn("Closing the statements failed", e);
			}
			// lConnArch is only non-null after borrowConnection succeeded, so lArchPool is set
			// whenever the connection is returned.
			if (lConnArch != null) {
				lArchPool.returnConnection(lConnArch);
			}
		}

	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// POST requests are served exactly like GET, with the same parameter and session checks.
		this.doGet(request, response);
	}

	/**
	 * Every field, the last one too, is followed by ';'. Quoted values have each '"' doubled, a
	 * null text is written as "null", and bytes use the platform default charset.
	 */
	private void write(OutputStream pOut, String pText, boolean pQuote, boolean pSepp) throws IOException {

		if (pQuote) {
			// Double quotes are escaped by doubling them, so a"b is written as "a""b"; with its
			// trailing separator.
			pText = "\"" + String.valueOf(pText).replace("\"", "\"\"") + "\"";
		}
		if (pSepp) {
			pText += ";";
		}
		pOut.write(pText.getBytes());
	}

	/**
	 * Throws if the query fails. A later row with the same TRX_KEY replaces an earlier one.
	 */
	private Map<String, String> getTranslationTable(Connection pConn) throws SQLException {
		// The map is rebuilt on every call, so each export sees the current contents of
		// PP_TRX_TYPE.
		Map<String, String> lTransMap = new HashMap<String, String>();
		SqlBuilder lTrxStmt = new SqlBuilder();
		PreparedStatement lPreparedStatementTrx = null;
		ResultSet lResultTrx = null;
		try {
			lTrxStmt.append("SELECT TRX_KEY,TRX_VALUE FROM PP_TRX_TYPE;");
			lPreparedStatementTrx = lTrxStmt.createPreparedStatement(pConn);
			lResultTrx = lPreparedStatementTrx.executeQuery();

			while (lResultTrx.next()) {
				lTransMap.put(lResultTrx.getString("TRX_KEY"), lResultTrx.getString("TRX_VALUE"));
			}
			lResultTrx.close();
			lPreparedStatementTrx.close();
			return lTransMap;
		}
		finally {
			// This also runs after the normal close above. On that path the statement is already
			// closed, and closing it again has no effect under JDBC.
			if (lPreparedStatementTrx != null) {
				lPreparedStatementTrx.close();
			}
		}
	}

}
