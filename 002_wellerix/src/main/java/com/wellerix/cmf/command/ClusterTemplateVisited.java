package com.wellerix.cmf.command;

import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.CLUSTER_DISPLAY_NAME_NOT_PROVIDED;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.INVALID_CONFIG;
import static com.wellerix.cmf.command.ClusterTemplateValidationsErrorI18nKeys.INVALID_RCG_REF;

import com.wellerix.cmf.command.ClusterTemplate.HostTemplate;
import com.wellerix.cmf.command.ClusterTemplate.Role;
import com.wellerix.cmf.command.ClusterTemplate.RoleConfigGroup;
import com.wellerix.cmf.command.ClusterTemplate.Service;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Visitor that collects the references, referred names and variables of a cluster template
 * and stores the error messages for any validation errors found while visiting it.
 */
public class ClusterTemplateVisited extends ClusterTemplateVisitor {

  /**
   * Matches only role config groups that are not base groups; any other object in the reference
   * map is filtered out.
   */
  private static final Predicate<Object> NON_BASE_RCG_FILTER = new Predicate<Object>() {
    @Override
    public boolean apply(Object input) {
      if (!(input instanceof ClusterTemplate.RoleConfigGroup)) {
        return false;
      }
      return !((ClusterTemplate.RoleConfigGroup) input).isBase();
    }
  };
  /**
   * Values of the reference map are of mixed types, so the class name is stored alongside each one
   * to rebuild it on deserialization.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY, property = "@class")
  // Map from reference names to the actual objects. This map should
  // have a unique caller assigned reference name for every object.
  final Map<String, Object> refMap;
  // Reference names that are duplicated
  final Set<String> duplicateRefs;
  // Reference names that are referred from the configs in this template
  final Set<String> referringTo;
  // Any error objects
  final List<MessageWithArgs> errorMsgs;
  // Variable names that are required to be specified for instatiation of cluster
  // from this template
  final Set<String> variables;
  /**
   * The derived maps are not serialized; the constructor rebuilds them from refMap.
   */
  @JsonIgnore
  final Map<String, RoleConfigGroup> nonBaseRcgMap;
  @JsonIgnore
  final Map<String, Service> serviceMap;
  @JsonIgnore
  final Map<String, Role> roleMap;
  @JsonIgnore
  final Map<String, HostTemplate> hostTemplateMap;

  @JsonCreator
  private ClusterTemplateVisited(@JsonProperty("refMap") Map<String, Object> refMap,
      @JsonProperty("duplicateRefs") Set<String> duplicateRefs,
      @JsonProperty("referringTo") Set<String> referringTo,
      @JsonProperty("errorMsgs") List<MessageWithArgs> errorMsgs,
      @JsonProperty("variables") Set<String> variables) {
    this.refMap = refMap;
    this.duplicateRefs = duplicateRefs;
    this.referringTo = referringTo;
    this.errorMsgs = errorMsgs;
    this.variables = variables;
    // These derived maps are built by Maps.transformValues and filterValues as live views of
    // refMap, so objects added to refMap while visiting show up here too.
    this.nonBaseRcgMap =
        Maps.transformValues(Maps.filterValues(refMap, NON_BASE_RCG_FILTER), Util.newFunction
            (RoleConfigGroup.class));
    this.serviceMap = Util.filterAndTransformMap(refMap, Service.class);
    this.roleMap = Util.filterAndTransformMap(refMap, Role.class);
    this.hostTemplateMap = Util.filterAndTransformMap(refMap, HostTemplate.class);
  }

  public ClusterTemplateVisited() {
    // Fresh mutable collections are required because the visit methods add to them.
    this(Maps.<String, Object>newHashMap(),
        Sets.<String>newHashSet(),
        Sets.<String>newHashSet(),
        Lists.<MessageWithArgs>newArrayList(),
        Sets.<String>newHashSet());
  }

  /**
   * check for required fields in a cluster template object and put an error,it it is not
   * provided.
   */
  @Override
  protected void preClusterTemplateVisit(ClusterTemplate clusterTemplate) {
    if (clusterTemplate.getDisplayName() == null) {
      errorMsgs.add(MessageWithArgs.of(CLUSTER_DISPLAY_NAME_NOT_PROVIDED));
    }
  }

  /**
   * Records the reference or variable used by a config; a config must set exactly one of
   * value, reference and variable.
   */
  @Override
  public void visit(ClusterTemplate.Config config) {
    // Counts how many of value, reference and variable are set; blank references and variables do
    // not count, but an empty value does.
    int x = 0;
    if (config.getValue() != null) {
      x++;
    }
    if (isDefined(config.getRef())) {
      // References are trimmed before being stored, so a reference with surrounding spaces still
      // resolves.
      referringTo.add(config.getRef().trim());
      x++;
    }
    if (isDefined(config.getVariable())) {
      addVariable(config.getVariable(), variables);
      x++;
    }

    // basically we shouldn't have none and should have only one that is not null.
    if (x != 1) {
      errorMsgs.add(MessageWithArgs.of(INVALID_CONFIG, config.getName()));
    }
  }

  @Override
  public void visit(Role role) {
    // check for duplicates
    if (refMap.containsKey(role.getRefName())) {
      duplicateRefs.add(role.getRefName());
      return;
    }

    refMap.put(role.getRefName(), role);
  }

  /**
   * validates from host template if all rcg lists have valid rcg references.
   */
  @Override
  public void visit(ClusterTemplate.HostTemplate hostTemplate) {
    // The host template is stored once it has any valid group reference; if it has none, or an
    // empty list, it is never added to refMap.
    for (String rcgRef : hostTemplate.getRoleConfigGroupsRefNames()) {
      // Only groups visited before this point can resolve; groups are visited with services, which
      // come before host templates.
      if (refMap.get(rcgRef) instanceof ClusterTemplate.RoleConfigGroup) {
        // check for duplicates
        Object existing = refMap.get(hostTemplate.getRefName());
        if (existing != null && existing != hostTemplate) {
          duplicateRefs.add(hostTemplate.getRefName());
          continue;
        }
        refMap.put(hostTemplate.getRefName(), hostTemplate);
        continue;
      }
      errorMsgs.add(MessageWithArgs.of(INVALID_RCG_REF, rcgRef));
    }
  }

  private void addVariable(String name, Set<String> variables) {
    if (name == null) {
      return;
    }
    // Variable names are trimmed, and blank ones are dropped.
    name = name.trim();
    if (name.isEmpty()) {
      return;
    }
    variables.add(name);
  }

  private boolean isDefined(String value) {
    return value != null && !value.trim().isEmpty();
  }

  @Override
  protected void preRoleConfigGroupVisit(RoleConfigGroup roleConfigGroup) {
    // check for duplicates
    if (refMap.containsKey(roleConfigGroup.getRefName())) {
      duplicateRefs.add(roleConfigGroup.getRefName());
      return;
    }

    refMap.put(roleConfigGroup.getRefName(), roleConfigGroup);
  }

  @Override
  protected void preServiceVisit(Service service) {
    // check for duplicates
    if (refMap.containsKey(service.getRefName())) {
      duplicateRefs.add(service.getRefName());
      return;
    }

    refMap.put(service.getRefName(), service);
  }

  public Map<String, Object> getRefMap() {
    return refMap;
  }

  public Set<String> getDuplicateRefs() {
    return duplicateRefs;
  }

  public Set<String> getReferringTo() {
    return referringTo;
  }

  public List<MessageWithArgs> getErrorMsgs() {
    return errorMsgs;
  }

  public Set<String> getVariables() {
    return variables;
  }

  public Map<String, RoleConfigGroup> getNonBaseRcgMap() {
    return nonBaseRcgMap;
  }

  public Map<String, Service> getServiceMap() {
    return serviceMap;
  }

  public Map<String, Role> getRoleMap() {
    return roleMap;
  }

}
