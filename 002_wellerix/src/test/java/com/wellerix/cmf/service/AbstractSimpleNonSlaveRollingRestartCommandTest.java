/*
 * Base for rolling-restart tests of a role type that has no slaves. It adds five roles of the
 * given type, one per host, and expects the restart plan to be five sequential Restart steps with
 * no finally step. The slave-only hooks check nothing and name no commands.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.model.DbRole;
import com.google.common.collect.Iterables;

import java.util.List;

import org.junit.Assert;

public abstract class AbstractSimpleNonSlaveRollingRestartCommandTest extends
    AbstractRollingRestartCommandTest {

  final Enum<?> roleType;

  protected AbstractSimpleNonSlaveRollingRestartCommandTest(ServiceHandler sh,
      Enum<?> nonSlaveSimpleRrType) {
    super(sh);
    this.roleType = nonSlaveSimpleRrType;
  }

  @Override
  protected void addNonSlaves() {
    // 5 non-slave roles
    for (int i = 0; i < 5; i++) {
      // Names are the lowercased type name plus the index, so a type FOO gives foo0 to foo4. Ids 0
      // to 4 are what checkNormalSteps expects in step order, and hosts needs at least five
      // entries.
      DbRole role = new DbRole(roleType.name().toLowerCase() + i,
          roleType.name());
      role.setId((long) i);
      service.addRole(role);
      hosts.get(i).addRole(role);
    }
  }

  @Override
  protected void checkNormalSteps(SeqCmdWork seqCmdWork) {
    // We are expecting 5 non-slave restarts in sequence
    List<CmdStep> steps = seqCmdWork.getSteps();
    Assert.assertEquals(5, steps.size());
    for (int i = 0; i < 5; i++) {
      checkExecRoleCmdWork(steps.get(i).getWork(), "Restart", (long) i);
    }
    Assert.assertNull(seqCmdWork.getFinallyStep());
  }

  @Override
  protected void checkSlaveOnlySteps(SeqCmdWork seqCmdWork, boolean sleep) {
    // Nothing
  }

  @Override
  protected long getRoleForStaleConfigsTest() {
    return Iterables.getFirst(service.getRolesWithType(roleType.name()), null)
        .getId();
  }

  @Override
  protected List<String> getSlaveStepCmdNames() {
    return null;
  }

}
