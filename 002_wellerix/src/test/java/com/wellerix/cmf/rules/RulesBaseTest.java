package com.wellerix.cmf.rules;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.kie.api.definition.type.FactType;
import org.mockito.Mockito;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for rules tests. Each test method gets a fresh session from one RulesEngine, and rule
 * firing is logged to a file named after the test class and method.
 */
public abstract class RulesBaseTest extends MockBaseTest {
  private static final Logger LOG = LoggerFactory.getLogger(RulesBaseTest.class);

  @Rule
  public TestName testName = new TestName();

  private RulesEngine re = new RulesEngine();
  protected RulesEngine.RulesSession session;

  @Before
  public void startSession() {
    // A new session per test keeps working memory from leaking facts or configs between tests.
    session = re.begin();
    session.enableLogging(
      RulesTestUtils.constructLogFileName(getClass(), testName.getMethodName())
    );
  }

  @After
  public void stopSession() {
    // Dispose frees the session's resources; clearing the fields makes any use after teardown fail
    // fast.
    session.dispose();
    re = null;
    session = null;
  }

  /**
   * The registry is bound as the global "shr" before any fact is inserted, so rules that consult
   * it see it from the first firing. Null facts are skipped, which lets callers pass optional
   * facts without branching.
   */
  private void runRules(ServiceHandlerRegistry shr,
      List<RulesEngine.AgendaGroup> agendaGroups, Object... facts) {
    session.setGlobal("shr", shr);
    for (Object f : facts) {
      if (f != null) {
        session.insert(f);
      }
    }

    // Agenda groups fire in list order. A later group sees whatever configs an earlier one
    // inserted.
    for (RulesEngine.AgendaGroup ag : agendaGroups) {
      session.fireRules(ag);
    }
  }

  protected void assertResultsStrict(
      List<RulesEngine.AgendaGroup> agendaGroups,
      ServiceHandlerRegistry shr,
      Set<DbConfig> expected, // Expected configs in working memory
      Object... facts) {

    assertResultsInternal(true, agendaGroups, shr, expected, facts);
  }

  protected void assertResults(
      List<RulesEngine.AgendaGroup> agendaGroups,
      ServiceHandlerRegistry shr,
      Set<DbConfig> expected, // Expected configs in working memory
      Object... facts) {

    assertResultsInternal(false, agendaGroups, shr, expected, facts);
  }

  /**
   * Checks the configs left in working memory against expected. Duplicates always fail. In strict
   * mode the total count must match too; otherwise extra configs are allowed. Each matched config
   * must also carry the AUTO_CONFIG update context.
   */
  private void assertResultsInternal(
      boolean strict,
      List<RulesEngine.AgendaGroup> agendaGroups,
      ServiceHandlerRegistry shr,
      Set<DbConfig> expected, // Expected configs in working memory
      Object... facts) {

    runRules(shr, agendaGroups, facts);

    Collection<DbConfig> actual = session.findAllConfigs();
    Set<DbConfig> seen = Sets.newHashSet();
    LOG.info("Output:");
    DbConfig firstDuplicate = null;
    for (DbConfig a : actual) {
      // Scans the whole list before failing so every output line is logged first. Only the first
      // duplicate is reported.
      if (!seen.add(a)) {
        firstDuplicate = firstDuplicate == null ? a : firstDuplicate;
      }
      LOG.info("  " + a.toString());
    }
    if (null != firstDuplicate) {
      Assert.fail("Duplicate config in results: " + firstDuplicate);
    }

    if (strict) {
      Assert.assertEquals(actual.toString(), expected.size(), actual.size());
    }

    // Copied so matched items can be removed; the caller's set may be immutable.
    expected = Sets.newHashSet(expected);
    Set<DbConfig> actualUsed = Sets.newHashSet();
    for (DbConfig a : actual) {
      for (DbConfig e : expected) {
        // DbConfig equality alone is not treated as a match. The value is compared separately, so
        // a config with the right identity but the wrong value stays unmatched and is reported as
        // missing.
        if (a.equals(e)) {
          if (a.getValue().equals(e.getValue())) {
            Assert.assertEquals(Enums.ConfigUpdateContext.AUTO_CONFIG, a.getUpdateContext());
            // Removing the match means each expected config can be satisfied by only one actual
            // config.
            Assert.assertTrue(expected.remove(e));
            actualUsed.add(a);
            break;
          }
        }
      }
    }
    Assert.assertTrue( "Expected items not found: " + expected.toString() + "\nActual: " + actual.toString(),
      expected.isEmpty());
  }

  protected void assertResults(
      RulesEngine.AgendaGroup agendaGroup,
      Set<DbConfig> expected, // Expected configs in working memory
      Object... facts) {

    assertResults(ImmutableList.of(agendaGroup),
        Mockito.mock(ServiceHandlerRegistry.class),
        expected,
        facts);
  }

  /**
   * Asserts the rules produced no new configs and changed none of the DbConfig facts passed in. A
   * fact config may reappear in the output only with its value unchanged; anything left over is an
   * unexpected result.
   */
  protected void assertNoResults(List<RulesEngine.AgendaGroup> agendaGroups,
      ServiceHandlerRegistry shr,
      Object... facts) {

    runRules(shr, agendaGroups, facts);

    // The map lets an equal input config find the output entry that matches it, including its
    // value.
    Map<DbConfig, DbConfig> actual = Maps.newHashMap(); // configs produced by the rules
    for (DbConfig actualConfig : session.findAllConfigs()) {
      actual.put(actualConfig, actualConfig);
    }
    for (Object o : facts) {
      if (o instanceof DbConfig) {
        DbConfig c = (DbConfig)o;
        DbConfig actualConfig = actual.remove(c);
        if (null != actualConfig) {
          Assert.assertEquals(
              String.format("No change expected, but config %s changed to %s",
                  actualConfig, c), c.getValue(), actualConfig.getValue());
        }
      }
    }
    Assert.assertTrue("Unexpected results: " + actual.keySet(), actual.isEmpty());
  }

  /**
   * Converts beans to maps, recursively
   */
  private Object convertFromBean(Collection<FactType> fts, Object bean) {
    if (bean == null) {
      return null;
    }
    for (FactType ft : fts) {
      try {
        Map<String, Object> asMap = ft.getAsMap(bean);
        for (Map.Entry<String, Object> e : asMap.entrySet()) {
          e.setValue(convertFromBean(fts, e.getValue()));
        }
        return asMap;
      } catch (ClassCastException e) {
        // No match, keep trying
      }
    }
    // Bean not from given fact type, return as is
    return bean;
  }

  /**
   * Convert a potentially recursive Map data structure into its corresponding
   * bean.
   *
   * @param fts Collection of block fact types to use
   * @param map Recursive Map definition of JavaBeans
   * @return The object that corresponds to the recursive Map data structure
   */
  private Object convertFromMap(
      Collection<FactType> fts,
      Map<String, Object> map) {
    // The caller's map is copied so nested conversion never mutates it.
    Map<String, Object> mapCopy = Maps.newHashMap(map);
    for (Map.Entry<String, Object> e : mapCopy.entrySet()) {
      Object value = e.getValue();
      if (value instanceof Map) {
        e.setValue(convertFromMap(fts, (Map<String, Object>)value));
      }
    }
    // The first fact type whose setFromMap accepts the map produces the bean. A
    // NullPointerException there is taken to mean no match, and the next type is tried. If none
    // match, the converted map itself is returned.
    for (FactType ft : fts) {
      Object bean = null;
      try {
        bean = ft.newInstance();
      } catch (Exception e) {
        // Instantiation failures are rethrown unchecked instead of being treated as a non-match.
        Throwables.propagate(e);
      }
      try {
        ft.setFromMap(bean, mapCopy);
        return bean;
      } catch (NullPointerException e) {
        // No match, keep trying
      }
    }
    // No new Bean that matches data structure
    // return as is
    return mapCopy;
  }

  /**
   * Similar to assertResults(...), except converting inputs and outputs
   * to/from nested Maps with the methods convertFromMap and convertFromBean.
   */
  protected void assertResults(
      RulesEngine.AgendaGroup ag,
      ServiceHandlerRegistry shr,
      Collection<String> factTypes,
      String query,   // Name of query
      String queryObj, // Name of query object (e.g., Service, RoleConfigGroup)
      Collection<Map<String, Object>> expected, // Expected results
      Object... facts) {

    // Convert fact types to block fact types
    Set<FactType> fts = Sets.newHashSet();
    // Short names are resolved against fact types declared in the com.wellerix.cmf.rules package.
    // A name with no matching type is silently dropped.
    for (String factType : factTypes) {
      for (FactType ft : re.getFactTypes()) {
        String className = "com.wellerix.cmf.rules." + factType;
        if (ft.getName().equals(className)) {
          fts.add(ft);
          break;
        }
      }
    }
    // Convert map facts to beans
    Collection<Object> convertedFacts = Sets.newHashSet();
    for (Object f : facts) {
      if (f instanceof Map) {
        f = convertFromMap(fts, (Map<String, Object>) f);
      }
      convertedFacts.add(f);
    }

    runRules(shr, ImmutableList.of(ag), convertedFacts.toArray());

    // Get query result and convert block fact type results to maps
    LOG.info("Output of {}", query);
    Collection<Object> results = session.getQueryResults(query, queryObj);
    Collection<Map<String, Object>> convertedResults = Sets.newHashSet();
    for (Object r : results) {
      LOG.info("{}", r);
      Map<String, Object> converted;
      // DbConfig and RoleMemoryRequirement are flattened by hand-written converters; all other
      // results go through the fact-type bean converter.
      if (r instanceof DbConfig) {
        converted = configToMap((DbConfig)r);
      } else if (r instanceof RoleMemoryRequirement) {
        converted = roleMemoryRequirementToMap((RoleMemoryRequirement)r);
      } else {
        converted = (Map<String, Object>) convertFromBean(fts, r);
      }
      convertedResults.add(converted);
    }
    LOG.info("Expecting: ");
    for (Map<String, Object> expectedVal : expected) {
      LOG.info("{}", expectedVal);
    }
    // The comparison is by set, so result order does not matter and duplicate results collapse.
    Assert.assertEquals(expected, convertedResults);
  }

  protected Map<String, Object> roleMemoryRequirementToMap(RoleMemoryRequirement rmr) {
    Map<String, Object> convertedMap = Maps.newHashMap();
    // roleConfigGroup: Not checking DbRoleConfigGroup Getters/Setters
    convertedMap.put("nps", rmr.getNps());
    // A null requested is kept as an explicit null entry, so expected maps must include the
    // "requested" key with a null value.
    if (rmr.getRequested() != null) {
      convertedMap.put("requested",
        ImmutableMap.of("min", rmr.getRequested().getMin(),
          "ideal", rmr.getRequested().getIdeal(), "unit", rmr.getRequested().getUnit()));
    } else {
      convertedMap.put("requested", null);
    }
    // Unlike requested, consumed is read without a null check.
    convertedMap.put("consumed",
      ImmutableMap.of("min", rmr.getConsumed().getMin(),
        "ideal", rmr.getConsumed().getIdeal(), "unit", rmr.getConsumed().getUnit()));
    convertedMap.put("roundToNearest", rmr.getRoundToNearest());
    convertedMap.put("role", rmr.getRole());
    return convertedMap;
  }

  protected static Map<String, Object> configToMap(DbConfig config) {
    // A group-level config reports its role type as ownerType; a service-level config reports its
    // service type.
    String type = (config.getRoleConfigGroup() != null) ?
      config.getRoleConfigGroup().getRoleType() :
      config.getService().getServiceType();

    return ImmutableMap.<String, Object>builder()
        .put("attr", config.getAttr())
        .put("value", config.getValue())
        .put("ownerType", type).build();
  }

  /**
   * Mock a simple DbService instance.
   */
  protected DbService mockService(DbCluster cluster,
                                  String serviceType,
                                  Release version) {
    return mockService(cluster, serviceType, null, version);
  }

  /**
   * Mock a simple DbService instance.
   *
   * @param cluster The cluster that contains this service
   * @param serviceType The type of this service
   * @param name The service name
   * @param version The service config version
   * @return A service mock
   */
  protected DbService mockService(DbCluster cluster,
                                  String serviceType,
                                  String name,
                                  Release version) {
    DbService ret = Mockito.mock(DbService.class);
    Mockito.when(ret.getCluster()).thenReturn(cluster);
    Mockito.when(ret.getServiceType()).thenReturn(serviceType);
    // Without a name the mock's getName() stays at Mockito's default.
    if (name != null) {
      Mockito.when(ret.getName()).thenReturn(name);
    }
    Mockito.when(ret.getServiceVersion()).thenReturn(version);
    // The one version serves as both the service version and the config release.
    Mockito.when(ret.getConfigRelease()).thenReturn(version);
    return ret;
  }

  /**
   * Mock a DbRoleConfigGroup instance.
   */
  protected DbRoleConfigGroup mockGroup(DbService service,
                              String roleType,
                              Release version) {

    return mockGroup(service, roleType, null, version);
  }

  /**
   * Mock a DbRoleConfigGroup instance.
   */
  protected DbRoleConfigGroup mockGroup(DbService service,
                              String roleType,
                              String name,
                              Release version) {
    DbRoleConfigGroup ret = Mockito.mock(DbRoleConfigGroup.class);
    Mockito.when(ret.getService()).thenReturn(service);
    Mockito.when(ret.getRoleType()).thenReturn(roleType);
    if (name != null) {
      Mockito.when(ret.getName()).thenReturn(name);
    }
    Mockito.when(ret.getConfigRelease()).thenReturn(version);
    return ret;
  }

  protected DbRoleConfigGroup mockBaseGroup(DbService service,
                                            String roleType,
                                            String name,
                                            Release version) {
    // Default base-group name, for example service type "HDFS" and role "DATANODE" give
    // "hdfs-DATANODE-BASE". Only the service type is lower-cased.
    if (name == null) {
      name = String.format("%s-%s-BASE",
          service.getServiceType().toLowerCase(),
          roleType);
    }
    DbRoleConfigGroup rcg = mockGroup(service, roleType, name, version);
    Mockito.when(rcg.isBase()).thenReturn(true);
    return rcg;
  }


  protected DbRole mockRole(DbService service,
                            DbRoleConfigGroup group,
                            Release version) {

    return mockRole(service, group, null, version);
  }

  protected DbRole mockRole(DbService service,
                            DbRoleConfigGroup group,
                            String name,
                            Release version) {
    // The role type is read from the group, so the group must already be stubbed when this is
    // called.
    String roleType = group.getRoleType();
    DbRole ret = Mockito.mock(DbRole.class);
    Mockito.when(ret.getService()).thenReturn(service);
    Mockito.when(ret.getRoleConfigGroup()).thenReturn(group);
    Mockito.when(ret.getRoleType()).thenReturn(roleType);
    if (name != null) {
      Mockito.when(ret.getName()).thenReturn(name);
    }
    Mockito.when(ret.getConfigRelease()).thenReturn(version);
    return ret;
  }

  protected DbHost mockHost(long id) {
    DbHost host = Mockito.mock(DbHost.class);
    Mockito.when(host.getId()).thenReturn(id);
    Mockito.when(host.getHostId()).thenReturn("hostId" + id);
    Mockito.when(host.getName()).thenReturn("host" + id);
    return host;
  }

  /**
   * Add a service config to the Db Service mock
   * @param service The service mock to update
   * @param attr The config attribute to create
   * @param value The config value to create
   * @return The config created
   */
  protected DbConfig createServiceConfig(
      DbService service,
      String attr,
      String value) {

    DbConfig config = new DbConfig(service, attr, value);
    // Appends to whatever the mock already returns, so repeated calls build up the set of configs.
    // A null from an unstubbed mock is treated as empty.
    Collection<DbConfig> currentConfigs = service.getEffectiveConfigs();
    if (null == currentConfigs) {
      currentConfigs = ImmutableSet.of();
    }
    // ImmutableSet ignores an equal config already present, so the earlier one stays.
    Mockito.when(service.getEffectiveConfigs())
        .thenReturn(
            ImmutableSet.<DbConfig>builder()
            .addAll(currentConfigs)
            .add(config)
            .build());


    return config;
  }

  /**
   * Update a config group config mock.
   * @param group The config group mock to update
   * @param attr The config attribute to add
   * @param value The config value
   * @return The config created
   */
  DbConfig createGroupConfig(
      DbRoleConfigGroup group,
      String attr,
      String value) {

    // Besides extending the effective configs, getConfigValue(attr) is stubbed as well. The most
    // recent call for an attribute decides that lookup.
    DbConfig c = new DbConfig(group.getService(), group, attr, value);
    Collection<DbConfig> currentConfigs = group.getEffectiveConfigs();
    if (null == currentConfigs) {
      currentConfigs = ImmutableSet.of();
    }
    Mockito.when(group.getEffectiveConfigs())
        .thenReturn(ImmutableSet.<DbConfig>builder()
            .addAll(currentConfigs)
            .add(c)
            .build());
    Mockito.when(group.getConfigValue(attr))
      .thenReturn(value);
    return c;
  }
}
