/*
 * Runs the shared refresh-command tests of BaseImpalaRefreshCmdWorkTest against the Llama refresh
 * work. It supplies the role llama1, the statestore role as the wrong role, and
 * LlamaRefreshCmdWork.of as the factory.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;

/**
 * Tests {@link LlamaRefreshCmdWork}.
 */
public class LlamaRefreshCmdWorkTest extends BaseImpalaRefreshCmdWorkTest {

  @Override
  protected String getRoleName() {
    return "llama1";
  }

  @Override
  protected String getWrongRoleName() {
    return "statestore1";
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return LlamaRefreshCmdWork.of(role);
  }
}
