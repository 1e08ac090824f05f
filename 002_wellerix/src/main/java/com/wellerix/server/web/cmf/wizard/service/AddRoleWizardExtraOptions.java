package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.wizard.common.AjaxStepInfo;

import java.util.List;

/**
 * Interface for extra wizard options. Allows semi-customizable wizards.
 */
public interface AddRoleWizardExtraOptions {

  /**
   * Returns an ordered list of steps to insert into the wizard before the
   * first request to get role assignments.
   */
  List<AjaxStepInfo> getInitialSteps(DbService service);
  
  /**
   * Returns an ordered list of steps to insert into the wizard immediately
   * after the role assignment/database setup steps and before the
   * review configuration step.
   */
  List<AjaxStepInfo> getPreConfigSteps(DbService service);
  
  /**
   * Returns an ordered list of steps to insert into the wizard after the
   * review configuration step and before cleanup.
   */
  List<AjaxStepInfo> getPostSteps(DbService service);
  
  /**
   * @return The title to put on the finish page.
   */
  String getFinishStepTitle();
  
  /** 
   * @return The detail to show on the finish page.
   */
  String getFinishStepDetail();
  
  /**
   * @return The note to put on the finish page.
   */
  String getFinishStepNote(); 
}
