/*
 * Tests the command that turns off Llama resource management on an Impala service. It checks the
 * message given when RM is off. It also checks that constructWork deletes every Llama role and
 * then unsets Impala's YARN dependency, framed by the inherited prologue and epilogue over impala1
 * and hue1. The non-HA and HA cases differ only in having one or two Llama roles, giving 5 or 6
 * steps.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DisableLlamaRMCommandTest extends AbstractLlamaRMCommandTest {

  private DisableLlamaRMCommand cmd =
      new DisableLlamaRMCommand(sh, sdp);

  @Test
  public void testRMNotEnabled() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    // After only setupCluster(), with no Llama role and no YARN link, availability reports that RM
    // is not enabled.
    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals(DisableLlamaRMCommand.I18nKeys.LLAMA_RM_NOT_ENABLED.getKey(), msg.messageId);
  }

  @Test
  public void testNonHA() {
    setupCluster();

    DbService impala = em.findService(IMPALA_ID);
    DbService yarn = em.findService(YARN_ID);

    // Setup RM Yarn Svc
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    // A Llama role plus Impala's YARN parameter pointing at the YARN service is the RM setup these
    // tests build; the command must undo both.
    createConfig(impala, IMPALA_YARN_PS, yarn);

    CmdWork cmdWork = cmd.constructWork(impala, SvcCmdArgs.of());
    // A null second ID tells checkConstructedWork to expect a single deletion.
    checkConstructedWork(cmdWork, LLAMA1_ID, null);
  }

  @Test
  public void testHA() {
    setupCluster();

    DbService impala = em.findService(IMPALA_ID);
    DbService yarn = em.findService(YARN_ID);

    // Setup RM Yarn Svc
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    createRole(LLAMA2_ID, LLAMA_RT, em.findHostByHostId("h2"), impala);
    createConfig(impala, IMPALA_YARN_PS, yarn);

    CmdWork cmdWork = cmd.constructWork(impala, SvcCmdArgs.of());
    checkConstructedWork(cmdWork, LLAMA1_ID, LLAMA2_ID);
  }

  @Test
  public void testI18nKeys() {
    for(I18nKey key : DisableLlamaRMCommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * Expected steps are 5 with one Llama and 6 with two: prologue and epilogue (3 together), one
   * deletion per Llama, and one config step that unsets YARN.
   */
  private void checkConstructedWork(CmdWork cmdWork, Long llama1Id, Long llama2Id) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;

    int expectedSteps = llama2Id != null ? 6 : 5;
    Assert.assertEquals(expectedSteps, work.getSteps().size());
    int step = 0;
    List<String> dependents = ImmutableList.of("impala1", "hue1");
    step = checkWorkPrologue(work, step, dependents);
    // Delete both Llama(s)
    DeleteRoleCmdWork deleteFirstLlamaWork = getWorkAs(work.getSteps().get(step++).getWork(), DeleteRoleCmdWork.class);
    long firstDeletedLlamaId = deleteFirstLlamaWork.getDeleteRoleId();
    if (llama2Id == null) {
      Assert.assertEquals(llama1Id.longValue(), firstDeletedLlamaId);
    } else {
      // Deletions may come in either order. Whichever ID the first step removes, the second must
      // remove the other; for example, a first deletion of LLAMA2_ID requires LLAMA1_ID next. An
      // ID matching neither fails the test.
      long secondDeletedLlamaId = 0;
      if (llama1Id.longValue() == firstDeletedLlamaId) {
        secondDeletedLlamaId = llama2Id;
      } else if (llama2Id.longValue() == firstDeletedLlamaId) {
        secondDeletedLlamaId = llama1Id;
      } else {
        Assert.fail("Bad value for first deleted Llama Role ID: " + firstDeletedLlamaId);
      }
      // Delete the second Llama
      DeleteRoleCmdWork deleteSecondLlamaWork = getWorkAs(work.getSteps().get(step++).getWork(), DeleteRoleCmdWork.class);
      Assert.assertEquals(secondDeletedLlamaId, deleteSecondLlamaWork.getDeleteRoleId());
    }
    // Unset Yarn dependency
    SetConfigCmdWork unsetYarnDepWork =  getWorkAs(work.getSteps().get(step++).getWork(), SetConfigCmdWork.class);
    // The unset step must target the Impala service and the YARN parameter's template name.
    Assert.assertEquals(IMPALA_ID, unsetYarnDepWork.getServiceId());
    Assert.assertEquals(IMPALA_YARN_PS.getTemplateName(), unsetYarnDepWork.getTemplateName());

    step = checkWorkEpilogue(work, step, dependents);

    // Ending at expectedSteps shows every step was checked.
    Assert.assertEquals(expectedSteps, step);
  }

}
