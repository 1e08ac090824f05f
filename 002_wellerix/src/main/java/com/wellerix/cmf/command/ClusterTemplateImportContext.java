package com.wellerix.cmf.command;

import com.wellerix.api.model.ApiClusterRef;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIdentityInfo;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.ObjectIdGenerators;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Map;

/** A mutable context for importing a template. */
@JsonIdentityInfo(generator= ObjectIdGenerators.IntSequenceGenerator.class, property="@id")
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include=JsonTypeInfo.As.PROPERTY, property="@class")
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ClusterTemplateImportContext {

  /**
   * The cluster template that is being imported.
   */
  final ClusterTemplate template;
  /**
   * An object representing the visited cluster template.
   */
  final ClusterTemplateVisited templateVisited;
  /**
   * An object representing the visited cluster template instantiator.
   */
  final ClusterTemplateInstantiatorVisited paramsVisited;
  /**
   * A mapping from the reference names used in
   * {@link com.wellerix.cmf.command.ClusterTemplate} to the generated
   * name. This map is populated as part of the import process and used for
   * cases where configs in the template refer to other configs generated at
   * runtime.
   */
  final Map<String, String> resolvedRefs;

  /**
   * Strategy used when merging template configs with existing configs; the short constructor
   * supplies a fresh instance.
   */
  final ClusterTemplateConfigMergeStrategy mergeStrategy;

  final boolean addRepositories;

  public ClusterTemplateImportContext(ClusterTemplate template,
      ClusterTemplateVisited templateVisited,
      ClusterTemplateInstantiatorVisited paramsVisited,
      boolean addRepositories) {
    // Starts with an empty mutable map, since resolvedRefs is filled in as services and role
    // config groups are created.
    this(template, templateVisited, paramsVisited,
        Maps.<String, String>newHashMap(),
        new ClusterTemplateConfigMergeStrategy(),
        addRepositories);
  }

  @JsonCreator
  public ClusterTemplateImportContext(
      @JsonProperty("template") ClusterTemplate template,
      @JsonProperty("templateVisited") ClusterTemplateVisited templateVisited,
      @JsonProperty("paramsVisited") ClusterTemplateInstantiatorVisited paramsVisited,
      @JsonProperty("resolvedRefs") Map<String, String> resolvedRefs,
      @JsonProperty("mergeStrategy")
      ClusterTemplateConfigMergeStrategy mergeStrategy,
      @JsonProperty("addRepositories") boolean addRepositories) {
    this.template = template;
    this.templateVisited = templateVisited;
    this.paramsVisited = paramsVisited;
    this.resolvedRefs = resolvedRefs;
    this.mergeStrategy = mergeStrategy;
    this.addRepositories = addRepositories;
  }

  /**
   * Gets the target object for the reference at runtime.
   *
   * @param refName The reference name in the template.
   * @param em The entity manager used to look up hosts.
   * @return The name of the object used at runtime.
   */
  String getReferredName(String refName, CmfEntityManager em) {
    // Unknown ref names give null rather than failing; callers store that null as the config
    // value.
    Object object = templateVisited.refMap.get(refName);
    if (object == null) {
      return null;
    } else if (object instanceof ClusterTemplate.Role) {
      final ClusterTemplate.Role role = (ClusterTemplate.Role) object;
      // A role ref resolves to the real role on the host the instantiator assigned it to, so
      // roleRefToHost must hold every role ref used.
      ClusterTemplateInstantiator.HostInfo host =
          paramsVisited.roleRefToHost.get(role.getRefName());
      Preconditions.checkState(host != null);
      DbHost dbHost = em.findHostByHostName(host.getHostName());
      Preconditions.checkState(dbHost != null);
      // Takes the first role on that host with a matching role type; if the host has two roles of
      // that type, which one wins depends on iteration order.
      DbRole dbRole = Iterables.find(dbHost.getRoles(), new Predicate<DbRole>() {
        @Override
        public boolean apply(DbRole input) {
          return input.getRoleType().equals(role.getRoleType());
        }
      }, null);
      Preconditions.checkState(dbRole != null);
      return dbRole.getName();
    } else if (object instanceof ClusterTemplate.Service) {
      // Service refs resolve only after the service has been created and recorded in resolvedRefs,
      // so configs that use them must be applied afterwards.
      String serviceName = resolvedRefs.get(((ClusterTemplate.Service) object).getRefName());
      Preconditions.checkState(serviceName != null);
      return serviceName;
    } else {
      return null;
    }
  }

  /**
   * Builds a new ref on every call, so each caller gets its own object holding only the cluster
   * name.
   */
  ApiClusterRef getApiClusterRef() {
    ApiClusterRef clusterRef = new ApiClusterRef();
    clusterRef.setClusterName(template.getInstantiator().getClusterName());
    return clusterRef;
  }
}
