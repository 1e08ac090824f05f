/*
 * Walks the persisted model and builds one SearchEntity for the global entry and for each host,
 * visible config parameter, service, non-internal command, role, status link, chart and cluster,
 * appending them to a list that callers read after generate. Hosts, services, roles and clusters
 * also register their attribute map in byObject. Later entities embed that same map as a nested
 * attribute, so a host or service must be generated before anything that refers to it. Entities in
 * a cluster get a __cluster_id attribute, which the Lucene repository indexes for cluster
 * filtering, and a final pass adds every entity's type name.
 */
package com.wellerix.server.web.cmf.search;

import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmon.components.ViewFactory;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.view.View;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for building the intermediate state of attributes which ultimately manifest in the
 * search index as the Document objects within the index.
 * 
 * This is intended as an intermediate step before producing the SearchDocument objects.
 */
public class SearchEntityManager {
  private static final Logger LOG = LoggerFactory.getLogger(SearchEntityManager.class);

  /**
   * Filled only by generate and never cleared, so a second call appends a second full set.
   */
  private final ArrayList<SearchEntity> entities = Lists.newArrayList();
  /**
   * Maps a host, service, role or cluster to its entity's live attribute map rather than a copy,
   * so later puts into that map show up wherever it is nested.
   */
  private final Map<Object, Map<String, Object>> byObject = Maps.newHashMap();

  private final CmfEntityManager cmfEM;
  private final ServiceHandlerRegistry shr;
  private final ViewFactory viewFactory;

  public SearchEntityManager(ServiceHandlerRegistry shr, CmfEntityManager cmfEM,
      ViewFactory viewFactory) {
    this.shr = shr;
    this.cmfEM = cmfEM;
    this.viewFactory = viewFactory;
  }

  /**
   * Get the entities corresponding to the generate call.
   */
  public List<SearchEntity> getEntities() {
    return entities;
  }

  /**
   * Initialize this search entity manager into a generated state.
   */
  public void generate() {
    // Hosts come before services so that generateRole can find each role's host map.
    generateGlobal();
    for (DbHost host : cmfEM.findAllHosts()) {
      generateHost(host);
    }

    // Host and SCM parameters have no service, so they carry no cluster id and take the
    // version-independent default.
    for (ParamSpec<?> p : shr.getHostHandler().getConfigSpec().getParams()) {
      generateParam(null, null, p, GenerateParamConfigScope.HOSTS);
    }
    for (ParamSpec<?> p : shr.getScmHandler().getConfigSpec().getParams()) {
      generateParam(null, null, p, GenerateParamConfigScope.SCM);
    }

    for (DbService service : cmfEM.findAllServices()) {
      // Registers the service in byObject before its commands, roles, parameters and charts look
      // it up.
      generateService(service);
      ServiceHandler sh = shr.get(service);
      for (BasicCommandHandler<?, ?> cmd : sh.getServiceCommands()) {
        if (!cmd.isInternal()) {
          generateServiceCommand(service, cmd);
        }
      }
      for (DbRole role : service.getRoles()) {
        // Each role is generated before its commands and status links, which embed the role's
        // attribute map.
        generateRole(role);
        RoleHandler rh = shr.getRoleHandler(role);
        for (BasicCommandHandler<?, ?> cmd : rh.getRoleCommands()) {
          if (!cmd.isInternal()) {
            generateRoleCommand(role, cmd);
          }
        }
        generateStatusLink(role, rh);
      }

      // Role-type parameters are emitted once per role handler of the service, whether or not that
      // role type has instances.
      for (RoleHandler rh : sh.getRoleHandlers()) {
        for (ParamSpec<?> p : rh.getConfigSpec().getParams()) {
          generateParam(service, rh, p, GenerateParamConfigScope.SERVICE);
        }
      }
      for (ParamSpec<?> p : sh.getConfigSpec().getParams()) {
        generateParam(service, null, p, GenerateParamConfigScope.SERVICE);
      }
      generateCharts(service);
    }

    // Clusters come last because no entity embeds a cluster map; the others only copy the cluster
    // id through addIfCluster.
    for (DbCluster cluster : cmfEM.findAllClusters()) {
      generateCluster(cluster);
    }

    // Set all the types now.
    for (SearchEntity e : entities) {
      e.attributes.put("type", e.type.toString());
    }
  }

  private void generateStatusLink(DbRole role, RoleHandler rh) {
    if (rh instanceof DaemonRoleHandler) {
      DaemonRoleHandler drh = (DaemonRoleHandler) rh;
      // Creates one LINK entity per status link, named by the map key and pointing at the map
      // value.
      Map<String, String> links = drh.getStatusLinks(role);
      for (Map.Entry<String, String> link : links.entrySet()) {
        SearchEntity e = new SearchEntity();
        e.type = SearchEntityType.LINK;
        e.attributes.put("link", link.getValue());
        e.attributes.put("role", byObject.get(role));
        e.attributes.put("name", link.getKey());
        DbService service = role.getService();
        if (service != null) {
          addIfCluster(e, service.getCluster());
        }
        entities.add(e);
      }
    }
  }

  private void generateCharts(DbService service) {
    // Any failure while listing views or plots is logged and skips the rest of this service's
    // charts; entities added before the failure stay in the list.
    try {
      ImmutableList<View> views = viewFactory.getServiceExhaustiveViews(service);
      for (View v : views) {
        for (Plot p : v.getPlots()) {
          p.getTitleResourceId();
          SearchEntity e = new SearchEntity();
          e.type = SearchEntityType.CHART;
          e.dbEntity = service;
          e.attributes.put("service", byObject.get(service));
          e.attributes.put("displayName", p.getTitle());
          e.attributes.put("tsquery", p.getTsquery());
          addIfCluster(e, service.getCluster());
          entities.add(e);
        }
      }
    } catch (Exception e) {
      LOG.warn("Failed to generate chart entities for {}", service, e);
    }
  }

  /**
   * Which config scope the parameter is in.
   */
  enum GenerateParamConfigScope {
    SERVICE, HOSTS, SCM,
  }

  /**
   * Generate search entries for parameters. If service and rh are passed in non-null, then we
   * generate a role-type parameter of the service. If service is passed in non-null but rh is null,
   * then we generate a parameter on the service level. For parameters in the host or SCM config,
   * service and rh are null.
   */
  private void generateParam(DbService service, RoleHandler rh, ParamSpec<?> p,
      GenerateParamConfigScope configScope) {
    Preconditions.checkNotNull(configScope);
    // Hidden or disabled parameters get no entity at all.
    if (p.isHidden() || p.isDisabled()) {
      // bail early on stuff we know we will not want to search.
      return;
    }
    SearchEntity e = new SearchEntity();
    e.type = SearchEntityType.CONFIG;
    // Null for the host and SCM scopes.
    e.dbEntity = service;
    e.attributes.put("configScope", configScope.name());
    if (service != null) {
      e.attributes.put("service", byObject.get(service));
      // A service-level or role-type parameter must use SERVICE scope; any other scope given with
      // a service fails with IllegalArgumentException.
      Preconditions.checkArgument(GenerateParamConfigScope.SERVICE == configScope);
      addIfCluster(e, service.getCluster());
    }
    if (rh != null) {
      e.attributes.put("roleType", rh.getRoleName());
    }

    e.attributes.put("templateName", p.getTemplateName());

    e.attributes.put("displayName", p.getDisplayName());

    if (service != null) {
      // Service parameters use the default for that service's version.
      e.attributes.put("defaultValue", p.getDefaultValue(service.getServiceVersion()));
    } else {
      e.attributes.put("defaultValue", p.getDefaultValueNoVersion());
    }

    e.attributes.put("description", p.getDescription());
    // Collects the distinct property names across all version ranges in first-seen order. The
    // result is a set, not a map, so the Lucene repository indexes it as its toString text.
    e.attributes.put("propertyNames", Sets.newLinkedHashSet(p.getPropertyNameMap().asMapOfRanges()
        .values()));

    entities.add(e);
  }

  private void generateServiceCommand(DbService service, BasicCommandHandler<?, ?> cmd) {
    SearchEntity e = new SearchEntity();
    e.type = SearchEntityType.COMMAND;
    e.dbEntity = service;
    e.attributes.put("service", byObject.get(service));

    e.attributes.put("displayName", cmd.getDisplayName());
    e.attributes.put("description", cmd.getHelp());
    e.attributes.put("link", CmfPath.to(CmfPath.Type.COMMANDS, service));
    if (cmd.getPurpose() != null) {
      e.attributes.put("purpose", cmd.getPurpose().toString());
    }
    addIfCluster(e, service.getCluster());
    entities.add(e);
  }

  private void generateRoleCommand(DbRole role, BasicCommandHandler<?, ?> cmd) {
    SearchEntity e = new SearchEntity();
    e.type = SearchEntityType.COMMAND;
    e.dbEntity = role;
    e.attributes.put("role", byObject.get(role));

    e.attributes.put("displayName", cmd.getDisplayName());
    e.attributes.put("description", cmd.getHelp());
    e.attributes.put("link", CmfPath.to(CmfPath.Type.COMMANDS, role));
    if (cmd.getPurpose() != null) {
      e.attributes.put("purpose", cmd.getPurpose().toString());
    }
    // The role's cluster is taken from its service, so a role without a service gets no cluster
    // id.
    DbService service = role.getService();
    if (service != null) {
      addIfCluster(e, service.getCluster());
    }
    entities.add(e);
  }

  private void generateRole(DbRole role) {
    SearchEntity e = new SearchEntity();
    e.type = SearchEntityType.ROLE;
    e.dbEntity = role;
    // Embeds the service and host attribute maps registered earlier; either value is null if that
    // object was never generated.
    e.attributes.put("service", byObject.get(role.getService()));
    e.attributes.put("host", byObject.get(role.getHost()));
    e.attributes.put("displayName", role.getDisplayName());
    e.attributes.put("name", role.getName());
    e.attributes.put("id", role.getId());
    e.attributes.put("roleType", role.getRoleType());
    DbService service = role.getService();
    if (service != null) {
      addIfCluster(e, service.getCluster());
    }
    entities.add(e);
    // Registered right after being added, so the role commands and status links generated next can
    // embed it.
    byObject.put(role, e.attributes);
  }

  private void generateGlobal() {
    SearchEntity e = new SearchEntity();
    e.type = SearchEntityType.GLOBAL;
    entities.add(e);
  }

  private void generateService(DbService service) {
    SearchEntity e = new SearchEntity();
    e.dbEntity = service;
    e.type = SearchEntityType.SERVICE;
    if (service.getCluster() != null) {
      // Prefixes the cluster's display name, so a service hdfs1 in cluster "Cluster 1" shows as
      // "Cluster 1 » hdfs1".
      e.attributes.put("displayName", service.getCluster().getDisplayName() + " \u00bb "
          + service.getDisplayName());
    } else {
      e.attributes.put("displayName", service.getDisplayName());
    }
    e.attributes.put("name", service.getName());
    e.attributes.put("id", service.getId());
    e.attributes.put("serviceType", service.getServiceType());
    e.attributes.put("serviceVersion", service.getServiceVersion());
    addIfCluster(e, service.getCluster());
    entities.add(e);
    byObject.put(service, e.attributes);
  }

  private void generateCluster(DbCluster cluster) {
    SearchEntity e = new SearchEntity();
    e.dbEntity = cluster;
    e.type = SearchEntityType.CLUSTER;
    e.attributes.put("displayName", cluster.getDisplayName());
    e.attributes.put("name", cluster.getName());
    e.attributes.put("id", cluster.getId());
    e.attributes.put("version", cluster.getVersion());
    // The cluster carries its own id, so a cluster-filtered query also returns the cluster itself.
    e.attributes.put("__cluster_id", cluster.getId());

    entities.add(e);
    byObject.put(cluster, e.attributes);
  }

  private void generateHost(DbHost host) {
    SearchEntity e = new SearchEntity();
    e.dbEntity = host;
    e.type = SearchEntityType.HOST;
    e.attributes.put("id", host.getId());
    e.attributes.put("hostId", host.getHostId());
    e.attributes.put("displayName", host.getDisplayName());
    e.attributes.put("hostName", host.getName());
    e.attributes.put("ipAddress", host.getIpAddress());
    addIfCluster(e, host.getCluster());
    entities.add(e);
    byObject.put(host, e.attributes);
  }

  /**
   * With no cluster the attribute is left unset rather than null, so such entities never match a
   * cluster filter in the Lucene repository.
   */
  private void addIfCluster(SearchEntity e, DbCluster cluster) {
    if (cluster != null) {
      e.attributes.put("__cluster_id", cluster.getId());
    }
  }
}
