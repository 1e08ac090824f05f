/*
 * Lifts the "atlas_max_heap_size" value of "ATLAS_SERVER" to at least 2048 during config
 * conversion. It first scans every role config group of that role type, then every individual role
 * of that type. It rewrites any value below 2048 through the operations manager. The version this
 * handler answers to is injected by the constructor rather than fixed on the class. A parse
 * failure on any group or role aborts the whole conversion.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.OperationsManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AtlasHeapSizeUpgrade extends
    AbstractUpgradeHandler {
  private static final Logger LOG = LoggerFactory
      .getLogger(AtlasHeapSizeUpgrade.class);

  private final ServiceDataProvider sdp;
  private final Release registeredVersion;

  /**
   * Package-private, so instances are built within this package with the release they should
   * report.
   */
  AtlasHeapSizeUpgrade(Release registeredVersion, ServiceDataProvider sdp) {
    super("ATLAS");
    this.sdp = sdp;
    this.registeredVersion = registeredVersion;
  }

  @Override
  public Release getRegisteredVersion() {
    return registeredVersion;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    OperationsManager operationsManager = sdp.getOperationsManager();

    ServiceHandler shAtlas = shr.get(service);
    RoleHandler rhAtlasServer = shAtlas.getRoleHandler("ATLAS_SERVER");
    // The cast assumes the spec behind "atlas_max_heap_size" is a MemoryParamSpec. Any other spec
    // type fails here, before any config is touched.
    MemoryParamSpec atlasServerHeapSizePS =
        (MemoryParamSpec) rhAtlasServer.getConfigSpec().getParam("atlas_max_heap_size");

    // Group-level values are handled first; role-level overrides are handled by the second loop.
    for (DbRoleConfigGroup dbRoleConfigGroup : service.getRoleConfigGroups()) {
      if ("ATLAS_SERVER".equals(dbRoleConfigGroup.getRoleType())) {
        try {
          Long atlasServerHeapSize = atlasServerHeapSizePS.extract(dbRoleConfigGroup);
          LOG.info("Configured heap size for {} : {}.", dbRoleConfigGroup.getName(), atlasServerHeapSize);
          // For example, an extracted 1024 is replaced by 2048, while exactly 2048 or more is
          // kept.
          if (atlasServerHeapSize < 2048) {
            LOG.info("Configured heap size for {} : {}, is less than minimum required 2048 MB, updating the same.", dbRoleConfigGroup.getName(), atlasServerHeapSize);
            // The group goes in the sixth argument and the role slot is null, so the value is
            // written on the role config group.
            operationsManager.setConfig(
                em,
                atlasServerHeapSizePS,
                2048l,
                service,
                null,
                dbRoleConfigGroup,
                null,
                null
                );
          }
        } catch (ParamParseException e) {
          // The checked parse error becomes unchecked. This stops the loop, so later groups and
          // all roles are not examined in this call.
          throw new RuntimeException(e);
        }
      }
    }

    // Roles can carry their own override of the heap size, so each one is checked separately from
    // its group.
    for (DbRole dbRole : service.getRoles()) {
      if ("ATLAS_SERVER".equals(dbRole.getRoleType())) {
        try {
          Long atlasServerHeapSize = atlasServerHeapSizePS.extract(dbRole);
          LOG.info("Configured heap size for " + dbRole.getName() + " : " + atlasServerHeapSize);
          if (atlasServerHeapSize < 2048) {
            LOG.info("Configured heap size for " + dbRole.getName() + " : " + atlasServerHeapSize + ", is less than minimum required 2048 MB, updating the same.");
            // Here the role goes in the fifth argument and the group slot is null, so the override
            // is written on that role.
            operationsManager.setConfig(
                em,
                atlasServerHeapSizePS,
                2048l,
                service,
                dbRole,
                null,
                null,
                null
                );
          }
        } catch (ParamParseException e) {
          throw new RuntimeException(e);
        }
      }
    }
  }
}
