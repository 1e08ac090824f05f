package com.wellerix.server.web.kaiser.components;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.CommandContainer;
import com.wellerix.cmf.service.HostHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.csd.CsdInfoBasedHealthTestDescriptors;
import com.wellerix.server.web.kaiser.AdviceMap;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.NextGenHealthAdvice;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;

/**
 * Centralized entry point to fetch Advice object for health checks. If
 * a health check descriptor exposes a csd based info with Advice object
 * proper advice for user is returned. Otherwise, the static advice from
 * {@link AdviceMap} is used.
 */
@Component
@DependsOn({ "monitoringTypesInitializer" })
public class HealthAdviceManager {
  // Used only to report how many CSD advice entries were registered at construction.
  private static final Logger LOG = LoggerFactory.getLogger(HealthAdviceManager.class);

  private final ServiceHandlerRegistry shr;
  // Keyed by the monitoring-side descriptor and valued by the CSD-side descriptor of the same
  // name, which is why both types are fully qualified here.
  private final Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> test2csd;

  @Autowired
  public HealthAdviceManager(ServiceHandlerRegistry shr) {
    // Filled once in the constructor and only read afterwards.
    test2csd = Maps.newHashMap();

    this.shr = shr;

    // Get the CSD based test descriptors.
    CsdInfoBasedHealthTestDescriptors csdDescs =
        CsdInfoBasedHealthTestDescriptors.getInstance();
    // The CSD descriptors are copied in during construction, so tests registered after this bean
    // is built are not seen; the DependsOn ordering is there so monitoring types are initialized
    // first.
    addCsdBasedAdvices(csdDescs.getTestDescriptorToCsd());
  }

  /**
   * Returns the advice information for a given health test (default or CSD defined) for a service.
   * For CSD (next-gen) health descriptors a {@link NextGenHealthAdvice} is built from the
   * service's config spec and the CSD advice, if any.
   *
   * For static health tests a simple {@link HealthAdvice} is returned.
   *
   * @param service The service {@link DbService} that owns the health test.
   * @param test The health test to get the Advice for.
   * @return The advice for the health test.
   */
  public HealthAdvice getAdvice(DbService service, HealthTestDescriptor test) {
    // Fails fast on a null test, before the handler lookup, so the error names the real missing
    // argument.
    Preconditions.checkNotNull(test);
    // The registry is asked with the service, and the returned handler is assumed non-null; its
    // config spec and command container feed the next-gen advice.
    ServiceHandler sh = shr.get(service);

    ConfigSpec cs = sh.getConfigSpec();
    return getAdvice(cs, test, sh.getCommandContainer());
  }

  /**
   * Returns the advice information for a given health test (default or CSD defined) for a role.
   * For CSD (next-gen) health descriptors a {@link NextGenHealthAdvice} is built from the
   * role's config spec and the CSD advice, if any.
   *
   * For static health tests a simple {@link HealthAdvice} is returned.
   *
   * @param role The role {@link DbRole} that owns the health test.
   * @param test The health test to get the Advice for.
   * @return The advice for the health test.
   */
  public HealthAdvice getAdvice(DbRole role, HealthTestDescriptor test) {
    Preconditions.checkNotNull(test);
    // Same flow as the service overload, but with the role's handler.
    RoleHandler rh = shr.getRoleHandler(role);

    ConfigSpec cs = rh.getConfigSpec();
    return getAdvice(cs, test, rh.getCommandContainer());
  }

  /**
   * Returns the advice information for a given health test (default or CSD defined) for a host.
   * For CSD (next-gen) health descriptors a {@link NextGenHealthAdvice} is built from the
   * host handler's config spec and the CSD advice, if any.
   *
   * For static health tests a simple {@link HealthAdvice} is returned.
   *
   * @param host The host {@link DbHost} that owns the health test.
   * @param test The health test to get the Advice for.
   * @return The advice for the health test.
   */
  public HealthAdvice getAdvice(DbHost host, HealthTestDescriptor test) {
    Preconditions.checkNotNull(test);
    // The host is not used in the lookup: there is a single host handler, so every host shares one
    // config spec.
    HostHandler hh = shr.getHostHandler();

    ConfigSpec cs = hh.getConfigSpec();
    return getAdvice(cs, test, hh.getCommandContainer());
  }

  /**
   * @param test The health test to get the Advice for.
   * @return The static advice for the health test.
   */
  public HealthAdvice getAdvice(HealthTestDescriptor test) {
    // Passing a null config spec skips the next-gen branch, so even a CSD test gets only its
    // static advice, which may be null.
    return getAdvice(null, test, null);
  }

  // The static advice is looked up first because it is both the plain result and the fallback for
  // CSD tests that have no CSD advice of their own.
  private HealthAdvice getAdvice(ConfigSpec cs,
                                 HealthTestDescriptor test,
                                 CommandContainer<? extends CommandHandler> cc) {
    HealthAdvice staticAdvice = AdviceMap.getAdvice(test.getUniqueName());
    // Next-gen advice needs a config spec to resolve parameters, so without one the static advice
    // is used even for next-gen tests.
    if (cs != null && test.isNextGen()) {

      com.wellerix.csd.descriptors.health.HealthTestDescriptor csdDesc =
          test2csd.get(test);

      // CSD advice wins when present; otherwise the static advice, possibly null, is wrapped so
      // the caller still gets a NextGenHealthAdvice.
      if (csdDesc != null && csdDesc.getAdvice() != null) {
        return new NextGenHealthAdvice(test, cs, csdDesc.getAdvice(), cc);
      } else {
        // CSD descriptor health test, but no advice.
        return new NextGenHealthAdvice(staticAdvice, test, cs);
      }
    }
    // Null when the test has no entry in the advice map; callers must handle that.
    return staticAdvice;
  }

  /**
   * This adds the CSD based health test entries to the map.
   *
   * @param test2csd The CSD based health test descriptors
   */
  private void addCsdBasedAdvices(
      Map<HealthTestDescriptor, com.wellerix.csd.descriptors.health.HealthTestDescriptor> test2csd) {
    // A null map from the CSD descriptor singleton would stop construction here rather than leave
    // the map empty without notice.
    Preconditions.checkNotNull(test2csd);
    LOG.info("Registering {} CSD based health test advice.", test2csd.size());
    // putAll overwrites an existing entry for the same key, so the last mapping supplied wins.
    this.test2csd.putAll(test2csd);
  }
}
