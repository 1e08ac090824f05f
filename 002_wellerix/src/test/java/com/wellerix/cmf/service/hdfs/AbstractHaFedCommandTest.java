/*
 * Shared JUnit tests for HDFS commands that keep their progress in the command's internal state as
 * JSON: a list of steps and an index to the current one. Subclasses supply the command name,
 * arguments, step count, message prefix and extra i18n keys, and makeCmd builds the command for
 * hdfs1 from them. A test drives a command by calling the handler's update again and again. After
 * each update it decodes the state to find the current step's child command and completes that
 * child so the parent can move on. The database is cleared after every test.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.command.HaFedCommandArguments;
import com.wellerix.cmf.command.ProgressSummary;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractServiceTest;
import com.wellerix.cmf.service.ClusterHandler;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;

public abstract class AbstractHaFedCommandTest extends AbstractServiceTest {
  /**
   * Fixture names the tests look up; the standby and secondary NameNode share host id bar, while
   * the active NameNode sits on foo.
   */
  String serviceName = "hdfs1";
  String annName = "nn1";
  String annHostId = "foo";
  String sbnName = "sbn1";
  String sbnHostId = "bar";
  String snnName = "snn1";
  String snnHostId = "bar";
  String dnName = "dn1";
  String nameservice = "ns2";
  String jtName = "jt1";
  String ttName = "tt1";

  /**
   * Hooks filled in by each concrete test; getArguments may query cmfEM to build arguments that
   * match the fixture already in the database.
   */
  abstract String getCommandName();

  abstract HaFedCommandArguments getArguments(CmfEntityManager cmfEM);

  abstract int getStepDescLength();

  abstract String getMsgPrefix();

  @After
  public void delete() {
    cleanDatabase();
  }

  /**
   * testFailedChild reads the active NameNode name through this method, so a subclass can point it
   * at a different role.
   */
  String getAnnName() {
    return annName;
  }

  /**
   * Builds the command for serviceName with an empty role set and the subclass's arguments, using
   * the inherited overload.
   */
  DbCommand makeCmd(CmfEntityManager cmfEM) {
    return makeCmd(cmfEM, serviceName, getCommandName(), ImmutableSet.of(),
        getArguments(cmfEM));
  }

  /**
   * Finishes the child of the parent's current step; if that step has no child command yet,
   * nothing happens.
   */
  void completeChild(CmfEntityManager cmfEM, CommandHandler cmdHandler, DbCommand cmd) {
    AbstractHaFedCommandState state = getAbstractHaFedCommandState(cmd);
    DbCommand child = cmfEM.findCommand(state.steps.get(state.currentStep).id);
    if (child != null) {
      // A service-scoped child with empty internal state is not stepped through; it falls to the
      // else branch and only has its processes stopped.
      if (child.getCommandScope() == Enums.CommandScope.SERVICE &&
          child.getInternalState().length != 0) {
        CommandHandler childCmdHandler = shr.get(child.getService()).getServiceCommand(child.getName());
        AbstractHaFedCommandState childState = getAbstractHaFedCommandState(child);
        // Runs one update-then-complete round per child step, recursing into completeChild, so a
        // child with three steps gets three rounds.
        for (int i=0; i<childState.steps.size(); i++) {
          childCmdHandler.update(cmfEM, child);
          completeChild(cmfEM, childCmdHandler, child);
        }
      } else if (child.getCommandScope() == Enums.CommandScope.CLUSTER) {
        ClusterHandler clh = shr.get(child.getCluster());
        clh.getClusterCommand(child.getName()).update(cmfEM, child);
        // Cluster-scoped children return here, so the parent is not refreshed by the
        // recursiveUpdateCommand call below.
        return;
      } else {
        TestUtils.recursiveStopProcesses(shr, Sets.newHashSet(child));
      }
      // Refreshes the parent and its command tree after the child was completed, so the parent
      // sees the finished child.
      TestUtils.recursiveUpdateCommand(cmfEM, cmd, shr);
    }
  }

  /**
   * Asserts that the step the command currently points at has descriptor sd; the state is decoded
   * fresh from the command's bytes.
   */
  void checkCommandStep(CmfEntityManager cmfEM, CommandHandler cmdHandler,
                        DbCommand cmd, AbstractHaFedCommand.StepDesc sd) {
    final AbstractHaFedCommandState state = getAbstractHaFedCommandState(cmd);
    final AbstractHaFedCommand.Step step = state.steps.get(state.currentStep);
    Assert.assertEquals(sd, step.desc);
  }

  private AbstractHaFedCommandState getAbstractHaFedCommandState(final DbCommand cmd) {
    // The anonymous TypeReference subclass carries the full generic type so the JSON can be bound
    // to AbstractHaFedCommandState.
    final AbstractHaFedCommandState state = JsonUtil2.valueFromBytes(
        new TypeReference<AbstractHaFedCommandState>() {
        }, cmd.getInternalState());
    return state;
  }

  DbCommand checkAndCompleteStep(CmfEntityManager cmfEM, CommandHandler cmdHandler,
                                 DbCommand cmd, AbstractHaFedCommand.StepDesc sd,
                                 int numChildren) {
    // The step is checked before update, because update may advance currentStep past it.
    checkCommandStep(cmfEM, cmdHandler, cmd, sd);
    cmdHandler.update(cmfEM, cmd);
    completeChild(cmfEM, cmdHandler, cmd);
    check(cmd, true, false);
    return cmd;
  }

  @Test
  public void testIllegalArgument() {
    // test with bad arguments
    runInTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        // Arguments with no fields set are expected to make the command end with the
        // illegalArgument message.
        HaFedCommandArguments args = new HaFedCommandArguments();
        DbCommand cmd = makeCmd(cmfEM, serviceName, getCommandName(),
            ImmutableSet.of(), args);
        check(cmd, false, false);
        Assert.assertEquals(I18n.t("message.command.service.hdfs.ha.illegalArgument"),
            cmd.getResultMessage());
      }
    });
  }

  @Test
  public void testServiceDeletedBetweenUpdates() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        // The handler is fetched while the service still exists, since it is used again after the
        // service is deleted.
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());
        // Delete the service and make sure the next iteration of the command fails.
        cmd.setService(null);
        om.deleteService(cmfEM, serviceName);

        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
        Assert.assertEquals(I18n.t("message.command.service.hdfs.ha.missingService", serviceName),
            cmd.getResultMessage());
      }
    });
  }

  /**
   * Subclasses return false to leave the active NameNode stopped in testFailedChild.
   */
  protected boolean startAnn() {
    return true;
  }

  @Test
  public void testFailedChild() {
    runInTransaction(false, new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        TestUtils.startAllHosts(cmfEM, CdhReleases.OLDEST_SUPPORTED_CDH_RELEASE);
        // The active NameNode is started only when the fixture has that role and startAnn allows
        // it.
        if (cmfEM.findRoleByName(getAnnName()) != null && startAnn()) {
          TestUtils.startRole(cmfEM, getAnnName(), shr);
        }
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());
        // Spins until the command has created at least one child; this loop does not end if no
        // child ever appears.
        while (cmd.getChildren().isEmpty()) {
          cmdHandler.update(cmfEM, cmd);
        }

        DbCommand child = null;
        AbstractHaFedCommandState state = getAbstractHaFedCommandState(cmd);
        // Each pass updates the command and reads the current step's child, ending at the first
        // step that has a child and is not in the skipped set below.
        while (child == null) {
          cmdHandler.update(cmfEM, cmd);
          state = getAbstractHaFedCommandState(cmd);
          child = cmfEM.findCommand(state.steps.get(state.currentStep).id);

          AbstractHaFedCommand.StepDesc desc = state.steps.get(state.currentStep).getDesc();
          // Complete and skip the steps whose failure is not tested here
          if (desc.ignoreFailure() ||
              desc == AddNameserviceCommand.AddNameserviceStepDesc.FORMAT ||
              desc == DisableHACommand.DisableStepDesc.START_ANN ||
              desc == DisableHACommand.DisableStepDesc.FAILOVER ||
              desc == DisableHACommand.DisableStepDesc.STOP_ANN) {
            completeChild(cmfEM, cmdHandler, cmd);
            child = null;
          }
        }

        Assert.assertNotNull(child);

        // Role-scoped children get their processes stopped before being marked failed.
        if (child.getCommandScope() == Enums.CommandScope.ROLE) {
          TestUtils.recursiveStopProcesses(shr, Sets.newHashSet(child));
        }
        String childFailureMessage = "Testing failure of a monitored child";
        // Marks the child finished without success, so the next parent update should see a failed
        // child and fail the command.
        child.finish(Enums.CommandState.FINISHED, false, childFailureMessage);

        cmdHandler.update(cmfEM, cmd);
        check(cmd, false, false);
      }
    });
  }

  /*
   * Calls t(k) for every key of the enums.
   */
  @Test
  public void testI18nKeys() {
    for (I18nKey k : AbstractHaFedCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(k);
    }
    for (I18nKey k : getI18nKeyValues()) {
      I18nKeyTestHelper.t(k);
    }
  }

  /**
   * Command-specific keys, checked in addition to the shared AbstractHaFedCommand keys.
   */
  protected abstract I18nKey[] getI18nKeyValues();

  @Test
  public void testGetSummaryOnBadState() {
    // Runs in a rollback transaction, so the corrupted state is never persisted.
    runInRollbackTransaction(new AbstractBaseTest.RunnableWithCmfEM() {
      @Override
      public void run(CmfEntityManager cmfEM) {
        DbCommand cmd = makeCmd(cmfEM);
        check(cmd, true, false);
        DbService service = cmfEM.findServiceByName(serviceName);
        CommandHandler cmdHandler = shr.get(service).getServiceCommand(getCommandName());
        // destroy the internal state
        cmd.setInternalState("foo".getBytes());
        // The bytes of "foo" are not valid JSON, so getProgress is expected to cope with state it
        // cannot decode instead of throwing.
        List<ProgressSummary> summaries = cmdHandler.getProgress(cmfEM, cmd);
        // check that an empty summary is returned
        Assert.assertTrue(summaries.isEmpty());
      }
    });
  }
}
