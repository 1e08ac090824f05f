package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputs;
import com.wellerix.enterprise.MessageWithArgs;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Create some CmdWork objects for invoking upgrade operations on
 * the UpgradeStateFactory.
 *
 * Scheduling commands is useful because certain upgrade methods have 
 * transactional side-effects that must be cleared upon rollbacks triggered
 * from later steps in the upgrade flow.
 * <p>
 * The commands in this class take care of those transactional side-effects
 * by implementing a reverse action to the retry() override.
 */
public class UpgradeStateFactoryCommands {

  /**
   * Holder for static factories only; not meant to be instantiated.
   */
  private UpgradeStateFactoryCommands() { }

  public static CmdWork newCreateSessionCmdWork(Long clusterId) {
    return new CreateSessionCmdWork(clusterId);
  }
  
  public static CmdWork newDestroySessionCmdWork(Long clusterId) {
    return new DestroySessionCmdWork(clusterId);
  }
  
  private static abstract class BaseUpgradeStateCmdWork extends AbstractCmdWork {
    
    protected final Long clusterId;

    public BaseUpgradeStateCmdWork(
      @JsonProperty("clusterId") Long clusterId) {
      this.clusterId = clusterId;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx workCtx) {
      // No extra logging
    }
    
    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean batchMode) {
      // Destroy is not reversed on retry.
      return this;
    }
  }

  public static class CreateSessionCmdWork extends BaseUpgradeStateCmdWork {

    public CreateSessionCmdWork(@JsonProperty("clusterId") Long clusterId) {
      super(clusterId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.upgradeStateCmdWork.createSession");
    }
    
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The factory is looked up at run time from the context, so only the cluster id needs to be
      // serialized with the work item.
      UpgradeHandlerRegistry uhr = ctx.getServiceDataProvider().getUpgradeHandlerRegistry();
      uhr.getUpgradeStateFactory().createSession(clusterId);
      return WorkOutputs.success("message.upgradeStateCmdWork.createSession.success");
    }
    
    @Override
    public CmdWork retry(CmdWorkCtx ctx, boolean batchMode) {
      // Implicitly destroy the session before we retry this step
      return SeqCmdWork.of(
        newDestroySessionCmdWork(clusterId), 
        this
      );
    }
  }

  public static class DestroySessionCmdWork extends BaseUpgradeStateCmdWork {

    public DestroySessionCmdWork(@JsonProperty("clusterId") Long clusterId) {
      super(clusterId);
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return MessageWithArgs.of("message.upgradeStateCmdWork.destroySession");
    }
    
    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      UpgradeHandlerRegistry uhr = ctx.getServiceDataProvider().getUpgradeHandlerRegistry();
      uhr.getUpgradeStateFactory().destroySession(clusterId);
      return WorkOutputs.success("message.upgradeStateCmdWork.destroySession.success");
    }
  }
}
