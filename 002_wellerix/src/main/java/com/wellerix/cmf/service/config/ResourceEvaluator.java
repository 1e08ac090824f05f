package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * An evaluator that simply adds the content of a resource file to a
 * safety valve configuration parameter. The resource parameter must be a
 * JDK-based resource.
 */
public class ResourceEvaluator extends AbstractGenericConfigEvaluator {
  private final String resourceName;

  public ResourceEvaluator(String resourceName) {
    // Writes into the nameless property map spec, so the content ends up as safety valve text.
    super(null, ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME);
    this.resourceName = resourceName;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException, DaemonRoleHandler.ProcessSupplierException {

    String resourceString;
    try {
      // The resource is loaded through this class's class loader, so the name is a classpath path.
      resourceString = IOUtils.toString(
          this.getClass().getClassLoader().getResourceAsStream(resourceName));
    } catch (IOException e) {
      throw new ConfigGenException(e);
    }

    // The whole resource content becomes one value under propertyName.
    return ImmutableList.of(new EvaluatedConfig(propertyName, resourceString));
  }
}
