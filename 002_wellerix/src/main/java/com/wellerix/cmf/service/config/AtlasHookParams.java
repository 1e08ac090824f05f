package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.google.common.collect.Sets;

import java.util.Locale;

/**
 * Parameters of the services whose Atlas hook reports metadata changes to Atlas: the kind of
 * hook, and the safety valve of the hook's atlas-application.properties.
 */
public final class AtlasHookParams {

  public static final String ATLAS_APPLICATION_PROPERTIES = "atlas-application.properties";

  private AtlasHookParams() {
  }

  /** The services with an Atlas hook, named in lower case in Atlas properties. */
  public enum HookType {
    HIVE,
    HBASE,
    IMPALA;

    /** The lower case name, as in atlas.hook.&lt;type&gt;.* properties. */
    @Override
    public String toString() {
      return name().toLowerCase(Locale.ROOT);
    }
  }

  /** The safety valve of atlas-application.properties of the service's hook. */
  public static ParamSpec<String> makeAtlasApplicationPropertiesSafetyValve(
      String humanizedServiceName, HookType hookType) {
    return CommonParamSpecs.serviceSafetyValve(humanizedServiceName,
        hookType + "_atlas_application_properties_safety_valve", ATLAS_APPLICATION_PROPERTIES,
        null, Sets.newHashSet(Constants.SERVICE_VERSIONS_SINCE_CDH7_0_0));
  }
}
