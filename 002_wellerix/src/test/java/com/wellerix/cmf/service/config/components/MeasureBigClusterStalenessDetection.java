/*
 * Times one full staleness check over a large deployment imported from a JSON fixture.
 * setupCluster imports the fixture through the API root. In a first transaction it marks each
 * daemon role RUNNING, adds an admin internal user where a role requires one and none exists,
 * creates client configs, and sets every host's HostCDHVersion to CDH4. A second transaction then
 * gives each daemon role one freshly made process. measureStalenessDetection runs
 * ProcessStalenessCheck.doCheck in a read-only, rollback-only session and logs how many entities
 * were loaded. It asserts that no DbProcess or DbClientConfig entity entered the session cache,
 * then logs the elapsed time.
 */
package com.wellerix.cmf.service.config.components;

import com.wellerix.api.ApiBaseTest;
import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.cmf.model.DbClientConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.DbUser;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ClientConfigHandler;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.components.ConfigHelper;
import com.wellerix.cmf.service.components.ParamResolver;
import com.wellerix.cmf.service.config.ConfigFilesDiffer;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.user.UserRole;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.spring.components.PrototypeFactory;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Perf tests for a big cluster.
 *
 * The deployment fixture can be chosen with the "fixture" system property.
 */
@RunWith(MockitoJUnitRunner.class)
public class MeasureBigClusterStalenessDetection extends ApiBaseTest {

  private final static String DEFAULT_FIXTURE = "cm-deployment-8-fixture.json";

  private final static Logger LOG =
      LoggerFactory.getLogger(MeasureBigClusterStalenessDetection.class);

  @Mock
  private PrototypeFactory<CmfEntityManager> emFactory;

  @Before
  public void setupCluster() throws IOException {

    currentUserMgr.setAuthenticated(false);

    // Load the deployment fixture and import it.
    InputStream fixture = getClass().getResourceAsStream(System.getProperty("fixture", DEFAULT_FIXTURE));

    ApiDeployment deployment = new ApiObjectMapper().readValue(fixture, ApiDeployment.class);
    getRootProxy().getRootV6().getClouderaManagerResource().updateDeployment(deployment, true);

    // Fix up roles, internal users, client configs and hosts after the import.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbService service : cmfEM.findAllServices()) {
          for (DbRole role : service.getRoles()) {
            RoleHandler roleHandler = shr.getRoleHandler(role);
            if (roleHandler instanceof DaemonRoleHandler) {
              role.setConfiguredStatusEnum(RoleState.RUNNING);

              // The lookup by internal user name means a role whose internal user already exists
              // gets no second one.
              if (((DaemonRoleHandler) roleHandler).requiresInternalUser(role) &&
                  cmfEM.findUserByName(DbUser.getInternalUserName(role.getName())) == null) {
                LOG.info("created user for role " + role.getName());
                DbUser user = om.addUser(cmfEM, DbUser.getInternalUserName(role.getName()), "pass");
                om.assignUserRoles(cmfEM, user, ImmutableSet.of(UserRole.ROLE_ADMIN));
              }
            }
          }
          ServiceHandler sh = shr.get(service);
          ClientConfigHandler ch = sh.getClientConfigHandler();
          if (ch != null) {
            try {
              // A ConfigGenException is rethrown unchecked, so the whole setup fails rather than
              // leaving a service without its client config.
              DbClientConfig cc = ch.createClientConfig(service);
              service.addClientConfig(cc);
            } catch (ConfigGenException e) {
              throw new RuntimeException(e);
            }
          }
        }

        for (DbHost host : cmfEM.findAllHosts()) {
          TestUtils.setHostCDHVersion(host, Enums.HostCDHVersion.CDH4);
        }
      }
    });

    // Processes are created in a second transaction.
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {

      @Override
      public void run(CmfEntityManager cmfEM) {
        for (DbService service : cmfEM.findAllServices()) {
          for (DbRole role : service.getRoles()) {
            RoleHandler roleHandler = shr.getRoleHandler(role);
            if (roleHandler instanceof DaemonRoleHandler) {
              try {
                // makeProcess is given an empty argument list, and clearing before adding leaves
                // each daemon role with exactly this one process.
                DbProcess process = ((DaemonRoleHandler) roleHandler).makeProcess(role, ImmutableList.<String>of());
                process.initWithRole(role);
                role.clearProcesses();
                role.addProcess(process);
              } catch (DaemonRoleHandler.ProcessSupplierException e) {
                throw new RuntimeException(e);
              }
            }
          }
        }

        for (DbHost host : cmfEM.findAllHosts()) {
          TestUtils.setHostCDHVersion(host, Enums.HostCDHVersion.CDH4);
        }
      }
    });
  }

  @Test
  public void measureStalenessDetection() throws Exception {
    ProcessStalenessDetector psd = new ProcessStalenessDetector(
        emFactory, shr, new ConfigHelper(shr, new ParamResolver(shr)), null, null,
        ImmutableList.of(new ConfigFilesDiffer()), ImmutableList.of(new ConfigFilesDiffer()));

    // ProcessStalenessCheck is an inner class, so it is bound to psd and built with psd.new.
    ProcessStalenessDetector.ProcessStalenessCheck psc = psd.new ProcessStalenessCheck(100L, 1);
    // make our own session and prevent commits from lazy loading
    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    // Timing starts before the session opens, so the logged duration covers
    // beginForRollbackAndReadonly, the check, the assertion and the close.
    Instant start = new Instant();
    try {
      cmfEM.beginForRollbackAndReadonly();
      psc.doCheck(cmfEM);
      LOG.info("Number of entities in hibernate session: {}", cmfEM.getStatistics()
          .getEntityCount());

      // We shouldn't be loading DbProcess or DbClientConfig entities at any time.
      TestUtils.verifyEntityTypesNotInSessionCache(cmfEM, DbProcess.class, DbClientConfig.class);
    } finally {
      // Closing in finally releases the session even when doCheck or the cache assertion throws;
      // in that case the duration is not logged.
      cmfEM.close();
    }
    LOG.info("Staleness detection took {}", new Duration(start, new Instant()));

  }

}
