package com.wellerix.server.web.cmf.conn;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.AutoTLSPathParamSpecEvaluator;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;

/**
 * This class adds logic to the parent-class (ConfigExtractorForConnectionStringGenerator) so that relevant values
 * required for Connection String Generation, such as Kerberos service prinicpal, daemon port, SSL details, etc.
 * from a Hive service are obtained via a combination of config values from the service and
 * its role config-groups.
 */
class HiveConfigExtractor extends ConfigExtractorForConnectionStringGenerator {
  /**
   * Hive values come from the largest HIVESERVER2 group; a service with no such group gives a null
   * group, which then fails in extract.
   */
  HiveConfigExtractor(DbService service, DbService dfsService) {
    final String roleType = HiveServiceHandler.RoleNames.HIVESERVER2.name();
    final DbRoleConfigGroup group = getBiggestGroup(service, roleType);

    loadBalancerAndPort = extract(group, HiveParams.HS2_LOAD_BALANCER);
    daemonHost = getFirstHostname(group);
    daemonPort = extract(group, HiveParams.HS2_PORT);
    kerberosServicePrincipal = extract(service, HiveParams.HIVE_KERBEROS_PRINC);
    // The extracted path may be replaced by the Auto-TLS override for HS2_TRUSTSTORE_FILE.
    sslTruststoreFile = AutoTLSPathParamSpecEvaluator.getOverriddenPath(HiveParams.HS2_TRUSTSTORE_FILE,
            extract(service, HiveParams.HS2_TRUSTSTORE_FILE));
    // Hive has no PEM file; "" keeps isNotBlank checks and the notes text free of null.
    sslTruststorePEM = "";
    usingSSL = extract(service, HiveParams.HS2_ENABLE_SSL);
    usingLDAP = extract(service, HiveParams.HS2_ENABLE_LDAP_AUTH);
  }
}
