/*
 * Extends the generic add-service wizard options only to append, after a space, an extra
 * hive_on_tez message to the inherited role-assignments step detail.
 */
package com.wellerix.server.web.cmf.wizard.service.hive_on_tez;

import com.wellerix.server.web.cmf.wizard.service.GenericAddServiceWizardExtraOptions;
import com.wellerix.server.web.common.I18n;

/**
 * Add service wizard options for the hive_on_tez service
 */
public class AddHiveOnTezWizardOptions extends GenericAddServiceWizardExtraOptions {

  @Override
  public String getRoleAssignmentsStepDetail(String serviceType) {
    return super.getRoleAssignmentsStepDetail(serviceType) + " " +
           I18n.t("message.inspectRoleAssignments.service.hive_on_tez");
  }

}
