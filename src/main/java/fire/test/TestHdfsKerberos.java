/*
 * Command-line check that lists an HDFS path under Kerberos. Seven positional arguments fill a
 * ConfigurationService's KDC, realm, Hadoop conf dir, principal and keytab fields. The values are
 * echoed, then HdfsUtilKerberos.listEntriesInHdfsPath lists the path for the given user and each
 * entry's name is printed.
 */
package fire.test;

import fire.httpserver.ConfigurationService;
import fire.httpserver.HdfsItem;
import fire.httpserver.HdfsUtilKerberos;

public class TestHdfsKerberos {

	public static void main(String[] args) throws Exception {


		// With fewer than seven arguments it prints usage and exits. Arguments past the seventh
		// are ignored.
		if(args.length<7)
		{
			System.out.println("Usage : path userName kdc realm hadoopConfDir principal keytab");
			System.out.println("Usage : /user john kdc realm /etc/hadoop/conf aaa@example.com /home/fire/xyz.keytab");
			return;
		}

		ConfigurationService configurationService = new ConfigurationService();

		String path = args[0];
		String userName = args[1];

		String kdc = args[2];
		configurationService.kerberos_KERBEROS_KDC = kdc;

		String realm = args[3];
		configurationService.kerberos_KERBEROS_REALM = realm;

		String hadoopConfDir = args[4];
		configurationService.hadoop_HADOOP_CONF_DIR = hadoopConfDir;

		String principal = args[5];
		configurationService.kerberos_principal = principal;

		String keytab = args[6];
		configurationService.kerberos_keytab = keytab;

		System.out.println("Path : "+path);
		System.out.println("UserName : "+userName);
		System.out.println("KDC : "+kdc);
		System.out.println("REALM : "+realm);
		System.out.println("Hadoop Conf Dir : "+hadoopConfDir);
		System.out.println("Principal : "+principal);
		System.out.println("Keytab : "+keytab);

		System.out.println("Listing HDFS Files/Directores in : "+path);

		// The listing depends on the Kerberos settings placed on configurationService above.
		Iterable<HdfsItem> arrayList = HdfsUtilKerberos.listEntriesInHdfsPath(configurationService, path, userName);
		for (HdfsItem hdfsItem : arrayList) {
			System.out.println(hdfsItem.getName());
		}
	}
}
