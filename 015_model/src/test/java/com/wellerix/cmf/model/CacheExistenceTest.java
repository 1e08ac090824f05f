/*
 * Builds a separate factory with Hibernate's second-level cache backed by Ehcache's singleton
 * region factory. It then compares the entity classes in the JPA metamodel against the cache names
 * registered with Ehcache. The entities without a cache of the same name must be exactly those in
 * NOT_CACHED. Adding an uncached entity fails the test, and so does giving a listed entity a
 * cache.
 */
package com.wellerix.cmf.model;

import com.wellerix.enterprise.dbutil.DbCommonBaseTest;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.metamodel.EntityType;

import net.sf.ehcache.CacheManager;

import org.junit.Assert;
import org.junit.Test;

/**
 * Ensure that a cache exists for all entities except the known exceptions.
 */
public class CacheExistenceTest {
  // This test ensures that every entity is present in the second-level cache,
  // and this HashSet is the set of known exceptions.
  private static final HashSet<String> NOT_CACHED = Sets.newHashSet(
      "com.wellerix.cmf.model.DbAudit",
      "com.wellerix.cmf.model.DbMetric",
      "com.wellerix.cmf.model.DbSnapshotPolicy",
      "com.wellerix.cmf.model.DbDiagnosticsEvent",
      "com.wellerix.cmf.model.DbLock");

  private static final String HBM_SECOND_LEVEL_CACHE =
      "hibernate.cache.use_second_level_cache";
  private static final String HBM_CACHE_REGION_FACTORY =
      "hibernate.cache.region.factory_class";
  private static final String HBM_CACHE_REGION_FACTORY_VAL =
      "org.hibernate.cache.ehcache.SingletonEhCacheRegionFactory";

  @Test
  public void testCaching() {
    Map<String, String> properties = Maps.newHashMap();
    properties.put(HBM_SECOND_LEVEL_CACHE, "true");
    properties.put(HBM_CACHE_REGION_FACTORY, HBM_CACHE_REGION_FACTORY_VAL);
    properties.put("hibernate.show_sql", "true");
    properties.put("hibernate.format_sql", "true");
    // The JPA properties go in last and override the cache settings on conflict, which is why the
    // cache switch is checked afterwards.
    properties.putAll(ModelConfiguration.getJPAProperties());

    EntityManagerFactory emf = Persistence.createEntityManagerFactory(
        DbCommonBaseTest.getDefaultPersistenceUnit("model"), properties);
    Assert.assertEquals(emf.getProperties().get(HBM_SECOND_LEVEL_CACHE),
        "true");

    Set<String> classNames = Sets.newLinkedHashSet();
    for (EntityType<?> e : emf.getMetamodel().getEntities()) {
      // Metamodel entries with no Java class are accepted only if their name ends in _AUD.
      if (e.getJavaType() != null) {
        classNames.add(e.getJavaType().getName());
      } else {
        Assert.assertTrue(e.getName().endsWith("_AUD"));
      }
    }

    // This is the same singleton manager that the singleton region factory registers its caches
    // with.
    CacheManager cacheManager = CacheManager.getInstance();
    Set<String> cacheNames = Sets.newLinkedHashSet();
    cacheNames.addAll(Arrays.asList(cacheManager.getCacheNames()));

    // The view holds only the class names that have no cache of the same name; cache names
    // matching no class are ignored. For example, DbLock appears here if no cache is named after
    // its class.
    Sets.SetView<String> view = Sets.difference(classNames, cacheNames);

    // This test will fail if you add a new entity without a second-level
    // cache.
    Assert.assertEquals(NOT_CACHED, view);
  }
}
