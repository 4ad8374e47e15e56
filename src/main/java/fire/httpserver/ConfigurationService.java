/*
 * Holds application settings as public, mutable fields with defaults, grouped by prefix: app,
 * spark, hdfs/hadoop/hive, kerberos, databricks and ldap. The schema helpers read app_runOnCluster
 * and kerberos_enabled to decide how to run a read. kerberos_keytab and kerberos_principal go into
 * Spark system properties. hdfs_homeDir, spark_sql_context and app_vars go into each JobContext
 * they build.
 */
package fire.httpserver;

public class ConfigurationService {
	private static String APP_SPARKSUBMITJAR = "/user/centos/fire-3.1.0/fire-core-lib/fire-core-3.1.0-jar-with-dependencies.jar";
	/**
	 * With the default of false, schema reads run directly with no impersonation.
	 */
	public boolean app_runOnCluster = false;
	public boolean app_impersonateUsers = true;
	public String	app_postMessageURL = "http://localhost:8080/messageFromSparkJob";
	public String	app_sparkSubmitJar = APP_SPARKSUBMITJAR;
	public String 	app_nodesDir = "nodes";
	public boolean  app_allowExecutionInEditor = true;
	public String	app_workflowFilesDir = "/tmp/fire/workflows";
	public String 	app_vars    = "";
	
	public String	spark_master = "yarn";
	public String	spark_deployMode = "client";
	public String	spark_executorMemory = "1G";
	public String	spark_numExecutors   = "";
	public String	spark_executorCores  = "";
	/**
	 * Passed as the SQL context name whenever a JobContext is built from this configuration.
	 */
	public String	spark_sql_context    = "HiveContext";
	public String	spark_submit		 = "spark-submit";
	
	public String 	hdfs_namenodeURI	= "hdfs://localhost:8020";
	public String	hdfs_homeDir		= "/user";
	public String	hadoop_HADOOP_CONF_DIR = "/etc/hadoop/conf";
	public String	hive_JDBC_DRIVER	= "org.apache.hive.jdbc.HiveDriver";	
	public String	hive_JDBC_DB_URL	= "jdbc:hive2://localhost:10000";	

	/**
	 * Decides whether cluster reads take the Kerberos doAs route or the non-Kerberos one.
	 */
	public boolean	kerberos_enabled	= false;
	public String   kerberos_keytab		= "";
	public String   kerberos_principal  = "";
	public String   kerberos_KERBEROS_REALM = "";
	public String   kerberos_KERBEROS_KDC	= "";
	public String   kerberos_hiveServer2Principal = "";
	
	public boolean  databricks_enabled	= false;
	
	public String   ldap_Order				= "DB";
	public String   ldap_URL				="ldap://localhost:10389";
	public String   ldap_base				= "dc=example,dc=com";
	public String   ldap_userDn				= "uid=binduser,ou=bindusers,dc=example,dc=com";
	public String   ldap_password			= "<LDAP_PASSWORD>";
	public String   ldap_userSearchBase		= "ou=sparkflow";
	public String   ldap_userSearchFilter  	= "(uid={0})";
	public String   ldap_groupSearchBase    = "ou=groups";
	public String   ldap_groupSearchFilter  = "member={0}";
	
}
