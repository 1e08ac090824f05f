/*
 * Describes the extra steps of the KeyTrustee add-service wizard as title and URL pairs. The URLs
 * point at the controller's chooseKeyTrusteeServer, setupEntropy, setupAUTH, setupTLS and
 * postFirstRun endpoints, plus an ACL step under the ACLS path. The service and role types given
 * at construction pick the texts through AddKeyTrusteeHelper and KmsAclsHelper, and decide whether
 * the ACL step appears. It also replaces the role-assignment and finish-step texts.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.cmf.wizard.service.acls.KmsAclsHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;

public class AddKeyTrusteeWizardOptions extends GenericAddServiceWizardExtraOptions {

  private final AddKeyTrusteeHelper HELPER;
  private final KmsAclsHelper ACL_HELPER;

  public AddKeyTrusteeWizardOptions(String serviceType, String roleType) {
    HELPER = new AddKeyTrusteeHelper(serviceType, roleType);
    ACL_HELPER = new KmsAclsHelper(serviceType, roleType);
  }

  private String buildGetUrl(DbCluster cluster, String path) {
    return CmfPath.AddKeyTrusteeWizard.buildGetUrl(cluster, path);
  }

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    String title = I18n.t("label.gettingStarted");
    String url = buildGetUrl(cluster, "chooseKeyTrusteeServer");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    // Steps run in list order: entropy, authorization, the optional ACL step, then TLS.
    List<AjaxStepInfo> result = Lists.newLinkedList();

    String title = HELPER.t("setupEntropy.title");
    String url = buildGetUrl(cluster, "setupEntropy");
    result.add(new AjaxStepInfo(title, url));

    title = HELPER.t("setupAuth.title");
    url = buildGetUrl(cluster, "setupAUTH");
    result.add(new AjaxStepInfo(title, url));

    // Only the plain KEYTRUSTEE service type gets the ACL step; any other type, such as
    // RANGER_KMS_KTS, skips it.
    if ("KEYTRUSTEE".equals(HELPER.getServiceType())) {
      title = ACL_HELPER.t("setupACL.title");
      url = CmfPath.ACLS.buildGetUrl(cluster, "setupACL");
      result.add(new AjaxStepInfo(title, url));
    }

    title = I18n.t("label.wizard.setupTLSfor.title", HELPER.getDisplayServiceType());
    url = buildGetUrl(cluster, "setupTLS");
    result.add(new AjaxStepInfo(title, url));

    return result;
  }

  @Override
  public List<AjaxStepInfo> getPostSteps(DbCluster cluster) {
    String title = HELPER.t("postSetup.title", HELPER.getDisplayServiceType());
    // The path must match the controller's postFirstRun mapping.
    String url = CmfPath.AddKeyTrusteeWizard.buildGetUrl(cluster, "postFirstRun");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }

  @Override
  public String getRoleAssignmentsStepDetail(String serviceType) {
    return I18n.t("message.wizard.service.keytrustee.roleAssignments.desc");
  }

  @Override
  public String getFinishStepTitle() {
    return I18n.t("label.wizard.finishedStep.title");
  }

  @Override
  public String getFinishStepDetail() {
    // Always names the KEYTRUSTEE service type, whatever type this instance was built for.
    return I18n.t("message.wizard.stepFinishDetailWithType",
        Humanize.humanizeServiceType("KEYTRUSTEE"));
  }

  @Override
  public String getFinishStepNote() {
    return null;
  }
}
