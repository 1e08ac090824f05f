/*
 * Supplies default add-role wizard options: no extra steps at any stage, and finish-step texts
 * looked up through I18n under fixed keys. A subclass or anonymous instance can override only the
 * methods it needs and inherit the rest.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Default implementation for the AddRoleWizardExtraOptions interface. This is
 * mostly useful as a convenience class when using the anonymous
 * instance pattern.
 *
 */
public class GenericAddRoleWizardExtraOptions implements AddRoleWizardExtraOptions {
  @Override
  public List<AjaxStepInfo> getInitialSteps(DbService service) {
    // ImmutableList.of() is an empty list that rejects changes, so a caller must copy it before
    // adding steps.
    return ImmutableList.of();
  }

  @Override
  public List<AjaxStepInfo> getPreConfigSteps(DbService service) {
    return ImmutableList.of();
  }

  @Override
  public List<AjaxStepInfo> getPostSteps(DbService service) {
    return ImmutableList.of();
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
