/*
 * Checks that the auth-to-local evaluator for hadoop.security.auth_to_local puts only the
 * configured trusted realm into the evaluated value for several roles. setupCluster builds a
 * one-host cluster through CLI commands, and checkEvaluatedValueForRealm then evaluates one role
 * inside a rollback transaction. The database is cleaned after each test. A separate test parses a
 * service descriptor file and checks the run-as principal of three roles.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.HandlerUtil;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.csd.components.JsonSdlObjectMapper;
import com.wellerix.csd.components.JsonSdlParser;
import com.wellerix.csd.descriptors.KerberosPrincipalDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mock;

public class AuthToLocalEvaluatorTest extends BaseTest{
  private static final String HDFS_PROP = "hadoop.security.auth_to_local";

  @Mock private PrototypeFactory<CmfEntityManager> cmfEmFactory;

  /**
   * One evaluator per test instance, bound to the property name above.
   */
  private final AuthToLocalEvaluator HDFS_EVAL =
      new AuthToLocalEvaluator(HDFS_PROP);

  private void setupCluster(Long serviceVersion) {
    // Only REALM1 is set as a trusted realm on hdfs, so REALM2 can serve as the realm that must be
    // absent; each createconfig line gives a name, a value and the service that receives it.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster testcluster "+serviceVersion,
        "createhost host1 host1 127.0.0.1 /default",
        "createservice hdfs HDFS testcluster",
        "createservice mr MAPREDUCE testcluster",
        "createservice oozie OOZIE testcluster",
        "createrole nn hdfs host1 NAMENODE",
        "createrole jt mr host1 JOBTRACKER",
        "createrole os oozie host1 OOZIE_SERVER",
        "createconfig hdfs_service hdfs mr",
        "createconfig trusted_realms REALM1 hdfs",
        "createservice zk ZOOKEEPER testcluster",
        "createconfig zookeeper_service zk hdfs",
        "createrole zks zk host1 SERVER")
    );
    // Sets mapreduce_yarn_service to mr on the oozie service, in a second call after the first
    // batch.
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createconfig mapreduce_yarn_service mr oozie")
    );
  }

  @After
  public void tearDown() {
    cleanDatabase();
  }

  @Test
  public void testCDHEvaluators() {
    setupCluster(5L);
    // Each of the three roles must evaluate to a value that contains REALM1 and not REALM2.
    checkEvaluatedValueForRealm("nn", HDFS_EVAL, "REALM1", "REALM2");
    checkEvaluatedValueForRealm("jt", HDFS_EVAL, "REALM1", "REALM2");
    // Check evaluators in ZOOKEEPER
    checkEvaluatedValueForRealm("zks", HDFS_EVAL, "REALM1", "REALM2");
  }

  private void checkEvaluatedValueForRealm(
      String roleName,
      final AuthToLocalEvaluator evaluator,
      final String realmPresent,
      final String realmAbsent) {
    // The work runs inside a transaction that is rolled back, so the lookups leave nothing behind.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbRole role = cmfEM.findRoleByName(roleName);
        DbService service = role.getService();
        RoleHandler rh = sdp.getServiceHandlerRegistry().get(service)
            .getRoleHandler(role.getRoleType());
        // Collects the role's current configs, which the evaluator takes as input.
        Map<String, Object> configs = HandlerUtil.getConfigs(sdp, service,
            role, rh);
        try {
          List<EvaluatedConfig> evaluatedConfigs =
              evaluator.evaluateConfig(sdp, service, role, rh, configs);
          // getOnlyElement throws unless the evaluator returned exactly one config.
          String value = Iterables.getOnlyElement(evaluatedConfigs).getValue();
          Assert.assertTrue(value.contains(realmPresent));
          Assert.assertFalse(value.contains(realmAbsent));
        } catch (Exception e) {
          // Any exception is wrapped in a RuntimeException so that it fails the test.
          throw new RuntimeException(e);
        }
      }
    });
  }

  @Test
  public void checkCsd()  throws IOException {
    JsonSdlObjectMapper jsonSdlObjectMapper =
        new JsonSdlObjectMapper();
    JsonSdlParser parser  =
        new JsonSdlParser(jsonSdlObjectMapper);

    // The path is relative to the working directory the test runs from.
    Path fileLocation = Paths.get("../csd/RANGER" +
        "/src/descriptor/service.sdl");

    byte[] data = Files.readAllBytes(fileLocation);
    ServiceDescriptor parsedData = parser.parse(data);

    List<RoleDescriptor> roles = parsedData.getRoles();
    // Roles with any other name are skipped, and an assertion runs only when the named principal
    // is present, so a role without that principal still passes.
    for (RoleDescriptor role : roles) {
      if (role.getName().equals("RANGER_ADMIN")) {
        for (KerberosPrincipalDescriptor principal : role.getKerberosPrincipals()) {
          if (principal.getName().equals("rangeradmin_principal")) {
            Assert.assertTrue(role.getRunAs().getPrincipal().equals("rangeradmin"));
          }
        }
      } else if (role.getName().equals("RANGER_TAGSYNC")) {
        for (KerberosPrincipalDescriptor principal : role.getKerberosPrincipals()) {
          if (principal.getName().equals("rangertagsync_principal")) {
            Assert.assertTrue(role.getRunAs().getPrincipal().equals("rangertagsync"));
          }
        }
      } else if (role.getName().equals("RANGER_USERSYNC")){
        for (KerberosPrincipalDescriptor principal : role.getKerberosPrincipals()) {
          if (principal.getName().equals("rangerusersync_principal")) {
            Assert.assertTrue(role.getRunAs().getPrincipal().equals("rangerusersync"));
          }
        }
      }
    }
  }
}
