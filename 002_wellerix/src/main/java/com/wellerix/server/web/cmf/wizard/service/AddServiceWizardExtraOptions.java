package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;

import java.util.List;

// Customizes the add service wizard: extra steps to insert at fixed positions, and the
// texts shown for the role assignments and finish steps.
public interface AddServiceWizardExtraOptions {
  /**
   * Each list is inserted at the point its name gives. The cluster is the one the service is being
   * added to.
   */
  List<AjaxStepInfo> getInitialSteps(final DbCluster cluster);

  List<AjaxStepInfo> getPostRoleAssignmentSteps(final DbCluster cluster);

  List<AjaxStepInfo> getPreConfigSteps(final DbCluster cluster);

  List<AjaxStepInfo> getPostSteps(final DbCluster cluster);

  String getRoleAssignmentsStepTitle(final String serviceType);

  String getRoleAssignmentsStepDetail(final String serviceType);

  String getFinishStepTitle();

  String getFinishStepDetail();

  String getFinishStepNote();
}
