/*
 * Configures the add-workload-analytics wizard with a single getting-started step that loads the
 * welcome page for the service. It has no pre-configuration steps, an empty finish detail and a
 * null finish note.
 */
package com.wellerix.server.web.cmf.wizard.service.workload_analytics;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.cmf.wizard.service.GenericAddRoleWizardExtraOptions;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Extra options for the Add Workload Analytics Wizard.
 */
public class AddWorkloadAnalyticsWizardOptions extends GenericAddRoleWizardExtraOptions {

  /**
   * Package-private; builds the step URL from the service and a subpath such as welcome, which
   * must match the route segment the wizard controller maps.
   */
  String buildGetUrl(DbService service, String subpath) {
    return CmfPath.AddWorkloadAnalyticsWizard.buildGetUrl(service, subpath);
  }

  @Override
  public List<AjaxStepInfo> getInitialSteps(DbService service) {
    String title = I18n.t("label.gettingStarted");
    String url = buildGetUrl(service, "welcome");
    return ImmutableList.of(new AjaxStepInfo(title, url));
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbService service) {
    return ImmutableList.of();
  }

  @Override
  public String getFinishStepDetail() {
    return "";
  }

  @Override
  public String getFinishStepNote() {
    return null;
  }
}
