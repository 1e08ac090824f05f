/*
 * Holds string constants naming third-party service types, their lowercase component names and
 * their role types. It also holds typed ParamSpecId keys for looking up parameters of those
 * services by template name.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;

/**
 * Service Type constants for third party CSDs
 */
public class ThirdPartyCsdServiceTypes {

  /**
   * Service types
   */
  public static final String CDSW = "CDSW";
  public static final String SPARK2_ON_YARN = "SPARK2_ON_YARN";
  public static final String NIFI = "NIFI";
  public static final String NIFICA = "NIFICA";
  /**
   * Component names are lowercase and kept separate from the uppercase service type names above.
   */
  public static final String COMPONENT_SPARK2 = "spark2";
  public static final String COMPONENT_CDSW = "cdsw";
  public static final String SPECTRUMSCALE = "SPECTRUMSCALE";

  /**
   * Derived from the constant: "SPARK2_ON_YARN".toLowerCase() + "_service" gives
   * "spark2_on_yarn_service".
   */
  public static final ParamSpecId<ServiceTypeParamSpec> SPARK2_ON_YARN_SERVICE_DEPENDENCY_TEMPLATE_NAME =
      ParamSpecId.of(SPARK2_ON_YARN.toLowerCase() + "_service");

  /**
   * Same derivation from a literal, giving "spark_on_yarn_service". SPARK_ON_YARN is not one of
   * the constants above, so it is spelled out here.
   */
  public static final ParamSpecId<ServiceTypeParamSpec> SPARK_ON_YARN_SERVICE_DEPENDENCY_TEMPLATE_NAME =
      ParamSpecId.of("SPARK_ON_YARN".toLowerCase() + "_service");

  /**
   * The type parameter fixes which ParamSpec subclass the key resolves to, while the string is the
   * raw template name used for lookup.
   */
  public static final ParamSpecId<PathParamSpec> SPARK2_ON_YARN_EVENT_LOG =
      ParamSpecId.of("spark_history_log_dir");

  public static final ParamSpecId<PortNumberParamSpec> SPARK2_ON_YARN_HISTORY_PORT =
      ParamSpecId.of("history_server_web_port");

  public static final ParamSpecId<PortNumberParamSpec> SPARK2_ON_YARN_SSL_PORT =
      ParamSpecId.of("ssl_server_port");

  public static final ParamSpecId<NumericParamSpec> SPARK2_CLIENT_CONFIG_PRIORITY =
      ParamSpecId.of("client_config_priority");

  /**
   * The dotted name is used as-is as the template name.
   */
  public static final ParamSpecId<BooleanParamSpec> NIFI_KERBEROS_ENABLED =
      ParamSpecId.of("kerberos.auth.enabled");

  /**
   * Role types
   */
  public static class RoleTypes {
    public static final String GATEWAY = "GATEWAY";
    public static final String CDSW_APPLICATION = "CDSW_APPLICATION";
    public static final String CDSW_DOCKER = "CDSW_DOCKER";
    public static final String CDSW_MASTER = "CDSW_MASTER";
    public static final String CDSW_WORKER = "CDSW_WORKER";
    public static final String SPARK2_YARN_HISTORY_SERVER = "SPARK2_YARN_HISTORY_SERVER";
  }

}
