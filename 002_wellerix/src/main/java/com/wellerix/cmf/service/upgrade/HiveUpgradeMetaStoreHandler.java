/*
 * Runs the Hive metastore database upgrade for a Hive service at whatever release the constructor
 * receives. For the upgrade it names commands: the metastore upgrade afterwards (plus warehouse
 * directories and the sys DB on newer versions), and a metastore validation once every upgrade is
 * done. After the version change it reads the JDBC URL from the metastore role's hive-site safety
 * valve. It then decides from that URL and the database type whether SSL is in use, and if so
 * turns on the service's metastore database SSL setting.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleCommandServiceWrapper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigEvaluatorHelpers;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.DatabaseParamSpecs;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveMetastoreServerCommands;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Upgrades the Hive metastore DB
 */
public class HiveUpgradeMetaStoreHandler extends AbstractUpgradeHandler {

  private static final Logger LOG = LoggerFactory.getLogger(HiveUpgradeMetaStoreHandler.class);
  /**
   * Property name looked up in the safety valve XML; its value is taken as the metastore JDBC URL.
   */
  public static final String JAVAX_JDO_OPTION_CONNECTION_URL = "javax.jdo.option.ConnectionURL";

  /**
   * Supplied by the caller and returned as this handler's registered version, so the release is
   * fixed at construction rather than by an annotation.
   */
  private final Release registeredVersion;
  private ServiceDataProvider sdp;

  public HiveUpgradeMetaStoreHandler(Release registeredVersion, ServiceDataProvider sdp) {
    super("HIVE");
    this.registeredVersion = registeredVersion;
    this.sdp = sdp;
  }

  @Override
  protected boolean hasSingleDbToBackup() {
    return true;
  }

  @Override
  public Release getRegisteredVersion() {
    return registeredVersion;
  }

  // Versions that support the sys DB also get the warehouse dirs and the sys DB created
  // after the metastore upgrade.
  @Override
  public List<String> getPostUpgradeCommandNames(CmfEntityManager em, DbService service,
          boolean isServiceUpgradeRolling) {
    // A rolling upgrade gets no post-upgrade commands at all, so neither the metastore upgrade nor
    // the sys DB steps are listed.
    if (isServiceUpgradeRolling) {
      return ImmutableList.of();
    }
    // Versions below the sys DB command's SINCE release get only the metastore upgrade; later ones
    // get four commands in this order, the two warehouse directory names not wrapped by
    // constructName.
    if (service.getServiceVersion().lessThan(HiveMetastoreServerCommands.HiveCreateSysDbCommand.SINCE)) {
      return ImmutableList.of(RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"));
    } else {
      return ImmutableList.of(RoleCommandServiceWrapper.constructName("HiveUpgradeMetastore"), 
              "CreateHiveWarehouseDir", 
              "CreateHiveWarehouseExternalDir", 
              RoleCommandServiceWrapper.constructName("HiveCreateSysDb"));
    }
  }

  // Run validate metastore tool on the metastore DB after all the upgrades are complete
  @Override
  public List<String> getPostUpgradePostValidationCommandNames(DbService service) {
    return ImmutableList.of(RoleCommandServiceWrapper.constructName("HiveValidateMetastore"));
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    try {
      // Uses the first HIVEMETASTORE role returned; next() throws if the service has no such role.
      DbRole role = service.getRolesWithType(HiveServiceHandler.RoleNames.HIVEMETASTORE.toString()).iterator().next();
      String hiveSiteFileContents=HiveParams.HIVE_METASTORE_SAFETY_VALVE.extract(role);
      // Only the safety valve is searched, so a URL configured anywhere else never switches SSL on
      // here.
      if(StringUtils.isNotEmpty(hiveSiteFileContents)) {
        LOG.debug("HIVE_METASTORE_SAFETY_VALVE is set");
        String jdbcUrl = null;
        List<EvaluatedConfig> evaluatedConfigs = ConfigEvaluatorHelpers.xmlStringToSafetyValveEvaluatedConfigs(hiveSiteFileContents);
        // Stops at the first entry with the connection URL name; if there is none, jdbcUrl stays
        // null and nothing is changed.
        for (EvaluatedConfig evaluatedConfig : evaluatedConfigs) {
          if(evaluatedConfig.getName().equals(JAVAX_JDO_OPTION_CONNECTION_URL)) {
            jdbcUrl=evaluatedConfig.getValue();
            break;
          }
        }
        LOG.info("JDBC url found in safety valve: "+jdbcUrl);
        if(!StringUtils.isEmpty(jdbcUrl)) {
          DatabaseParamSpecs.DBType dbType = HiveParams.HIVE_METASTORE_DATABASE_TYPE.extract(role);
          boolean enableSSL = isEnableSSL(jdbcUrl, dbType);
          // The setting is written only when SSL was detected; a URL without SSL leaves the
          // current value as it is.
          if(enableSSL) {
            // Finds the SSL param spec by id in the service handler's config spec and stores true
            // through the operations manager.
            ParamSpec<Boolean> hiveMetastoreDatabaseSSLEnable = sdp.getServiceHandlerRegistry().get(service).getConfigSpec().getParam(HiveParams.HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL.getId());
            sdp.getOperationsManager().setConfig(em, hiveMetastoreDatabaseSSLEnable, enableSSL, service, null, null, null, null);
            LOG.info("HIVE_METASTORE_DATABASE_ACCESS_ENABLE_SSL has been set to: "+enableSSL);
          }
        }
      }
    } catch (ParamParseException | ConfigGenException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * MySQL needs useSSL=true and PostgreSQL ssl=true in the query string, matched against
   * lower-case "true" only; Oracle needs the literal (PROTOCOL=tcps) in the URL; any other
   * database type yields false.
   */
  private boolean isEnableSSL(String jdbcUrl, DatabaseParamSpecs.DBType dbType) {
    boolean enableSSL = false;
    switch (dbType) {
      case MYSQL:
        Map<String, String> jdbcParams = getJdbcParams(jdbcUrl);
        enableSSL = "true".equals(jdbcParams.get("useSSL"));
        break;
      case POSTGRESQL:
        jdbcParams = getJdbcParams(jdbcUrl);
        enableSSL = "true".equals(jdbcParams.get("ssl"));
        break;
      case ORACLE:
        if(jdbcUrl.contains("(PROTOCOL=tcps)")) {
          enableSSL = true;
        }
        break;
    }
    LOG.info("enableSSL: "+enableSSL);
    return enableSSL;
  }

  private Map<String, String> getJdbcParams(String jdbcUrl) {
    Map<String, String> jdbcParams = Maps.newHashMap();
    String[] stringArray = jdbcUrl.split("\\?");
    if(!ArrayUtils.isEmpty(stringArray) && stringArray.length >= 2) {
      String[] props = stringArray[1].split("&");
      if (!ArrayUtils.isEmpty(props)) {
        for (String prop : props) {
          if (!StringUtils.isEmpty(prop)) {
            String[] entry = prop.split("=");
            if (!ArrayUtils.isEmpty(entry) && entry.length >= 2) {
              jdbcParams.put(entry[0], entry[1]);
            }
          }
        }
      }
    }
    return jdbcParams;
  }

}
