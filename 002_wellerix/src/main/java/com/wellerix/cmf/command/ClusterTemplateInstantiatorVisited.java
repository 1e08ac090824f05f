/*
 * Checks the hosts, role config groups and variables of a ClusterTemplateInstantiator and indexes
 * them by reference name while the inherited visit(params) walks them in that order. Every
 * accepted item lands in refMap, one namespace shared by all three kinds, so a host and a variable
 * with the same name count as a duplicate. Problems never throw; each is appended to errorMsgs as
 * a message key with arguments, and the caller reads them after the walk. Hosts also fill
 * hostTemplateRefMap, from template ref to host names, and roleRefToHost.
 */
package com.wellerix.cmf.command;

import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.node.NodeParser;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Builds a reference map from instantiator variables to parameters in a cluster
 * template instantiator.
 */
public class ClusterTemplateInstantiatorVisited
    extends ClusterTemplateInstantiatorVisitor {

  /**
   * Holds every accepted host, role config group and variable by its reference name; the values
   * are of mixed types, so the class name is written with each value for Jackson to restore it.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
                include = JsonTypeInfo.As.PROPERTY,
                property = "@class")
  final Map<String, Object> refMap;

  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  final Map<String, ClusterTemplateInstantiator.HostInfo> roleRefToHost;

  /**
   * Validation failures in the order found; a failing item is skipped and the walk goes on to the
   * next one.
   */
  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  final List<MessageWithArgs> errorMsgs;

  @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS,
      include = JsonTypeInfo.As.PROPERTY,
      property = "@class")
  final Map<String, Set<String>> hostTemplateRefMap;


  /**
   * These three are derived from refMap in the constructor and are not serialized, since a
   * deserialized instance builds them again from refMap.
   */
  @JsonIgnore
  final Map<String, ClusterTemplateInstantiator.RoleConfigGroupInfo> rcgInfoMap;
  @JsonIgnore
  final Map<String, ClusterTemplateInstantiator.HostInfo> hostRefMap;
  @JsonIgnore
  final Map<String, ClusterTemplateInstantiator.TemplateVariable> variableMap;

  /**
   * Used by Jackson and by the default constructor; the three typed maps are built once here from
   * whatever refMap holds at this moment.
   */
  @JsonCreator
  private ClusterTemplateInstantiatorVisited(
      @JsonProperty("refMap") Map<String, Object> refMap,
      @JsonProperty("roleRefToHost") Map<String, ClusterTemplateInstantiator.HostInfo> roleRefToHost,
      @JsonProperty("hostTemplateRefMap") Map<String, Set<String>> hostTemplateRefMap,
      @JsonProperty("errorMsgs") List<MessageWithArgs> errorMsg) {
    this.refMap = refMap;
    this.roleRefToHost = roleRefToHost;
    this.errorMsgs = errorMsg;
    this.hostTemplateRefMap = hostTemplateRefMap;
    this.rcgInfoMap = Util.filterAndTransformMap(refMap, ClusterTemplateInstantiator.RoleConfigGroupInfo.class);
    this.hostRefMap = Util.filterAndTransformMap(refMap, ClusterTemplateInstantiator.HostInfo.class);
    this.variableMap = Util.filterAndTransformMap(refMap, ClusterTemplateInstantiator.TemplateVariable.class);
  }

  public ClusterTemplateInstantiatorVisited() {
    this(Maps.newHashMap(), Maps.newHashMap(), Maps.newHashMap(),
         Lists.<MessageWithArgs>newArrayList());
  }

  @Override
  public void visit(ClusterTemplateInstantiator.TemplateVariable variable) {
    // The empty-value check is on unless the system property is set to something other than "true"
    // (case ignored); StringUtils.isEmpty treats null and "" alike, and a rejected variable is not
    // added to refMap.
    if (Boolean.parseBoolean(System.getProperty(
         "com.wellerix.cmf.template.OverrideValidation.ValidateVariablesWithNullValue", "true"))
         && StringUtils.isEmpty(variable.getValue())) {
      errorMsgs.add(
          MessageWithArgs.of(
              "message.command.cluster.importClusterTemplate.errors.validation.variablesWithNullValue",
              new String[]{variable.getName()}));
      return;
    }
    this.addRef(variable.getName(), variable);
  }

  @Override
  public void visit(ClusterTemplateInstantiator.RoleConfigGroupInfo rcg) {
    this.addRef(rcg.getRcgRefName(), rcg);
  }

  @Override
  public void visit(ClusterTemplateInstantiator.HostInfo host) {
    // Exactly one of host name and host name range must be set; both or neither adds an error and
    // the host is skipped.
    if (host.getHostNameRange() != null && host.getHostName() != null) {
      errorMsgs
          .add(
              MessageWithArgs.of(
                  "message.command.cluster.importClusterTemplate.errors.validation.invalidHostNameOrHostRange",
                  new String[]{host.getHostNameRange(), host.getHostName()}));
      return;
    }
    if (host.getHostNameRange() == null && host.getHostName() == null) {
      errorMsgs
          .add(
              MessageWithArgs.of(
                  "message.command.cluster.importClusterTemplate.errors.validation.hostNameOrHostRangeNotSpecified",
                  new String[0]));
          return;
    }

    if (host.getHostNameRange() != null) {
      NodeParser nodeParser = new NodeParser();
      try {
        // A range that fails to parse adds one error and contributes no hosts.
        nodeParser.parse(host.getHostNameRange());
      } catch (NodeParser.NodeParserException e) {
        errorMsgs.add(MessageWithArgs.of(
            "message.command.cluster.importClusterTemplate.errors.validation.invalidHostNameRange",
            new String[]{host.getHostNameRange()}));
        return;
      }

      // Create a new host info with each host name from the name range.
      for (String hostName : nodeParser.getResults()) {
        // Each expanded host copies only the rack id and host template ref; role ref names of the
        // range entry are not copied, so range hosts never enter roleRefToHost.
        ClusterTemplateInstantiator.HostInfo newHost =
            new ClusterTemplateInstantiator.HostInfo().setRackId(host.getRackId())
                .setHostName(hostName)
                .setHostTemplateRefName(host.getHostTemplateRefName());
        addHtRef(newHost.getHostTemplateRefName(), newHost.getHostName());
        // Each expanded host is keyed by its own name, so two overlapping ranges report each
        // shared name as a duplicate.
        addRef(hostName, newHost);
      }
    } else {
      addHtRef(host.getHostTemplateRefName(), host.getHostName());
      addRef(host.getHostName(), host);
      // If two hosts claim the same role ref, the later host replaces the earlier mapping and an
      // error names the role ref.
      for (String roleRefName : host.getRoleRefNames()) {
        ClusterTemplateInstantiator.HostInfo replaced =
            roleRefToHost.put(roleRefName, host);
        if (replaced != null) {
          errorMsgs.add(MessageWithArgs.of(
              "message.command.cluster.importClusterTemplate.errors.validation.multipleHostToRoleRefMapping",
              new String[]{roleRefName}));
        }
      }
    }
  }

  /**
   * Adds the host name to the list of Host Names for
   * given {@code hostTemplateRefName}
   * @param hostTemplateRefName host template reference name
   * @param hostName name of host
   */
  private void addHtRef(String hostTemplateRefName, String hostName) {
    // Creates the name set on first use of a template ref; with the default HashMap, hosts without
    // a template ref are grouped under a null key.
    Set<String> list = hostTemplateRefMap.get(hostTemplateRefName);
    if (list == null) {
      list = Sets.newHashSet();
      hostTemplateRefMap.put(hostTemplateRefName, list);
    }
    list.add(hostName);
  }

  private void addRef(String name, Object obj) {
    if (name == null) {
      // Items without a name get a random UUID key, so they are still recorded and cannot collide
      // with another entry.
      name = UUID.randomUUID().toString();
    }
    // On a duplicate name the newer object overwrites the older one in refMap and one error
    // carrying the name is added.
    Object replaced = refMap.put(name, obj);
    if (replaced != null) {
      errorMsgs.add(MessageWithArgs.of(
          "message.command.cluster.importClusterTemplate.errors.validation.duplicateReferencesInInstantiator",
          new String[]{name}));
    }
  }

  public Map<String, Object> getRefMap() {
    return refMap;
  }

  public Map<String, ClusterTemplateInstantiator.HostInfo> getRoleRefToHost() {
    return roleRefToHost;
  }

  public List<MessageWithArgs> getErrorMsgs() {
    return errorMsgs;
  }

  public Map<String, ClusterTemplateInstantiator.RoleConfigGroupInfo> getRcgInfoMap() {
    return rcgInfoMap;
  }

  public Map<String, ClusterTemplateInstantiator.HostInfo> getHostMap() {
    return hostRefMap;
  }

  public Map<String, ClusterTemplateInstantiator.TemplateVariable> getVariableMap() {
    return variableMap;
  }
}
