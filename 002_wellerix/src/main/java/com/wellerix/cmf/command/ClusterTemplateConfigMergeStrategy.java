package com.wellerix.cmf.command;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.Enums.ConfigUpdateContext;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeInfo.Id;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class takes template's RCG configs, new cluster's existing RCG's configs
 * and does the following.
 *
 *
 * i. Merging similar RCGs i.e. if a source RCG of service is used by same
 * roleType in the new cluster, source RCG is replaced by a new merged RCG
 * ii. Apply some workarounds
 *
 * The usage of this class is like this
 * After the cluster template's parse stage, both new cluster's RCGs and source cluster's RCGs
 * are known.
 *
 * 1. Call saveCurrentConfigs(allServices) and saveNewConfigs(allServices)
 *
 * 2. Call merge()
 */
@JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
@JsonIgnoreProperties(ignoreUnknown = true)
public final class ClusterTemplateConfigMergeStrategy {

  private static final Logger LOG = LoggerFactory.getLogger(ClusterTemplateConfigMergeStrategy.class);

  /**
   * Orders by role count; used with max, so ties resolve to whichever group the collection yields
   * first.
   */
  private static final Comparator<DbRoleConfigGroup> MAX_NO_OF_ROLES = new Comparator<DbRoleConfigGroup>() {
    @Override
    public int compare(DbRoleConfigGroup o1, DbRoleConfigGroup o2) {
      return o1.getRoles().size() - o2.getRoles().size();
    }
  };

  private static final Function<DbService, Collection<DbRole>> SERVICE_TO_ROLES =
      new Function<DbService, Collection<DbRole>>() {
        @Override
        public Collection<DbRole> apply(DbService input) {
          return input.getRoles();
        }
      };

  static final Predicate<DbConfig> ONLY_RCG_CONFIGS = new Predicate<DbConfig>() {
    @Override
    public boolean apply(DbConfig input) {
      return input.getConfigScope() == Enums.ConfigScope.ROLE_CONFIG_GROUP;
    }
  };

  /**
   * Sentinels compared by identity in merge(); a real RCG with the same name would not match them
   * with ==.
   */
  private static final RcgName NO_MERGE_NEEDED = new RcgName("<NO_MERGE_NEEDED>");
  private static final RcgName SAME_NAME_RCGS_MERGED = new RcgName("<SAME_NAME_RCGS_MERGED>");

  @JsonSerialize(using = MultiMapSerializer.class)
  @JsonDeserialize(using = MultiMapDeserializer.class)
  private final Multimap<RcgName, ConfigCopy> clusterTemplateRcgConfigMapping;

  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
  private final Map<RoleName, RcgName> clusterTemplateRoleRcgMapping;
  @JsonSerialize(using = MultiMapSerializer.class)
  @JsonDeserialize(using = MultiMapDeserializer.class)
  private final Multimap<RcgName, ConfigCopy> newRcgConfigMapping;
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
  private final Map<RoleName, RcgName> newRoleRcgMapping;

  /**
   * RCGs of template cluster post import
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
  private final Set<RcgName> clusterTemplateRcgs;

  /**
   * Derived from the role maps and rebuilt by the constructor, so it is not serialized.
   */
  @JsonIgnore
  private final Collection<Map.Entry<RoleName, Rcgs>> rcgsByRoleName;


  @JsonCreator
  ClusterTemplateConfigMergeStrategy(
      @JsonProperty("clusterTemplateRcgConfigMapping") Multimap<RcgName, ConfigCopy> clusterTemplateRcgConfigMapping,
      @JsonProperty("clusterTemplateRoleRcgMapping") Map<RoleName, RcgName> clusterTemplateRoleRcgMapping,
      @JsonProperty("newRcgConfigMapping") Multimap<RcgName, ConfigCopy> newRcgConfigMapping,
      @JsonProperty("newRoleRcgMapping") Map<RoleName, RcgName> newRoleRcgMapping,
      @JsonProperty("clusterTemplateRcgs") Set<RcgName> clusterTemplateRcgs) {
    this.clusterTemplateRcgConfigMapping = clusterTemplateRcgConfigMapping;
    this.clusterTemplateRoleRcgMapping = clusterTemplateRoleRcgMapping;
    this.newRcgConfigMapping = newRcgConfigMapping;
    this.newRoleRcgMapping = newRoleRcgMapping;
    this.clusterTemplateRcgs = clusterTemplateRcgs;
    // The view is lazy and recomputed on every iteration, so it reflects entries added to either
    // role map after construction. A role present in only one map gets that RCG as both source and
    // new, which merge() treats as a same-name pair.
    this.rcgsByRoleName = Collections2.transform(Sets.union(clusterTemplateRoleRcgMapping.keySet(), newRoleRcgMapping.keySet()),
        new Function<RoleName, Map.Entry<RoleName, Rcgs>>() {
          @Override
          public Entry<RoleName, Rcgs> apply(RoleName input) {
            RcgName srcRcg = clusterTemplateRoleRcgMapping.get(input);
            RcgName newRcg = newRoleRcgMapping.get(input);
            if ((srcRcg == null) || (newRcg == null)) {
              srcRcg = srcRcg != null ? srcRcg : newRcg;
              newRcg = srcRcg;
            }
            return Maps.immutableEntry(input, new Rcgs(srcRcg, newRcg));
          }
        });
  }

  ClusterTemplateConfigMergeStrategy() {
    this(LinkedHashMultimap.<RcgName, ConfigCopy>create(), Maps.<RoleName, RcgName>newHashMap(),
        LinkedHashMultimap.<RcgName, ConfigCopy>create(), Maps.<RoleName, RcgName>newHashMap(),
        Sets.<RcgName>newHashSet());
  }

  /**
   * Also records every RCG name of the template services, including RCGs without roles, which
   * privateSaveConfigs skips because it walks roles.
   */
  void saveCurrentConfigs(Iterable<DbService> allRcgs) {
    privateSaveConfigs(allRcgs, clusterTemplateRcgConfigMapping, clusterTemplateRoleRcgMapping);
    for (DbService service : allRcgs) {
      for (DbRoleConfigGroup rcg : service.getRoleConfigGroups()) {
        clusterTemplateRcgs.add(new RcgName(rcg.getName()));
      }
    }
  }

  void saveNewConfigs(Iterable<DbService> allRcgs) {
    privateSaveConfigs(allRcgs, newRcgConfigMapping, newRoleRcgMapping);
  }

  /**
   * Remove the potentially empty missing RCGs
   */
  void removeEmptyRcgs(Functions functions) {
    // Copies into a list first because removeIfNoRoles may delete RCGs from the services being
    // iterated.
    for (DbRoleConfigGroup rcg : Lists.newArrayList(Iterables.concat(
        Iterables.transform(functions.getAllServices(), (service) -> service.getRoleConfigGroups())))) {
      if(clusterTemplateRcgs.contains(new RcgName(rcg.getName()))) {
        // Already this RCG is part of parsed configs
        continue;
      }
      functions.removeIfNoRoles(new RcgName(rcg.getName()));
    }
  }

  /**
   * Merged results are cached per source/new pair, so roles sharing the same pair reuse one merged
   * RCG instead of creating one each.
   */
  void merge(final Functions functions) {

    final Map<Rcgs, RcgName> mergedRcgs = Maps.newHashMap();
    for (Map.Entry<RoleName, Rcgs> e : rcgsByRoleName) {
      final RoleName roleName = e.getKey();
      final Rcgs rcgs = e.getValue();

      RcgName sourceRcg = rcgs.source;
      RcgName newRcg = rcgs.newRcg;

      RcgName mergedRcg = mergedRcgs.get(rcgs);

      // Same name on both sides: template values that differ are written straight into that RCG,
      // once per pair, and no role is moved.
      if (sourceRcg.equals(newRcg)) {
        if (mergedRcg == SAME_NAME_RCGS_MERGED) {
          continue;
        }
        for (ConfigCopy configCopy : getConfigsThatNeedsTobeUpdated(sourceRcg, newRcg)) {
          functions.addConfig(sourceRcg, configCopy);
        }
        mergedRcgs.put(rcgs, SAME_NAME_RCGS_MERGED);
        continue;
      }

      // First time this pair is seen; later roles with the same pair take the cached result,
      // including NO_MERGE_NEEDED.
      if (mergedRcg == null) {
        mergedRcg = mergeConfigs(functions, sourceRcg, newRcg);
        mergedRcgs.put(rcgs, mergedRcg);
      }

      if (mergedRcg == NO_MERGE_NEEDED) {
        continue;
      }

      functions.changeRoleRcg(roleName, mergedRcg);
    }

    // There might an RCG that is used by new merged RCG only i.e there is no corresponding new RCG
    // So, those autoconfigs that do not collide with existing RCGs config replace them
    setAutoConfigsToSrcRcg(functions, mergedRcgs);

    // Special cases to protect against CM changes/bugs
    // 1. There is no base RCG with roles in it i.e
    // a. Move largest one into base
    // b. Promote as base if largest one is not part of clusterTemplate RCGs
    // c. Move configs into base

    for (DbService service : functions.getAllServices()) {
      // Copies the role types because the moves below may change the service's role map.
      for (String roleType : Sets.newHashSet(service.getRolesByType().keySet())) {
        DbRoleConfigGroup base = service.getBaseRoleConfigGroup(roleType);
        if (!base.getRoles().isEmpty()) {
          // Base does have roles
          continue;
        }
        // Only reached when the base group is empty, so max is a non-base group unless every group
        // is empty or the base is the only one.
        DbRoleConfigGroup max = Collections.max(service.getRoleConfigGroups(roleType), MAX_NO_OF_ROLES);
        if (max.getName().equals(base.getName()) || max.getRoles().isEmpty()) {
          // If there is no a non-base group with any roles or
          // there is only one group and it is a base group then continue
          continue;
        }
        if (this.clusterTemplateRcgConfigMapping.containsKey(new RcgName(max.getName()))) {
          // If the max RCG is also part of template RCGs then move configs of max RCG to base RCG
          functions.moveConfigs(max, base);
          continue;
        }
        // Otherwise, move configs and roles of max to base RCG
        // Potentially, roles might have been moved to other RCGs so move roles only if
        // the max RCG is not part of template RCGs
        functions.moveConfigsAndRoles(max, base,
            !this.clusterTemplateRcgConfigMapping.containsKey(new RcgName(max.getName())));
      }
    }
  }

  /**
   * For each source RCG replaced by merged RCGs, copies configs of the largest merged RCG that the
   * template did not set for that source, and if the source has lost all its roles, moves the
   * largest merged RCG back into it.
   */
  private void setAutoConfigsToSrcRcg(final Functions functions, Map<Rcgs, RcgName> mergedRcgs) {
    Multimap<RcgName, RcgName> srcToNewMergedRcg = HashMultimap.create();
    // toMap throws on duplicate names, so RCG names must be unique across all services.
    Map<RcgName, DbRoleConfigGroup> rcgIndex = functions.getAllServices().stream()
        .map(s -> s.getRoleConfigGroups())
        .flatMap(c -> c.stream())
        .collect(Collectors.toMap(rcg -> new RcgName(rcg.getName()), rcg -> rcg));
    // Group the newly merged RCGs by their source RCG
    for (Entry<Rcgs, RcgName> e : mergedRcgs.entrySet()) {
      // Sentinels are not real RCGs and must not be looked up in rcgIndex.
      if (e.getValue() == NO_MERGE_NEEDED || e.getValue() == SAME_NAME_RCGS_MERGED) {
        continue;
      }
      srcToNewMergedRcg.put(e.getKey().source, e.getValue());
    }

    for (final Map.Entry<RcgName, Collection<RcgName>> e: srcToNewMergedRcg.asMap().entrySet()) {
      final RcgName source = e.getKey();
      DbRoleConfigGroup sourceRcg = Preconditions.checkNotNull(rcgIndex.get(source),
          "There should a DbRoleConfigGroup for source RCG %s", source);
      // Determine largest new RCG created for this source
      DbRoleConfigGroup largestNewMergedRcg =
          e.getValue().stream()
              .map(rcgName -> rcgIndex.get(rcgName))
              .max(MAX_NO_OF_ROLES).orElse(null);
      Preconditions.checkNotNull(largestNewMergedRcg,
          "There should be alteast one newRCG created for srouce RCG %s", source);
      // Template-set attributes win; only attributes absent from the template source are taken
      // from the merged RCG.
      Set<String> skipThese = this.clusterTemplateRcgConfigMapping.get(source).stream()
          .map(v -> v.attr)
          .collect(Collectors.toSet());
      for (DbConfig config : onlyRcgConfigs(largestNewMergedRcg.getConfigs())) {
        if (skipThese.contains(config.getAttr())) {
          continue;
        }
        functions.addConfig(source, new ConfigCopy(config.getAttr(),
            config.getValue(), config.getUpdateContext()));
      }
      if (sourceRcg.getRoles().isEmpty()) {
        // Move roles and configs from largest new merged RCG to sourceRCG
        functions.moveConfigsAndRoles(largestNewMergedRcg, sourceRcg, true);
      }
    }
  }

  /**
   * Creates a copy of the source RCG only if at least one template config differs from the new
   * RCG. Template values are written first, then new-RCG configs for remaining attributes, so
   * template values win on conflict. Returns NO_MERGE_NEEDED when nothing differs.
   */
  private RcgName mergeConfigs(Functions functions, RcgName sourceRcg, RcgName newRcg) {
    RcgName mergedRcg = NO_MERGE_NEEDED;
    Collection<ConfigCopy> configsToBeUpdated = getConfigsThatNeedsTobeUpdated(sourceRcg, newRcg);
    Set<String> updatedConfigs = Sets.newHashSet();
    for (ConfigCopy cc : configsToBeUpdated) {
      if (mergedRcg == NO_MERGE_NEEDED) {
        mergedRcg = functions.insertRcgSimillarTo(sourceRcg);
      }
      functions.addConfig(mergedRcg, cc);
      updatedConfigs.add(cc.attr);
    }

    if (mergedRcg == NO_MERGE_NEEDED) {
      // No merge needed
      return mergedRcg;
    }

    // Now, incorporate new configs from new RCG with existing merges configs to merged RCG
    for (ConfigCopy cc : newRcgConfigMapping.get(newRcg)) {
      if (updatedConfigs.contains(cc.attr)) {
        continue;
      }
      // Now if the new configs don't come from merge RCG then add them
      functions.addConfig(mergedRcg, cc);
    }

    return mergedRcg;
  }

  /**
   * A template config is kept when the new RCG lacks its attribute or holds a different value or
   * update context. Example: template a=1, new a=1 and b=2 gives nothing; template a=3 gives a=3.
   */
  private Collection<ConfigCopy> getConfigsThatNeedsTobeUpdated(RcgName sourceRcg, RcgName newRcg) {
    // Identify configs that can be updated with new values i.e
    // 1. They come from template cluster
    // 2. It's value in the new RCG differs from the one from template cluster
    final Map<String, ConfigCopy> newConfigsMap = Maps.newHashMap();
    for (ConfigCopy cc : newRcgConfigMapping.get(newRcg)) {
      newConfigsMap.put(cc.attr, cc);
    }
    // Filtered view over the live multimap, evaluated when iterated.
    Collection<ConfigCopy> configsToBeUpdated = Collections2.filter(clusterTemplateRcgConfigMapping.get(sourceRcg),
        new Predicate<ConfigCopy>() {
          @Override
          public boolean apply(ConfigCopy input) {
            return !Objects.equal(input, newConfigsMap.get(input.attr));
          }
        });
    return configsToBeUpdated;
  }

  private static void privateSaveConfigs(
      Iterable<DbService> services,
      Multimap<RcgName, ConfigCopy> rcgConfigMapping,
      Map<RoleName, RcgName> roleRcgMapping) {
    // An RCG's configs are recorded once, from the first role seen, but every role's mapping is
    // recorded.
    Set<RcgName> processed = Sets.newHashSet();
    for (DbRole role : Iterables.concat(Iterables.transform(services, SERVICE_TO_ROLES))) {
      DbRoleConfigGroup rcg = role.getRoleConfigGroup();
      RcgName rcgName = new RcgName(rcg.getName());
      if (!processed.contains(rcgName)) {
        for (DbConfig c: onlyRcgConfigs(rcg.getConfigs())) {
          rcgConfigMapping.put(rcgName, new ConfigCopy(c.getAttr(), c.getValue(), c.getUpdateContext()));
        }
        processed.add(rcgName);
      }
      roleRcgMapping.put(new RoleName(role.getName()), rcgName);
    }
  }

  static Iterable<DbConfig> onlyRcgConfigs(Iterable<DbConfig> configs) {
    return Iterables.filter(configs, ONLY_RCG_CONFIGS);
  }

  /**
   * Base class of the role and RCG name wrappers used as keys in this class.
   * Names are interned.
   */
  @JsonTypeInfo(use = Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
  @JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
  abstract static class ID {
    protected final String name;

    ID(String name) {
      Preconditions.checkArgument(name != null);
      // Interning makes equal names share one String instance.
      this.name = name.intern();
    }

    @Override
    public int hashCode() {
      return name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // Exact class check keeps a RoleName and an RcgName with the same text unequal.
      if (getClass() != obj.getClass()) {
        return false;
      }
      ID other = (ID) obj;
      return name.equals(other.name);
    }

    @Override
    public String toString() {
      return this.name;
    }
  }

  static final class RoleName extends ID {

    @JsonCreator
    RoleName(@JsonProperty("name") String name) {
      super(name);
    }

  }

  static final class RcgName extends ID {

    @JsonCreator
    RcgName(@JsonProperty("name") String name) {
      super(name);
    }

  }

  @JsonAutoDetect(getterVisibility = Visibility.NONE, fieldVisibility = Visibility.ANY)
  static final class ConfigCopy {

    final String attr;
    final String value;
    final ConfigUpdateContext context;

    @JsonCreator
    ConfigCopy(@JsonProperty("attr") String attr,
        @JsonProperty("value") String value,
        @JsonProperty("context") ConfigUpdateContext context) {
      this.attr = attr;
      this.value = value;
      this.context = context;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("ConfigCopy [attr=");
      builder.append(attr);
      builder.append(", value=");
      builder.append(value);
      builder.append(", context=");
      builder.append(context);
      builder.append("]");
      return builder.toString();
    }

    @Override
    public int hashCode() {
      // Equality covers value and context as well, so two copies of one attribute with different
      // values both stay in a multimap.
      return Objects.hashCode(attr, context, value);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      ConfigCopy other = (ConfigCopy) obj;
      return Objects.equal(attr, other.attr) &&
          Objects.equal(value, other.value) &&
          Objects.equal(context, other.context);
    }
  }

  static final class Rcgs {

    final RcgName source;
    final RcgName newRcg;

    Rcgs(RcgName source, RcgName newRcg) {
      Preconditions.checkArgument(source != null);
      Preconditions.checkArgument(newRcg != null);
      this.newRcg = newRcg;
      this.source = source;
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(source, newRcg);
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      Rcgs other = (Rcgs) obj;
      return Objects.equal(newRcg, other.newRcg) &&
          Objects.equal(source, other.source);
    }
  }

  static interface Functions {

    void changeRoleRcg(RoleName roleName, RcgName mergedRcg);

    void addConfig(RcgName rcg, ConfigCopy configCopy);

    RcgName insertRcgSimillarTo(RcgName sourceRcg);

    void removeIfNoRoles(RcgName rcgName);

    Collection<DbService> getAllServices();

    /**
     * Move configs in source's RCG to destination RCG
     * @param source
     * @param dest
     */
    void moveConfigs(DbRoleConfigGroup source, DbRoleConfigGroup dest);

    /**
     * Move configs in source's RCG to destination RCG and move roles as well if moveRoles is yes
     * @param largestNewMergedRcg
     * @param sourceRcg
     * @param moveRoles
     */
    void moveConfigsAndRoles(DbRoleConfigGroup largestNewMergedRcg, DbRoleConfigGroup sourceRcg, boolean moveRoles);
  }

  /**
   * Writes the multimap as a map of RCG name to config collection; the deserializer rebuilds a
   * LinkedHashMultimap, keeping insertion order.
   */
  static final class MultiMapSerializer extends JsonSerializer<LinkedHashMultimap<RcgName, ConfigCopy>> {

    @Override
    public void serialize(LinkedHashMultimap<RcgName, ConfigCopy> value,
        JsonGenerator jgen, SerializerProvider provider) throws IOException, JsonProcessingException {
      JavaType type = provider.getTypeFactory().constructType(
          new TypeReference<Map<RcgName, Collection<ConfigCopy>>>() {}.getType());
      JsonSerializer<Object> serializer = provider.findTypedValueSerializer(type, false, null);
      serializer.serialize(value.asMap(), jgen, provider);
    }
  }

  static final class MultiMapDeserializer extends JsonDeserializer<LinkedHashMultimap<RcgName, ConfigCopy>> {

    @Override
    public LinkedHashMultimap<RcgName, ConfigCopy> deserialize(JsonParser jp, DeserializationContext ctxt)
        throws IOException, JsonProcessingException {
      JavaType type = ctxt.getTypeFactory().constructType(
          new TypeReference<Map<RcgName, Collection<ConfigCopy>>>() {}.getType());
      JsonDeserializer<Object> ds = ctxt.findContextualValueDeserializer(type, null);
      // An unchecked cast; the deserializer was built for exactly this map type.
      Map<RcgName, Collection<ConfigCopy>> o = (Map<RcgName, Collection<ConfigCopy>>) ds.deserialize(jp, ctxt);

      LinkedHashMultimap<RcgName, ConfigCopy> result = LinkedHashMultimap.create();
      for (Map.Entry<RcgName, Collection<ConfigCopy>> e : o.entrySet()) {
        result.putAll(e.getKey(), e.getValue());
      }
      return result;
    }
  }
}
