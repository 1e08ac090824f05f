package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.TypedDbBase;
import com.wellerix.cmf.service.FirstRunCommand;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.cmf.CmfPath;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Helper methods for DiagnosticsBundle-related work.
 */
public class DiagnosticsBundleHelper {

  /**
   * @return whether a diagnostics bundle can be submitted to Cloudera
   * from CM
   */
  public static boolean canSubmitBundle() {
    // Beans may be absent, for example before the application context is fully up; either missing
    // means submission is not allowed.
    TrialManager tm = AppContext.getBeanByClass(TrialManager.class);
    FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
    if (tm == null || fm == null) {
      return false;
    }
    // Submission needs the enterprise support feature and is refused while a trial is running.
    return fm.hasFeature(ProductState.Feature.ENTERPRISE_SUPPORT) &&
        !tm.isOn();
  }

  /**
   * @return whether the given CommandHandler can support sending a diagnostics bundle
   * to cloudera
   */
  public static boolean canSubmitBundleForCommand(CommandHandler ch) {
    // Only cluster upgrade and first run commands offer bundle submission; null is rejected.
    return ch != null && (ch instanceof ClusterUpgradeCommand || ch instanceof FirstRunCommand);
  }

  /**
   * Get the UI link to collect diagnostic data. If it is possible to do so
   * given the arguments (currently only a single selection in 'bases' can be
   * handled), returns the correct link to be used in a UI. Returns null if it's
   * not possible to handle the selection of entities in 'bases'.
   */
  public static String getDiagBundleUrl(
      List<? extends TypedDbBase> bases,
      org.joda.time.Instant fromTime, org.joda.time.Instant toTime, String comments) {
    // Not supported if no or multiple entities are selected.
    if (bases == null || bases.size() != 1) {
      return null;
    }

    // Exactly one entity is present here, so the first element is the selection.
    TypedDbBase base = bases.get(0);
    // A sorted map gives a stable parameter order in the generated URL.
    Map<String, String> parameters = Maps.newTreeMap();
    if (fromTime != null) {
      // Rounds down to the start of the minute, e.g. 125000 ms becomes 120000 ms.
      parameters.put("fromTime", "" + (fromTime.getMillis() - (fromTime.getMillis() % 60000L)));
    }
    if (toTime != null) {
      // Rounds up past the end of the minute so the range covers toTime, e.g. 125000 ms becomes
      // 180000 ms; an exact minute boundary still gains a full minute.
      parameters.put("toTime", "" + (toTime.getMillis() - (toTime.getMillis() % 60000L) + 60000L));
    }
    if (fromTime != null && toTime != null) {
      // The range selection mode is set only when both ends are known.
      parameters.put("dataSelectionMethod", "range");
    }
    if (comments != null) {
      parameters.put("comments", comments);
      // Comments are passed through prefilled while the comments field is hidden.
      parameters.put("showComments", "false");
    }

    if (base instanceof DbCluster) {
      DbCluster cluster = (DbCluster)base;
      parameters.put("clusterId", "" + cluster.getId());

      return CmfPath.Support.absolute("send-diagnostic-data", parameters);
    } else if (base instanceof DbService) {
      DbService service = (DbService)base;
      parameters.put("serviceId", "" + service.getId());

      return CmfPath.Support.absolute("send-diagnostic-data", parameters);
    }
    // Entity types other than cluster or service have no diagnostics link.
    return null;
  }
}
