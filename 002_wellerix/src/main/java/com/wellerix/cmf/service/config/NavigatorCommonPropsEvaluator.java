/*
 * Emits the Navigator PII masking properties for a role when the Navigator feature is on: masking
 * is reported as enabled with its regex when a regex is found, and as disabled otherwise. The
 * regex is read through the current entity manager from a role of the first type in the configured
 * list that has any role in the MGMT service. A parse failure on that value yields a fixed default
 * regex. Any exception during evaluation is wrapped in a ConfigGenException that names the role
 * handler's role.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.server.cmf.FeatureManager;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ConfigEvaluator} that generates the common Navigator properties
 * used for PII masking.
 */
public class NavigatorCommonPropsEvaluator extends AbstractConfigEvaluator {
  private static final Logger LOG = LoggerFactory.getLogger(NavigatorCommonPropsEvaluator.class);
  /**
   * Role types to search, in the order given to the constructor; the first type with at least one
   * role wins.
   */
  private final List<MgmtServiceHandler.RoleNames> navigatorRoles = Lists.newLinkedList();

  public NavigatorCommonPropsEvaluator(MgmtServiceHandler.RoleNames navigatorRole, MgmtServiceHandler.RoleNames... rest) {
    super(null, null);
    navigatorRoles.add(navigatorRole);
    // A null varargs array leaves only the required first role type in the list.
    if (rest != null) {
      for (MgmtServiceHandler.RoleNames role : rest) {
        navigatorRoles.add(role);
      }
    }
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ServiceDataProvider sdp, DbService service, DbRole role,
      RoleHandler rh, Map<String, Object> configs, String propertyName)
          throws ConfigGenException {

    List<EvaluatedConfig> evaluatedConfigs = Lists.newLinkedList();
    try {
      FeatureManager fm = sdp.getFeatureManager();
      // Without the Navigator feature the list stays empty, so no masking property is emitted at
      // all.
      if (fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
        String pIIMaskingRegex = getMaskingRegex();
        // A null regex (no matching role) and an empty regex both disable masking and leave out
        // the regex property.
        if (Strings.isNullOrEmpty(pIIMaskingRegex)) {
          evaluatedConfigs.add(new EvaluatedConfig(
              "navigator.pii.masking.enabled",  "false"));
        } else {
          evaluatedConfigs.add(new EvaluatedConfig(
              "navigator.pii.masking.enabled", "true"));
          evaluatedConfigs.add(new EvaluatedConfig(
              "navigator.pii.masking.regex", pIIMaskingRegex));
        }
      }

      return evaluatedConfigs;
    } catch (Exception e) {
      throw new ConfigGenException(
          String.format(
              "Unable to generate Navigator client config for role with type %s: %s",
              rh.getRoleName(),
              e.getMessage()),
          e);
    }
  }

  /**
   * Reads the masking regex from the first configured Navigator role, falling
   * back to a default regex if the value can't be parsed.
   */
  private String getMaskingRegex() {
    CmfEntityManager cmfEM = CmfEntityManager.currentCmfEntityManager();
    DbRole navRole = null;
    for (MgmtServiceHandler.RoleNames role : navigatorRoles) {
      List<DbRole> rolesByType = cmfEM.findRolesByType("MGMT", role.name());
      if (! rolesByType.isEmpty()) {
        // getOnlyElement returns the single role, but throws IllegalArgumentException when a type
        // has more than one role, which evaluateConfig then wraps in a ConfigGenException.
        navRole = Iterables.getOnlyElement(rolesByType, null);
        break;
      }
    }

    if (navRole == null) {
      return null;
    }

    try {
      return MgmtParams.NAVIGATOR_PII_MASKING_REGEX.extract(navRole);
    } catch (ParamParseException ex) {
      // Passing the exception as the last argument lets the logger record its stack trace with the
      // message.
      LOG.debug("Unable to get the value for masking regex reason {}; using default value instead",
          ex.getMessage(), ex);
      return "(4[0-9]{12}(?:[0-9]{3})?)|(5[1-5][0-9]{14})|(3[47][0-9]{13})|(3(?:0[0-5]|[68][0-9])[0-9]{11})|(6(?:011|5[0-9]{2})[0-9]{12})|((?:2131|1800|35\\d{3})\\d{11})";
    }
  }
}
