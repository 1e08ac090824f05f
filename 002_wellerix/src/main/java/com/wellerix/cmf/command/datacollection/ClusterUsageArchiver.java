/*
 * Gathers per-cluster usage figures and adds them to the archive as one pretty-printed JSON
 * document named cluster_usage.json. archive() opens its own entity manager from the factory and
 * walks every cluster that findAllClusters returns. For each cluster it asks a ClusterUsage for
 * the usage of every ClusterUsage.Product value and keys the result by the enum name. The manager
 * is closed in a finally block before serialization, so the JSON is built only from the UsageData
 * objects already copied out.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.ClusterUsage;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterUsageArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory
      .getLogger(ClusterUsageArchiver.class);

  private final EntityManagerFactory emf;

  /**
   * The public fields form the JSON shape of one cluster's record: the cluster name plus a map
   * from product enum name to usage.
   */
  private static class UsageData {
    public String clusterName;
    public Map<String, Integer> usage = Maps.newHashMap();
  }

  ClusterUsageArchiver(File archiveDir, ServiceDataProvider sdp,
      EntityManagerFactory emf) {
    super(archiveDir, sdp);
    this.emf = emf;
  }

  @Override
  protected void archive() throws Exception {
    LOG.info("Adding CM usage information to archive");

    List<UsageData> data = Lists.newArrayList();

    CmfEntityManager cmfEntityManager = new CmfEntityManager(emf);

    try {
      // The transaction is begun for rollback and read-only, and the manager is closed in the
      // finally block even if a lookup throws.
      cmfEntityManager.beginForRollbackAndReadonly();

      for (DbCluster cluster : cmfEntityManager.findAllClusters()) {
        UsageData ud = new UsageData();
        ud.clusterName = cluster.getName();
        ClusterUsage cu = new ClusterUsage(cluster, cmfEntityManager);

        for (ClusterUsage.Product p : ClusterUsage.Product.values()) {
          ud.usage.put(p.name(), cu.getUsage(p));
        }

        data.add(ud);
      }
    } finally {
      cmfEntityManager.close();
    }

    addToArchive("cluster_usage.json",
        JsonUtil2.valueAsString(data, true));
  }
}
