/*
 * Supplies the ADLS wizard's step list: the parent's object-store steps followed by one extra
 * additional-settings step that loads the setupHue page. Every step URL, including the ones the
 * parent builds, is routed through the ADLS wizard path.
 */
package com.wellerix.server.web.cmf.wizard.service.adls;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.common.objstore.AddObjectStoreWizardOptions;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Provides options for adding an ADLS service to a cluster.
 */
public class AddAdlsWizardOptions extends AddObjectStoreWizardOptions {

  public AddAdlsWizardOptions() {
    super("ADLS_CONNECTOR");
  }

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    // The Hue step is appended after all of the parent's initial steps, so it is always the last
    // one.
    return ImmutableList.<AjaxStepInfo>builder()
        .addAll(super.getInitialSteps(cluster))
        // add an additional final step
        .add(new AjaxStepInfo(I18n.t("label.additionalSettings"),
            buildGetUrl(cluster, "setupHue")))
        .build();
  }

  @Override
  protected String buildGetUrl(DbCluster cluster, String subpath) {
    // Overriding this sends URLs built by the parent to ADLS wizard paths as well.
    return CmfPath.AddAdlsWizard.buildGetUrl(cluster, subpath);
  }

  @Override
  public String getSelectAccountStepTitle() {
    return I18n.t("message.wizard.service.adls.selectAccount.title");
  }
}
