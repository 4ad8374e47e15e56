/*
 * Builds Hadoop user identities for work done on behalf of an application user: a plain remote
 * user when Kerberos is off, or a keytab login, optionally wrapped as a proxy for that user, when
 * it is on.
 */
package fire.httpserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.SecurityUtil;
import org.apache.hadoop.security.UserGroupInformation;

public class UserUtil {

    public static UserGroupInformation getUserGroupInfoNonKerberos(String userName) {
        return UserGroupInformation.createRemoteUser(userName);
    }

    public static UserGroupInformation getUserGroupInfoKerberos(ConfigurationService configurationService,
                                                                boolean createProxyUser, String userName) throws IOException {
        // These system properties and the static UserGroupInformation configuration apply to the
        // whole JVM, so each call resets the Kerberos settings used by every later login in the
        // process.
        System.setProperty("java.security.krb5.kdc", configurationService.kerberos_KERBEROS_KDC);
        System.setProperty("java.security.krb5.realm", configurationService.kerberos_KERBEROS_REALM);

        Configuration configuration = HadoopConfUtil.createConfiguration(true, configurationService.hadoop_HADOOP_CONF_DIR);
        SecurityUtil.setAuthenticationMethod(UserGroupInformation.AuthenticationMethod.KERBEROS, configuration);
        UserGroupInformation.setConfiguration(configuration);
        System.out.println("Logging in user from keytab");
        UserGroupInformation ugi = UserGroupInformation.loginUserFromKeytabAndReturnUGI(
                configurationService.kerberos_principal,
                configurationService.kerberos_keytab);
        System.out.println("Successfully logged in user from keytab");

        // SparkContextGateway passes false here and creates the proxy itself, after it has run the
        // Hive fetch as the keytab principal.
        if(createProxyUser) {
            ugi = UserGroupInformation.createProxyUser(userName, ugi);
        }
        return ugi;
    }
}
