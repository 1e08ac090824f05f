/*
 * Migrates the FairScheduler allocation XML kept on ResourceManager roles or their role config
 * groups into a JSON service-level config. convertFSParam reaches the service through the v6 API
 * resources, and handleYarnService picks the one effective XML across ResourceManagers.
 * transformXml wraps the top-level queues in a root queue, and calculateServiceConfig turns the
 * result into SchedulableAllocations JSON. The old parameter is then cleared from roles and
 * groups. Every early return before the write leaves both the old and new configs untouched, and
 * the caller's entity manager must be open.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.dao.impl.ScmDAOFactory;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.yarn.FSSerializer;
import com.wellerix.cmf.service.yarn.SchedulableAllocations;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@RegisteredVersion("5.0")
public class YarnFSUpgradeHelper {

  @VisibleForTesting
  static final String ROLE_TYPE_RESOURCEMANAGER = "RESOURCEMANAGER";

  @VisibleForTesting
  static final String OLD_PS_TEMPLATE_NAME =
      "resourcemanager_fair_scheduler_configuration";

  @VisibleForTesting
  static final String NEW_PS_TEMPLATE_NAME =
      "yarn_fs_scheduled_allocations";

  @VisibleForTesting
  static final String REV_MSG =
      "Migrated FairScheduler configuration from XML to JSON";

  /**
   * JSON of the default allocations; a converted value equal to it is not written, though the old
   * parameter is still cleared.
   */
  private static final String DEFAULT_VALUE =
      JsonUtil2.valueAsString(SchedulableAllocations.newDefaultValueForYARN());

  /**
   * Returns the fixed revision message whatever API root is passed.
   */
  protected String getRevisionMessage(ApiRootResourceImpl api) {
    return REV_MSG;
  }

  private static final Logger LOG =
      LoggerFactory.getLogger(YarnFSUpgradeHelper.class);

  public final void convertFSParam(CmfEntityManager cmfEM, DbService service) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkArgument(cmfEM.isOpen(), "cmfEM must be open");

    // The API root is built on the shared DAO factory; cmfEM is only checked here and not passed
    // on.
    ApiRootResourceImpl apiRootResource =
        new ApiRootResourceImpl(ScmDAOFactory.getSingleton());
    RootResourceV6Impl apiRoot = apiRootResource
        .getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    ServicesResourceV6Impl servicesResource =
        clustersResource
          .getServicesResource(service.getCluster().getName());

    ApiService apiService = servicesResource.readService(service.getName());
    handleYarnService(servicesResource, apiService);
  }

  @VisibleForTesting
  void handleYarnService(ServicesResourceV6Impl servicesResource,
      ApiService service) {
    RolesResourceV6Impl rolesResource =
        servicesResource.getRolesResource(service
          .getName());
    RoleConfigGroupsResourceV6Impl rcgsResource =
        servicesResource
          .getRoleConfigGroupsResource(service.getName());

    Set<String> effectiveConfigs = findEffectiveFsXmlConfigs(rolesResource,
      rcgsResource);

    // Identical XML on several ResourceManagers collapses in the set, so they still migrate.
    // Differing values, or a value on one ResourceManager and none on another (a null entry), stop
    // the migration.
    if (effectiveConfigs.isEmpty()) {
      LOG.info("No existing fair scheduler configurations to migrate.");
      return;
    } else if (effectiveConfigs.size() > 1) {
      LOG.info("There are multiple fair scheduler configurations, not migrating anything.");
      return;
    }

    String fairSchedulerXml = Iterables.getOnlyElement(effectiveConfigs);
    String serviceAllocs = calculateServiceConfig(fairSchedulerXml,
        service.getName(), new FSSerializer(true));

    // Null covers a missing value, an ambiguous root queue and any transform or conversion error,
    // and none of these clear the old parameter.
    if (serviceAllocs == null) {
      return;
    }

    if (!DEFAULT_VALUE.equals(serviceAllocs)) {
      ApiServiceConfig serviceConfig = new ApiServiceConfig();
      serviceConfig
          .add(new ApiConfig(NEW_PS_TEMPLATE_NAME, serviceAllocs));

      servicesResource.updateServiceConfigRaw(service.getName(), REV_MSG,
          serviceConfig);
    }

    // Runs even when the result matched the default and nothing was written, so the old parameter
    // is removed either way.
    clearConfigs(rolesResource, rcgsResource);
  }

  /**
   * For each ResourceManager role, the role-level value wins over the value of its own group. When
   * neither is set, null is added, so the set can hold a null entry.
   */
  @VisibleForTesting
  Set<String> findEffectiveFsXmlConfigs(RolesResourceV6Impl rolesResource,
      RoleConfigGroupsResourceV6Impl rcgsResource) {
    Set<String> effectiveConfigs = Sets.newHashSet();

    for (ApiRole role : rolesResource.readRoles("type=="
        + ROLE_TYPE_RESOURCEMANAGER)) {
      ApiConfigList roleConfigs = rolesResource.readRoleConfigRaw(role
        .getName());
      String roleValue = findOldPsConfigValue(roleConfigs);

      ApiRoleConfigGroup rcg = rcgsResource.readRoleConfigGroup(role
        .getRoleConfigGroupRef().getRoleConfigGroupName());
      ApiConfigList rcgConfigs = rcgsResource.readConfigRaw(rcg.getName());
      String rcgValue = findOldPsConfigValue(rcgConfigs);

      // The role config (which overrides the RCG) is the effective one.
      if (roleValue != null) {
        effectiveConfigs.add(roleValue);
      } else {
        effectiveConfigs.add(rcgValue);
      }
    }
    return effectiveConfigs;
  }

  /**
   * Rereads the configs and sends the unset only where the old parameter is present, for
   * ResourceManager roles and for groups of every role type.
   */
  private void clearConfigs(RolesResourceV6Impl rolesResource,
      RoleConfigGroupsResourceV6Impl rcgsResource) {
    // Config list that unsets the old parameter.
    ApiConfigList clearConfig = new ApiConfigList();
    clearConfig.add(new ApiConfig(OLD_PS_TEMPLATE_NAME, null));

    for (ApiRole role : rolesResource.readRoles("type=="
        + ROLE_TYPE_RESOURCEMANAGER)) {
      String oldConfigValue =
          findOldPsConfigValue(rolesResource.readRoleConfigRaw(role.getName()));
      if (oldConfigValue != null) {
        rolesResource.updateRoleConfigRaw(role.getName(), REV_MSG, clearConfig);
      }
    }

    for (ApiRoleConfigGroup rcg : rcgsResource.readRoleConfigGroups()) {
      String oldConfigValue =
          findOldPsConfigValue(rcgsResource.readConfigRaw(rcg.getName()));
      if (oldConfigValue != null) {
        rcgsResource.updateConfigRaw(rcg.getName(), REV_MSG, clearConfig);
      }
    }
  }

  /**
   * Returns the value of the first entry with the old name, or null if no entry has it.
   */
  private String findOldPsConfigValue(ApiConfigList configs) {
    for (ApiConfig config : configs) {
      if (config.getName().equals(OLD_PS_TEMPLATE_NAME)) {
        return config.getValue();
      }
    }
    return null;
  }

  /**
   * Returns the JSON form of the allocations. It returns null, after logging, when the input is
   * null, the XML transform gives up or the conversion throws. On success the original,
   * transformed and JSON values are all logged.
   */
  @VisibleForTesting
  String calculateServiceConfig(String originalXml, String serviceName,
      FSSerializer serializer) {
    if (originalXml == null) {
      LOG.info("Previous value for FairScheduler configuration for "
          + serviceName + " was null, skipping");
      return null;
    }

    String transformedXml = transformXml(serviceName, originalXml,
      serializer);
    if (transformedXml == null) {
      LOG.warn("Unable to transform XML to new format for " + serviceName
          + ", skipping");
      return null;
    }

    try {
      SchedulableAllocations allocs = convertToAllocs(serializer,
          transformedXml);

      String stringAllocs = JsonUtil2.valueAsString(allocs);
      LOG.info("Original FairScheduler configuration was: " + originalXml);
      LOG.info("Transformed FairScheduler configuration was: "
          + transformedXml);
      LOG.info("SchedulableAllocations parsed was:" + stringAllocs);
      return stringAllocs;
    } catch (Exception e) {
      LOG.error("Error upgrading FairScheduler configuration for "
          + serviceName, e);
      return null;
    }
  }

  /**
   * Parses the XML into allocations and converts those to SchedulableAllocations; exceptions pass
   * up to calculateServiceConfig.
   */
  @VisibleForTesting
  SchedulableAllocations convertToAllocs(FSSerializer serializer,
      String transformedXml) throws Exception {
    return serializer.toScheduledAllocations(serializer.toAllocations(transformedXml));
  }

  /**
   * Returns the XML with the top-level queues wrapped in a new root queue, or null when the only
   * top-level queue is named root or any step throws. For example, queues [a, b] or [root, a] are
   * wrapped, [root] alone yields null, and a document with no queues is still wrapped.
   */
  @VisibleForTesting
  public String transformXml(String serviceName, String originalXml,
      FSSerializer serializer) {
    try {
      Document doc = serializer.normalizeElements(originalXml);
      Element root = doc.getDocumentElement();
      // Only direct children of the document element are checked, so nested queues do not count.
      NodeList childNodes = root.getChildNodes();
      List<String> queueNames = Lists.newArrayList();

      // Collect the names of the top-level queues.
      for (int i = 0; i < childNodes.getLength(); i++) {
        Node ithChild = childNodes.item(i);
        if (ithChild instanceof Element) {
          Element elem = (Element) ithChild;
          if ("queue".equals(elem.getTagName())) {
            queueNames.add(elem.getAttribute("name"));
          }
        }
      }
      if (!queueNames.contains("root")) {
        // There is no root queue, so all top-level queues get wrapped in one.
        LOG.info("FairScheduler configuration does not contain root queue, "
            + "wrapping all with root element");
      } else if (queueNames.size() > 1) {
        // A queue named root has siblings, so it is not the real root; wrap
        // everything in a new root queue.
        LOG.info("FairScheduler configuration contains root queue with "
            + "siblings, wrapping all with root element");
      } else {
        // The only queue is named root; we can't tell whether it is meant as
        // the real root, so leave it alone.
        LOG.warn("Found ambiguous FairScheduler configuration for "
            + serviceName + ", not doing anything");
        return null;
      }
      serializer.wrapQueuesWithRootQueue(doc);

      return FSSerializer.xmlToString(doc, true);
    } catch (Exception e) {
      LOG.error(
          "Error transforming FairScheduler XML configuration for " +
          serviceName,
          e);
      return null;
    }
  }
}
