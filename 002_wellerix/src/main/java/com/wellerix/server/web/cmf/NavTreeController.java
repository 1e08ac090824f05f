/*
 * Serves nav.json, the item list for the sidebar tree of the CMF main page. navData() reads all
 * services and hosts in a read-only transaction. It turns them into flat maps, each pointing to
 * its parent through _parent: a cluster root, services and hardware groups, an add-service entry
 * and one node per service. Role, instance, rack and host nodes are added only while
 * INCLUDE_HOSTS_AND_ROLES is true. A running counter supplies the numeric ids of leaves.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping({"/*"})
public class NavTreeController
  extends WebController
{
  // While false, hardware and services are leaf nodes and no hosts or roles are listed.
  private boolean INCLUDE_HOSTS_AND_ROLES = false;
  
  public NavTreeController() {}
  
  @RequestMapping(value={"nav.json"}, method={org.springframework.web.bind.annotation.RequestMethod.GET})
  @ResponseBody
  public Map<String, Object> navData()
  {
    // The item list is built inside the try, so every read of the entities, such as names, types
    // and roles, happens before the manager is closed in finally.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return navData(cmfEM.findAllServices(), cmfEM
        .findAllHosts());
    } finally {
      cmfEM.close();
    }
  }
  
  private Map<String, Object> navData(List<DbService> services, List<DbHost> hosts) {
    ImmutableList.Builder<Map<String, Object>> navData = ImmutableList.builder();
    // Counter for numeric leaf ids. It is incremented before each use, so the first id is 1.
    // Structural nodes use string ids instead, such as "cluster" or "s" plus the service id.
    long uid = 0L;
    
    navData.add(new com.google.common.collect.ImmutableMap.Builder()
      .put("isParent", Boolean.valueOf(true)).put("id", "cluster")
      .put("name", "Cluster").put("path", CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.CLUSTER))
      .build());
    


    navData.add(new com.google.common.collect.ImmutableMap.Builder()
      .put("_parent", "cluster").put("isParent", Boolean.valueOf(true)).put("id", "services")
      .put("name", I18n.t("label.services")).put("path", CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.SERVICES))
      .build());
    



    navData.add(new com.google.common.collect.ImmutableMap.Builder()
      .put("_parent", "cluster").put("isParent", Boolean.valueOf(INCLUDE_HOSTS_AND_ROLES)).put("id", "hardware")
      .put("name", I18n.t("label.hardware")).put("path", CmfPath.to(CmfPath.Type.DEFAULT, CmfPath.Resource.HARDWARE)).put("iconClass", "hardwareIcon treeIcon")
      .build());
    



    // The add-service entry takes uid 1 and uses text rather than name, so the tree's item
    // template shows it through {text}.
    navData.add(ImmutableMap.of("id", Long.valueOf(uid += 1L), "_parent", "services", "text", I18n.t("label.addService"), "path", "/cmf/services/create", "iconClass", "addServiceIcon treeIcon"));
    








    for (DbService s : Humanize.sortServices(services))
    {
      ServiceHandler serviceHandler = getServiceHandler(s);
      
      // A service with id 7 gets the id "s7", which its role nodes then extend.
      String serviceId = "s" + s.getId();
      // The type label and icon class come from the service type's text. A type that prints as
      // "Abc" gives "Abc Service" and "abcServiceIcon treeIcon".
      navData.add(new com.google.common.collect.ImmutableMap.Builder()
        .put("_parent", "services").put("isParent", Boolean.valueOf(INCLUDE_HOSTS_AND_ROLES)).put("id", serviceId)
        .put("name", s.getName()).put("type", s.getServiceType().toString() + " Service").put("path", CmfPath.to(CmfPath.Type.DEFAULT, s)).put("iconClass", s.getServiceType().toString().toLowerCase() + "ServiceIcon treeIcon")
        .build());
      
      if (INCLUDE_HOSTS_AND_ROLES) {
        uid = addRoleHandlersAndRoles(navData, serviceHandler, uid, s, serviceId);
      }
    }
    
    if (INCLUDE_HOSTS_AND_ROLES) {
      uid = addHosts(hosts, navData, uid);
    }
    
    // "identifier" tells the client that "id" is the field identifying each entry in items.
    return ImmutableMap.of("identifier", "id", "items", navData.build());
  }
  
  // Appends one rack node under hardware for each rack, with a host leaf under it for each of its
  // hosts. Returns the counter advanced by the number of hosts, so the caller's later ids stay
  // distinct.
  public long addHosts(List<DbHost> hosts, ImmutableList.Builder<Map<String, Object>> navData, long uid) {
    for (Map.Entry<String, List<DbHost>> e : groupHostsByRack(hosts).entrySet())
    {
      String rackId = "rack" + e.getKey();
      navData.add(new com.google.common.collect.ImmutableMap.Builder()
        .put("_parent", "hardware").put("isParent", Boolean.valueOf(true)).put("id", rackId)
        .put("name", e.getKey())
        .put("type", "Rack")
        
        .build());
      
      for (DbHost h : e.getValue())
      {
        navData.add(new com.google.common.collect.ImmutableMap.Builder()
          .put("_parent", rackId).put("id", Long.valueOf(uid += 1L))
          .put("name", h.getHostId()).put("path", CmfPath.to(CmfPath.Type.DEFAULT, h)).put("type", "Host")
          .build());
      }
    }
    return uid;
  }
  
  // For each role handler of the service, appends a role node under the service. Under it goes
  // either a single "No instances configured" leaf or one leaf per role of that type. Returns the
  // advanced counter.
  public long addRoleHandlersAndRoles(ImmutableList.Builder<Map<String, Object>> navData, ServiceHandler serviceHandler, long uid, DbService s, String serviceId)
  {
    for (RoleHandler roleH : serviceHandler.getRoleHandlers())
    {
      // The service id and role name are joined with no separator, so "s7" and a role named "ROLE"
      // give "s7ROLE".
      String roleId = serviceId + roleH.getRoleName();
      navData.add(new com.google.common.collect.ImmutableMap.Builder()
        .put("_parent", serviceId).put("isParent", Boolean.valueOf(true))
        .put("id", roleId).put("name", roleH.getRoleName()).put("type", "Role").put("path", CmfPath.to(CmfPath.Type.DEFAULT, s, roleH.getRoleName()))
        .build());
      
      if (s.getRolesWithType(roleH.getRoleName()).size() == 0)
      {
        navData.add(ImmutableMap.of("_parent", roleId, "id", Long.valueOf(uid += 1L), "text", "No instances configured"));
      }
      
      for (DbRole role : s.getRolesWithType(roleH.getRoleName()))
      {
        navData.add(new com.google.common.collect.ImmutableMap.Builder()
          .put("_parent", roleId).put("id", Long.valueOf(uid += 1L))
          .put("name", role.getName()).put("path", CmfPath.to(CmfPath.Type.DEFAULT, role)).put("type", "Instance")
          .build());
      }
    }
    return uid;
  }
  
  // Hosts are sorted first and then grouped in a LinkedHashMap. Racks therefore appear in the
  // order of their first host, and hosts keep their sorted order within each rack. A null rack id
  // forms its own group, whose node id becomes "racknull".
  private Map<String, List<DbHost>> groupHostsByRack(List<DbHost> hosts) {
    Map<String, List<DbHost>> hostsByRack = Maps.newLinkedHashMap();
    
    for (DbHost host : Humanize.sortHosts(hosts)) {
      String rack = host.getRackId();
      List<DbHost> hostList = hostsByRack.get(rack);
      if (hostList == null) {
        hostList = Lists.newArrayList();
        hostsByRack.put(rack, hostList);
      }
      hostList.add(host);
    }
    
    return hostsByRack;
  }
}
