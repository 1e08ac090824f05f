/*
 * Contributes Atlas-specific steps to the generic add-service wizard: a Navigator extraction step
 * after role assignment and a migration setup step before configuration. Each step loads a page
 * from AddAtlasWizardController.
 */
package com.wellerix.server.web.cmf.wizard.service.atlas;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Provides options for installing Atlas on a CM-managed cluster.
 */
public class AddAtlasWizardOptions extends GenericAddServiceWizardExtraOptions {

  /**
   * The subpaths passed here must match the request mappings in AddAtlasWizardController, namely
   * extractNavigator and setupMigration.
   */
  private String buildGetUrl(DbCluster cluster, String path) {
    return CmfPath.AddAtlasWizard.buildGetUrl(cluster, path);
  }

  @Override
  public List<AjaxStepInfo> getPostRoleAssignmentSteps(DbCluster cluster) {
    String title = I18n.t("label.wizard.service.atlas.extractNavigator");
    String url = buildGetUrl(cluster, "extractNavigator");
    // Returns a single-step immutable list, placed after role assignment.
    return ImmutableList.of(
        new AjaxStepInfo(title, url));
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    String title = I18n.t("label.wizard.service.atlas.setupMigration");
    String url = buildGetUrl(cluster, "setupMigration");
    AjaxStepInfo step1 = new AjaxStepInfo(title, url);
    // Returns a single-step immutable list, placed before configuration.
    return ImmutableList.of(step1);
  }
}
