/*
 * Finalizes an HDFS rolling upgrade. A service without HA or federation finalizes on its single
 * NameNode; otherwise the finalize process runs on the active NameNode of each nameservice. After
 * each finalize, SetConfigCmdWork sets the rolling-upgrade-started flag to false on that NameNode,
 * and also on the nameservice's standby when there is one. All steps run in order in one
 * SeqCmdWork. checkAvailabilityImpl requires that NameNodes exist, that each is RUNNING and that
 * each has the flag set.
 */
package com.wellerix.cmf.service.hdfs;

import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.CommandPurpose;
import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.AbstractServiceCmdWorkCommand;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;

public class HdfsRollingUpgradeFinalizeCommand extends AbstractServiceCmdWorkCommand<SvcCmdArgs> {

  private final HdfsServiceHandler sh;

  public static final String COMMAND_NAME = "HdfsRollingUpgradeFinalize";

  /**
   * The flag read by the availability check and set to false by the config steps.
   */
  private static final BooleanParamSpec PS = HdfsParams.ROLLING_UPGRADE_STARTED;

  protected HdfsRollingUpgradeFinalizeCommand(HdfsServiceHandler sh, ServiceDataProvider sdp) {
    super(sdp);
    this.sh = sh;
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  @Override
  public CommandPurpose getPurpose() {
    return CommandPurpose.HDFS_FINALIZE_ROLLING_UPGRADE;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_HDFS_FINALIZE_UPGRADE;
  }

  /**
   * One step that sets the flag to false for the given NameNode, labelled with its display name.
   */
  private static CmdStep makeSetConfigStep(DbRole nn) {
    return CmdStep.of(SetConfigCmdWork.forRole(nn, PS, false,
        MessageWithArgs.of("message.command.service.hdfs.rollingUpgradeFinalize.desc")),
        MessageWithArgs.of("message.command.service.hdfs.rollingUpgradeFinalize.configStep", nn.getDisplayName()));
  }

  @Override
  public CmdWork constructWork(DbService hdfs, SvcCmdArgs args) throws CmdNoopException {
    List<CmdStep> steps = Lists.newArrayList();
    if (!sh.isHAOrFederation(hdfs)) {
      // getOnlyElement throws if the service has zero or more than one NameNode.
      DbRole nn = Iterables.getOnlyElement(sh.getNameNodes(hdfs));
      steps.add(CmdStep.of(HdfsRollingUpgradeCmdWorks.HdfsRollingUpgradeFinalizeCmdWork.of(nn)));
      steps.add(makeSetConfigStep(nn));
    } else {
      // Finalize runs only on each active NameNode, but the flag is cleared on the standby as
      // well.
      for (NameserviceInfo nsInfo : sh.getNameserviceInfos(hdfs)) {
        steps.add(CmdStep.of(HdfsRollingUpgradeCmdWorks.HdfsRollingUpgradeFinalizeCmdWork.of(nsInfo.getAnn())));
        steps.add(makeSetConfigStep(nsInfo.getAnn()));
        // A nameservice may have no standby, in which case only the active's flag is cleared.
        if (nsInfo.getSbn() != null) {
          steps.add(makeSetConfigStep(nsInfo.getSbn()));
        }
      }
    }
    return SeqCmdWork.of(steps);
  }


  @Override
  protected String getMsgKeyInfix() {
    return "service.hdfs.rollingUpgradeFinalize";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbService hdfs) {
    // With no NameNodes at all, this message returns before the per-role checks.
    if (sh.getNameNodes(hdfs).isEmpty()) {
      return MessageWithArgs.of("message.command.service.hdfs.rollingUpgradeFinalize.noNameNodes");
    }
    // The first NameNode that fails a check decides the returned message; later ones are not
    // examined.
    for (DbRole nn : sh.getNameNodes(hdfs)) {
      if (nn.getConfiguredStatusEnum() != RoleState.RUNNING) {
        return MessageWithArgs.of("message.command.service.hdfs.rollingUpgradeFinalize.notRunning",
          nn.getDisplayName());
      } else {
        // check if rolling upgrade has been started
        try {
          // The flag is parsed from the role's config map for the service version; false means no
          // rolling upgrade to finalize.
          if (!PS.extractFromStringMap(nn.getConfigsMap(), hdfs.getServiceVersion())) {
            return MessageWithArgs.of(
                "message.command.service.hdfs.rollingUpgradeFinalize.rollingUpgradeNotStarted",
                nn.getDisplayName());
          }
        } catch (ParamParseException e) {
          // A parse failure is rethrown unchecked rather than reported as a message.
          throw new RuntimeException(e);
        }
      }
    }
    // Null means no blocking message: every NameNode is running with the flag set.
    return null;
  }
}
