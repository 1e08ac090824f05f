package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.Release;

import java.util.Map;
import java.util.Set;

/**
 * A configuration specification that enumerates the set of ParamSpecs and the
 * rules to generate configurations.
 *
 */
public interface ConfigSpec {

  /**
   * Returns the set of all config property defintions.
   */
  public Set<ParamSpec<?>> getParams();

  /**
   * Returns all config file generator rules.
   */
  public Set<ConfigFileGenerator> getAllGenerators();

  /**
   * Returns the service-wide configuration params given the Service Version.
   */
  public Set<ServiceParamSpec> getServiceParams(Release version);

  /**
   * Returns the role-specific configuration params given the Service Version.
   */
  public Set<AbstractRoleParamSpec> getRoleParams(Release version);

  /**
   * Converts user-modifiable configurations into a Map whose values are Java
   * objects.
   *
   * @param userConfig The user-modifiable configurations.
   * @return Java objects obtained by parsing strings using ParamSpec.
   */
  public Map<String, Object> toMap(Map<String, String> userConfig);

  /**
   * Get the ParamSpec with the specified template name, or null.
   */
  public ParamSpec<?> getParam(String name);

  /**
   * Get the ParamSpec from the spec id, or null.
   */
  <T extends ParamSpec<?>> T getParam(ParamSpecId<T> id);

  /**
   * Checks if this configuration spec contains a ParamSpec.
   */
  public boolean containsParam(ParamSpec<?> p);

  /**
   * Gets the ParamSpecs keyed by their template name.
   */
  public Map<String, ParamSpec<?>> getParamsByTemplateName();

  /**
   * Gets the authorities of all params in this spec.
   */
  public Set<String> getAuthorities();
}
