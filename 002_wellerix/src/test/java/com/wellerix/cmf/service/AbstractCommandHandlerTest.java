/*
 * Exercises the shared logic of AbstractCommandHandler through a minimal concrete subclass whose
 * abstract methods return fixed values. before() builds a parent command on a mocked service with
 * three child commands on roles of that service: one finished successfully, one still active, and
 * one finished whose handler lookup yields null. It also stubs the service handler registry so
 * that the parent resolves to the handler under test. The tests then check feature gating,
 * service-versus-cluster version matching, and per-child progress summaries.
 */
package com.wellerix.cmf.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CmdArgs;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums.CommandState;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.AppContextTestUtil;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;

/**
 * Unit tests for the AbstractCommandHandler.
 */
@RunWith(MockitoJUnitRunner.class)
public class AbstractCommandHandlerTest {

  /**
   * Owns the application context for each test; before() and after() must bracket every test so
   * that AppContext bean lookups work.
   */
  private AppContextTestUtil util = new AppContextTestUtil();

  private ServiceDataProvider sdp = MockUtil.mockSdp();
  private FeatureManager fm;

  private DbService svc = MockUtil.mockService();
  private DbRole role1 = MockUtil.mockRole();
  private DbRole role2 = MockUtil.mockRole();
  private DbRole role3 = MockUtil.mockRole();

  private DbCommand parent, child1, child2, child3;

  @Mock private CurrentUserManager userMgr;
  @Mock private CmfEntityManager em;
  @Mock private CommandHandler cmdHandler;

  /**
   * Built at field initialization with the mocked provider, so registry stubs added later in
   * before() still reach it through sdp.
   */
  private DummyCommandHandler ch = new DummyCommandHandler(sdp);

  @Before
  public void before() {
    // Must run before AppContext.getBeanByClass below, since it installs the context that lookup
    // reads from.
    util.before();
    util.addParamSpecBeans();

    // The bean is stubbed with when() in testCheckAvailabilityNoFeature, so the context must
    // supply a mock here.
    fm = AppContext.getBeanByClass(FeatureManager.class);

    // Make the roles of the child commands belong to the service
    when(role1.getService()).thenReturn(svc);
    when(role2.getService()).thenReturn(svc);
    when(role3.getService()).thenReturn(svc);

    parent = CommandUtils.createCommand(svc, "parent");
    child1 = CommandUtils.createCommand(role1, "child1");
    child2 = CommandUtils.createCommand(role2, "child2");
    child3 = CommandUtils.createCommand(role3, "child3");

    parent.setActive(true);
    parent.setSuccess(false);
    child1.finish(CommandState.FINISHED, true, "good");
    child2.setActive(true);
    child2.setSuccess(false);
    // Moves child2's start later than that of its siblings, which stay at their creation instants.
    child2.setStartInstant(child2.getStartInstant().plus(1000));
    child3.finish(CommandState.FINISHED, true, "sorta good");

    // Each addChild must return true; a false return would mean the child was not attached, and
    // getProgress would then see fewer than three summaries.
    assertTrue(parent.addChild(child1));
    assertTrue(parent.addChild(child2));
    assertTrue(parent.addChild(child3));

    doReturn(userMgr).when(sdp).getCurrentUserManager();

    // Used in ch.getProgress
    ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
    // The parent maps back to ch itself, while the first two children share one mocked handler.
    doReturn(ch).when(shr).getCommandHandler(parent);
    doReturn(cmdHandler).when(shr).getCommandHandler(child1);
    doReturn(cmdHandler).when(shr).getCommandHandler(child2);
    // child3 is intentionally left with no handler
    doReturn(null).when(shr).getCommandHandler(child3);
  }

  @After
  public void after() {
    util.after();
  }

  /**
   * A dummy implementation of the handler to test the AbstractCommandHandler
   * methods.
   */
  static class DummyCommandHandler extends
    AbstractCommandHandler<DbBase, CmdArgs> {

    protected DummyCommandHandler(ServiceDataProvider sdp) {
      super(sdp);
    }

    @Override
    public DbCommand execute(DbBase target, CmdArgs arguments, DbCommand parent) {
      return null;
    }

    @Override
    public boolean isAvailable(DbBase target) {
      return true;
    }

    @Override
    public void update(CmfEntityManager cmfEM, DbCommand command)
    throws CommandException {}

    @Override
    public void abort(DbCommand instance) throws CommandException {}

    @Override
    public String getName() {
      return null;
    }

    @Override
    public String getDisplayName() {
      return null;
    }

    @Override
    public String getHelp() {
      return null;
    }

    @Override
    public CommandEventCode getCommandEventCode() {
      return null;
    }

    @Override
    public ProductState.Feature getFeature() {
      // A fixed feature gives checkAvailability something to ask the FeatureManager about.
      return ProductState.Feature.LDAP;
    }

  }

  /**
   * Plain DbBase target whose id and lock version are null, so checkAvailability sees no service
   * or cluster versions.
   */
  final DbBase dummyTarget = new DbBase() {

    @Override
    public Long getId() {
      return null;
    }

    @Override
    public void setOptimisticLockVersion(Long version) {

    }

    @Override
    public Long getOptimisticLockVersion() {
      return null;
    }

  };

  @Test
  public void testCheckAvailabilityHasFeature() {
    assertNull(ch.checkAvailability(dummyTarget));
  }

  @Test
  public void testCheckAvailabilityNoFeature() {
    // Denying the handler's feature must make checkAvailability return the license message instead
    // of null.
    when(fm.hasFeature(ch.getFeature())).thenReturn(false);
    MessageWithArgs unavailMsg = ch.checkAvailability(dummyTarget);
    assertNotNull(unavailMsg);
    assertEquals("message.license.commandBelongsToUnlicensedFeature",
        unavailMsg.messageId);
  }

  @Test
  public void testGetProgressSummary() {
    // One summary is expected per child. Each summary carries that child's role as its only
    // context, and its state follows the child: finished with success maps to SUCCEEDED, and
    // active maps to RUNNING.
    List<ProgressSummary> summaries = ch.getProgress(em, parent);

    assertEquals(3, summaries.size());

    Set<DbRole> mustHaveRoles = Sets.newHashSet(role1, role2, role3);
    for (ProgressSummary summary : summaries) {
      assertEquals(1, summary.getContexts().size());

      DbRole obj = (DbRole) summary.getContexts().get(0);
      // remove returning true proves each role appears exactly once across the summaries.
      assertTrue(mustHaveRoles.remove(obj));

      if (obj == role1) {
        assertEquals(ProgressSummary.State.SUCCEEDED, summary.getState());
      } else if (obj == role2) {
        assertEquals(ProgressSummary.State.RUNNING, summary.getState());
      } else if (obj == role3) {
        assertEquals(ProgressSummary.State.SUCCEEDED, summary.getState());
        // The description is taken from the child name.
        assertEquals(child3.getName(), summary.getDescription());
      }
    }

    assertTrue(mustHaveRoles.isEmpty());
  }

  @Test
  public void testVerifyVersion() {
    // getDisplayName is overridden because the dummy returns null and the mismatch message embeds
    // the display name.
    DummyCommandHandler ch = new DummyCommandHandler(sdp) {
      @Override
      public String getDisplayName() {
        return "Restart";
      }
    };

    DbService target = mock(DbService.class);
    DbCluster cluster = mock(DbCluster.class);
    when(target.getServiceVersion()).thenReturn(Release.of("CDH", 7, 1, 1));
    when(cluster.getCdhVersion()).thenReturn(Release.of("CDH", 7, 1, 1));
    when(target.getCluster()).thenReturn(cluster);

    // Service 7.1.1 on a cluster at 7.1.1 match, so no unavailability message is expected.
    Assert.assertNull(ch.checkAvailability(target));

    // Service 7.1.0 against cluster 7.1.1 differ only in the last component, and that alone must
    // yield the mismatch message.
    when(target.getServiceVersion()).thenReturn(Release.of("CDH", 7, 1, 0));
    when(cluster.getCdhVersion()).thenReturn(Release.of("CDH", 7, 1, 1));

    MessageWithArgs message = ch.checkAvailability(target);
    Assert.assertNotNull(message);
    // The expected message holds the display name, then the service version, then the cluster
    // version, in that order.
    Assert.assertEquals(
        MessageWithArgs.of("message.service.serviceAndClusterVersionsNotMatching",
                ch.getDisplayName(),
                target.getServiceVersion().toString(),
                target.getCluster().getCdhVersion().toString()),
        message);
  }
}
