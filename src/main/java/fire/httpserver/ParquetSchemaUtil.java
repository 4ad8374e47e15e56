/*
 * Fetches sample rows and infers the schema of a Parquet dataset at a given path, running the
 * Spark work either directly or under a Hadoop user identity. Each public entry point picks one of
 * three routes from the configuration. In local mode it calls the common helper directly. On a
 * cluster without Kerberos it impersonates userName through a non-Kerberos UserGroupInformation,
 * and on a Kerberos cluster it obtains a Kerberos one; these two routes run the same helper inside
 * ugi.doAs. Both helpers build a fresh JobContext from the same configuration fields before
 * handing off to the fire.schema readers.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class ParquetSchemaUtil {
	
	/**
	 * Row limit passed to the sample fetch; it is public and non-final, so any code that changes
	 * it alters the count used by every later call.
	 */
	public static int NUM_TAKE_ROWS = 20;
	
	public static SampleData getParquetSampleData(ConfigurationService configurationService, String path, String userName) throws Exception {

		// Local mode needs no user impersonation, so the helper runs under the current process
		// identity.
		if (configurationService.app_runOnCluster == false) {
			return getParquetSampleDataCommon(configurationService, path);
		}

		if (configurationService.kerberos_enabled == false) {
			// cluster, non kerberos

			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);

				SampleData sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
					public SampleData run() throws Exception {
						return ParquetSchemaUtil.getParquetSampleDataCommon(configurationService, path);
					}
				});

				return sampleData;

			} catch (Exception ex) {
				// If handleNestedException returns instead of throwing, control leaves this branch
				// and continues into the Kerberos route below.
				NestedExceptionUtil.handleNestedException(ex);
			}
		} 
		
		// kerberos
		SampleData sampleData = new SampleData();
		
		try {

			// The empty SampleData created above is what gets returned if doAs fails and the
			// exception handler returns normally.
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);

			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				public SampleData run() throws Exception {
					return ParquetSchemaUtil.getParquetSampleDataCommon(configurationService, path);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		
		return sampleData;
	}
	
	
	private static SampleData getParquetSampleDataCommon(ConfigurationService configurationService, String path) {

		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context,
				configurationService.app_vars);
		
		// The sample fetch is capped at NUM_TAKE_ROWS, which is 20 unless changed elsewhere.
		return FetchSampleData.getParquetSampleData(jobContext, path, NUM_TAKE_ROWS);
	}
	
	

	public static FireSchema getParquetSchema(ConfigurationService configurationService, String path, String userName) throws Exception {

		if (configurationService.app_runOnCluster == false) {
			return getParquetSchemaCommon(configurationService,  path);
		}

		if (configurationService.kerberos_enabled == false) {
			// cluster, non kerberos

			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				FireSchema schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
					public FireSchema run() throws Exception {
						return ParquetSchemaUtil.getParquetSchemaCommon(configurationService, path);
					}
				});

				return schema;

			} catch (Exception ex) {
				// As in the sample path, a normal return from the handler falls through to the
				// Kerberos route, whose empty FireSchema is returned if that also fails.
				NestedExceptionUtil.handleNestedException(ex);
			}
		} 
		
		// kerberos
		FireSchema schema = new FireSchema();
		
		try {

			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);

			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				public FireSchema run() throws Exception {
					return ParquetSchemaUtil.getParquetSchemaCommon(configurationService, path);
				}
			});

		} catch (Exception ex) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		
		return schema;
	}
	
	
	
	/**
	 * Public, unlike the sample helper, so callers can infer a schema without any impersonation
	 * step.
	 */
	public static FireSchema getParquetSchemaCommon(ConfigurationService configurationService, String path) {

		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);

		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster,
				configurationService.hdfs_homeDir, hadoopConfDir, configurationService.spark_sql_context,
				configurationService.app_vars);
		
		return InferSchema.getParquetSchema(jobContext, path);
	}
	
	
}
