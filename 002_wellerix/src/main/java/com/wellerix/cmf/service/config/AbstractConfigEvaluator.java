package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.version.Release;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.RangeMap;
import com.google.common.collect.SetMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class to use when implementing the {@link ConfigEvaluator} interface.
 */
public abstract class AbstractConfigEvaluator implements ConfigEvaluator {

  /**
   * Possible types this evaluator emits for. Defaults to empty meaning all types.
   */
  private final Set<? extends Enum<?>> typesToEmitFor;

  /**
   * Mapping from release to property name, defaults to
   * ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME
   */
  private final RangeMap<Release, String> versionToPropertyName;

  protected AbstractConfigEvaluator(Set<? extends Enum<?>> typesToEmitFor,
                                    RangeMap<Release, String> versionToPropertyName) {
    // A null map falls back to the default mapping covering every release.
    if (versionToPropertyName == null) {
      this.versionToPropertyName = ParamSpec.PROPERTY_MAP_ALL_VERSIONS_NO_NAME;
    } else {
      this.versionToPropertyName = versionToPropertyName;
    }

    // A null set is stored as an empty set, which means the evaluator emits for every type.
    if (typesToEmitFor == null) {
      this.typesToEmitFor = ImmutableSet.of();
    } else {
      this.typesToEmitFor = typesToEmitFor;
    }
  }

  /**
   * The type of this config should be emitted for the given {@code type} if it
   * is represented in the {@code typesToEmitFor} set, or an equivalent role
   * type in the {@code
   * roleType2alias} multimap.
   *
   * @param type Role or config group type.
   * @param roleType2alias The mapping of role type to equivalent role types.
   * @return True if the type should be emitted for.
   */
  protected boolean emitsForType(Enum<?> type, SetMultimap<Enum<?>, Enum<?>> roleType2alias) {
    // An empty set matches all types, including a null type.
    if (typesToEmitFor.isEmpty()) {
      return true;
    }
    // Without an alias map, only exact membership counts.
    if (roleType2alias == null) {
      return typesToEmitFor.contains(type);
    }
    // Works on a copy so the aliases never enter the stored typesToEmitFor set.
    Set<Enum<?>> effectiveTypes = Sets.newHashSet(typesToEmitFor);
    for (Enum<?> typeToEmitFor : typesToEmitFor) {
      // Aliases are looked up for the configured types, so a type is accepted when it is an alias
      // of one of them, not the reverse.
      effectiveTypes.addAll(roleType2alias.get(typeToEmitFor));
    }
    return effectiveTypes.contains(type);
  }

  /**
   * Evaluates the config under the given property name.
   *
   * @throws ConfigGenException in case it can't build the config correctly.
   */
  protected abstract List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp,
                                                          DbService service,
                                                          DbRole role,
                                                          RoleHandler rh,
                                                          Map<String, Object> configs,
                                                          String propertyName)
      throws ConfigGenException;

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext ctx) throws ConfigGenException {
    return evaluateConfig(ctx.getSdp(), ctx.getService(), ctx.getRole(),
        ctx.getRh(), ctx.getConfigs());
  }

  @Override
  public final List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service,
                                                    DbRole role,
                                                    RoleHandler rh,
                                                    Map<String, Object> configs)
      throws ConfigGenException {
    // A null role handler gives a null role type, which only passes when typesToEmitFor is empty.
    Enum<?> roleType = null == rh ? null : rh.getRoleTypeEnum();
    ServiceHandler sh = sdp.getServiceHandlerRegistry().get(service);

    // No alias map is passed here, so role-type aliases are ignored on this path.
    String propertyName =
        getPropertyNameIfSupported(roleType, sh.getVersion(), null);

    // Null means the type is excluded or the release has no property name; both yield an empty
    // list.
    if (null == propertyName) {
      return ImmutableList.of();
    }
    return evaluateConfig(sdp, service, role, rh, configs, propertyName);
  }

  protected String getPropertyNameIfSupported(Enum<?> type, Release release,
                                              SetMultimap<Enum<?>, Enum<?>> roleType2alias) {
    if (!emitsForType(type, roleType2alias)) {
      return null;
    }
    // Returns null when the release falls outside every range in the map.
    return versionToPropertyName.get(release);
  }
}
