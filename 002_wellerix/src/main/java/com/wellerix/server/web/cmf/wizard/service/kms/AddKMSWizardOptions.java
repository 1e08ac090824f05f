/*
 * Describes the extra pages the add-KMS wizard shows. Before configuration it adds two steps: an
 * ACL setup page reached through the ACLS path, then a TLS page reached through the add-KMS path.
 * After the first run it adds one more step. The TLS and post-run URLs use the setupTLS and
 * postFirstRun path names that the add-KMS controller maps. Step titles and the finish detail are
 * localized with the humanized service type.
 */
package com.wellerix.server.web.cmf.wizard.service.kms;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.cmf.wizard.service.acls.KmsAclsHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Options for the add KMS wizard.
 */
public class AddKMSWizardOptions extends GenericAddServiceWizardExtraOptions {

  /**
   * Because this field is static, every instance reads whichever helper the most recent
   * constructor stored.
   */
  private static KmsAclsHelper ACL_HELPER;

  private final String serviceType;

  /**
   * Get displayable string for service type.
   */
  private String getDisplayServiceType() {
    return Humanize.humanizeServiceType(serviceType);
  }

  public AddKMSWizardOptions(String serviceType) {
    this.serviceType = serviceType;
    ACL_HELPER = new KmsAclsHelper(serviceType, "KMS");

  }

  private String buildGetUrl(DbCluster cluster, String path) {
    return CmfPath.AddKMSWizard
        .buildGetUrl(cluster, path);
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    final String aclId = "setupACL";

    // The ACL step takes its title from the ACL helper's own messages, keyed by the step id.
    String title = ACL_HELPER.t(aclId + ".title");
    String url = CmfPath.ACLS.buildGetUrl(cluster, aclId);
    AjaxStepInfo step1 = new AjaxStepInfo(title, url);

    title = I18n.t("label.wizard.setupTLSfor.title", getDisplayServiceType());
    url = buildGetUrl(cluster, "setupTLS");
    AjaxStepInfo step2 = new AjaxStepInfo(title, url);
    // The returned list keeps the order given here, with ACL setup first and TLS second.
    return ImmutableList.of(step1, step2);
  }

  @Override
  public List<AjaxStepInfo> getPostSteps(DbCluster cluster) {
    String title =
        I18n.t("message.wizard.service.kms.postSetup.title",
            getDisplayServiceType());
    String url = buildGetUrl(cluster, "postFirstRun");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }

  @Override
  public String getFinishStepDetail() {
    String desc =
        I18n.t("message.wizard.stepFinishDetailWithType",
            Humanize.humanizeServiceType(serviceType));
    return desc;
  }

  @Override
  public String getFinishStepNote() {
    // This wizard supplies no finish note.
    return null;
  }
}
