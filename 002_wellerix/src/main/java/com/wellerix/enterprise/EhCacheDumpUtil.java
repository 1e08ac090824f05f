/*
 * Copies the size, hit, miss and eviction counts of every cache of every EhCache manager in the
 * JVM into plain beans, keyed by cache name. generateCacheStatistics walks
 * CacheManager.ALL_CACHE_MANAGERS, asks each manager for its cache names, reads each cache's
 * StatisticsGateway, and wraps the four numbers in a Statistics held by a CacheStatistics with the
 * manager's name. The dump servlet reads that map and prints one line per entry.
 */
package com.wellerix.enterprise;

import com.google.common.collect.Maps;

import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.statistics.StatisticsGateway;

/**
 * Figures of all EhCache caches of the JVM (the entity caches among them).
 */
public class EhCacheDumpUtil {

  /**
   * Only static members, so it is never instantiated.
   */
  private EhCacheDumpUtil() {
  }

  /** The figures of one cache; a bean, so it can go to JSON and back. */
  public static class CacheStatistics {
    private String cacheManagerName;
    private Statistics statistics;

    public CacheStatistics() {
    }

    public CacheStatistics(String cacheManagerName, Statistics statistics) {
      this.cacheManagerName = cacheManagerName;
      this.statistics = statistics;
    }

    public String getCacheManagerName() {
      return cacheManagerName;
    }

    public void setCacheManagerName(String cacheManagerName) {
      this.cacheManagerName = cacheManagerName;
    }

    public Statistics getStatistics() {
      return statistics;
    }

    public void setStatistics(Statistics statistics) {
      this.statistics = statistics;
    }
  }

  /** Counters of a cache. */
  public static class Statistics {
    private long objectCount;
    private long cacheHits;
    private long cacheMisses;
    private long evictionCount;

    public long getObjectCount() {
      return objectCount;
    }

    public void setObjectCount(long objectCount) {
      this.objectCount = objectCount;
    }

    public long getCacheHits() {
      return cacheHits;
    }

    public void setCacheHits(long cacheHits) {
      this.cacheHits = cacheHits;
    }

    public long getCacheMisses() {
      return cacheMisses;
    }

    public void setCacheMisses(long cacheMisses) {
      this.cacheMisses = cacheMisses;
    }

    public long getEvictionCount() {
      return evictionCount;
    }

    public void setEvictionCount(long evictionCount) {
      this.evictionCount = evictionCount;
    }
  }

  /** The figures of every cache of every cache manager, by cache name. */
  public static Map<String, CacheStatistics> generateCacheStatistics() {
    // A TreeMap keeps the names sorted, so the dump lists caches alphabetically. When two managers
    // have a cache of the same name, only the entry of the manager iterated last is kept.
    Map<String, CacheStatistics> ret = Maps.newTreeMap();
    for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
      for (String name : manager.getCacheNames()) {
        Ehcache cache = manager.getEhcache(name);
        // A name whose cache is gone by the time it is looked up gives null and is left out.
        if (cache == null) {
          continue;
        }
        StatisticsGateway gw = cache.getStatistics();
        Statistics s = new Statistics();
        s.setObjectCount(gw.getSize());
        s.setCacheHits(gw.cacheHitCount());
        s.setCacheMisses(gw.cacheMissCount());
        s.setEvictionCount(gw.cacheEvictedCount());
        // The manager's name goes with each entry, since the key alone does not say which manager
        // held the cache.
        ret.put(name, new CacheStatistics(manager.getName(), s));
      }
    }
    return ret;
  }
}
