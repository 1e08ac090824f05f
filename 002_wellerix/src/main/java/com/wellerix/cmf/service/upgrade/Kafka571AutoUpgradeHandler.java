/*
 * Walks every cluster, every KAFKA service and every KAFKA_BROKER role config group, and rewrites
 * the raw security.inter.broker.protocol value of each group and then of each role in it. For each
 * entity, getNewEffectiveProtocol turns the old protocol and the ssl_enabled flag into the
 * protocol the entity should end up with. getConfigsToUpdate then compares that with the value the
 * entity would inherit and decides whether to write INFERRED, an explicit protocol, a null value
 * or nothing. Groups come before their roles because a role's inherited value is its group's new
 * effective protocol.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.v6.impl.ClustersResourceV6Impl;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;
import com.wellerix.api.v6.impl.ServicesResourceV6Impl;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link #REV_MSG}
 */
@RegisteredVersion("5.7.1")
public class Kafka571AutoUpgradeHandler extends AbstractApiAutoUpgradeHandler {
  private static final Logger LOG =
      LoggerFactory.getLogger(Kafka571AutoUpgradeHandler.class);

  @VisibleForTesting
  static final String SSL_ENABLED_TEMPLATE_NAME = "ssl_enabled";
  @VisibleForTesting
  static final String INTER_PROTOCOL_TEMPLATE_NAME = "security.inter.broker.protocol";
  /**
   * Used both as the revision message and as the message on every config update this handler
   * writes.
   */
  @VisibleForTesting
  static final String REV_MSG =
      "Change Kafka " + INTER_PROTOCOL_TEMPLATE_NAME + " to INFERRED.";

  @Override
  protected String getRevisionMessage(ApiRootResourceImpl root) {
    return REV_MSG;
  }

  @Override
  protected void upgrade(ApiRootResourceImpl root) {
    RootResourceV6Impl rootV6 = root.getRootV6();
    ClustersResourceV6Impl clustersResourceV6 = rootV6.getClustersResource();
    // Only summary views of clusters and services are read, since names and types are all the
    // loops need.
    for (ApiCluster cluster : clustersResourceV6.readClusters(DataView.SUMMARY)) {
      // every cluster
      ServicesResourceV6Impl serviceResource =
          clustersResourceV6.getServicesResource(cluster.getName());
      for (ApiService service : serviceResource.readServices(DataView.SUMMARY)) {
        if (!service.getType().equals("KAFKA")) {
          continue;
        }
        String serviceName = service.getName();
        RoleConfigGroupsResourceV6Impl rcgResource =
            serviceResource.getRoleConfigGroupsResource(service.getName());
        RolesResourceV6Impl rolesResource =
            serviceResource.getRolesResource(serviceName);
        for (ApiRoleConfigGroup rcg : rcgResource.readRoleConfigGroups()) {
          if (!"KAFKA_BROKER".equals(rcg.getRoleType())) {
            continue;
          }
          // Handle the role config group
          String groupName = rcg.getName();
          ApiConfigList groupConfigs = rcgResource.readConfigRaw(groupName);

          // Boolean.parseBoolean returns false for null, so a group with no ssl_enabled value
          // counts as SSL disabled.
          boolean groupSslEnabled =
              Boolean.parseBoolean(findConfig(SSL_ENABLED_TEMPLATE_NAME, groupConfigs));
          String oldGroupProtocolConfig =
              findConfig(INTER_PROTOCOL_TEMPLATE_NAME, groupConfigs);
          // An unset group protocol is taken as PLAINTEXT, and a role that sets no protocol of its
          // own falls back to this value.
          String oldEffectiveGroupProtocol =
              oldGroupProtocolConfig == null ?
                  "PLAINTEXT" : oldGroupProtocolConfig;

          // The raw value, which may be null, is passed here. getNewEffectiveProtocol treats null
          // like PLAINTEXT, so with SSL on the result is PLAINTEXT rather than INFERRED.
          String newEffectiveGroupProtocol = getNewEffectiveProtocol(groupSslEnabled,
              oldGroupProtocolConfig, groupName);
          // Groups are compared against INFERRED as their inherited value. Example:
          // ssl_enabled=true with the protocol unset gives a new effective value of PLAINTEXT,
          // which differs from INFERRED, so PLAINTEXT is written to the group explicitly.
          ApiConfigList groupUpdate = getConfigsToUpdate(oldGroupProtocolConfig,
              "INFERRED", newEffectiveGroupProtocol);
          if (null != groupUpdate) {
            rcgResource.updateConfigRaw(groupName, REV_MSG, groupUpdate);
          }

          // Now handle each of the roles.
          for (ApiRole role : rcgResource.readRoles(groupName)) {
            String roleName = role.getName();
            ApiConfigList roleConfigs = rolesResource.readRoleConfigRaw(roleName);

            String roleSslConfig = findConfig(SSL_ENABLED_TEMPLATE_NAME, roleConfigs);
            String oldRoleProtocolConfig =
                findConfig(INTER_PROTOCOL_TEMPLATE_NAME, roleConfigs);
            // A role setting that is absent falls back to the group's values as read above, not to
            // the group's updated values.
            boolean roleSslEnabled = null == roleSslConfig ?
                groupSslEnabled : Boolean.parseBoolean(roleSslConfig);
            String oldEffectiveRoleProtocol = null == oldRoleProtocolConfig ?
                oldEffectiveGroupProtocol : oldRoleProtocolConfig;

            String newEffectiveRoleProtocol = getNewEffectiveProtocol(roleSslEnabled,
                oldEffectiveRoleProtocol, roleName);
            // A role is compared with its group's new effective protocol. Continuing the example,
            // a role with no settings of its own also resolves to PLAINTEXT, matches the group,
            // and is left untouched.
            ApiConfigList roleUpdate = getConfigsToUpdate(oldRoleProtocolConfig,
                newEffectiveGroupProtocol, newEffectiveRoleProtocol);
            if (null != roleUpdate) {
              rolesResource.updateRoleConfigRaw(roleName, REV_MSG, roleUpdate);
            }
          }
        }
      }
    }
  }

  /**
   * SSL and SASL_SSL become INFERRED. Null, PLAINTEXT and SASL_PLAINTEXT become INFERRED when SSL
   * is disabled, and stay as they are when it is enabled, with null becoming PLAINTEXT. Any other
   * value yields null.
   */
  private String getNewEffectiveProtocol(boolean sslEnabled, String oldProtocol,
      String entityName) {
    String newProtocol;
    // SSL based protocols become INFERRED.
    if (ImmutableSet.of("SASL_SSL",
        "SSL").contains(oldProtocol)) {
      newProtocol = "INFERRED";
    } else {
      // Unset or plaintext protocols become INFERRED unless SSL is enabled.
      if (null == oldProtocol
          || "SASL_PLAINTEXT".equals(oldProtocol)
          || "PLAINTEXT".equals(oldProtocol)) {
        if (!sslEnabled) {
          newProtocol = "INFERRED";
        } else {
          newProtocol = oldProtocol == null ? "PLAINTEXT" :
              oldProtocol;
        }
      } else {
        // Unknown protocol; leave it unchanged.
        LOG.warn("Unknown Kafka protocol: " + oldProtocol + ". Skipping upgrade for " +
            entityName);
        // A null result makes getConfigsToUpdate skip the entity, so its config is left unchanged.
        return null;
      }
    }
    return newProtocol;
  }

  /**
   * Returns the single-entry list to write, or null when nothing should change. Example: a role
   * set to SSL under a group whose new effective value is INFERRED also resolves to INFERRED.
   * Because the inherited value is INFERRED too, a null value is written instead of repeating it,
   * and that differs from SSL, so an update is returned.
   */
  private ApiConfigList getConfigsToUpdate(String oldProtocolConfig,
      String inheritedNewEffectiveProtocol, String newEffectiveProtocol) {
    if (null == newEffectiveProtocol) { // Don't do anything
      return null;
    }
    // An entity with no value of its own that already inherits the wanted protocol needs no
    // change.
    if (null == oldProtocolConfig &&
        inheritedNewEffectiveProtocol.equals(newEffectiveProtocol)) {
      // no update needed
      return null;
    }
    String newProtocolConfig;
    if ("INFERRED".equals(newEffectiveProtocol)) {
      if ("INFERRED".equals(
          inheritedNewEffectiveProtocol)) {
        newProtocolConfig = null; // basically, set this to the role config default value
      } else {
        // The inherited value is not INFERRED, so INFERRED has to be set explicitly to override
        // it.
        newProtocolConfig = "INFERRED";
      }
    } else {
      newProtocolConfig = newEffectiveProtocol;
    }
    // Objects.equal accepts nulls, so an unset config whose target is also null produces no
    // update.
    if (!Objects.equal(oldProtocolConfig, newProtocolConfig)) {
      return new ApiConfigList(ImmutableList.of(
          new ApiConfig(INTER_PROTOCOL_TEMPLATE_NAME, newProtocolConfig)));
    } else {
      return null;
    }
  }

  /**
   * Returns the value of the first config whose name matches exactly, or null when none does, so
   * callers cannot tell a missing setting from a null value.
   */
  private String findConfig(String name, ApiConfigList configs) {
    for (ApiConfig cfg : configs) {
      if (!cfg.getName().equals(name)) {
        continue;
      }
      return cfg.getValue();
    }
    return null;
  }
}
