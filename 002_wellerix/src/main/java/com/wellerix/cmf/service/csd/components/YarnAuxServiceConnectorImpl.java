/*
 * Connector exposing the YARN auxiliary service extensions a service provides. The static factory
 * of() turns each ClassAndConfigsExtension into a YarnAuxServiceExtension. It interpolates every
 * config key and value through a variable provider built for the service, and generates an ID when
 * the extension has no name. The resulting immutable list goes to the constructor, and
 * getExtensions() returns it. validateAndCast checks that a generic DependencyExtension has the
 * expected concrete type before it can be passed to of().
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceConnector;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.YarnAuxServiceConnector;
import com.wellerix.cmf.service.YarnAuxServiceExtension;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.dependencyExtension.ClassAndConfigsExtension;
import com.wellerix.csd.descriptors.dependencyExtension.DependencyExtension;
import com.wellerix.csd.descriptors.dependencyExtension.ExtensionConfigEntry;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * The YarnAuxService connector.
 */
public class YarnAuxServiceConnectorImpl extends AbstractServiceConnector
    implements YarnAuxServiceConnector {

  /**
   * For service "my-svc" and counter 0, the generated ID is "csdAuxService_my_svc_0".
   */
  private final static String AUX_ID_FORMAT = "csdAuxService_%s_%d";

  // The aux service extensions provided by this service
  private final List<YarnAuxServiceExtension> extensions;

  /**
   * Package-private; the list is stored by reference, and of() supplies an immutable one.
   */
  YarnAuxServiceConnectorImpl(
      DbService service,
      ServiceHandler sh,
      List<YarnAuxServiceExtension> extensions) {
    super(YarnAuxServiceConnector.CONNECTOR_TYPE, service, sh);
    this.extensions = extensions;
  }

  @Override
  public List<YarnAuxServiceExtension> getExtensions() {
    return extensions;
  }

  static YarnAuxServiceConnectorImpl of(ServiceDataProvider sdp,
                                        DbService service,
                                        ServiceHandler sh,
                                        List<ClassAndConfigsExtension> extensions,
                                        StringInterpolator stringInterpolator) {

    ImmutableList.Builder<YarnAuxServiceExtension> extBuilder = ImmutableList.builder();
    // Increments only for unnamed extensions. The first unnamed extension gets 0 and the second
    // gets 1, even if named ones lie between them.
    int suffix = 0;
    for (ClassAndConfigsExtension extension:extensions) {
      // A fresh provider is built for each extension, from a context whose third argument is null.
      CsdVariableProvider provider =
          CsdVariableProvider.of(ConfigEvaluationContext.of(sdp, service, null));
      // Interpolate every key and value of the extension's configs
      Map<String, String> configs = Maps.newHashMap();
      if (extension.getConfigs() != null) {
        for (ExtensionConfigEntry entry :extension.getConfigs()) {
          configs.put(
              stringInterpolator.interpolate(entry.getKey(), provider),
              stringInterpolator.interpolate(entry.getValue(), provider));
        }
      }

      // Extensions without a name get a generated ID.
      String id = extension.getName();
      if (StringUtils.isBlank(id)) {
        // Hyphens in the service name become underscores before formatting.
        id = String.format(AUX_ID_FORMAT, service.getName().replace("-", "_"), suffix++);
      }
      extBuilder.add(
          new YarnAuxServiceExtension(
              extension.getClassName(),
              id,
              service,
              extension.getClasspath(),
              configs));
    }

    // An empty input list yields a connector with no extensions.
    return new YarnAuxServiceConnectorImpl(service, sh, extBuilder.build());
  }

  /**
   * Any other type, including null (instanceof is false for null), raises a RuntimeException
   * naming the YARN aux service extension ID.
   */
  public static ClassAndConfigsExtension validateAndCast(DependencyExtension ext) {
    if (!(ext instanceof ClassAndConfigsExtension)) {
      throw new RuntimeException("ExtensionId "
          + ProvidesFactory.ExtensionIds.YARN_AUX_SERVICE.getId() + " is incorrect type.");
    }

    return (ClassAndConfigsExtension) ext;
  }
}
