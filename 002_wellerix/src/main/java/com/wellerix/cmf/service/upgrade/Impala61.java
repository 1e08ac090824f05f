package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.impala.ImpalaServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the impalad embedded JVM heap size for each role config group from the hosts' physical memory.
 */
@RegisteredVersion("6.1.0")
public class Impala61 extends AbstractUpgradeHandler {
  @VisibleForTesting
  private static final String IMPALAD_JAVA_HEAPSIZE_TEMPLATE_NAME = ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE.getTemplateName();

  private static Logger LOG = LoggerFactory.getLogger(Impala61.class);

  private final ServiceDataProvider sdp;

  public Impala61(ServiceDataProvider sdp) {
    super("IMPALA");
    this.sdp = sdp;
  }

  private boolean hasHeapSizeOverride(Collection<DbConfig> collection) {
    for (DbConfig cfg : collection) {
      if (IMPALAD_JAVA_HEAPSIZE_TEMPLATE_NAME.equals(cfg.getAttr())) {
        return true;
      }
    }
    return false;
  }

  @Nonnull
  private Long computeNewValue(DbRoleConfigGroup group) {
    // The MAX_VALUE and 0 seeds let the first host with known memory set both bounds. If every
    // host is unknown, the minimum stays at MAX_VALUE.
    Long minPhysMem = Long.MAX_VALUE;
    Long maxPhysMem = 0L;
    // Compute the minimum of the total Memory, use that to compute the embedded heap size.
    for (DbRole role : group.getRoles()) {
      DbHost dbHost = role.getHost();
      Long physMemory = dbHost.getTotalPhysMemBytes();
      if (physMemory == null) {
        LOG.error(
            String.format("Skipping, unknown physical memory on host %s.", dbHost.getDisplayName()));
        continue;
      }
      maxPhysMem = Math.max(physMemory, maxPhysMem);
      minPhysMem = Math.min(physMemory, minPhysMem);
    }
    if (!maxPhysMem.equals(minPhysMem)) {
      LOG.info("Impalad configured on hosts with hosts with different physical memory specs.");
      LOG.info(String.format("Using the minimum to calculate jvm heap for %s config group.", group.getDisplayName()));
    }
    // An empty group, or one where no host reports memory, yields null even though the method is
    // marked @Nonnull. The caller checks for null and writes nothing.
    if (minPhysMem == Long.MAX_VALUE) {
      // Do not have the physical memory for any host, returning null
      return null;
    }
    // A quarter of the smallest host's memory, capped at 32 GiB.
    return Math.min(34359738368L, minPhysMem / 4);
  }

  private void updateGroup(CmfEntityManager em, DbService service, DbRoleConfigGroup group) {
    // If there is an override on heapsize, do nothing.
    if (hasHeapSizeOverride(group.getConfigs())) {
      return;
    }
    Long groupValue = computeNewValue(group);
    if (null != groupValue) {
      sdp.getOperationsManager().setConfig(em,
          ImpalaParams.IMPALAD_EMBEDDED_JAVA_HEAPSIZE,
          groupValue, service, null, group, null, null);
    }
  }

  @Override
  public void convertPostVersionChange(CmfEntityManager em, DbService service) {
    for (DbRoleConfigGroup group : service.getRoleConfigGroups(ImpalaServiceHandler.RoleNames.IMPALAD.name())) {
      updateGroup(em, service, group);
    }
  }
}
