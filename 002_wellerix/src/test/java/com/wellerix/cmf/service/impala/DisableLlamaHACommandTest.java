/*
 * Tests the command that takes Llama out of high availability on an Impala service: its
 * availability message, its argument checks and the work sequence it builds. Each test calls the
 * inherited setupCluster() and then adds roles and configs through the shared entity manager em.
 * The expected work is the inherited prologue and epilogue over the dependents impala1 and hue1,
 * with one deletion of the non-active Llama role between them.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.DeleteRoleCmdWork;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class DisableLlamaHACommandTest extends AbstractLlamaRMCommandTest {

  /**
   * This initializer runs when JUnit creates the instance, after the superclass constructor, so sh
   * and sdp must already be set by then; it runs before setupCluster().
   */
  private DisableLlamaHACommand cmd =
      new DisableLlamaHACommand(sh, sdp);

  @Test
  public void testLlamaAlreadyNonHA() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);

    // With no Llama role at all, the command already reports the non-HA message.
    MessageWithArgs msg = cmd.checkAvailabilityImpl(impala);
    Assert.assertEquals(DisableLlamaHACommand.I18nKeys.LLAMA_ALREADY_NON_HA.getKey(), msg.messageId);

    // Create only 1 Llama
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    Assert.assertEquals(DisableLlamaHACommand.I18nKeys.LLAMA_ALREADY_NON_HA.getKey(), msg.messageId);
  }

  @Test
  public void testMissingActiveLlama() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    // Empty args leave out the active Llama ID, so constructWork must throw
    // IllegalArgumentException mentioning "missing argument".
    SvcCmdArgs args = SvcCmdArgs.of();
    try {
      cmd.constructWork(impala, args);
      // This is reached only if constructWork returns normally.
      Assert.fail("No IllegalArgumentException thrown for missing active Llama ID");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("missing argument"));
    }
  }

  @Test
  public void testBadActiveLlama() {
    setupCluster();
    DbService impala = em.findService(IMPALA_ID);
    // "12345" matches no Llama role in the service, so the error must say the service does not
    // contain one.
    SvcCmdArgs args = SvcCmdArgs.of("12345");
    try {
      cmd.constructWork(impala, args);
      Assert.fail("No IllegalArgumentException thrown for bad active Llama ID");
    } catch (IllegalArgumentException e) {
      Assert.assertTrue(e.getMessage().toLowerCase().contains("does not contain a llama role"));
    }
  }

  @Test
  public void testNominal() {
    setupCluster();

    DbService impala = em.findService(IMPALA_ID);
    DbService zk = em.findService(ZK_ID);

    // Setup ZK dependency
    createConfig(impala, IMPALA_ZK_PS, zk);

    // Setup 2 Llama roles. LLAMA2 is passed as the active one, so LLAMA1 gets deleted.
    createRole(LLAMA1_ID, LLAMA_RT, em.findHostByHostId("h1"), impala);
    createRole(LLAMA2_ID, LLAMA_RT, em.findHostByHostId("h2"), impala);
    // The active Llama's ID is passed as its decimal string.
    SvcCmdArgs args = SvcCmdArgs.of(LLAMA2_ID.toString());

    CmdWork cmdWork = cmd.constructWork(impala, args);
    checkConstructedWork(cmdWork, LLAMA1_ID);
  }

  @Test
  public void testI8nKeys() {
    for(I18nKey key : DisableLlamaHACommand.I18nKeys.values()) {
      I18nKeyTestHelper.t(key);
    }
  }

  /**
   * i walks the steps in order. The prologue helper returns the index after its steps, then one
   * DeleteRoleCmdWork must remove the given role, and then the epilogue helper advances i again.
   * With 4 steps and one deletion, prologue and epilogue together take 3 steps, and ending at
   * exactly 4 shows no step went unchecked.
   */
  private void checkConstructedWork(CmdWork cmdWork, Long llamaIdToDelete) {
    SeqCmdWork work = (SeqCmdWork) cmdWork;

    int expectedSteps = 4;
    Assert.assertEquals(expectedSteps, work.getSteps().size());
    List<String> dependents = ImmutableList.of("impala1", "hue1");
    int i = 0;
    i = checkWorkPrologue(work, i, dependents);
    // Delete the standby Llama
    DeleteRoleCmdWork deleteLlamaWork = getWorkAs(work.getSteps().get(i++).getWork(), DeleteRoleCmdWork.class);
    Assert.assertEquals(llamaIdToDelete.longValue(), deleteLlamaWork.getDeleteRoleId());
    i = checkWorkEpilogue(work, i, dependents);

    Assert.assertEquals(expectedSteps, i);
  }

}
