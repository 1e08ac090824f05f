package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * An extension of {@link GenericAddServiceWizardExtraOptions}
 * that provides the behavior for the object store extra steps including
 * the selection for the object storage account, the validation of the
 * cluster, the configuration of that account, and the restart of the
 * dependent services.
 */
public abstract class AddObjectStoreWizardOptions extends GenericAddServiceWizardExtraOptions {
  /**
   * The service type we would like to add.
   */
  private final String serviceType;

  /**
   * serviceType is used only to word the finish step text.
   */
  public AddObjectStoreWizardOptions(String serviceType) {
    this.serviceType = serviceType;
  }

  /**
   * Builds the URL for one wizard step; method names the step action, such as "setupAccount" or
   * "restartDeps".
   */
  protected abstract String buildGetUrl(DbCluster cluster, String method);

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    // Step order matters: account selection comes first, then the validation page.
    AjaxStepInfo step1 = new AjaxStepInfo(getSelectAccountStepTitle(),
        buildGetUrl(cluster, "setupAccount"));
    AjaxStepInfo step2 = new AjaxStepInfo(I18n.t("label.gettingStarted"),
        buildGetUrl(cluster, "validation"));
    return ImmutableList.of(step1, step2);
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    return ImmutableList.of(new AjaxStepInfo(
        I18n.t("label.configureAccount"),
        buildGetUrl(cluster, "addSelectedAccount")));
  }

  @Override
  public List<AjaxStepInfo> getPostSteps(DbCluster cluster) {
    AjaxStepInfo step1 = new AjaxStepInfo(
        I18n.t("message.wizard.common.objstore.restartDep.title"),
        buildGetUrl(cluster, "restartDeps"));
    // The final step shows command details from a shared endpoint, not from a subclass URL.
    AjaxStepInfo step2 = new AjaxStepInfo(
        I18n.t("label.commandDetails"),
        CmfPath.buildGetUrl("/cmf/ajaxCommandDetailsStep", null));
    return ImmutableList.of(step1, step2);
  }

  @Override
  public String getFinishStepDetail() {
    return I18n.t("message.wizard.stepFinishDetailWithType",
        Humanize.humanizeServiceType(serviceType));
  }

  @Override
  public String getFinishStepNote() {
    // No finish note is shown for object store wizards.
    return null;
  }

  /**
   * Get the title for the {@code select account} step.
   */
  public String getSelectAccountStepTitle() {
    return I18n.t("message.wizard.common.selectExternalAccount.title");
  }
}
