/*
 * Command-line check that opens a Hive JDBC connection with Kerberos. Five arguments are echoed:
 * user, principal, JDBC URL, driver class and proxy flag. getHiveConnection then loads the driver
 * class and connects through DriverManager with a URL that carries the principal and, in proxy
 * mode, the proxied user. Any failure is logged and yields a null connection.
 */
package fire.test;

import java.sql.Connection;
import java.sql.DriverManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestHiveKerberos {

	private static final Logger logger = LoggerFactory.getLogger(TestHiveKerberos.class);

	public static void main(String[] args)  {

		// With fewer than five arguments it prints help and exits.
		if(args.length<5)
		{
			help();
			return;
		}

		String userName = args[0];
		String kerberosPrincipal = args[1];
		String jdbcUrl = args[2];
		String jdbcDriverClass = args[3];
		String isProxy = args[4];


		System.out.println("userName : "+userName);
		System.out.println("kerberosPrincipal : "+kerberosPrincipal);
		System.out.println("jdbcUrl : "+jdbcUrl);
		System.out.println("jdbcDriverClass : "+jdbcDriverClass);
		System.out.println("isProxy : "+isProxy);

		// main always passes isKerberosEnable as true, so only the principal-based branch runs
		// from here.
		Connection connection = getHiveConnection(userName, jdbcUrl, jdbcDriverClass, kerberosPrincipal, true, isProxy);
		// The assert is checked only when the JVM runs with assertions enabled (-ea). Otherwise a
		// null connection ends the program quietly.
		assert (connection != null) : "Connection connected.";

	}

	private static void help()
	{
		System.out.println("Provides following input : <username> <kerberosPrincipal> <jdbcUrl> <jdbcDriverClass> <isProxy>");
		System.out.println("Provides following input : sshuser kerberosPrincipal jdbc:hive2://server.example:10000/default org.apache.hive.jdbc.HiveDriver false");

	}


	/**
	 * Provides HiveClient connection
	 */
	private static Connection getHiveConnection(String userName, String jdbcUrl, String jdbcDriverClass,
												String kerberosPrincipal, boolean isKerberosEnable, String isProxy) {

		logger.info("== getHiveConnection called...");

		Connection connection = null;
		try {
			Class.forName(jdbcDriverClass);

			String uri = null;

			if (!isKerberosEnable) {
				connection = DriverManager.getConnection(jdbcUrl, "centos", "");
			} else {
				if (isProxy.equals("true")) {
					uri = jdbcUrl + ";principal=" + kerberosPrincipal + ";hive.server2.proxy.user=" + userName;
				} else {
					uri = jdbcUrl + ";principal=" + kerberosPrincipal;
				}

				System.out.println("Hive uri for connection :" + uri);
				connection = DriverManager.getConnection(uri);
			}

			if (connection != null) {
				logger.info("Connection Created");
			} else {
				logger.info("Couldn't connect with hive with uri: {}", uri);
				new Exception("Unable to connect to HIVE with JDBC");
			}
		} catch (Exception ex) {
			// Any exception, including a missing driver class, is logged and printed, and the
			// method then returns whatever connection was set, which is null on failure.
			logger.error(ex.getMessage(), ex);
			ex.printStackTrace();
		}

		return connection;
	}
}
