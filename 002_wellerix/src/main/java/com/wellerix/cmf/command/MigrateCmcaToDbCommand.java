/*
 * Defines the global command that migrates the certificate authority into the database. Its work
 * is a sequence with one step, which runs MigrateCmcaToDbCmdWork. The command is always available,
 * is not internal and reports that it does not change role state. Its help text and display name
 * come from message keys under "message.command.migrateCmcaToDb". The work step uses the HELP and
 * NOOP keys as its success and no-op results.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Migrates CMCA to database mode.
 */
public class MigrateCmcaToDbCommand
    extends AbstractGlobalCmdWorkCommand<BasicCmdArgs> {

  private static Logger LOG = LoggerFactory
    .getLogger(MigrateCmcaToDbCommand.class);

  public static final String COMMAND_NAME = "MigrateCmcaToDb";
  private static final String MSG_INFIX = "migrateCmcaToDb";
  private static final String MSG_PREFIX = "message.command." + MSG_INFIX;

  /**
   * The keys are relative to MSG_PREFIX.
   */
  public enum I18nKeys implements I18nKey {
    /**
     * numArgs is the number of arguments each message expects. Only MIGRATE_FAILED takes one.
     */
    HELP(".help", 0),
    NAME(".name", 0),
    SUCCESS(".success", 0),
    NOOP(".noop", 0),
    MIGRATE_FAILED(".migrateFailed", 1);

    private final String suffix;
    private final int numArgs;
    I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      // For example NOOP resolves to "message.command.migrateCmcaToDb.noop".
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  private ServiceDataProvider sdp;

  public MigrateCmcaToDbCommand(ServiceDataProvider sdp) {
    super(sdp);
    this.sdp = sdp;
  }

  @Override
  public boolean changesRoleState() {
    return false;
  }

  @Override
  public String getHelp() {
    return I18n.t(I18nKeys.HELP);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_MIGRATE_CMCA_TO_DB;
  }

  @Override
  public String getDisplayName() {
    return I18n.t(I18nKeys.NAME);
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public boolean isInternal() {
    return false;
  }

  @Override
  protected String getMsgKeyInfix() {
    return MSG_INFIX;
  }

  @Override
  public CmdWork constructWork(DbNull target, BasicCmdArgs args)
    throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    // The target and args are not used. Each call builds a new work object, so its location field
    // belongs to one run.
    steps.add(CmdStep.of(new MigrateCmcaToDbCmdWork()));
    return SeqCmdWork.of(steps);
  }
}
