/*
 * Builds a ConfigRegistryEntry that says where a dynamic service keeps its database settings. It
 * matches each database parameter named in the bundle's service descriptor to the ParamSpec with
 * that template name in the handler's config spec. The entry is keyed by a config locator for the
 * service type and carries the descriptor's preferred colocation role.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.csd.CsdBundle;
import com.wellerix.csd.descriptors.DatabaseDescriptor;
import com.wellerix.server.web.cmf.dbsetup.ConfigRegistryEntry;
import com.google.common.base.Preconditions;

import java.util.Map;

/**
 * A factory that builds database configuration for dynamic services.
 */
public class DynamicDbConfigFactory {

  /**
   * Creates a new database configuration, or returns null if the service
   * descriptor declares no database.
   */
  public ConfigRegistryEntry createConfigRegistryEntry(CsdBundle bundle,
      DynamicServiceHandler handler) {
    // Both checks throw IllegalArgumentException before the descriptor is read, so callers must
    // pass a valid bundle that contains a service definition.
    Preconditions.checkArgument(bundle.isValidBundle());
    Preconditions.checkArgument(bundle.containsServiceDefinition());

    DatabaseDescriptor db = bundle.getServiceDescriptor().getDatabase();
    if (db == null) {
      return null;
    }

    // Lookups go by template name, so a name missing from the spec gives a null ParamSpec rather
    // than an error; port and JDBC URL override also stay null when the descriptor omits them.
    Map<String, ParamSpec<?>> paramsByName = handler.getConfigSpec().getParamsByTemplateName();

    ParamSpec<?> hostPs = paramsByName.get(db.getDbHostParameter().getName());
    ParamSpec<?> typePs = paramsByName.get(db.getDbTypeParameter().getName());
    ParamSpec<?> namePs = paramsByName.get(db.getDbNameParameter().getName());
    ParamSpec<?> userPs = paramsByName.get(db.getDbUserParameter().getName());
    ParamSpec<?> passPs = paramsByName.get(db.getDbPasswordParameter().getName());
    ParamSpec<?> portPs = null;
    if (db.getDbPortParameter() != null) {
      portPs = paramsByName.get(db.getDbPortParameter().getName());
    }
    ParamSpec<?> jdbcPs = null;
    if (db.getJdbcUrlOverrideParameter() != null) {
      jdbcPs = paramsByName.get(db.getJdbcUrlOverrideParameter().getName());
    }

    return new ConfigRegistryEntry(
        ConfigLocator.getConfigLocator(handler.getServiceType(), null),
        hostPs, portPs, typePs, namePs, userPs, passPs, jdbcPs,
        db.getPreferredColocationWithRole(),
        null);
  }
}
