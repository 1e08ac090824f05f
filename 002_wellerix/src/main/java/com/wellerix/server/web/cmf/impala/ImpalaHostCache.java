/*
 * Resolves the hostnames named in an Impala runtime profile to DbHost records with one batch
 * lookup, and keeps the frontend host found by its id. create walks every fragment instance to
 * collect distinct hostnames, then fetches the hosts. It freezes them into an immutable
 * name-to-host map. After that, get answers from memory without touching the entity manager.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileFragmentNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileInstanceNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ImpalaHostCache {
  private final DbHost frontendHost;
  private final ImmutableMap<String, DbHost> hostnameToHost;

  /**
   * Creates a new ImpalaHostCache from the list of hosts.  The hosts should correspond
   * (at least) to all of the hosts that executed this query.
   */
  private ImpalaHostCache(DbHost frontendHost, List<DbHost> hosts) {
    // Guava's ImmutableMap.Builder rejects duplicate keys when build is called, so two hosts with
    // the same name would make construction throw.
    ImmutableMap.Builder<String, DbHost> builder = ImmutableMap.builder();
    for (DbHost host : hosts) {
      builder.put(host.getName(), host);
    }
    this.hostnameToHost = builder.build();
    this.frontendHost = frontendHost;
  }

  /**
   * Gets a host by its hostname.
   */
  public DbHost get(String hostname) {
    Preconditions.checkNotNull(hostname);
    // Returns null for a hostname that was not in the profile or had no matching host record.
    return hostnameToHost.get(hostname);
  }

  /**
   * The frontend host is resolved from frontendHostId in create, separately from the hostname map.
   */
  public DbHost getFrontendHost() {
    return frontendHost;
  }

  /**
   * Creates a new ImpalaHostCache from the profileTree.
   */
  public static ImpalaHostCache create(CmfEntityManager cmfEM,
      String frontendHostId, ImpalaRuntimeProfileTree profileTree) {
    Preconditions.checkNotNull(cmfEM);
    Preconditions.checkNotNull(frontendHostId);
    Preconditions.checkNotNull(profileTree);

    // The set removes repeated names. For example, three fragments each with an instance on host a
    // add only "a", so the batch lookup asks for it once.
    Set<String> hostnamesSet = new HashSet<String>();
    for (ImpalaRuntimeProfileFragmentNode fragment : profileTree.getFragments()) {
      for (ImpalaRuntimeProfileInstanceNode fragmentInstance : fragment.getInstances()) {
        hostnamesSet.add(fragmentInstance.getHostname());
      }
    }
    List<DbHost> hosts = cmfEM.findHostsByHostNames(new ArrayList<String>(hostnamesSet));
    // The frontend host is fetched by id rather than from the map, because it need not run any
    // fragment instance.
    return new ImpalaHostCache(cmfEM.findHostByHostId(frontendHostId), hosts);
  }
}
