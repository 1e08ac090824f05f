/*
 * Indexes the param specs that support one service version, keyed by template name and separately
 * by property name, and collects the authorities those params require. The constructor does all
 * filtering and duplicate checking; construction fails with IllegalStateException if two kept
 * specs share a template name or a non-empty property name. Every lookup afterwards reads the
 * template-name map. toMap starts from each param's default for the constructor's version and lays
 * parsed user values on top.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encapsulates all aspects of the config model.
 *
 */
public class ConfigSpecImpl implements ConfigSpec {

  /**
   * Insertion-ordered, so getParams and getParamsByTemplateName follow the order in which the
   * constructor's input set was iterated.
   */
  private final Map<String, ParamSpec<?>> paramSpecs = Maps.newLinkedHashMap();
  /**
   * Only params with a non-empty property name for the version are entered; a second param with
   * the same property name aborts construction.
   */
  private final Map<String, ParamSpec<?>> paramSpecsByPropertyName =
      Maps.newLinkedHashMap();
  private final Set<ConfigFileGenerator> configFileGenerators;
  private final Release serviceVersion;
  private final Set<String> authorities;

  private static final Logger LOG = LoggerFactory.getLogger(ConfigSpecImpl.class);

  /**
   * The constructor.
   *
   * @param paramSpecs The param spec definitions.
   * @param configFileGenerators The config files to generate.
   * @param version The service version.
   */
  public ConfigSpecImpl(Set<ParamSpec<?>> paramSpecs, Set<ConfigFileGenerator> configFileGenerators,
      Release version) {
    // A null version becomes Release.NULL, so the later supportsVersion, getPropertyName and
    // getDefaultValue calls always receive a non-null Release.
    this.serviceVersion = (version == null) ? Release.NULL : version ;
    ImmutableSet.Builder<String> authBuilder = ImmutableSet.builder();
    // Collect the parameters.
    for (ParamSpec<?> p : paramSpecs) {
      // An unsupported param is dropped entirely: no authority, no lookup entry and no duplicate
      // check. Two specs may therefore share a template name as long as at most one of them
      // supports this version.
      if (!p.supportsVersion(this.serviceVersion)) {
        continue;
      }
      // A parameter without an authority needs none to change (see ParamSpecImpl).
      if (p.getAuthority() != null) {
        authBuilder.add(p.getAuthority());
      }
      // put returns any earlier spec under the same name, which the following check turns into a
      // failure.
      ParamSpec<?> prev = this.paramSpecs.put(p.getTemplateName(), p);
      Preconditions.checkState( null == prev,
          "Unexpected duplicate param spec template name: %s",
          p.getTemplateName());
      if (!Strings.isNullOrEmpty(p.getPropertyName(this.serviceVersion))) {
        prev = this.paramSpecsByPropertyName.put(p.getPropertyName(this.serviceVersion), p);
        Preconditions.checkState( null == prev,
            "Unexpected duplicate param spec property name: %s",
            p.getPropertyName(this.serviceVersion));
      }
    }

    // Stored as given, so getAllGenerators returns this same set reference.
    this.configFileGenerators = configFileGenerators;
    // Holds the authorities of kept params only, with duplicates collapsed by the set.
    this.authorities = authBuilder.build();
  }

  @Override
  public Set<ParamSpec<?>> getParams() {
    // Builds a new immutable snapshot on each call; getDefaultValues, getServiceParams and
    // getRoleParams iterate this copy.
    return ImmutableSet.copyOf(paramSpecs.values());
  }

  @Override
  public Map<String, ParamSpec<?>> getParamsByTemplateName() {
    return ImmutableMap.copyOf(paramSpecs);
  }

  @Override
  public ParamSpec<?> getParam(String name) {
    return paramSpecs.get(name);
  }

  @Override
  public <T extends ParamSpec<?>> T getParam(ParamSpecId<T> id) {
    ParamSpec<?> ps = paramSpecs.get(id.getTemplateName());
    // The cast is unchecked: whatever spec is stored under the id's template name is returned as T
    // without a type test.
    return (T) ps;
  }

  @Override
  public boolean containsParam(ParamSpec<?> ps) {
    // containsValue scans every value and compares with equals.
    return paramSpecs.containsValue(ps);
  }

  /**
   * Params whose default for the version is null are left out, so their names are absent from the
   * result rather than mapped to null.
   */
  private Map<String, Object> getDefaultValues() {
    Map<String, Object> result = Maps.newHashMap();
    for (ParamSpec<?> p : getParams()) {
      Object defaultValue = p.getDefaultValue(serviceVersion);
      if (defaultValue != null) {
        result.put(p.getTemplateName(), defaultValue);
      }
    }
    return result;
  }

  @Override
  public Map<String, Object> toMap(Map<String, String> userConfig) {
    Map<String, Object> result = Maps.newHashMap();
    // Defaults go in first so user values override them. For example, if "x" defaults to 10 and
    // the user gives "20", the result holds the parsed 20; if "20" fails to parse or parses to
    // null, 10 stays.
    result.putAll(getDefaultValues());
    for (Map.Entry<String, String> entry : userConfig.entrySet()) {
      ParamSpec<?> p = paramSpecs.get(entry.getKey());
      if (p != null) {
        try {
          Object value = p.parse(entry.getValue());
          if (value != null) {
            result.put(entry.getKey(), value);
          }
        } catch (ParamParseException ex) {
          LOG.info("Ignoring unparseable parameter.", ex);
        }
      } else {
        // This includes names of params dropped by the version filter in the constructor.
        LOG.debug("Ignoring 'unknown' config parameter: {}", entry.getKey());
      }
    }
    return result;
  }

  @Override
  public Set<ServiceParamSpec> getServiceParams(Release serviceVersion) {
    // Filters by the argument version, not the constructor's; since the pool is already limited to
    // the constructor's version, only params supporting both are returned.
    Set<ServiceParamSpec> serviceParams = Sets.newHashSet();
    for (ParamSpec<?> ps : getParams()) {
      if (ps instanceof ServiceParamSpec && ps.supportsVersion(serviceVersion)) {
        serviceParams.add((ServiceParamSpec)ps);
      }
    }
    return serviceParams;
  }

  @Override
  public Set<AbstractRoleParamSpec> getRoleParams(Release serviceVersion) {
    // Same filtering as getServiceParams, for role-level specs.
    Set<AbstractRoleParamSpec> roleParams = Sets.newHashSet();
    for (ParamSpec<?> ps : getParams()) {
      if (ps instanceof AbstractRoleParamSpec && ps.supportsVersion(serviceVersion)) {
        roleParams.add((AbstractRoleParamSpec)ps);
      }
    }
    return roleParams;
  }

  @Override
  public Set<ConfigFileGenerator> getAllGenerators() {
    return configFileGenerators;
  }

  @Override
  public Set<String> getAuthorities() {
    return authorities;
  }
}
