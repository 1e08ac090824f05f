package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;

/**
 * Tests Hue's LDAP settings: Hue's "ldaptest" tool runs on the first Hue server (by host name)
 * and binds to the LDAP server and looks up the test user and group with the service's LDAP
 * configuration. The Hue servers need not be running.
 */
public class HueLdapTestCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  public static final String COMMAND_NAME = "hue-ldaptest";
  private static final String MSG_KEY_INFIX = "service.hue.ldaptest";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    /** No Hue server to run the test on. */
    NOTAVAILABLE(0);

    private final int argc;

    I18nKeys(int argc) {
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return String.format("message.command.%s.%s", MSG_KEY_INFIX, name().toLowerCase());
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public HueLdapTestCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public CmdWork constructWork(DbService hue, SvcCmdArgs args) throws CmdNoopException {
    List<DbRole> servers = Util.sortRolesByHostNames(
        hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name()));
    if (servers.isEmpty()) {
      throw new CmdNoopException(MessageWithArgs.of(I18nKeys.NOTAVAILABLE));
    }
    return HueLdapTestCmdWork.of(servers.get(0));
  }

  @Override
  protected MessageWithArgs checkAvailabilityImpl(DbService hue) {
    if (hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name()).isEmpty()) {
      return MessageWithArgs.of(I18nKeys.NOTAVAILABLE);
    }
    return null;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_KEY_INFIX;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HUE_LDAP_TEST;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HUE_LDAP_TEST;
  }

  @Override
  protected boolean isExclusive() {
    // Only reads the configuration; other commands may run beside it.
    return false;
  }

  @Override
  public DbCommand prepareForRetry(DbCommand cmd, boolean dryRun) {
    return simpleRetry(cmd, dryRun);
  }
}
