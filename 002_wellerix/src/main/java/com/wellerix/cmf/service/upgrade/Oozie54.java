package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.StringListParamSpec;
import com.wellerix.cmf.service.oozie.OozieParams;
import com.wellerix.cmf.service.oozie.OozieServiceHandler;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.server.cmf.OperationsManager;
import com.google.common.annotations.VisibleForTesting;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

@RegisteredVersion("5.4.0")
public class Oozie54 extends AbstractUpgradeHandler {
  @VisibleForTesting
  final ServiceDataProvider sdp;

  @VisibleForTesting
  static final String OOZIE_SERVER = OozieServiceHandler.RoleNames.OOZIE_SERVER.name();

  @VisibleForTesting
  static final StringListParamSpec OOZIE_PLUGINS = OozieParams.OOZIE_PLUGINS;

  public Oozie54(ServiceDataProvider sdp) {
    super("OOZIE");
    this.sdp = sdp;
  }

  /**
   * When Oozie server HA is enabled, replace the old HA plugin class names with the
   * current ones in every Oozie server role and role config group.
   */
  @Override
  public void convertConfigs(CmfEntityManager em, DbService oozie) {
    Set<DbRole> oss = oozie.getRolesWithType(OOZIE_SERVER);
    // With one Oozie server or none, HA plugins are not configured, so the plugin lists stay
    // untouched.
    if (!isHAEnabled(oss)) {
      return;
    }

    Set<DbRoleConfigGroup> rcgs = oozie.getRoleConfigGroups(OOZIE_SERVER);
    // Check Oozie plugin class names in every role & role config group.
    try {
      for (DbRole os : oss) {
        rectifyPluginListForOozieHA(em, os);
      }
      for (DbRoleConfigGroup rcg : rcgs) {
        rectifyPluginListForOozieHA(em, rcg);
      }
    } catch (ParamParseException e) {
      // Failed to parse param value, raise an exception and pass up.
      throw new RuntimeException(e);
    }
  }

  /* Compute the new Oozie plugin list based on the existed plugin list and the HA_PLUGINS
   * list. */
  private List<String> convertOoziePluginList(List<String> currentPluginList) {
    // The copy keeps the caller's list unchanged. Only the old HA class names are removed, so
    // non-HA plugins stay in their original order. The current HA names are then appended.
    List<String> newPluginList = new LinkedList<>(currentPluginList);
    // Remove CDH5 to CDH5.3 HA version plugin class names.
    newPluginList.removeAll(OozieParams.OOZIE5_TO_5_3_HA_PLUGINS);
    // Add CDH5.4 HA version plugin class names.
    newPluginList.addAll(OozieParams.OOZIE_HA_PLUGINS);
    // Return the new plugin list.
    return newPluginList;
  }

  /* Oozie HA is enabled when there is more than one Oozie server. */
  private boolean isHAEnabled(Set<DbRole> oss) {
    return oss.size() > 1;
  }

  private void rectifyPluginListForOozieHA(
      CmfEntityManager em,
      DbRoleConfigGroup oozieRoleConfigGroup) throws ParamParseException {
    OperationsManager om = sdp.getOperationsManager();

    DbConfig ooziePlugin = om.getConfig(
        em, OOZIE_PLUGINS, oozieRoleConfigGroup.getService(), null, oozieRoleConfigGroup,
        null, null);
    if (ooziePlugin != null) {
      List<String> currentPluginList = OOZIE_PLUGINS.parse(ooziePlugin.getValue());
      List<String> newPlugins = convertOoziePluginList(currentPluginList);

      // Convert to set to compare them regardless of the order.
      Set<String> currentPluginSet = new HashSet<>(currentPluginList);
      Set<String> newPluginSet = new HashSet<>(newPlugins);
      // The config is only written when membership actually changes, which avoids needless config
      // revisions on repeated upgrades.
      if (!currentPluginSet.equals(newPluginSet)) {
        om.setConfig(em, OOZIE_PLUGINS, newPlugins,
            oozieRoleConfigGroup.getService(), null, oozieRoleConfigGroup, null, null);
      }
    }
  }

  private void rectifyPluginListForOozieHA(CmfEntityManager em, DbRole oozieServer)
      throws ParamParseException {
    OperationsManager om = sdp.getOperationsManager();

    DbConfig ooziePlugin = om.getConfig(
        em, OOZIE_PLUGINS, oozieServer.getService(), oozieServer, null, null, null);
    if (ooziePlugin != null) {
      List<String> currentPluginList = OOZIE_PLUGINS.parse(ooziePlugin.getValue());
      List<String> newPlugins = convertOoziePluginList(currentPluginList);

      // Convert to set to compare them regardless of the order.
      Set<String> currentPluginSet = new HashSet<>(currentPluginList);
      Set<String> newPluginSet = new HashSet<>(newPlugins);
      if (!currentPluginSet.equals(newPluginSet)) {
        om.setConfig(em, OOZIE_PLUGINS, newPlugins,
            oozieServer.getService(), oozieServer, null, null, null);
      }
    }
  }
}
