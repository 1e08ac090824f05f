/*
 * Emits Kerberos principal properties for the role: one for each HDFS service that uses Kerberos
 * authentication and has major version 3, plus one default property every time. Every HDFS service
 * known to the current entity manager is examined, not only dependencies of this service. The
 * principal values come from the role handler's required-principals map.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.server.cmf.Authentication;
import com.wellerix.server.common.KerberosAuthentication;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Generates namenode principals for Reports Manager.
 */
public class HeadlampKerberosPrincsEvaluator extends AbstractConfigEvaluator {

  HeadlampKerberosPrincsEvaluator() {
    super(null, null);
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
      DbRole role, RoleHandler rh, Map<String, Object> configs, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    List<DbService> hdfsServices = cmfEM.findServicesByType("HDFS");
    List<EvaluatedConfig> evaluatedConfigs = Lists.newArrayList();

    // Principals are read once before the loop; a missing key gives a null value in the emitted
    // config.
    Map<String, String> principals = rh.getRequiredPrincipals(role, null);

    try {
      for (DbService hdfs : hdfsServices) {
        String auth =
            SecurityParams.SECURE_AUTHENTICATION.extractFromStringMap(hdfs.getServiceConfigsMap(),
                hdfs.getServiceVersion());

        // Both conditions must hold, so services with other authentication or another major
        // version get no per-service property.
        if (Authentication.AUTHENTICATION_TYPES.kerberos.name().equals(auth)
            && hdfs.getServiceVersion().major() == 3L) {
          String hdfsServiceName = hdfs.getName();
          // The per-service property name and the map key each append the HDFS service name, so
          // service "hdfs1" reads the key formed from the role principal constant plus "_hdfs1".
          String principalConfig = "cloudera.headlamp.kerberos.principal." + hdfsServiceName;
          String principalKey =
              KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL + "_" + hdfsServiceName;
          evaluatedConfigs.add(new EvaluatedConfig(principalConfig, principals.get(principalKey)));
        }
      }

      // Default principal config name, always emitted
      String cdh4PrincConfig = "cloudera.headlamp.kerberos.principal";
      evaluatedConfigs.add(new EvaluatedConfig(cdh4PrincConfig, principals
          .get(KerberosAuthentication.KERBEROS_ROLE_PRINCIPAL)));
    } catch (ParamParseException e) {
      // The original exception is not chained here; only this fixed message reaches the caller.
      throw new ConfigGenException("Unable to generate name node principals for Reports Manager");
    }

    return evaluatedConfigs;
  }
}
