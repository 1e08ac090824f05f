/*
 * Defines the global, internal "AuditEvictor" command. Its work is one GlobalAuditEvictorCmdWork
 * step wrapped in a sequence. In the constructor it builds an AuditEvictCommandScheduler through
 * an overridable factory and returns it from getCommandScheduler. Message keys share the prefix
 * "message.command.global.AuditEvictor", so HELP, for example, becomes
 * "message.command.global.AuditEvictor.help".
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbNull;
import com.wellerix.cmf.service.AbstractGlobalCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.I18nKey;
import com.google.common.collect.Lists;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlobalAuditEvictorCommand extends AbstractGlobalCmdWorkCommand<AuditEvictorCmdArgs> {
  private static final Logger LOG = LoggerFactory.getLogger(GlobalAuditEvictorCommand.class);

  public static final String COMMAND_NAME = "AuditEvictor";

  public enum I18nKeys implements I18nKey {
    HELP(".help"),
    NAME(".name"),
    SUCCESS(".success"),
    FAILURE(".failure");

    private final String suffix;
    private final int numArgs;

    I18nKeys(String suffix) {
      this(suffix, 0);
    }

    I18nKeys(String suffix, int numArgs) {
      this.suffix = suffix;
      this.numArgs = numArgs;
    }

    @Override
    public String getKey() {
      return MSG_PREFIX + suffix;
    }

    @Override
    public int getNumArgs() {
      return this.numArgs;
    }
  }

  private static final String MSG_INFIX = COMMAND_NAME;
  private static final String MSG_PREFIX = "message.command.global." + MSG_INFIX;
  private final AuditEvictCommandScheduler auditEvictCommandScheduler;

  public GlobalAuditEvictorCommand(ServiceDataProvider sdp) {
    super(sdp);
    // The factory is called during construction. A subclass override therefore runs before that
    // subclass's own fields are initialized.
    auditEvictCommandScheduler = constructAuditEvictCommandScheduler(sdp);
  }

  /**
   * This method is protected so that subclasses, such as test doubles, can supply a different
   * scheduler.
   */
  protected AuditEvictCommandScheduler constructAuditEvictCommandScheduler(ServiceDataProvider sdp) {
    return new AuditEvictCommandScheduler(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_GLOBAL_AUDIT_EVICTOR;
  }


  @Override
  protected String getMsgKeyInfix() {
    // The infix returned here matches the "global." segment in MSG_PREFIX, so infix-based keys and
    // the enum keys line up.
    return "global." + MSG_INFIX;
  }

  @Override
  public CmdWork constructWork(DbNull target, AuditEvictorCmdArgs args) throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    // Every run is a single step, and the arguments are passed on unchanged.
    steps.add(CmdStep.of(new GlobalAuditEvictorCmdWork(args)));
    return SeqCmdWork.of(steps);
  }

  @Override
  public CommandScheduler getCommandScheduler() {
    // This returns the same scheduler instance that was created in the constructor.
    return auditEvictCommandScheduler;
  }

  @Override
  public boolean isAvailable(DbNull target) {
    return true;
  }

  @Override
  public ProductState.Feature getFeature() {
    return ProductState.Feature.DATA_COLLECTION;
  }

  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandReapMetadata getCommandReapMetadata() {
    // No reap metadata is provided for this command.
    return null;
  }

  @Override
  protected boolean useCustomFailureMsg() {
    return false;
  }

  @Override
  public final boolean hasSensitiveArgs() {
    // This method is final and always returns true, so no subclass can mark the arguments as
    // non-sensitive.
    return true;
  }

  @Override
  public String getAuthority() {
    // Running the command requires the ROLE_ADMIN authority.
    return "ROLE_ADMIN";
  }
}
