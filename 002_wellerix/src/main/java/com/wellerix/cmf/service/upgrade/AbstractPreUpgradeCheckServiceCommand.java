/*
 * Base for pre-upgrade check commands on a service. Subclasses supply their work through
 * preConstructWork, and the final constructWork wraps that work in a sequential work unless it
 * already is one. It then attaches the simple pre-upgrade check callback, so each such command
 * ends through that callback.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.SimplePreUpgradeCheckCallback;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.base.Preconditions;

public abstract class AbstractPreUpgradeCheckServiceCommand
    extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  protected AbstractPreUpgradeCheckServiceCommand(ServiceDataProvider sdp) {
    super(sdp);
  }


  public abstract CmdWork preConstructWork(DbService service, SvcCmdArgs args)
      throws CmdNoopException;

  @Override
  public final CmdWork constructWork(
      DbService target,
      SvcCmdArgs args) throws CmdNoopException {

    CmdWork work = preConstructWork(target, args);
    SeqCmdWork seqWork;
    if (work instanceof SeqCmdWork) {
      seqWork = (SeqCmdWork)work;
    } else {
      seqWork = SeqCmdWork.of(work);
    }
    // Fails if the subclass already set a callback on the work; a different callback can only come
    // from overriding constructSimplePreUpgradeCallback.
    Preconditions.checkState(seqWork.getCallback() == null);
    seqWork.setCallback(constructSimplePreUpgradeCallback());
    return seqWork;
  }

  protected SimplePreUpgradeCheckCallback constructSimplePreUpgradeCallback() {
    return SimplePreUpgradeCheckCallback.of();
  }

  /**
   * Final, so the pre-upgrade message key infix always matches getMsgKeyInfix.
   */
  public final String getPreUpgradeMsgKeyInfix() {
    return getMsgKeyInfix();
  }

}
