/*
 * Snapshots the statistics that EhCacheDumpUtil generates for the server's caches and adds them to
 * the archive as pretty-printed JSON named cm_ehcache_statistics.json. Each archive() call takes a
 * fresh snapshot.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.EhCacheDumpUtil;
import com.wellerix.enterprise.JsonUtil;

import java.io.File;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmServerEhCacheStatisticsArchiver extends DataArchiver {
  private static final Logger LOG = LoggerFactory
      .getLogger(CmServerEhCacheStatisticsArchiver.class);

  public CmServerEhCacheStatisticsArchiver(File archiveDir,
      ServiceDataProvider sdp) {
    super(archiveDir, sdp);
  }

  @Override
  public void archive() throws Exception {
    LOG.info("Adding cache statistics information to archive");

    Map<String, EhCacheDumpUtil.CacheStatistics> statistics = EhCacheDumpUtil
        .generateCacheStatistics();
    addToArchive("cm_ehcache_statistics.json",
        JsonUtil.valueAsString(statistics, true));
  }
}
