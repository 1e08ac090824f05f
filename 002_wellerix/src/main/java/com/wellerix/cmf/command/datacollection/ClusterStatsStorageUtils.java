/*
 * Decides whether cluster statistics are stored locally by reading a storage path and a count from
 * the entity manager's SCM configuration.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;

import org.apache.commons.lang.StringUtils;

public class ClusterStatsStorageUtils {

  public static boolean isLocalStorageEnabled(CmfEntityManager cmfEM) {
    String storageDirectory = ScmHandler.getScmConfigValue(
        ScmParams.CLUSTER_STATS_PATH,
        cmfEM.getScmConfigProvider());

    long storageCount = ScmHandler.getScmConfigValue(
        ScmParams.CLUSTER_STATS_COUNT,
        cmfEM.getScmConfigProvider()).longValue();

    // Both settings must be set. A null or empty path, or a count of zero, turns local storage
    // off, while any nonzero count, negative included, leaves it on.
    return (!StringUtils.isEmpty(storageDirectory) && (storageCount != 0));
  }

}
