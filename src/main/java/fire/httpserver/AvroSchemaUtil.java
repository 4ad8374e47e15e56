/*
 * Fetches sample rows or an inferred schema for an Avro path, and runs the read under the right
 * Hadoop identity. Each public method picks one of three routes. It calls directly when not
 * running on a cluster. On a cluster without Kerberos it runs doAs as a user from the non-Kerberos
 * lookup, and otherwise doAs as a Kerberos user. Every route ends in a Common method, which builds
 * a JobContext from the configuration and passes it to FetchSampleData or InferSchema. Exceptions
 * from the doAs routes go to NestedExceptionUtil.handleNestedException.
 */
package fire.httpserver;

import fire.context.JobContext;
import fire.schema.FetchSampleData;
import fire.schema.InferSchema;
import fire.schema.SampleData;
import fire.workflowengine.FireSchema;

import java.security.PrivilegedExceptionAction;

import org.apache.hadoop.security.UserGroupInformation;

public class AvroSchemaUtil {

	/**
	 * Row cap passed to FetchSampleData for each sample read. It is public and not final, so a
	 * change affects every later call in the process.
	 */
	public static int NUM_TAKE_ROWS = 20;
	
	public static SampleData getAvroSampleData(final ConfigurationService configurationService,final String path,final String userName) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return getAvroSampleDataCommon(configurationService, path);
		}
		// On a cluster without Kerberos, the read runs inside doAs, so file access happens as the
		// named user rather than the server's own identity.
		if (!configurationService.kerberos_enabled) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				SampleData sampleData =  ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
				  public SampleData run() throws Exception {
					return getAvroSampleDataCommon(configurationService, path);
				  }
				});
				return sampleData;
			}
			catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// Starts as an empty SampleData, so if handleNestedException returns instead of throwing,
		// the caller gets an empty sample, not null.
		SampleData sampleData = new SampleData();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			sampleData = ugi.doAs(new PrivilegedExceptionAction<SampleData>() {
			  public SampleData run() throws Exception {
				return getAvroSampleDataCommon(configurationService, path);
			  }
			});
		} catch ( Exception ex ) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return sampleData;
	}

	private static SampleData getAvroSampleDataCommon(final ConfigurationService configurationService,final String path) {
		
		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		// A new JobContext is built on every call from the cluster flag, HDFS home dir, Hadoop
		// conf dir, SQL context name and app vars.
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir,
						configurationService.spark_sql_context, configurationService.app_vars);
		
		return FetchSampleData.getAvroSampleData(jobContext, path, NUM_TAKE_ROWS);
	}
	
	public static FireSchema getAvroSchema(final ConfigurationService configurationService,final String path,final String userName) throws Exception {
		if (!configurationService.app_runOnCluster) {
			return getAvroSchemaCommon(configurationService, path);
		}
		if (!configurationService.kerberos_enabled) {
			try {
				UserGroupInformation ugi = UserUtil.getUserGroupInfoNonKerberos(userName);
				FireSchema schema =  ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
				  public FireSchema run() throws Exception {
					return getAvroSchemaCommon(configurationService, path);
				  }
				});
				return schema;
			}
			catch (Exception ex) {
				NestedExceptionUtil.handleNestedException(ex);
			}
		}
		// Starts as an empty FireSchema for the same reason as the sample path: a handled
		// exception yields an empty schema, not null.
		FireSchema schema = new FireSchema();
		try {
			UserGroupInformation ugi = UserUtil.getUserGroupInfoKerberos(configurationService, true, userName);
			schema = ugi.doAs(new PrivilegedExceptionAction<FireSchema>() {
			  public FireSchema run() throws Exception {
				return getAvroSchemaCommon(configurationService, path);
			  }
			});
		} catch ( Exception ex ) {
			NestedExceptionUtil.handleNestedException(ex);
		}
		return schema;
	}

	public static FireSchema getAvroSchemaCommon(final ConfigurationService configurationService,final String path) {

		String hadoopConfDir = HadoopConfUtil.getHadoopConfDir(configurationService);
		JobContext jobContext = ContextSingleton.createJobContext(configurationService.app_runOnCluster, configurationService.hdfs_homeDir, hadoopConfDir,
						configurationService.spark_sql_context, configurationService.app_vars);

		return InferSchema.getAvroSchema(jobContext, path);
	}
}
