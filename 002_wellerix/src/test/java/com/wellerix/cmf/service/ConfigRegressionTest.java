/*
 * Builds clusters from JSON deployment fixtures through the REST API. It then generates each
 * daemon role's process (environment, resources, config archive) and each service's client config.
 * Each output is either compared with expected files under test resources or, when the
 * configRegressionGenerate system property is true, written out as the new expected files. Every
 * scenario test goes through createClusterv7 or createClusterv40, which upload the deployment,
 * give hosts heartbeats and call runCheck; in verify mode runCheck runs a second time with the
 * config cache enabled, so cached and uncached generation must match the same files. runCheck maps
 * generated ids back to the fixture's values and hands each archive to processConfigArchive, which
 * compares or writes files one by one and reports expected files that were not produced.
 */
package com.wellerix.cmf.service;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiAuthRoleRef;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiDeployment2;
import com.wellerix.api.model.ApiRemoteDataContext;
import com.wellerix.api.model.ApiUser2;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ResourceUnion;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.flume.FlumeServiceHandler;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.cmf.service.yarn.YarnServiceHandler;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.cmf.version.Release;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.common.Util;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This class is to capture all the various configurations of service
 * dependencies that we want to maintain over time and record those in files.
 *
 * When developing a feature it will often require changing how configs are
 * generated. When run in "verify" mode, all the fixtures and configurations
 * that are generated from code are checked against all the fixtures on disk.
 *
 * Then if some changes are expected the test can be run in generate mode to
 * write new changes to disk and then review the results locally.
 */
public class ConfigRegressionTest extends ApiBaseTest {

  /**
   * Read once when the class loads and false unless the property is set to true; it switches every
   * check in this class between comparing against stored files and rewriting them.
   */
  private static boolean GENERATE =
      Boolean.parseBoolean(System.getProperty("configRegressionGenerate", "false"));
  /**
   * Classpath-absolute roots for expected outputs: role config archives here, then role
   * environments, service client configs and role process resources; each gets the fixture name
   * and then the role or service name appended.
   */
  private static final String VERIFY_DIR = "/com/wellerix/cmf/service/configRegressionConfigs/";
  private static final String ENV_DIR = "/com/wellerix/cmf/service/configRegressionEnv/";
  private static final String CC_DIR = "/com/wellerix/cmf/service/configRegressionClientConfigs/";
  private static final String RES_DIR = "/com/wellerix/cmf/service/configRegressionProcResources/";
  /**
   * The trees cleanExpectedDirs wipes in generate mode; FIXTURE_DIR is not among them, so the
   * input fixtures survive a regeneration.
   */
  private static final String[] ALL_EXPECTED_DIRS = new String[] {
      VERIFY_DIR, ENV_DIR, CC_DIR, RES_DIR
  };
  private static final String FIXTURE_DIR = "/com/wellerix/cmf/service/configRegressionFixtures/";

  /**
   * Verify mode reads expected files from the classpath, but generate mode writes under this
   * directory relative to the working directory, and findAllFilesInDir lists expected files from
   * here too.
   */
  private static final String RESOURCE_SRC_ROOT = "src/test/resources";
  private static final Joiner COMMA_JOINER = Joiner.on(",");
  private static final Joiner NEWLINE_JOINER = Joiner.on('\n');

  /**
   * Order matters here: parcel caching is turned off and the base environment is set up with the
   * CSD bundles from target/classes/csd before the API layer is set up explicitly and host status
   * checks are disabled.
   */
  @BeforeClass
  public static void setup() throws Exception {
    ParcelHelpers.setCaching(false);
    AbstractBaseTest.setup(true, false, false, false, CsdTestUtils.getInternalBundles("target/classes/csd"));
    CMEventCoalescer.getInstance().stop();
    ApiBaseTest.setupAPI();
    // Disable all host status checks.
    setupMockStatusProviderNoChecks();
  }

  @BeforeClass
  public static void setupAPI() {
    // Hides ApiBaseTest's setupAPI(); it is called from setup() instead.
  }

  /**
   * Remove any created named keys and replace them with the original names from
   * the fixture.
   */
  private static final Map<String, String> REPLACEMENT_ROLES =
    ImmutableMap.of(
        HdfsServiceHandler.RoleNames.NAMENODE.name(),
        "namenode",
        MapReduceServiceHandler.RoleNames.JOBTRACKER.name(),
        "jobtracker",
        YarnServiceHandler.RoleNames.RESOURCEMANAGER.name(),
        "rm"
    );

  /**
   * The key fields are param spec template names we would like to replace and
   * the field value is the value we want to replace the original value to.
   */
  private static final Map<String, String> PARAM_REPLACEMENT = ImmutableMap.of(
      "role_jceks_password", "ThisIsALongAndHardcodedPasswordForTesting"
  );

  /**
   * Param names whose configs are removed from the role's service before
   * the process is made.
   */
  private static final Set<String> PARAM_REMOVAL = ImmutableSet.of(
      "role_jceks_password"
  );

  /**
   * Creates the built-in auth roles before every test; any exception rolls the transaction back
   * and is not rethrown, and the entity manager is closed either way.
   */
  @Before
  public void beforeTests() {
    CmfEntityManager em = new CmfEntityManager(emf);
    try {
      em.begin();
      em.createBuiltInAuthRoles();
      em.commit();
    } catch (Exception e) {
      em.rollback();
    } finally {
      em.close();
    }
  }

  /**
   * Loads a v7 deployment fixture, uploads it, gives hosts heartbeats and checks outputs. The
   * first cluster's UUID is read from the fixture so runCheck can map the UUID found in the
   * database back to it; a fixture with no clusters fails at get(0).
   */
  private void createClusterv7(String fixtureName, boolean replaceIds) throws IOException {
    // Start unauthenticated.
    currentUserMgr.setAuthenticated(false);

    // getResourceAsStream returns null when the fixture name does not exist under FIXTURE_DIR.
    InputStream fixture = ConfigRegressionTest.class.getResourceAsStream(
        FIXTURE_DIR + fixtureName);
    ApiDeployment deployment = new ApiObjectMapper().readValue(fixture, ApiDeployment.class);
    String originalClusterUUid = deployment.getClusters().get(0).getUuid();

    getRootProxy().getRootV7().getClouderaManagerResource().updateDeployment(deployment, true);

    startHosts();

    // The uncached pass is the only one in generate mode, so files are written once; in verify
    // mode the cached pass must reproduce exactly the same files.
    runCheck(fixtureName, replaceIds, originalClusterUUid, false);

    if (!GENERATE) {
      runCheck(fixtureName, replaceIds, originalClusterUUid, true);
    }
  }

  private void cleanupProxyClusters() {
    // Replaces the whole deployment with an empty one that holds only an admin user with the admin
    // role. It then deletes every remaining proxy cluster through the operations manager, in a
    // transaction that uses runInTransaction rather than the rollback variant used elsewhere.
    ApiDeployment2 emptyDeployment = new ApiDeployment2();
    ApiUser2 adminUser = new ApiUser2();
    adminUser.setName("admin");
    adminUser.setPassword("admin");
    adminUser.setAuthRoles(ImmutableSet.of(new ApiAuthRoleRef("foo", "admin",
        UserRole.ROLE_ADMIN.name())));
    emptyDeployment.setUsers2(ImmutableList.of(adminUser));
    getRootProxy().getRootV40().getClouderaManagerResource().updateDeployment2(emptyDeployment, true);
    runInTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbCluster c : cmfEM.findAllProxyClusters()) {
          sdp.getOperationsManager().deleteCluster(cmfEM, c.getId());
        }
      }
    });
  }

  /**
   * Like createClusterv7 but uses the v40 deployment model and can first load a remote data
   * context fixture. When a data context name is given, existing proxy clusters are cleared, the
   * context is posted, and then the deployment is uploaded.
   */
  private void createClusterv40(String fixtureName, String dataContextName, boolean replaceIds) throws IOException {
    // Start unauthenticated.
    currentUserMgr.setAuthenticated(false);

    InputStream fixture = ConfigRegressionTest.class.getResourceAsStream(
        FIXTURE_DIR + fixtureName);
    ApiDeployment2 deployment = new ApiObjectMapper().readValue(fixture, ApiDeployment2.class);

    // StringUtils.isEmpty is true for both null and "", so either value skips the data context
    // steps.
    if (!StringUtils.isEmpty(dataContextName)) {
      InputStream dataContext = ConfigRegressionTest.class.getResourceAsStream(
          FIXTURE_DIR + dataContextName);
      ApiRemoteDataContext rdc = new ApiObjectMapper().readValue(dataContext, ApiRemoteDataContext.class);
      // Remove existing proxy clusters so that we can upload a new context.
      cleanupProxyClusters();
      getRootProxy().getCdpResource().postRemoteContext(rdc);
      getRootProxy().getRootV40().getClouderaManagerResource().updateDeployment2(deployment, true);
    }

    getRootProxy().getRootV40().getClouderaManagerResource().updateDeployment2(deployment, true);
    String originalClusterUUid = deployment.getClusters().get(0).getUuid();

    startHosts();

    runCheck(fixtureName, replaceIds, originalClusterUUid, false);

    if (!GENERATE) {
      runCheck(fixtureName, replaceIds, originalClusterUUid, true);
    }
  }

  /**
   * Gives every host a heartbeat whose status lists a single component info and whose last-seen
   * time is one second before the current time. The work runs inside runInRollbackTransaction.
   */
  private void startHosts() {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbHost host : cmfEM.findAllHosts()) {
          ComponentInfo tezComponentInfo = new ComponentInfo();
          tezComponentInfo.setName("tez");
          tezComponentInfo.setComponentVersion("0.9.0+7.0.0+175");

          HostStatus hostStatus = new HostStatus();
          hostStatus.setComponentInfo(ImmutableList.of(tezComponentInfo));

          // Add a heartbeat that indicates each host is running.
          DbHostHeartbeat heartbeat = new DbHostHeartbeat();
          heartbeat.setHostStatus(hostStatus);
          // DateTimeUtils.currentTimeMillis follows Joda's clock, which tests can fix or offset,
          // so the heartbeat stays one second old relative to that clock.
          heartbeat.setLastSeen(new Instant(DateTimeUtils.currentTimeMillis() - 1 * 1000));
          host.setHeartbeat(heartbeat);
        }
      }
    });
  }

  /**
   * Runs inside a rollback transaction, so the config edits, the service rename and the process
   * generation done here are not kept. useConfigCache turns the config helper cache on for the
   * duration of the pass.
   */
  private void runCheck(
      String fixtureName,
      boolean replaceIds,
      String originalClusterUUid,
      boolean useConfigCache) {
    runInRollbackTransaction(new RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Maps strings as generated to the fixture's strings; processConfigArchive applies them to
        // config file contents only, not to the environment or resources.
        Map<String, String> replacements = Maps.newHashMap();
        if (replaceIds) {
          if (originalClusterUUid != null) {
            // Only the first cluster's UUID is mapped.
            String currentClusterUuid = cmfEM.findAllClusters().get(0).getUuid();
            replacements.put(currentClusterUuid, originalClusterUUid);
          }
          for (DbRole r : cmfEM.findAllRoles()) {
            if (!REPLACEMENT_ROLES.keySet().contains(r.getRoleType())) {
              continue;
            }
            // Map the prefix-plus-id form back to the role name.
            String idString = REPLACEMENT_ROLES.get(r.getRoleType()) + r.getId();
            replacements.put(idString, r.getName());
          }
        }

        // Only when proxy clusters exist. getOnlyElement throws unless the first cluster has
        // exactly one DATA_CONTEXT_CONNECTOR service.
        if (!cmfEM.findAllProxyClusters().isEmpty()) {
          // Rename the data context service after the first service connector
          // config value that refers to a data context connector.
          DbCluster cluster = cmfEM.findAllClusters().get(0);
          DbService dataContextSvc =
                Iterables.getOnlyElement(
                      cmfEM.findServicesInClusterByType(
                        cluster,
                        "DATA_CONTEXT_CONNECTOR"));
          for (DbService s : cmfEM.findServicesInCluster(cluster)) {
            // For each service, checks its config spec's ServiceConnectorParamSpec params, reads
            // the service-level config for each, and takes the first value starting with
            // "data_context_connector"; StringUtils.startsWith returns false for null. The first
            // service yielding such a value names the data context service, and the loop stops
            // there.
            String name = shr.get(s)
                .getConfigSpec()
                .getParams()
                .stream()
                .filter(paramSpec -> (paramSpec instanceof ServiceConnectorParamSpec))
                .map(paramSpec -> s.getServiceConfig(paramSpec.getTemplateName()))
                .filter(config -> config != null)
                .map(config -> config.getValue())
                .filter(
                    configValue ->
                      StringUtils.startsWith(
                          configValue,
                          "data_context_connector"))
                .findFirst()
                .orElse(null);
            if (name != null) {
              dataContextSvc.setName(name);
              break;
            }
          }
        }

        // Release to the role types already checked for that release, so only the first slave role
        // of each type per release is verified; Flume agents are handled like slaves.
        Multimap<Release, String> slaveByVersion = HashMultimap.create();

        if (useConfigCache) {
          sdp.getConfigHelper().enableCache(cmfEM);
        }

        // Roles are visited in the order Util.sortRolesByHostNames returns, which decides which
        // slave instance represents its type. Roles whose handler is not a DaemonRoleHandler
        // produce no process and are skipped.
        for (DbRole r : Util.sortRolesByHostNames(cmfEM.findAllRoles())) {
          // Only daemon roles are checked.
          if (!(shr.getRoleHandler(r) instanceof DaemonRoleHandler)) {
            continue;
          }
          DaemonRoleHandler rh = (DaemonRoleHandler) shr.getRoleHandler(r);
          Set<String> ignoreFiles = rh.getNonIdempotentConfigFiles(r);

          // For example, with two slave roles of the same type under one release, the first adds
          // the pair and is checked, and the second finds its type already present and is skipped.
          if (rh.isSlave() ||
              FlumeServiceHandler.RoleNames.AGENT.name().equals(rh.getRoleName())) {
            Release rel = rh.getServiceHandler().getVersion();
            String roleType = rh.getRoleName();

            // Only one slave role per role type and release is verified.
            if (!slaveByVersion.containsKey(rel)) {
              slaveByVersion.put(rel, roleType);
            } else {
              // common slave role was already verified.
              if (slaveByVersion.get(rel).contains(roleType)) {
                continue;
              } else {
                slaveByVersion.put(rel, roleType);
              }
            }
          }

          // For each entry, if the role's service has a config for that param, it is swapped for a
          // copy carrying the fixed value, so the value fed into generation is the same on every
          // run.
          for (Entry<String, String> envReplaceEnt : PARAM_REPLACEMENT.entrySet()) {
            String replaceEnvAttr = envReplaceEnt.getKey();
            String replaceEnvVal = envReplaceEnt.getValue();

            DbConfig tgtDbConfig = r.getService().getServiceConfig(r, replaceEnvAttr);
            if (tgtDbConfig != null) {
              DbConfig newDbConfig = new DbConfig(tgtDbConfig);
              newDbConfig.setValue(replaceEnvVal);

              // The old config is removed before the copy is added.
              r.getService().removeConfig(tgtDbConfig);
              r.getService().addConfig(newDbConfig);
            }
          }

          for (String removeParam : PARAM_REMOVAL) {
            DbConfig tgtDbConfig = r.getService().getServiceConfig(r, removeParam);
            if (tgtDbConfig != null) {
              r.getService().removeConfig(tgtDbConfig);
            }
          }

          // Proxy-cluster roles are skipped after the config edits but before a process is made; a
          // role whose service has no cluster is still checked.
          DbCluster cluster = r.getService().getCluster();
          // Skip roles of proxy clusters.
          if (cluster != null && cluster.isProxy()) {
            continue;
          }

          DbProcess proc = null;
          try {
            // The checked ProcessSupplierException is wrapped so it can leave run() and fail the
            // test.
            proc = rh.makeProcess(r, ImmutableList.of());
          } catch (DaemonRoleHandler.ProcessSupplierException e) {
            throw new RuntimeException(e);
          }

          String fixtureRelPath = fixtureName + "/" + r.getName();

          // Control characters (\p{Cc}) in values become " CTL ", so every entry fits on one
          // KEY=VALUE line of the env file; for example "a\tb" becomes "a CTL b".
          Map<String, String> actualEnv = proc.getEnvironment();
          actualEnv = actualEnv.entrySet()
              .stream()
              .map(
                  envEntry ->
                      new AbstractMap.SimpleEntry<String, String>(
                          envEntry.getKey(), envEntry.getValue().replaceAll("\\p{Cc}", " CTL ")))
              .collect(Collectors.toMap(Entry::getKey, Entry::getValue));

          // For the resources, need to sort them.
          Set<String> sortedRes = Sets.newTreeSet();
          // Resources are compared as their toString forms in sorted order, joined by newlines, so
          // the file does not depend on the order the process lists them.
          for (ResourceUnion ru : proc.getResources()) {
            sortedRes.add(ru.toString());
          }
          // In both modes, resources rebuilt from a fresh prepareConfiguration must equal the
          // process's resources.
          Assert.assertEquals(rh.makeResources(r, rh.prepareConfiguration(r)),  proc.getResources());

          String actualResContent = NEWLINE_JOINER.join(sortedRes);

          try {
            // Generate mode writes the environment sorted by key as KEY=VALUE lines, each ending
            // in a newline, plus the sorted resource lines.
            if (GENERATE) {
              File envFile = createFixturePath(ENV_DIR + fixtureRelPath);
              String envFileContent = "";
              // Sort the env so the written file is stable.
              Map<String, String> sortedMap = Maps.newTreeMap();
              sortedMap.putAll(actualEnv);

              for (Entry<String, String> envIter : sortedMap.entrySet()) {
                envFileContent += envIter.getKey() + "=" + envIter.getValue() + "\n";
              }
              FileUtils.writeStringToFile(envFile, envFileContent);

              File resFile = createFixturePath(RES_DIR + fixtureRelPath);
              FileUtils.writeStringToFile(resFile, actualResContent);
            } else {
              // Read expected env
              String expectedEnvContent =
                  readFixture(ENV_DIR + fixtureRelPath);
              Map<String, String> expectedEnv = Maps.newHashMap();
              // Each line is split at its first '=', so values may contain '='; for example
              // "A=b=c" gives key A and value "b=c". split drops trailing empty strings, so the
              // final newline written in generate mode adds no entry.
              for (String lineIt : expectedEnvContent.split("\n")) {
                int firstEqualIdx = lineIt.indexOf('=');
                expectedEnv.put(
                    lineIt.substring(0, firstEqualIdx),
                    lineIt.substring(firstEqualIdx + 1));
              }
              Assert.assertEquals(
                  "Generated environment is different for " + fixtureRelPath,
                  expectedEnv,
                  actualEnv);

              String expectedResContent =
                  readFixture(RES_DIR + fixtureRelPath);
              Assert.assertEquals(
                  "Generated process resources are different for " + fixtureRelPath,
                  expectedResContent,
                  actualResContent);
            }

            // The config archive is handled in both modes, because processConfigArchive itself
            // compares or writes; the role handler's non-idempotent files are skipped.
            processConfigArchive(
                proc.getConfigurationData(),
                VERIFY_DIR + fixtureName + "/" + r.getName(),
                replacements,
                ignoreFiles);
          } catch (IOException e) {
            throw new RuntimeException(e);
          }
        }
        // Client configs are checked for every service whose handler has a client config handler,
        // with no ignore list; any exception fails the test as a RuntimeException.
        try {
          for (DbService s : cmfEM.findAllServices()) {
            ClientConfigHandler clientConfigHandler = shr.get(s).getClientConfigHandler();
            Set<String> ignoreClientConfigs = ImmutableSet.of();

            if (null != clientConfigHandler) {
              processConfigArchive(clientConfigHandler.buildClientConfig(s),
                  CC_DIR + fixtureName + "/" + s.getName(),
                  replacements,
                  ignoreClientConfigs);
            }
          }
        } catch (Exception e) {
          throw new RuntimeException(e);
        }

        if (useConfigCache) {
          sdp.getConfigHelper().disableCache(cmfEM);
        }
      }
    });
  }

  /**
   * Unzip the archive and verify each file against the expected resources,
   * or write the files out in generate mode.
   */
  private void processConfigArchive(
      byte[] configArchive,
      String dir,
      Map<String, String> replacements,
      Set<String> ignoreFiles
      ) throws IOException {
    // The path must be absolute because it serves both as a classpath resource name and as a
    // suffix of RESOURCE_SRC_ROOT.
    Assert.assertTrue(dir.startsWith("/"));

    // In verify mode this holds every file currently stored under the expected directory; each
    // generated entry removes its own path, so whatever is left at the end was expected but not
    // produced.
    Set<String> expectedFilesToVerify = null;
    if (!GENERATE) {
      File baseDir = new File(RESOURCE_SRC_ROOT + dir);
      expectedFilesToVerify = findAllFilesInDir(baseDir);
    }

    for (Entry<String, String> entry : ZipUtil.unzip(configArchive).entrySet()) {
      // Entries with these suffixes are never compared or written.
      if (entry.getKey().endsWith("keytab") ||
          entry.getKey().endsWith("clouderaManagerVersion.txt") ||
          entry.getKey().endsWith("service-metrics.properties") ||
          entry.getKey().endsWith("creds.jceks")) {
        continue;
      }
      boolean ignore = false;
      // Ignore names match as substrings of the entry path, so a name also excludes any path that
      // merely contains it.
      for (String ignoreFile : ignoreFiles) {
        if (entry.getKey().contains(ignoreFile)) {
          ignore = true;
          break;
        }
      }
      if (ignore) {
        continue;
      }

      String fileContent = entry.getValue();
      // Each replacement swaps every literal occurrence of the generated string for the fixture
      // string.
      for (Entry<String, String> replaceIter : replacements.entrySet()) {
        fileContent = fileContent.replace(
            replaceIter.getKey(),
            replaceIter.getValue());
      }

      String resourcePath = dir + "/" + entry.getKey();

      if (!GENERATE) {
        InputStream existingFile = ConfigRegressionTest.class.getResourceAsStream(
            resourcePath);
        // A generated file with no stored counterpart fails verification.
        Assert.assertNotNull(resourcePath + " was generated but doesn't exist already", existingFile);
        // Entry names must match the relative paths findAllFilesInDir builds, with no leading
        // separator.
        Assert.assertNotNull(expectedFilesToVerify.remove(entry.getKey()));
        String actualContent = IOUtils.toString(existingFile);
        // The stored file is the expected value and the replaced generated content the actual one.
        Assert.assertEquals(resourcePath + " has unexpected content", actualContent, fileContent);
      } else {
        File f = createFixturePath(resourcePath);
        FileUtils.writeStringToFile(f, fileContent);
      }
    }

    if (!GENERATE) {
      Assert.assertTrue(
          String.format(
              "Expected but did not generate the following files under [%s]: %s",
              dir,
              COMMA_JOINER.join(expectedFilesToVerify)),
          expectedFilesToVerify.isEmpty());
    }
  }

  /**
   * Lists files under baseDir with a stack-based walk starting at "/". Child paths are built with
   * File(relativePath, child), so on Unix-like systems "/" and "conf" give "/conf". Each file is
   * recorded without its first character, e.g. "/conf/x.xml" becomes "conf/x.xml", matching the
   * zip entry names.
   */
  private Set<String> findAllFilesInDir(File baseDir) {
    Set<String> ret = Sets.newHashSet();
    Deque<String> stack = new LinkedList<>();
    stack.push("/");
    while (!stack.isEmpty()) {
      String relativePath = stack.pop();
      File f = new File(baseDir, relativePath);
      if (f.isFile()) {
        ret.add(relativePath.substring(1));
        continue;
      }

      for (String child : f.list()) {
        stack.push(new File(relativePath, child).getPath());
      }
    }
    return ret;
  }

  /**
   * Turns a resource path into a file under the source root and creates missing parent directories
   * so the following write can succeed.
   */
  private File createFixturePath(String fixtureRelPath) {
    File f = new File(RESOURCE_SRC_ROOT + fixtureRelPath);
    // Ensure the directory exists.
    File fDir = f.getParentFile();
    if (!fDir.exists()) {
      fDir.mkdirs();
    }
    return f;
  }

  /**
   * Reads a classpath resource and fails the test if it is absent; IOUtils.toString(InputStream)
   * decodes with the platform default charset.
   */
  private String readFixture(String resourceName) throws IOException {
    InputStream fixtureStream =
        ConfigRegressionTest.class.getResourceAsStream(resourceName);
    Assert.assertNotNull(resourceName + " doesn't exist already", fixtureStream);
    return IOUtils.toString(fixtureStream);
  }

  @BeforeClass
  /**
   * Make sure we remove any unexpected files that were previously generated.
   */
  public static void cleanExpectedDirs() {
    // Only in generate mode, each expected tree is deleted under the source root, so files the
    // code no longer produces do not linger; deleteQuietly does not throw on failure.
    if (GENERATE) {
      for (String dir : ALL_EXPECTED_DIRS) {
        File f = new File(RESOURCE_SRC_ROOT + dir);
        if (f.exists()) {
          FileUtils.deleteQuietly(f);
        }
      }
    }
  }

  /*
   * Scenarios to capture.
   */

  @Test
  public void testCdh_572_HaSecure() throws JsonParseException, JsonMappingException, IOException {
    // The fixture name also becomes the subdirectory under each expected directory for this
    // scenario.
    createClusterv7("ha_secure_5.7.2_fixture.json", true);
  }

  @Test
  public void testCdh5_14_HaSecure() throws Exception {
    createClusterv7("ha_secure_5.14.0_fixture.json", true);
  }

  @Test
  public void testCdh6_0_NonHaSecureAutoTLS() throws Exception {
    createClusterv7("nonha_secure_autotls_6.0_fixture.json", true);
  }

  @Test
  public void testCdh6_x_HaSecure() throws Exception {
    createClusterv7("ha_secure_6_x_fixture.json", true);
  }

  @Test
  public void testCdh7_0_2_HaSecure() throws Exception {
    createClusterv7("ha_secure_7_0_2_fixture.json", true);
  }

  @Test
  public void testDM_7_0_2() throws Exception {
    // Both v40 scenarios load the same remote data context; cleanupProxyClusters runs each time,
    // so each test can post the context again.
    createClusterv40("dm_7_0_2_fixture.json", "sdx_7_0_2_rdc.json", true);
  }

  @Test
  public void testDW_7_0_2() throws Exception {
    createClusterv40("dw_7_0_2_fixture.json", "sdx_7_0_2_rdc.json", true);
  }
}
