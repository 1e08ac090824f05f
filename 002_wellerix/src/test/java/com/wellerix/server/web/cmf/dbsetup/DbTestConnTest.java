/*
 * Tests the static helpers of DbTestConnUtil, which turn cluster roles or submitted form fields
 * into per-locator database connection infos and apply them to auto-configs. The tests cover
 * unique database user name generation, splitting a "host:port" value into host and port
 * auto-configs, picking the Hive database host from role placements, and parsing a form-style
 * request parameter map. Before each test three hosts are persisted, and the database is wiped
 * after it. generateRequestParamsMap builds the form input shared by testMapFromRequestParams and
 * the cluster-based checks, which compare the count from a real generated cluster with the count
 * parsed from a matching form.
 */
package com.wellerix.server.web.cmf.dbsetup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigLocator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.dbutil.DbType;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.cluster.AutoConfig;
import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.cluster.Cluster;
import com.wellerix.server.cmf.cluster.ServiceRoleHost;
import com.wellerix.server.web.cmf.ExpressWizardServiceHelper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for {@link DbTestConnUtil}
 */
public class DbTestConnTest extends BaseTest {
  // TODO need type constants in Cmf
  private static final String HIVE_TYPE = "HIVE";

  /**
   * Runs before every test; the three persisted hosts are what testDbTestConnWithServiceList later
   * reads back with findAllHosts and adds to its cluster.
   */
  @Before
  public void setupTest() {
    setupAndPersistHosts(3);
  }

  @After
  public void cleanup() {
    // Clears the database after every test so hosts persisted in setupTest do not pile up across
    // tests.
    AbstractBaseTest.cleanDatabase();
  }

  @Test
  public void testGenerateUniqueUsername() {
    // An empty used-name set means no collision, so the plain base name is expected.
    Set<String> noNamesUsed = Collections.emptySet();
    // A service-only locator yields the lowercased service type with no suffix.
    assertEquals("fakeservice",
        DbTestConnUtil.generateUniqueUserName(ConfigLocator.getConfigLocator("FAKESERVICE"),
        noNamesUsed));
    // A "SERVICE.ROLE" locator yields both parts lowercased and joined by an underscore.
    assertEquals("fakeservice_fakerole",
        DbTestConnUtil.generateUniqueUserName(ConfigLocator.getConfigLocator("FAKESERVICE.FAKEROLE"),
        noNamesUsed));

    // When the base name is already used, the suffix 1 is appended.
    assertEquals("fakeservice1", DbTestConnUtil.generateUniqueUserName(
        ConfigLocator.getConfigLocator("FAKESERVICE"),
        Sets.newHashSet("fakeservice")));

    // With the base name and suffixes 1 through 9 all taken, the next free suffix is 10, so the
    // counter keeps going past one digit.
    assertEquals("fakeservice_fakerole10", DbTestConnUtil.generateUniqueUserName(
        ConfigLocator.getConfigLocator("FAKESERVICE.FAKEROLE"),
        Sets.newHashSet("fakeservice_fakerole",
                             "fakeservice_fakerole1",
                             "fakeservice_fakerole2",
                             "fakeservice_fakerole3",
                             "fakeservice_fakerole4",
                             "fakeservice_fakerole5",
                             "fakeservice_fakerole6",
                             "fakeservice_fakerole7",
                             "fakeservice_fakerole8",
                             "fakeservice_fakerole9")));
    // Used names that differ from the candidate do not force a suffix, so the plain base name is
    // still returned.
    assertEquals("fakeservice",
        DbTestConnUtil.generateUniqueUserName(ConfigLocator.getConfigLocator("FAKESERVICE"),
        Sets.newHashSet("fakeservice_fakerole",
                          "fakeservice_fakerole1",
                          "hive",
                          "scm")));

    // Names are kept at 30 characters. "reallylongfakeservice_reallylo" is 21+1+8 = 30. With
    // suffix "1" the role part loses one letter ("reallyl1"), and with "10" it loses two
    // ("really10"), so the total stays at 30.
    assertEquals("reallylongfakeservice_really10",
        DbTestConnUtil.generateUniqueUserName(ConfigLocator.getConfigLocator("REALLYLONGFAKESERVICE.REALLYLONGFAKEROLE"),
        Sets.newHashSet("reallylongfakeservice_reallylo",
                          "reallylongfakeservice_reallyl1",
                          "reallylongfakeservice_reallyl2",
                          "reallylongfakeservice_reallyl3",
                          "reallylongfakeservice_reallyl4",
                          "reallylongfakeservice_reallyl5",
                          "reallylongfakeservice_reallyl6",
                          "reallylongfakeservice_reallyl7",
                          "reallylongfakeservice_reallyl8",
                          "reallylongfakeservice_reallyl9")));
  }

  @Test
  public void testPortParsing() {
    String hostName = "host1";
    String dbname = "dbname1";
    String user = "user1";

    DbCluster cluster = new DbCluster("cluster-1", 4L);
    DbService hiveService = new DbService(cluster, "HIVE-1", HIVE_TYPE);
    // Holds the six Hive metastore database auto-configs, each seeded with its CDH4 default value.
    List<AutoConfig> hiveAcs = Lists.newArrayList();

    // Keep this order: verifyPortParsing reads the host at index 2 and the port at index 3.
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_TYPE));
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_NAME));
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_HOST));
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_PORT));
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_USER));
    hiveAcs.add(createServiceAc(hiveService, HiveParams.HIVE_METASTORE_DATABASE_PASSWORD));

    AutoConfigComparator cmp = new AutoConfigComparator(shr);
    // The same collection is reused by all three checks below, and each assertion reads the values
    // left by the latest applyDbParams call.
    AutoConfigCollection hiveEditableAcc = new AutoConfigCollection(hiveAcs, cmp);
    ConfigLocator hiveLocator = ConfigLocator.getConfigLocator(HIVE_TYPE);

    // tests for mysql
    String customPort;
    // The host name carries no port, so the MySQL default port 3306 is expected.
    DbTestConnInfo mySqlDefaultPortInfo = new DbTestConnInfo(hiveLocator, "host1");
    mySqlDefaultPortInfo.setDbType(DbType.MYSQL);
    mySqlDefaultPortInfo.setDbHostName(hostName);
    mySqlDefaultPortInfo.setDbName(dbname);
    mySqlDefaultPortInfo.setDbUsername(user);
    verifyPortParsing(hiveEditableAcc, mySqlDefaultPortInfo, hostName, "3306");

    // tests for postgresql
    DbTestConnInfo pgDefaultPortInfo = new DbTestConnInfo(hiveLocator, "host1");
    pgDefaultPortInfo.setDbType(DbType.POSTGRESQL);
    pgDefaultPortInfo.setDbHostName(hostName);
    pgDefaultPortInfo.setDbName(dbname);
    pgDefaultPortInfo.setDbUsername(user);
    // Same setup with PostgreSQL and no port in the host, so 5432 is expected.
    verifyPortParsing(hiveEditableAcc, pgDefaultPortInfo, hostName, "5432");

    // tests for custom port number
    customPort = "4242";
    DbTestConnInfo mySqlCustomPortInfo = new DbTestConnInfo(hiveLocator, "host1");
    mySqlCustomPortInfo.setDbType(DbType.POSTGRESQL);
    // The host is given as "host1:4242". It must be split into host "host1" and port "4242",
    // overriding the PostgreSQL default 5432.
    mySqlCustomPortInfo.setDbHostName(hostName + ":" + customPort);
    mySqlCustomPortInfo.setDbName(dbname);
    mySqlCustomPortInfo.setDbUsername(user);
    verifyPortParsing(hiveEditableAcc, mySqlCustomPortInfo, hostName, customPort);
  }

  /**
   * Wraps the single info in a map keyed by its own locator and applies it to the collection. It
   * then checks the host auto-config (index 2) and port auto-config (index 3). The last parameter
   * is the expected port, whether default or custom.
   */
  private static void verifyPortParsing(AutoConfigCollection hiveEditableAcc,
      DbTestConnInfo mySqlDefaultPortInfo, String hostName, String defaultPort) {
    Map<ConfigLocator, DbTestConnInfo> configLocatorType2ConnInfo = Maps.newHashMap();
    configLocatorType2ConnInfo.put(mySqlDefaultPortInfo.getConfigLocator(), mySqlDefaultPortInfo);
    DbTestConnUtil.applyDbParams(hiveEditableAcc, configLocatorType2ConnInfo);
    assertEquals(hostName, hiveEditableAcc.getAutoConfigs().get(2).getNewValue());
    assertEquals(defaultPort.toString(), hiveEditableAcc.getAutoConfigs().get(3).getNewValue());
  }

  private static AutoConfig createServiceAc(DbService service, ParamSpec<?> ps) {
    // Defaults are taken for CDH4_0_0. A null default becomes "", and the same string is used as
    // both the old and the new value.
    Object defaultValue = ps.getDefaultValue(CdhReleases.CDH4_0_0);
    String defaultStr = null == defaultValue ? "" : defaultValue.toString();
    return AutoConfig.createServiceConfig(service, ps, defaultStr, defaultStr);
  }

  /**
   * The metastore role is on host1 and gateways are on all three hosts; host1 is expected for both
   * the database host and the role host.
   */
  @Test
  public void testHiveHostAssignmentVanilla() {
    String hiveName = "hive1";
    DbHost host1 = new DbHost("host1", "host1", "1.1.1.1",  null);
    DbHost host2 = new DbHost("host2", "host2", "1.1.1.2",  null);
    DbHost host3 = new DbHost("host3", "host3", "1.1.1.3",  null);
    Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType =
        ImmutableMap.of(HIVE_TYPE,
            ImmutableList.of(new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), host1),
                             new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host1),
                             new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host2),
                             new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host3)));

    checkHostAssignment(serviceRoleHostsByServiceType, ConfigLocator.getConfigLocator(HIVE_TYPE), host1.getName());
  }

  /**
   * With no HIVEMETASTORE role, host3, which runs WEBHCAT, is expected, not the gateway or
   * HiveServer2 hosts.
   */
  @Test
  public void testHiveHostAssignmentNoHMS() {
    String hiveName = "hive1";
    DbHost host1 = new DbHost("host1", "host1", "1.1.1.1",  null);
    DbHost host2 = new DbHost("host2", "host2", "1.1.1.2",  null);
    DbHost host3 = new DbHost("host3", "host3", "1.1.1.3",  null);
    Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType =
        ImmutableMap.of(HIVE_TYPE,
            ImmutableList.of(new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host1),
                             new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVESERVER2.name(), host2),
                             new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.WEBHCAT.name(), host3)));

    checkHostAssignment(serviceRoleHostsByServiceType, ConfigLocator.getConfigLocator(HIVE_TYPE), host3.getName());
  }

  /**
   * The metastore role is on host2 while host1 is listed first with other roles; host2 is
   * expected.
   */
  @Test
  public void testHiveHostAssignmentMultipleRoles() {
    String hiveName = "hive1";
    DbHost host1 = new DbHost("host1", "host1", "1.1.1.1",  null);
    DbHost host2 = new DbHost("host2", "host2", "1.1.1.2",  null);
    DbHost host3 = new DbHost("host3", "host3", "1.1.1.3",  null);
    Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType =
        ImmutableMap.of(HIVE_TYPE,
            ImmutableList.of(new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host1),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVESERVER2.name(), host1),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host2),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), host2),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.GATEWAY.name(), host3),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.WEBHCAT.name(), host3)));

    checkHostAssignment(serviceRoleHostsByServiceType, ConfigLocator.getConfigLocator(HIVE_TYPE), host2.getName());
  }

  /**
   * Two metastore roles on host1 and host2; host1, the first one listed, is expected.
   */
  @Test
  public void testHiveHostAssignmentMultipleHMS() {
    String hiveName = "hive1";
    DbHost host1 = new DbHost("host1", "host1", "1.1.1.1",  null);
    DbHost host2 = new DbHost("host2", "host2", "1.1.1.2",  null);
    DbHost host3 = new DbHost("host3", "host3", "1.1.1.3",  null);
    Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType =
        ImmutableMap.of(HIVE_TYPE,
            ImmutableList.of(new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), host1),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.HIVEMETASTORE.name(), host2),
                new ServiceRoleHost(hiveName, HiveServiceHandler.RoleNames.WEBHCAT.name(), host3)));

    checkHostAssignment(serviceRoleHostsByServiceType, ConfigLocator.getConfigLocator(HIVE_TYPE), host1.getName());
  }

  /**
   * With an empty role list, the default host passed by checkHostAssignment ("fakeDefaultHost") is
   * expected.
   */
  @Test
  public void testHiveHostAssignmentNoRoles() {
    Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType =
        ImmutableMap.of(HIVE_TYPE, Collections.emptyList());

    checkHostAssignment(serviceRoleHostsByServiceType, ConfigLocator.getConfigLocator(HIVE_TYPE), "fakeDefaultHost");
  }

  /**
   * Always uses CDH5_0_0 and "fakeDefaultHost" as the fallback. It asserts there is exactly one
   * entry, that it is keyed by the Hive locator, and that both the suggested database host and the
   * role host equal the expected name.
   */
  private static void checkHostAssignment(Map<String, List<ServiceRoleHost>> serviceRoleHostsByServiceType,
      ConfigLocator locator, String expectedHostName) {
    Map<ConfigLocator, DbTestConnInfo> results = DbTestConnUtil.getConfigLocator2DbTestConnInfo(
        CdhReleases.CDH5_0_0, serviceRoleHostsByServiceType, "fakeDefaultHost");
    assertEquals("expected one result", 1L, results.size());
    DbTestConnInfo result = results.get(ConfigLocator.getConfigLocator(HIVE_TYPE));
    assertNotNull("Expected one result for hive type", result);
    assertEquals("Incorrect suggested db host name", expectedHostName, result.getDbHostName());
    assertEquals("Incorrect role host name", expectedHostName, result.getRoleHostName());
  }

  @Test
  public void testMapFromRequestParams() {
    // MGMT and Hive fields but no Hue: four management roles plus Hive give the five entries
    // asserted below.
    Map<String, String[]> paramsMap = generateRequestParamsMap(true, true, false);
    Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo =
        DbTestConnUtil.getConfigLocator2DbTestConnInfoFromRequestParams(paramsMap);
    assertEquals(5L, roleType2DbTestConnInfo.size());

    DbTestConnInfo amonInfo  = roleType2DbTestConnInfo
        .get(ConfigLocator.getConfigLocator("MGMT", MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name()));
    DbTestConnInfo rmanInfo = roleType2DbTestConnInfo
        .get(ConfigLocator.getConfigLocator("MGMT", MgmtServiceHandler.RoleNames.REPORTSMANAGER.name()));
    DbTestConnInfo govInfo  = roleType2DbTestConnInfo
        .get(ConfigLocator.getConfigLocator("MGMT", MgmtServiceHandler.RoleNames.NAVIGATOR.name()));
    DbTestConnInfo navmsInfo  = roleType2DbTestConnInfo
        .get(ConfigLocator.getConfigLocator("MGMT", MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name()));
    DbTestConnInfo hiveInfo  = roleType2DbTestConnInfo
        .get(ConfigLocator.getConfigLocator(HIVE_TYPE));

    // Each role's values come from its position i in generateRequestParamsMap:
    // host0/name0/user0/password0 and PostgreSQL for position 0.
    assertEquals("host0", amonInfo.getDbHostName());
    assertEquals("host0", amonInfo.getRoleHostName());
    assertEquals("name0", amonInfo.getDbName());
    assertEquals("user0", amonInfo.getDbUsername());
    assertEquals("password0", amonInfo.getDbPassword());
    assertEquals(DbType.POSTGRESQL, amonInfo.getDbType());

    assertEquals("host1", rmanInfo.getDbHostName());
    assertEquals("host1", rmanInfo.getRoleHostName());
    assertEquals("name1", rmanInfo.getDbName());
    assertEquals("user1", rmanInfo.getDbUsername());
    assertEquals("password1", rmanInfo.getDbPassword());
    assertEquals(DbType.MYSQL, rmanInfo.getDbType());

    // Positions 2 and 3 fall to the default switch branch, so both navigator roles expect Oracle.
    assertEquals("host2", govInfo.getDbHostName());
    assertEquals("host2", govInfo.getRoleHostName());
    assertEquals("name2", govInfo.getDbName());
    assertEquals("user2", govInfo.getDbUsername());
    assertEquals("password2", govInfo.getDbPassword());
    assertEquals(DbType.ORACLE, govInfo.getDbType());

    assertEquals("host3", navmsInfo.getDbHostName());
    assertEquals("host3", navmsInfo.getRoleHostName());
    assertEquals("name3", navmsInfo.getDbName());
    assertEquals("user3", navmsInfo.getDbUsername());
    assertEquals("password3", navmsInfo.getDbPassword());
    assertEquals(DbType.ORACLE, navmsInfo.getDbType());

    // Hive is fifth (i = 4), which the switch maps explicitly to MySQL.
    assertEquals("host4", hiveInfo.getDbHostName());
    assertEquals("host4", hiveInfo.getRoleHostName());
    assertEquals("name4", hiveInfo.getDbName());
    assertEquals("user4", hiveInfo.getDbUsername());
    assertEquals("password4", hiveInfo.getDbPassword());
    assertEquals(DbType.MYSQL, hiveInfo.getDbType());
  }

  /**
   * Generates a map of request params for a form submission. The form submission could
   * have fields for MGMT, HIVE and HUE services.
   *
   * @param hasMgmtService true iff form has fields for {@link MgmtServiceHandler} roles
   * @param hasHive true iff form has fields for hive metastore
   * @param hasHue true iff form has fields for hue server
   */
  public static Map<String, String[]> generateRequestParamsMap(boolean hasMgmtService, boolean hasHive, boolean hasHue) {
    // If all three flags are false, the map stays empty and is returned as is.
    Map<String, String[]> paramsMap = Maps.newHashMap();
    if (hasMgmtService || hasHive || hasHue) {
      // We need to set up qualifiedRoleNames, roleHosts, dbHosts, dbUsers, dbNames
      String[] qualifiedRoleNames;
      // Management roles are qualified as "MGMT.ROLE", while Hive and Hue use the bare service
      // type. The order built here fixes each role's index i, and every generated value depends on
      // that index.
      String mgmtServiceType = "MGMT";
      ImmutableList.Builder<String> qualifiedRoleNamesBuilder = ImmutableList.builder();
      if (hasMgmtService) {
        qualifiedRoleNamesBuilder.add(mgmtServiceType + '.' + MgmtServiceHandler.RoleNames.ACTIVITYMONITOR.name())
            .add(mgmtServiceType + '.' + MgmtServiceHandler.RoleNames.REPORTSMANAGER.name())
            .add(mgmtServiceType + '.' + MgmtServiceHandler.RoleNames.NAVIGATOR.name())
            .add(mgmtServiceType + '.' + MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name());
      }

      if (hasHive) {
        qualifiedRoleNamesBuilder.add("HIVE");
      }

      if (hasHue) {
        qualifiedRoleNamesBuilder.add("HUE");
      }

      List<String> tempList = qualifiedRoleNamesBuilder.build();
      qualifiedRoleNames = tempList.toArray(new String[tempList.size()]);

      // Kept parallel to qualifiedRoleNames: entry i is the role host for role i.
      String[] roleHosts = new String[qualifiedRoleNames.length];

      // we loop through the roles, we use the role number to generate the input value.
      // We also vary the db types so that we have something reasonable
      for (int i = 0; i < qualifiedRoleNames.length; i++) {
        ConfigLocator locator = ConfigLocator.getConfigLocator(qualifiedRoleNames[i]);

        roleHosts[i] = "host" + i;

        // Each field value is a one-element String[], matching the String[]-valued shape of a
        // servlet parameter map.
        String[] dbHosts = new String[1];
        String[] dbUsers = new String[1];
        String[] dbPasswords = new String[1];
        String[] dbNames = new String[1];
        String[] dbTypes = new String[1];
        dbHosts[0] = "host" + i;
        dbUsers[0] = "user" + i;
        dbPasswords[0] = "password" + i;
        dbNames[0] = "name" + i;
        DbType dbType;
        // Maps position to database type. For example, with only hasHive set, Hive is at i = 0 and
        // gets PostgreSQL. With all three flags, Hue is at i = 5 and gets Oracle from the default
        // branch.
        switch (i) {
        // Guarantee coverage for some dbtypes
        case 0:
          dbType = DbType.POSTGRESQL;
          break;
        case 1:
          dbType = DbType.MYSQL;
          break;
        case 4:
          dbType = DbType.MYSQL;
          break;
        default:
          dbType = DbType.ORACLE;
          break;
        }
        dbTypes[0] = dbType.toString();
        // Input names come from getInputName per locator and parameter, so each role's five fields
        // get their own keys.
        paramsMap.put(DbTestConnUtil.getInputName(locator, DbTestConnUtil.DbParamNames.HOST), dbHosts);
        paramsMap.put(DbTestConnUtil.getInputName(locator, DbTestConnUtil.DbParamNames.NAME), dbNames);
        paramsMap.put(DbTestConnUtil.getInputName(locator, DbTestConnUtil.DbParamNames.USER), dbUsers);
        paramsMap.put(DbTestConnUtil.getInputName(locator, DbTestConnUtil.DbParamNames.PASSWORD), dbPasswords);
        paramsMap.put(DbTestConnUtil.getInputName(locator, DbTestConnUtil.DbParamNames.TYPE), dbTypes);
      }
      // Role hosts and qualified types go in as single parallel arrays, unlike the per-role
      // database fields above.
      paramsMap.put("roleHostName", roleHosts);
      paramsMap.put("qualifiedType", qualifiedRoleNames);
    }

    return paramsMap;

  }

  /**
   * Checks how many database configs are found for clusters with various service lists,
   * both from the cluster and from a matching form submission.
   */

  @Test
  public void testDbTestConnWithCMService() {
    List<String> serviceTypes = ImmutableList.of("MGMT", "HDFS", "MAPREDUCE");
    // Four configs match the four management roles that generateRequestParamsMap adds for MGMT.
    int expectedDbConfigCount = 4;
    Release serviceVersion = CdhReleases.CDH5_0_0;

    testDbTestConnWithServiceList(serviceTypes, serviceVersion, expectedDbConfigCount);
  }

  @Test
  public void testDbTestConnWithoutCMService() {
    List<String> serviceTypes = ImmutableList.of("HDFS", "MAPREDUCE");
    Release serviceVersion = CdhReleases.CDH5_0_0;
    // Neither MGMT nor Hive is present, so no database configs are expected.
    int expectedDbConfigCount = 0;
    testDbTestConnWithServiceList(serviceTypes, serviceVersion, expectedDbConfigCount);
  }

  @Test
  public void testDbTestConnWithHiveAndCMService() {
    List<String> serviceTypes = ImmutableList.of("MGMT", "HDFS", "MAPREDUCE", "HIVE");
    // Four management role configs plus one for Hive.
    int expectedDbConfigCount = 5;
    Release serviceVersion = CdhReleases.CDH5_0_0;
    testDbTestConnWithServiceList(serviceTypes, serviceVersion, expectedDbConfigCount);
  }

  @Test
  public void testDbTestConnWithHiveWithoutCMServiceSkipHue() {
    List<String> serviceTypes = ImmutableList.of("HDFS", "YARN", "HIVE", "HUE");
    Release serviceVersion = CdhReleases.CDH5_7_0;
    // At CDH5_7_0 Hue is present but only Hive is counted. testDbTestConnFormPostWithCluster
    // likewise counts Hue only from CDH5_8_0.
    int expectedDbConfigCount = 1;
    testDbTestConnWithServiceList(serviceTypes, serviceVersion, expectedDbConfigCount);
  }

  @Test
  public void testDbTestConnWithHiveAndHueWithoutCMService() {
    List<String> serviceTypes = ImmutableList.of("HDFS", "YARN", "HIVE", "HUE");
    Release serviceVersion = CdhReleases.CDH5_8_0;
    // At CDH5_8_0 Hue is counted too, giving Hive plus Hue.
    int expectedDbConfigCount = 2;
    testDbTestConnWithServiceList(serviceTypes, serviceVersion, expectedDbConfigCount);
  }

  /**
   * All work runs in one transaction that is rolled back in the finally block, so nothing it
   * creates is committed. The cluster-derived count is checked first, and the form-derived count
   * from the same cluster is checked second.
   */
  private void testDbTestConnWithServiceList(List<String> serviceTypes,
      Release serviceVersion,
      int expectedDbConfigCount) {
    CmfEntityManager cmfEM = new CmfEntityManager(AbstractBaseTest.emf);
    try {
      cmfEM.begin();
      om.beginConfigWork(cmfEM,
          "Test Database Setup parameter population");
      DbCluster dbCluster = om.createNamedCluster(cmfEM, serviceVersion);
      // Adds every persisted host, which here means the three from setupTest, to the new cluster.
      for (DbHost host : cmfEM.findAllHosts()) {
        om.addHostToCluster(cmfEM, host, dbCluster);
      }
      Cluster cluster =
          (new ExpressWizardServiceHelper()).createAllNewServicesAndRoles(cmfEM, dbCluster, serviceTypes, true,
              serviceVersion.major(), sdp);
      // The first cluster host is the fallback host, so the cluster needs at least one host; with
      // none, getFirst returns null before getName is called.
      Map<ConfigLocator, DbTestConnInfo> roleType2DbTestConnInfo = DbTestConnUtil.getConfigLocator2DbTestConnInfo(dbCluster.getCdhVersion(),
          cluster.getServiceRoleHostListByServiceType(),
          Iterables.getFirst(dbCluster.getHosts(), null).getName());
      int actualRoleTypeCount = roleType2DbTestConnInfo.size();
      assertEquals(expectedDbConfigCount, actualRoleTypeCount);
      testDbTestConnFormPostWithCluster(cmfEM, cluster, serviceVersion, expectedDbConfigCount);
    } catch (VersionChangeException e) {
      throw new IllegalStateException(e);
    } finally {
      // Rollback comes before close so the test's changes are discarded while the manager is still
      // open.
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Sets flags from the services the cluster actually created and builds the matching form
   * parameters. It then asserts that parsing them gives the same count as the cluster-based path.
   */
  private void testDbTestConnFormPostWithCluster(CmfEntityManager cmfEM,
      Cluster cluster, Release release, int expectedDbConfigCount) {
    boolean hasMgmt = false;
    boolean hasHive = false;
    boolean hasHue = false;
    for (Long id : cluster.getCreatedServiceIds(cmfEM)) {
      String serviceType = cmfEM.findService(id).getServiceType();
      if (serviceType.equals("MGMT")) {
        hasMgmt = true;
      } else if (serviceType.equals(HIVE_TYPE)) {
        hasHive = true;
      } else if (serviceType.equals("HUE") &&
          release.atLeast(CdhReleases.CDH5_8_0)) {
        hasHue = true;
      }
    }

    Map<String, String[]> requestParams = generateRequestParamsMap(hasMgmt, hasHive, hasHue);
    Map<ConfigLocator, DbTestConnInfo> configLocator2DbTestConnInfo = DbTestConnUtil.getConfigLocator2DbTestConnInfoFromRequestParams(requestParams);

    int actualDbConfigCount = configLocator2DbTestConnInfo.size();

    assertEquals(expectedDbConfigCount, actualDbConfigCount);
  }
}
