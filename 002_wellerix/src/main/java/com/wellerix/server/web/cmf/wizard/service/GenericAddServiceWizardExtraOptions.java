/*
 * Supplies default add-service wizard options: no extra steps at any of the four stages, and
 * role-assignment and finish texts looked up through I18n. Every method ignores its cluster or
 * service-type argument, so a subclass overrides only what must vary.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Default implementation for the AddServiceWizardExtraOptions interface. This is
 * mostly useful as a convenience class when using the anonymous
 * instance pattern.
 *
 */
public class GenericAddServiceWizardExtraOptions implements AddServiceWizardExtraOptions {
  @Override
  public List<AjaxStepInfo> getInitialSteps(DbCluster cluster) {
    // Each step getter returns an empty immutable list, so a caller must copy it before adding
    // steps.
    return ImmutableList.of();
  }

  @Override
  public List<AjaxStepInfo> getPostRoleAssignmentSteps(DbCluster cluster) {
    return ImmutableList.of();
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbCluster cluster) {
    return ImmutableList.of();
  }

  @Override
  public List<AjaxStepInfo> getPostSteps(DbCluster cluster) {
    return ImmutableList.of();
  }

  @Override
  public String getRoleAssignmentsStepTitle(String serviceType) {
    // serviceType is ignored here, so every service type gets the same title; the detail method
    // below does the same.
    return I18n.t("message.inspectRoleAssignments.title");
  }

  @Override
  public String getRoleAssignmentsStepDetail(String serviceType) {
    return I18n.t("message.inspectRoleAssignments.service.details");
  }

  @Override
  public String getFinishStepTitle() {
    return I18n.t("label.wizard.finishedStep.title");
  }

  @Override
  public String getFinishStepDetail() {
    return I18n.t("message.wizard.stepFinishDetail");
  }

  @Override
  public String getFinishStepNote() {
    return I18n.t("message.wizard.stepFinishNote");
  }
}
