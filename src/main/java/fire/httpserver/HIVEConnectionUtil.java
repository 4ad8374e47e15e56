package fire.httpserver;

import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.security.auth.Subject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility Class to obtain a HIVE Connection
 * 
 */
public class HIVEConnectionUtil {

	private static final Logger logger = LoggerFactory.getLogger(HIVEConnectionUtil.class);

	/**
	 * Gets a hive JDBC connection in a Kerberized Environment
	 * 
	 * @param signedOnUserSubject
	 *            - Signed On userSubject object
	 * @param configurationService
	 *            - provides the hive JDBC driver and database URL
	 * @param USER
	 *            - Database user
	 * @param PASS
	 *            - Database password
	 * 
	 */
	public static Connection getConnectionKerberos(Subject signedOnUserSubject,final ConfigurationService configurationService,final String USER, final String PASS ) throws Exception {

		// Any exception from doAs, including one wrapping a failure inside run, goes to
		// handleNestedException, which rethrows it.
		try {
			// The driver load and connect run under the given Subject, so the JDBC driver can use
			// that Subject's Kerberos credentials.
			Connection conn = (Connection) Subject.doAs(signedOnUserSubject, new PrivilegedExceptionAction<Object>() {

				public Object run() throws Exception {

					Connection con = null;
					try {
						Class.forName(configurationService.hive_JDBC_DRIVER);
						con = DriverManager.getConnection(configurationService.hive_JDBC_DB_URL, USER, PASS);
					} catch (SQLException e) {
						logger.error(e.getMessage(), e);
						throw e;
					} catch (ClassNotFoundException e) {
						logger.error(e.getMessage(), e);
						throw e;
					}
					return con;

				}
			});
			return conn;
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return null;

	}

	/**
	 * Gets a hive JDBC connection in a UNKerberized(UnSecured) Environment
	 * 
	 * @param JDBC_DRIVER
	 *            - JDBC driver class name
	 * @param JDBC_DB_URL
	 *            - Database URL
	 * @param user
	 *            - Database user
	 * @param password
	 *            - Database password
	 */
	public static Connection getConnectionNonKerberos(String JDBC_DRIVER, String JDBC_DB_URL, String user, String password) throws Exception {

		Connection con = null;
		// Loading the driver class first lets drivers that register themselves on class load be
		// found by DriverManager; a bad name throws ClassNotFoundException to the caller.
		Class.forName(JDBC_DRIVER);
		con = DriverManager.getConnection(JDBC_DB_URL, user, password);
		return con;

	}

}
