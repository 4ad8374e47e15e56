/*
 * Reads sample rows and the inferred schema of a JDBC table for a user. Both public methods run
 * the work directly when the service is not on a cluster. On a cluster, they run it inside
 * UserGroupInformation.doAs, using a non-Kerberos identity for userName unless Kerberos is
 * enabled, in which case a Kerberos identity is used. Failures inside doAs go to
 * NestedExceptionUtil.handleNestedException. Each Common helper builds a JobContext from the
 * configuration and delegates to FetchSampleData or InferSchema with the name "db.table".
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class JDBCSchemaUtil {

	public static int NUM_TAKE_ROWS = 20;

	public static SampleData getJDBCSampleData(
			final ConfigurationService configurationService, final String url,
			final String user, final String password, final String db,
			final String table, final String driver, final String userName)
			throws Exception {
		if (!configurationService.app_runOnCluster) {
			return getJDBCSampleDataCommon(configurationService, url, user,
					password, db, table, driver, userName);
		}

		if (!configurationService.kerberos_enabled) {
			try {
				// doAs runs the fetch with this user's identity, so Hadoop-side access during the
				// fetch is made as userName.
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData = ugi
						.doAs(new PrivilegedExceptionAction<SampleData>() {

							@Override
							public SampleData run() throws Exception {
								return getJDBCSampleDataCommon(configurationService,
										url, user, password, db, table, driver,
										userName);
							}
						});
				return sampleData;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// This empty SampleData is returned only if the doAs below fails and handleNestedException
		// returns without throwing.
		SampleData sampleData = new SampleData();

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(
					configurationService, true, userName);

			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {

				@Override
				public SampleData run() throws Exception {
					return getJDBCSampleDataCommon(configurationService, url,
							user, password, db, table, driver, userName);
				}
			});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return sampleData;
	}

	private static SampleData getJDBCSampleDataCommon(
			ConfigurationService configurationService, String url, String user,
			String password, String db, String table, String driver,
			String userName) {
		//build a job context from the configuration
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		// A job context is created from the configuration on every call, using the same cluster
		// flag, home directory, SQL context setting and app variables as the schema path.
		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context, 
				configurationService.app_vars);

		// The database and table are joined with a dot and no quoting. For example, "sales" and
		// "orders" give "sales.orders", and a null database gives "null.orders".
		String dbtable = db + "." + table;
		SampleData sampleData = FetchSampleData.getJDBCSampleData(jobContext,
				url, user, password, dbtable, driver);
		return sampleData;
	}

	public static FireSchema getJDBCSchema(
			final ConfigurationService configurationService, final String url,
			final String user, final String password, final String db,
			final String table, final String driver, final String userName)
			throws Exception {
		// The table name is built once, before branching, so all three execution paths use the
		// same value. It is declared final so the anonymous actions can capture it.
		final String dbtable = db + "." + table;

		if (!configurationService.app_runOnCluster) {
			return getJDBCSchemaCommon(configurationService, url, user,
					password, dbtable, driver);
		}

		if (!configurationService.kerberos_enabled) {
			try {
				UserGroupInformation ugi = UserUtil
						.getUserGroupInfoNonKerberos(userName);
				FireSchema schema = ugi
						.doAs(new PrivilegedExceptionAction<FireSchema>() {

							@Override
							public FireSchema run() throws Exception {
								return getJDBCSchemaCommon(configurationService,
										url, user, password, dbtable, driver);
							}
						});
				return schema;
			} catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// This empty schema is returned only if the doAs below fails and handleNestedException
		// returns without throwing.
		FireSchema schema = new FireSchema();

		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(
					configurationService, true, userName);
			schema = ugi
					.doAs(new PrivilegedExceptionAction<FireSchema>() {

						@Override
						public FireSchema run() throws Exception {
							return getJDBCSchemaCommon(configurationService,
									url, user, password, dbtable, driver);
						}
					});
		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}

		return schema;
	}

	private static FireSchema getJDBCSchemaCommon(
			ConfigurationService configurationService, String url, String user,
			String password, String dbtable, String driver) {
		//build a job context from the configuration
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(
				configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir,
				configurationService.spark_sql_context, 
				configurationService.app_vars);

		// Schema inference receives the already-joined "db.table" name, unlike the sample path,
		// which joins the names inside its helper.
		FireSchema schema = InferSchema.getJDBCSchema(jobContext, url, user,
				password, dbtable, driver);
		return schema;
	}
}
