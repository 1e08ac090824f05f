/*
 * A command step that runs a one-off process on a Hue server role. of() checks the role and its
 * id, then builds the work from the id alone. beforeProcessCreation sets the process to run as
 * that role, with program hue/hue.sh and the single argument ldaptest. Both role-state hooks
 * return null, and the process name and the argument-free description come from the constants
 * here.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.OneOffRoleProcCmdWork;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

/**
 * Runs Hue's LDAP test ("hue/hue.sh ldaptest") as a one-off process of a Hue server, with the
 * role's hue.ini, leaving the role's state as it is.
 */
public class HueLdapTestCmdWork extends OneOffRoleProcCmdWork {

  static final String PROCESS_NAME = "hue-ldaptest";

  enum I18nKeys implements I18nKey {
    DESCRIPTION("message.command.service.hue.ldaptest.description");

    private final String key;

    I18nKeys(String key) {
      this.key = key;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  /**
   * Only the role id is kept, under the JSON property name roleId, so the work can be rebuilt from
   * its JSON form.
   */
  HueLdapTestCmdWork(@JsonProperty("roleId") Long roleId) {
    super(roleId);
  }

  @Override
  protected void beforeProcessCreation(CmdWorkCtx ctx, DbProcess process, DbRole role) {
    // runAsRole is applied first, and the program and arguments are then set on that same process.
    ctx.getServiceDataProvider().getProcessHelper().runAsRole(process, role);
    process.setProgram("hue/hue.sh");
    process.setArguments(ImmutableList.of("ldaptest"));
  }

  @Override
  protected RoleState getRoleStateDuringProcess() {
    return null;
  }

  @Override
  protected RoleState getRoleStateAfterProcess(WorkOutput output, CmdWorkCtx ctx) {
    return null;
  }

  @Override
  public String getProcessName() {
    return PROCESS_NAME;
  }

  @Override
  public MessageWithArgs getDescription(CmdWorkCtx ctx) {
    return MessageWithArgs.of(I18nKeys.DESCRIPTION.getKey());
  }

  static HueLdapTestCmdWork of(DbRole role) {
    // Both checks throw NullPointerException early, so no work is ever built around a null role or
    // null id.
    Preconditions.checkNotNull(role);
    Preconditions.checkNotNull(role.getId());
    return new HueLdapTestCmdWork(role.getId());
  }
}
