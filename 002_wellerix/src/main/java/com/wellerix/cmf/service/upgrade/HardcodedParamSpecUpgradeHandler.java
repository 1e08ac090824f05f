/*
 * Base class for upgrade handlers that write one fixed value for one parameter into an existing
 * service. A subclass passes a ParamSpec, the value and a ConfigLocator. The locator decides
 * whether the value goes in once at service level or once into each role config group of the
 * locator's role type. The write happens after the version change, through the operations manager
 * that the ServiceDataProvider supplies.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.base.Preconditions;

import java.util.Set;

/**
 * An upgrade handler that does a hardcoded set of some
 * configuration for an existing service instance.
 */
public abstract class HardcodedParamSpecUpgradeHandler<T> extends AbstractUpgradeHandler {

  private final ServiceDataProvider sdp;
  private final ConfigLocator configLocator;
  private final ParamSpec<T> ps;
  private final T value;

  protected HardcodedParamSpecUpgradeHandler(
      final ServiceDataProvider sdp,
      final ConfigLocator configLocator,
      final ParamSpec<T> ps,
      final T value) {
    // The service type for the base handler comes from the locator, so configLocator is
    // dereferenced here before any checks run.
    super(configLocator.getServiceType());

    Preconditions.checkNotNull(sdp);
    Preconditions.checkNotNull(ps);

    this.sdp = sdp;
    this.configLocator = configLocator;
    this.ps = ps;
    // The value is not checked, so a subclass may pass null and it is handed to setConfig as is.
    this.value = value;
  }

  @Override
  public void convertPostVersionChange(final CmfEntityManager em,
      final DbService service) {
    // Get the operations manager
    OperationsManager om = sdp.getOperationsManager();

    // For a service-level parameter, the role and group arguments are null, so the value is stored
    // once for the whole service.
    if (configLocator.isServiceLevelConfig()) {
      // Service-wide
      om.setConfig(em, ps, value, service, null, null, null, null);
    } else {
      // All role config groups
      Set<DbRoleConfigGroup> groups = service.getRoleConfigGroups(configLocator.getRoleType());
      // Every config group of the locator's role type gets the same value; if the service has no
      // such groups, nothing is written.
      for (DbRoleConfigGroup rcg : groups) {
        om.setConfig(em, ps, value, service, null, rcg, null, null);
      }
    }
  }

  public ConfigLocator getConfigLocator() {
    return configLocator;
  }

  public ParamSpec<T> getParamSpec() {
    return ps;
  }

  public T getValue() {
    return value;
  }
}
