package com.wellerix.server.web.cmf.conn;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.HadoopSSLParams;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;

/**
 * This class adds logic to the parent-class (ConfigExtractorForConnectionStringGenerator) so that relevant values
 * required for Connection String Generation, such as Kerberos service prinicpal, daemon port, SSL details, etc.
 * from a Impala service are obtained via a combination of config values from the service and
 * its role config-groups.
 */
class ImpalaConfigExtractor extends ConfigExtractorForConnectionStringGenerator {
  ImpalaConfigExtractor(DbService service, DbService dfsService) {
    final String roleType = ImpalaServiceHandler.RoleNames.IMPALAD.name();
    final DbRoleConfigGroup group = getBiggestGroup(service, roleType);

    loadBalancerAndPort = extract(group, ImpalaParams.IMPALAD_LOAD_BALANCER);
    // Uses the first coordinator, not simply the first host, so that executor-only daemons are not
    // offered as endpoints.
    daemonHost = getFirstImpaladCoordinator(group);
    daemonPort = extract(group, ImpalaParams.IMPALAD_HS2_PORT);
    beeswaxPort = extract(group, ImpalaParams.IMPALAD_BEESWAX_PORT);
    kerberosServicePrincipal = extract(service, ImpalaParams.IMPALA_KERBEROS_PRINC);

    // Get the SSL truststore file location from HDFS configuration
    if (dfsService == null) {
      // Without an HDFS service, no JKS truststore is known; the Impala notes then suggest a
      // placeholder path when SSL is on.
      sslTruststoreFile = "";
    } else {
      sslTruststoreFile = extract(dfsService, HadoopSSLParams.HDFS_SSL_CLIENT_TRUSTSTORE_LOCATION);
    }
    sslTruststorePEM = extract(service, ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_CA_CERTS);
    // A missing CA cert setting is normalised to "" so the later blank checks and notes text see
    // no null.
    if (sslTruststorePEM == null) {
      sslTruststorePEM = "";
    }
    usingSSL = extract(service, ImpalaParams.IMPALA_CLIENT_SERVICES_SSL_ENABLED);
    usingLDAP = extract(service, ImpalaParams.IMPALA_ENABLE_LDAP_AUTH);
  }
}
