/*
 * Adds a uniquely named Ehcache cache holding one element to the process-wide CacheManager, runs
 * CmServerEhCacheStatisticsArchiver, and reads cm_ehcache_statistics.json back as a map from cache
 * name to statistics. The check needs the new cache to appear in that map with an object count of
 * 1. Cleanup is nested: the inner finally removes the cache and shuts the manager down, and the
 * outer finally deletes the archive directory even if the cache setup throws.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.EhCacheDumpUtil;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.io.Files;

import java.io.File;
import java.util.Map;
import java.util.UUID;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.Test;

public class CmServerEhCacheStatisticsArchiverTest extends AbstractServiceTest {

  @Test
  public void testArchive() throws Exception {
    File archiveDir = Files.createTempDir();
    try {
      // getInstance returns a shared singleton, so the test cache needs a name that no other cache
      // in the manager is already using.
      CacheManager cacheManager = CacheManager.getInstance();
      String testCacheName = getTestCacheName(cacheManager);
      try {
        Ehcache cache = cacheManager.addCacheIfAbsent(testCacheName);
        // Exactly one element is put here, which is why the object count checked below is expected
        // to be 1.
        cache.put(new Element("test", "test"));

        CmServerEhCacheStatisticsArchiver archiver =
          new CmServerEhCacheStatisticsArchiver(archiveDir, sdp);
        archiver.archive();

        File outputFile = new File(archiveDir, "cm_ehcache_statistics.json");
        Assert.assertTrue(outputFile.exists());

        // verify file contents
        Map<String, EhCacheDumpUtil.CacheStatistics> results =
          JsonUtil2.valueFromString(new TypeReference<Map<String, EhCacheDumpUtil.CacheStatistics>>() {
          }, FileUtils.readFileToString(outputFile));
        Assert.assertTrue(results.containsKey(testCacheName));
        Assert.assertNotNull(results.get(testCacheName));
        Assert.assertTrue(results.get(testCacheName).getStatistics().getObjectCount() == 1);
      } finally {
        // The cache is removed before the manager is shut down, while the manager can still act on
        // its caches.
        cacheManager.removeCache(testCacheName);
        cacheManager.shutdown();
      }
    } finally {
      TestUtils.deleteDirectory(archiveDir);
    }
  }

  /**
   * Tries random UUIDs until one is not already a cache name. tries starts at 10 and is
   * decremented before each test, so the body runs for tries = 9 down to 1, nine attempts in all,
   * before the Error is thrown.
   */
  private static final String getTestCacheName(CacheManager cacheManager) {
    int tries = 10;
    while (--tries > 0) {
      String uuid = UUID.randomUUID().toString();
      if (!cacheManager.cacheExists(uuid)) {
        return uuid;
      }
    }
    throw new Error("Unable to find a UUID after " + tries
      + " tries that isn't in the cache - something is wrong with the universe");
  }
}
