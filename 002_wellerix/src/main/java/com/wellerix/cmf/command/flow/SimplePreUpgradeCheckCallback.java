package com.wellerix.cmf.command.flow;

import com.wellerix.cmf.service.CommandConstants;
import com.wellerix.cmf.service.upgrade.ClusterPreUpgradeCheckCommand;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

/**
 * Pre-upgrade check callback that gathers the checks the works of the
 * command left in the bag, and stores them as the command's result, where
 * the cluster pre-upgrade check command collects them.
 */
public class SimplePreUpgradeCheckCallback extends PreUpgradeCheckCmdWorkCallback {

  private SimplePreUpgradeCheckCallback() {
  }

  public static SimplePreUpgradeCheckCallback of() {
    return new SimplePreUpgradeCheckCallback();
  }

  @Override
  public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    // Each bag value is a JSON list of check results; they are joined as they are.
    List<Object> checks = Lists.newArrayList();
    Map<String, String> bag = ctx.getBag();
    for (String key : bag.keySet()) {
      if (key.startsWith(CommandConstants.PRE_UPGRADE_CHECK_CMD_WORK_KEY_PREFIX)) {
        checks.addAll(JsonUtil2.valueFromString(
            new TypeReference<List<Object>>() {}, bag.get(key)));
      }
    }
    if (!checks.isEmpty()) {
      ctx.setResult(ClusterPreUpgradeCheckCommand.RESULT_DATA_KEY,
          JsonUtil2.valueAsString(checks));
    }
  }
}
