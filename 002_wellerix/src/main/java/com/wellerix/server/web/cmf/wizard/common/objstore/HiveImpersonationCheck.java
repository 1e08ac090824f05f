/*
 * Reports, for each Hive service that has a Sentry dependency set, whether HiveServer2 user
 * impersonation is off in its role config groups. Successes go to validationSuccesses, and a
 * failure goes to the secure-mode errors with a link to the impersonation setting. Hive services
 * without Sentry are not checked.
 */
package com.wellerix.server.web.cmf.wizard.common.objstore;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hive.HiveParams;
import com.wellerix.cmf.service.hive.HiveServiceHandler;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.AjaxLink;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.MessageAndLink;

import java.util.List;
import java.util.Set;

/**
 * A check for ensuring that impersonation is turned off.
 */
public class HiveImpersonationCheck implements RequirementCheck {
  private static final String MSG_SUCCESS =
      "message.wizard.common.objstore.validation.impersonationCheck.success";
  private static final String MSG_FAILURE =
      "message.wizard.common.objstore.validation.impersonationCheck.failure";
  private static final String MSG_ACTION =
      "message.wizard.common.objstore.validation.impersonationCheck.action";

  @Override
  public void runAndUpdateResults(final DbCluster cluster, final RequirementCheckResults results) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();

    List<DbService> hives = em.findServicesInClusterByType(cluster, "HIVE");

    try {
      for (DbService hive : hives) {
        if (HiveParams.SENTRY.extract(hive) != null) {
          validateNotUsingImpersonation(hive, results.secureMode.errors, results.validationSuccesses);
        }
      }
    } catch (ParamParseException e) {
      // A parse error aborts the whole check as an unchecked exception, and results already added
      // for earlier services stay in place.
      throw new RuntimeException(e);
    }
  }

  protected void validateNotUsingImpersonation(
      final DbService hive,
      final List<MessageAndLink> secureModeErrors,
      final List<String> validationSuccesses) throws ParamParseException {
    Set<DbRoleConfigGroup> groups =
        hive.getRoleConfigGroups(HiveServiceHandler.RoleNames.HIVESERVER2.name());

    BooleanParamSpec HS2_IMPERSONATE_USER = HiveParams.HS2_IMPERSONATE_USER;

    // Each HiveServer2 group is read against its own config release, so one success message is
    // added per group that has impersonation off.
    for (DbRoleConfigGroup group : groups) {
      Boolean impersonationEnabled =
          HS2_IMPERSONATE_USER.extractFromStringMap(
              group.getConfigsMap(), group.getConfigRelease());
      String psDisplayName = HS2_IMPERSONATE_USER.getDisplayName();

      if (!impersonationEnabled) {
        String message = I18n.t(MSG_SUCCESS, psDisplayName);
        validationSuccesses.add(message);
      } else {
        String message = I18n.t(MSG_FAILURE, psDisplayName);
        String url = CmfPath.GenericConfig.buildUrlForDialogWithParamSpec(hive, HS2_IMPERSONATE_USER);
        Link link = new AjaxLink(I18n.t(MSG_ACTION, psDisplayName), url);

        secureModeErrors.add(new MessageAndLink(message, link));
        // Stops at the first group with impersonation on, so each Hive service yields at most one
        // error. For groups A off, B on and C, the results are a success for A and an error for B,
        // and C is never read. The order follows the set's iteration.
        break;
      }
    }
  }
}
