/*
 * Supplies the S3 values to the shared object-store wizard options: the "AWS_S3" service type, the
 * localized title of the select-account step, and URLs built through the S3 wizard's path helper.
 */
package com.wellerix.server.web.cmf.wizard.service.aws_s3;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.objstore.AddObjectStoreWizardOptions;
import com.wellerix.server.web.common.I18n;

/**
 * Options for add AWS S3 service wizard.
 */
public class AddAWSS3WizardOptions extends AddObjectStoreWizardOptions {

  public AddAWSS3WizardOptions() {
    super("AWS_S3");
  }

  @Override
  public String getSelectAccountStepTitle() {
    return I18n.t("message.wizard.service.aws_s3.selectAccount.title");
  }

  @Override
  protected String buildGetUrl(DbCluster cluster, String subpath) {
    // Every step URL for this wizard is built by the S3 wizard path helper, given the cluster and
    // subpath.
    return CmfPath.AddAWSS3Wizard.buildGetUrl(cluster, subpath);
  }
}
