/*
 * Fills in the KeyTrustee Server parts of the generic add-service wizard: the step lists, their
 * titles and the finish texts. Every step URL is built by CmfPath against the cluster and points
 * at the matching controller handler. The pre-configuration steps come in the order entropy, then
 * HA if the cluster has more than one host, then TLS.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee_server;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Extra options for configuring the Add KeyTrustee Server wizard.
 */
public class AddKeyTrusteeServerWizardOptions extends GenericAddServiceWizardExtraOptions {
  private static final AddKeyTrusteeServerHelper HELPER = new AddKeyTrusteeServerHelper(); 

  String buildGetUrl(DbCluster cluster, String subpath) {
    // The subpath must match a handler suffix in the controller, such as welcome, setupEntropy,
    // setupHA or setupTLS.
    return CmfPath.AddKeyTrusteeServerWizard.buildGetUrl(cluster, subpath);
  }

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    String title = I18n.t("label.gettingStarted");
    String url = buildGetUrl(cluster, "welcome");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    ImmutableList.Builder<AjaxStepInfo> builder = new ImmutableList.Builder<AjaxStepInfo>();

    String displayServiceType = HELPER.getDisplayServiceType();
    String title = HELPER.t("setupEntropy.title", displayServiceType);
    String url = buildGetUrl(cluster, "setupEntropy");
    builder.add(new AjaxStepInfo(title, url));
    // Check for HA
    boolean isHA = cluster.getHosts().size() > 1;
    // If we have enough hosts, display the HA step. 
    if (isHA) {
      title = HELPER.t("setupHA.title");
      url = buildGetUrl(cluster, "setupHA");
      builder.add(new AjaxStepInfo(title, url));
    }
    title = I18n.t("label.wizard.setupTLSfor.title", displayServiceType);
    url = buildGetUrl(cluster, "setupTLS");
    builder.add(new AjaxStepInfo(title, url));

    return builder.build();
  }

  @Override
  public String getRoleAssignmentsStepDetail(String serviceType) {
    return I18n.t("message.wizard.service.keytrustee_server.roleAssignments.desc");
  }

  @Override
  public String getFinishStepTitle() {
    return I18n.t("label.wizard.finishedStep.title");
  }

  @Override
  public String getFinishStepDetail() {
    return I18n.t("message.wizard.stepFinishDetailWithType", Humanize.humanizeServiceType("KEYTRUSTEE_SERVER"));
  }
  
  @Override
  public String getFinishStepNote() {
    // Returning null means the finish step has no note.
    return null;
  }

}
