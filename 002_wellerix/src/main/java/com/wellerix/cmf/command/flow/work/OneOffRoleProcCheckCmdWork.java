package com.wellerix.cmf.command.flow.work;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.upgrade.CheckInfo;
import com.wellerix.cmf.service.upgrade.ClusterPreUpgradeCheckHelper;
import com.wellerix.cmf.service.upgrade.PreUpgradeCheckContext;
import com.wellerix.cmf.service.upgrade.PreUpgradeCheckResult;
import com.wellerix.enterprise.JsonUtil2;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * <p>This class is a specialized one off role proc command work that also
 * coerces the output into a list of checks and stores those into the command
 * bag.</p>
 * 
 * <p>This kind of one off role proc command work is useful if there are various
 * one off processes we want to run that should be reported in the same manner.
 * But they have different role state effects, which is why this class can be
 * sub-classed for different kinds of role validation checks.</p>
 * 
 * <p>If you subclass this type of work, and you need to return the original
 * output, make sure not to modify the original output object!</p> 
 */
public abstract class OneOffRoleProcCheckCmdWork extends OneOffRoleProcCmdWork implements ChecksCmdWork {
  protected OneOffRoleProcCheckCmdWork(Long roleId) {
    super(roleId);
  }

  /**
   * @return The validation message key prefix
   */
  public abstract String validationMsgKeyPrefix();

  /**
   * If failure should result in a warning rather than an error, sub-classes
   * should override this method.
   * 
   * @return Whether or not to use failure as warning types
   */
  protected boolean failureAsWarningChecks() {
    return false;
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // The base class settles the role's after-process state first, so the checks are recorded only
    // once that transition has run.
    super.onFinish(output, ctx);

    // Add onto the command bag
    collectChecks(output, ctx);
  }

  /**
   * The key combines command id, process name and procId, so each one-off run in a command gets
   * its own bag entry; procId is only set after doWork has created the process.
   */
  public String generateKeyForBag(CmdWorkCtx ctx) {
    return String.format("%s-%d-%s-%d",
        "PreUpgradeChecks",
        ctx.getCommandId(),
        getProcessName(),
        procId);
  }

  /**
   * Turn the output into a list of checks and put them into the command bag.
   */
  @Override
  public void collectChecks(WorkOutput output, CmdWorkCtx ctx) {
    CmfEntityManager em = ctx.getCmfEM();
    DbRole role = em.findRole(getRoleId());
    // Stays empty for output types other than success, aborted or failure, in which case nothing
    // is written to the bag.
    List<PreUpgradeCheckResult> checks = Lists.newLinkedList();
    PreUpgradeCheckContext context = PreUpgradeCheckContext.roleOf(role);
    CheckInfo checkInfo = CheckInfo.of(
        ClusterPreUpgradeCheckHelper.constructCheckType(validationMsgKeyPrefix()),
        null);

    switch (output.getType()) {
      case SUCCESS:
        checks.add(PreUpgradeCheckResult.ok(context, checkInfo,
            ClusterPreUpgradeCheckHelper.okCheckMessage(validationMsgKeyPrefix())));
        break;
      // An aborted run is always reported as a warning, never as an error, whatever
      // failureAsWarningChecks returns.
      case ABORTED:
        checks.add(PreUpgradeCheckResult.warning(context, checkInfo,
            ClusterPreUpgradeCheckHelper.abortedCheckMessage(validationMsgKeyPrefix())));
        break;
      case FAILURE:
        // Both branches use the same message key; only the severity differs.
        if (failureAsWarningChecks()) {
          checks.add(PreUpgradeCheckResult.warning(context, checkInfo,
              ClusterPreUpgradeCheckHelper.warningOrErrorCheckMessage(validationMsgKeyPrefix())));
          break;
        }
        checks.add(PreUpgradeCheckResult.error(context, checkInfo,
            ClusterPreUpgradeCheckHelper.warningOrErrorCheckMessage(validationMsgKeyPrefix())));
        break;

      // All other states can be ignored.
      default:
        break;
    }

    // Bag values are JSON strings, so the list is serialized before storing.
    if (!checks.isEmpty()) {
      ctx.putIntoBag(generateKeyForBag(ctx), JsonUtil2.valueAsString(checks));
    }
  }
}
