/*
 * Marks roles stale by bumping their config generation when one watched host parameter changes.
 * Each change entry for that parameter is resolved to a set of hosts: every host for the all-hosts
 * container, or the single host of a host-scoped change. Each role on those hosts is then
 * incremented once per entry.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HostHandler;
import com.google.common.base.Preconditions;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When the watched host configuration changes, roles on the affected hosts are marked stale.
 */
public class HostStalenessConfigUpdateListener implements ConfigUpdateListener {
  private static final Logger LOG = LoggerFactory.getLogger(HostStalenessConfigUpdateListener.class);
  private final ParamSpec<?> hostPS;

  public HostStalenessConfigUpdateListener(HostHandler hh, ParamSpec<?> ps) {
    // The watched parameter must belong to the host handler's config spec, or
    // IllegalArgumentException is thrown.
    Preconditions.checkArgument(hh.getConfigSpec().containsParam(ps));
    hostPS = ps;
  }


  @Override
  public void onConfigUpdate(CmfEntityManager cmfEM, Multimap<ParamSpec<?>, ConfigChange> configChanges) {
    for (Map.Entry<ParamSpec<?>, ConfigChange> e : configChanges.entries()) {
      ParamSpec<?> ps = e.getKey();
      ConfigChange cc = e.getValue();
      // Reference comparison, so only the exact ParamSpec instance passed to the constructor
      // matches.
      if (ps != hostPS) {
        continue;
      }


      Set<DbHost> affectedHosts = Sets.newHashSet();
      switch (cc.getConfigScope()) {
        // Only the all-hosts container matters here. The continue statements in this case and
        // under default move on to the next change entry and skip the logging.
        case CONFIG_CONTAINER:
          if (cc.getConfigContainer().getConfigTypeEnum() == Enums.ConfigContainerType.ALL_HOSTS) {
            // A change to the all hosts config affects every host
            affectedHosts.addAll(cmfEM.findAllHosts());
          } else {
            // Other config containers are ignored
            continue;
          }
          break;
        case HOST:
          affectedHosts.add(cc.getHost());
          break;
        default:
          // Nothing to do
          continue;
      }
      LOG.info("Marking roles on {} hosts as stale due to config change in {}",
          affectedHosts.size(), ps.getTemplateName());
      for (DbHost host : affectedHosts) {
        for (DbRole role: host.getRoles()) {
          // A host that appears in two matching entries gets its roles incremented twice; the set
          // removes duplicates only within one entry.
          role.incrementConfigGeneration();
        }
      }
    }
  }
}
