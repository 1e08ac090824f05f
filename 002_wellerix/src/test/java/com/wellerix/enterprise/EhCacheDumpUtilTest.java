/*
 * Checks that the cache statistics dump reports a newly added cache holding one element. The test
 * uses the shared singleton cache manager under a random, unused cache name. It always removes
 * that cache and shuts the manager down afterward, even when an assertion fails.
 */
package com.wellerix.enterprise;

import java.util.Map;
import java.util.UUID;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the ehcache dump utility.
 */
public class EhCacheDumpUtilTest {

  @Test
  public void testStatistics() {
    CacheManager cacheManager = CacheManager.getInstance();
    String testCacheName = getTestCacheName(cacheManager);

    try {
      Ehcache cache = cacheManager.addCacheIfAbsent(testCacheName);

      Element element = new Element("test", "test");
      cache.put(element);
      Map<String, EhCacheDumpUtil.CacheStatistics> results = EhCacheDumpUtil.generateCacheStatistics();
      Assert.assertTrue(results.containsKey(testCacheName));
      Assert.assertNotNull(results.get(testCacheName));
      // Exactly one element was put into a cache whose name did not exist before, so its count
      // must be 1.
      Assert.assertTrue(results.get(testCacheName).getStatistics().getObjectCount() == 1);
    } finally {
      cacheManager.removeCache(testCacheName);
      cacheManager.shutdown();
    }
  }

  private static final String getTestCacheName(CacheManager cacheManager) {
    int tries = 10;
    while (--tries > 0) {
      String uuid = UUID.randomUUID().toString();
      if (!cacheManager.cacheExists(uuid)) {
        return uuid;
      }
    }
    throw new Error("Unable to find a UUID after " + tries + " tries that isn't in the cache - something is wrong with the universe");
  }
}
