/*
 * API-driven upgrade for 5.1.2 that removes the "(beta) Default Group" marker from role config
 * group display names. It walks every cluster and every IMPALA service in each, rewriting the
 * names of LLAMA groups. It then does the same for NAVIGATORMETASERVER groups of the management
 * service, and returns early if that service does not exist. Each change is sent through
 * updateRoleConfigGroup with its own message.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v3.MgmtRoleConfigGroupsResource;
import com.wellerix.api.v6.ClouderaManagerResourceV6;
import com.wellerix.api.v6.MgmtServiceResourceV6;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;

import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes "(beta)" from display names of Impala/LLama and Navigator MetaServer
 * RoleConfigGroups.
 */
@RegisteredVersion("5.1.2")
public class RemoveBetaFromRCG extends AbstractApiAutoUpgradeHandler {

  private static final Logger LOG =
      LoggerFactory.getLogger(RemoveBetaFromRCG.class);

  @Override
  public void upgrade(ApiRootResourceImpl api) {
    RootResourceV6Impl apiRoot = api.getRootV6();
    ClustersResourceV6Impl clustersResource = apiRoot.getClustersResource();
    // The SUMMARY view is enough here, since only names and types are read.
    for (ApiCluster cluster : clustersResource.readClusters(DataView.SUMMARY)) {
      ServicesResourceV6Impl servicesResource =
              clustersResource.getServicesResource(cluster.getName());
      // For all impala services update Llama RCG display name, to remove
      // (beta).
      for (ApiService service : servicesResource.readServices(DataView.SUMMARY)) {
        String serviceType = service.getType();
        // The type is compared exactly and with case, so only "IMPALA" services are examined.
        if (!serviceType.equals("IMPALA")) {
          continue;
        }
        RoleConfigGroupsResourceV6Impl rcgResource =
                servicesResource.getRoleConfigGroupsResource(service.getName());
        List<ApiRoleConfigGroup> rcgs =
                rcgResource.readRoleConfigGroups().getGroups();
        for (ApiRoleConfigGroup rcg : rcgs) {
          if ("LLAMA".equals(rcg.getRoleType())) {
            String displayName = rcg.getDisplayName();
            // String.replace rewrites every occurrence. For example, "Llama (beta) Default Group"
            // becomes "Llama Default Group".
            String newDisplayName =
                    displayName.replace("(beta) Default Group", "Default Group");
            // Groups without the marker give an identical string and cause no update call.
            if (!displayName.equals(newDisplayName)) {
              rcg.setDisplayName(newDisplayName);
              // Avoid changing anything else in the object with the
              // proper audit trail...
              rcg.setConfig(null);
              // The update is keyed by the group's name and carries this text as its message.
              rcgResource.updateRoleConfigGroup(rcg.getName(), rcg,
                      "Updated Llama RCG to remove 'beta' from display " +
                      "name.");
            }
          }
        }
      }
    }

    ClouderaManagerResourceV6 cmResource = apiRoot.getClouderaManagerResource();
    MgmtServiceResourceV6 mgmtServiceResource =
            cmResource.getMgmtServiceResource();
    // Declared outside the try so it can be used after it. Because the catch returns, it is
    // non-null from that point on.
    MgmtRoleConfigGroupsResource rcgResource = null;
    try {
      rcgResource = mgmtServiceResource.getRoleConfigGroupsResource();
    } catch (NoSuchElementException nsee) {
      // mgmt service doesn't exist on this cluster.
      LOG.warn("Skipping RemoveBetaFromRCG as the mgmt service is not available");
      // Only the management part is skipped. Llama groups updated above stay updated.
      return;
    }
    List<ApiRoleConfigGroup> rcgs = rcgResource.readRoleConfigGroups().getGroups();
    for (ApiRoleConfigGroup rcg : rcgs) {
      if ("NAVIGATORMETASERVER".equals(rcg.getRoleType())) {
        String displayName = rcg.getDisplayName();
        String newDisplayName =
                displayName.replace("(beta) Default Group", "Default Group");
        // As with Llama, only a name that actually changed is sent back.
        if (!displayName.equals(newDisplayName)) {
          rcg.setDisplayName(newDisplayName);
          // Avoid changing anything else in the object with the
          // proper audit trail...
          rcg.setConfig(null);
          rcgResource.updateRoleConfigGroup(rcg.getName(), rcg,
                  "Updated Navigator Metastore server RCG to remove 'beta' " +
                  "from display name.");
        }
      }
    }
  }

  /**
   * The message is fixed text, whatever the api holds or whether any group changed.
   */
  @Override
  public String getRevisionMessage(ApiRootResourceImpl api) {
    return "Updated Llama and Navigator Metadata RoleConfigGroup to " +
            "remove 'beta' from display name.";
  }
}
