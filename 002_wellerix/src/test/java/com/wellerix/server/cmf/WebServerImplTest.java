/*
 * Tests for WebServerImpl's static helpers and its database-connection check. testParsingOfLdapUrl
 * checks how a string holding several LDAP URLs is split, and testAuthProviderConfiguration checks
 * the provider list produced for each AuthBackendOrder. The two verify tests wrap a transaction
 * job in CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE and count rollback and close calls on a spied
 * CmfEntityManager. setup builds a fresh entity manager factory and a spied server before every
 * test.
 */
package com.wellerix.server.cmf;

import static com.wellerix.server.cmf.WebServerImpl.CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE;
import static com.wellerix.server.cmf.WebServerImpl.configureAuthProviders;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.atMost;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams.AuthBackendOrder;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.cmf.components.CmServerState;
import com.wellerix.server.web.cmf.CmfLdapAuthenticationProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.apache.avro.ipc.stats.StatsServlet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;

@RunWith(MockitoJUnitRunner.class)
public class WebServerImplTest {

  /**
   * A Mockito spy, not a plain instance, so that getApplicationContext can be stubbed while the
   * other methods keep their real behaviour.
   */
  WebServerImpl webServer;

  @Mock CmfLdapAuthenticationProvider mockLdap;
  @Mock ServiceDataProvider sdp;



  @Mock StatsServlet statsServlet;
  @Mock HeartbeatHandlerInfoCache heartbeatHandlerInfoCache;
  @Mock ScmParamTrackerStore spts;
  @Mock CmServerState cmss;
  @Mock ClientProtocol cp;

  @Mock ApplicationContext context;

  EntityManagerFactory emf;

  @Before
  public void setup() {
    // A new factory for each test, shared by the server and by the entity managers built in the
    // transaction tests.
    emf = BaseTest.createEntityManagerFactoryWithProperties();
    webServer = spy(new WebServerImpl(emf, sdp, cp, statsServlet, heartbeatHandlerInfoCache, spts, cmss));
    // doReturn is used instead of when(...) because when(...) would call the real
    // getApplicationContext on the spy while the stub is being set up.
    doReturn(context).when(webServer).getApplicationContext();
  }

  @Test
  public void testParsingOfLdapUrl() {
    String input = "ldap://a.a.a.a:1234 " +
        "ldaps://b.b.b.b:4321/OU=User Name,DC=da ad " +
        "ldap://c.c.c.c:8888/OU=U S, DC=gh hg, DC=GOV " +
        "ldaps://subdomain.ldap-server.e.f.g:6667/OU=A B";

    // Four expected entries, one per scheme prefix. The space before each prefix is dropped, while
    // spaces inside a DN, including after the comma in ", DC=gh hg", are kept.
    List<String> output = ImmutableList.of(
        "ldap://a.a.a.a:1234",
        "ldaps://b.b.b.b:4321/OU=User Name,DC=da ad",
        "ldap://c.c.c.c:8888/OU=U S, DC=gh hg, DC=GOV",
        "ldaps://subdomain.ldap-server.e.f.g:6667/OU=A B"
    );

    List<String> operation = WebServerImpl.getLdapUrlsList(input);

    assertEquals(operation, output);

  }

  @Test
  public void testAuthProviderConfiguration() {

    // The same DAO instance is reused in each case, so identity checks with assertEquals show it
    // was kept rather than replaced.
    final DaoAuthenticationProvider dao = new DaoAuthenticationProvider();

    /*  original state is 1 provider (the DAO provider) */
    List<AuthenticationProvider> providers = Lists.newArrayList(new AuthenticationProvider[] { dao });

    // DB_ONLY leaves the list as it was: one entry, the DAO provider.
    configureAuthProviders(providers, mockLdap, AuthBackendOrder.DB_ONLY);
    assertEquals(1, providers.size());
    assertEquals(dao, providers.get(0));


    /*  original state is 1 provider (the DAO provider) */
    providers = Lists.newArrayList(new AuthenticationProvider[] { dao });

    // LDAP_THEN_DB puts the LDAP provider in front of the DAO.
    configureAuthProviders(providers, mockLdap, AuthBackendOrder.LDAP_THEN_DB);
    assertEquals(2, providers.size());
    assertEquals(mockLdap, providers.get(0));
    assertEquals(dao, providers.get(1));


    /*  original state is 1 provider (the DAO provider) */
    providers = Lists.newArrayList(new AuthenticationProvider[] { dao });

    // DB_THEN_LDAP appends the LDAP provider after the DAO.
    configureAuthProviders(providers, mockLdap, AuthBackendOrder.DB_THEN_LDAP);
    assertEquals(2, providers.size());
    assertEquals(dao, providers.get(0));
    assertEquals(mockLdap, providers.get(1));


    /*  original state is 1 provider (the DAO provider) */
    providers = Lists.newArrayList(new AuthenticationProvider[] { dao });

    // LDAP_ONLY is expected to give the same list as DB_THEN_LDAP, with the DAO first and LDAP
    // second.
    configureAuthProviders(providers, mockLdap, AuthBackendOrder.LDAP_ONLY);
    assertEquals(2, providers.size());
    assertEquals(dao, providers.get(0));
    assertEquals(mockLdap, providers.get(1));


    /*  original state is 1 provider (the DAO provider) */
    providers = Lists.newArrayList(new AuthenticationProvider[] { dao });

    // EXTERNAL_ONLY_WITHOUT_DB_ADMINS is also expected to give the DAO first and LDAP second.
    configureAuthProviders(providers, mockLdap, AuthBackendOrder.EXTERNAL_ONLY_WITHOUT_DB_ADMINS);
    assertEquals(2, providers.size());
    assertEquals(dao, providers.get(0));
    assertEquals(mockLdap, providers.get(1));
  }

  @Test
  public void verifyStaleTransactionsClosed() throws Exception {
    // A spy over a real entity manager, so the real transaction calls run while rollback and close
    // are counted.
    final CmfEntityManager cmf = spy(new CmfEntityManager(emf));
    cmf.setOutSideWorldRef(cmf);

    executeDbJob(new Runnable() {
      @Override
      public void run() {
        // The job opens a transaction and never closes it, leaving it for the check that runs
        // after the job.
        cmf.begin();
      }
    });

    // After the job, the check must have closed the manager. It may roll back at most once and
    // must close at least once.
    assertFalse(cmf.isOpen());
    verify(cmf, atMost(1)).rollback();
    verify(cmf, atLeastOnce()).close();
  }

  @Test
  public void verifyNoOpWhenTransactionsIsClosed() throws Exception {
    final CmfEntityManager cmf = spy(new CmfEntityManager(emf));
    cmf.setOutSideWorldRef(cmf);

    executeDbJob(new Runnable() {
      @Override
      public void run() {
        try {
          cmf.begin();
        } finally {
          // This job closes its own transaction, so the check that runs afterwards finds nothing
          // open.
          cmf.close();
        }
      }
    });

    assertFalse(cmf.isOpen());
    // With the transaction already closed, the check must not roll back.
    verify(cmf, never()).rollback();
    verify(cmf, atLeastOnce()).close();
  }


  /**
   * Runs the check, then the job, then the check again inside finally, so it still runs if the job
   * throws. Everything runs on the calling thread, because the anonymous Runnable's run is called
   * directly and no thread is started.
   */
  private void executeDbJob(final Runnable job) throws Exception, InterruptedException {
    new Runnable() {
      @Override public void run() {
        CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE.run();
        try {
          job.run();
        } finally {
          CHECK_CLEAN_OPEN_CONNECTION_LEFT_BY_MISTAKE.run();
        }
      }
    }.run();
  }
}
