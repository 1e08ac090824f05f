/*
 * Handler for the ADLS connector service type. It has no roles, allows at most one instance, and
 * provides an object store connector factory that wraps each service in an
 * AdlsObjectStoreConnector. It adds the ADLS parameters to the proposed parameter specs. It also
 * adds two validators: the Kerberos check for secure key distribution, and a warn-only check that
 * the Hue browser setting is set when Hue depends on this service. TYPE is the entry point that
 * creates handlers for a given release.
 */
package com.wellerix.cmf.service.objectstore.adls;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.AbstractServiceHandler;
import com.wellerix.cmf.service.ConditionallyRequiredConfigsValidator;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceType;
import com.wellerix.cmf.service.Validator;
import com.wellerix.cmf.service.config.ConditionalEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.objectstore.ObjectStoreConnector;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Service handler for the Azure ADLS service.
 */
public class AdlsServiceHandler extends AbstractServiceHandler {

  public static final String SERVICE_TYPE = "ADLS_CONNECTOR";

  /**
   * Earliest release that supports this service type; TYPE passes it to ServiceType.
   */
  public static final Release SINCE = CdhReleases.CDH5_14_0;

  public static final String SERVICE_DESCRIPTION_KEY = "message.adls.desc";

  /**
   * Protected, so handlers are normally created through TYPE.
   */
  protected AdlsServiceHandler(ServiceDataProvider serviceDataProvider, Release serviceVersion) {
    super(serviceDataProvider, serviceVersion, SERVICE_TYPE, SERVICE_DESCRIPTION_KEY);

    // register the connector factory
    registerConnectorFactory(OBJECT_STORE_FACTORY);

    // Called after the factory is registered, so the connector factory is in place before
    // initialization runs.
    initialize();
  }

  // Create the object store connector factory
  private final ServiceConnector.Factory OBJECT_STORE_FACTORY =
      new AbstractServiceConnector.Factory<ObjectStoreConnector>(ObjectStoreConnector.CONNECTOR_TYPE) {
        // Each call builds a new connector bound to the given service and to this handler
        // instance.
        @Override
        public ObjectStoreConnector create(DbService service) {
          return new AdlsObjectStoreConnector(service,
              AdlsServiceHandler.this);
        }
      };

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.ADLS;
  }

  @Override
  public int getMaxInstanceCount() {
    // Only one ADLS connector service can exist.
    return 1;
  }

  @Override
  protected Set<ParamSpec<?>> getParamSpecs(
      ImmutableSet<ParamSpec<?>> proposed) {
    // Sets.union returns a view of both sets. The ADLS specs are added to the proposed ones, not
    // swapped in for them.
    return Sets.union(AdlsParams.SERVICE_PARAMS, proposed);
  }

  @Override
  protected ImmutableMap<String, RoleHandler> getRoleHandlerMap() {
    // The service has no roles, so the role handler map is empty.
    return ImmutableMap.of();
  }

  private ConditionallyRequiredConfigsValidator<String> getHueBrowserValidator() {
    ConditionallyRequiredConfigsValidator.Builder<String> builder =
            ConditionallyRequiredConfigsValidator.builder(
                getServiceDataProvider(), AdlsParams.HUE_BROWSER_DLS,
                "hue_browser_dls_required_validator",
                "message.conditionallyRequiredConfigsValidator.adls.hueBrowser.configRequiredError");
    // The check applies only when a Hue service depends on this one. A missing value then produces
    // a warning, not an error.
    builder =
        builder.condition(
            ConditionalEvaluator.serviceHasDependent("HUE", false))
            .warnOnly();
    return builder.build();
  }

  @Override
  protected List<Validator> getAdditionalValidators() {
    // Two validators are added: the Kerberos check for secure key distribution, and the Hue
    // browser check.
    return ImmutableList.<Validator>of(new AdlsSecurityValidator(), getHueBrowserValidator());
  }

  /**
   * Anonymous ServiceType that builds a handler for the requested release, using the release in
   * place of SINCE.
   */
  public static final ServiceType TYPE = new ServiceType(SERVICE_TYPE, SINCE) {
    @Override
    protected ServiceHandler createHandlerImpl(Release release,
                                               ServiceDataProvider sdp) {
      return new AdlsServiceHandler(sdp, release);
    }
  };

}
