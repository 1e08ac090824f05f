/*
 * Supplies the add-queue-manager wizard with one initial step, titled from a localized label,
 * whose URL ends in the convertFStoCS subpath that the wizard controller maps for the cluster.
 */
package com.wellerix.server.web.cmf.wizard.service.queue_manager;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class AddQueueManagerWizardOptions
    extends GenericAddServiceWizardExtraOptions {

  /**
   * Delegates to CmfPath so the step URL is built from the cluster and the given subpath.
   */
  private String buildGetUrl(DbCluster cluster, String path) {
    return CmfPath.AddQueueManagerWizard.buildGetUrl(cluster, path);
  }

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    String title = I18n.t("label.wizard.service.queue_manager.convertFStoCS");
    String url = buildGetUrl(cluster, "convertFStoCS");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }
}
