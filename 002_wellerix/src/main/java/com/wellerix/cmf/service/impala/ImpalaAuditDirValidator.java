/*
 * Requires the Impala daemon audit log directory to be set, but only when four conditions hold.
 * The scope must be a role or role config group, the Navigator feature must be available, and some
 * MGMT service must have a Navigator role. Navigator collection must also be enabled on the owning
 * Impala service. The checks run in that order, and the first one that fails returns an empty
 * list, meaning no message at all. When every condition holds, a non-blank directory gives a
 * success check and a blank one gives an error.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.FeatureManager;
import com.wellerix.server.web.cmf.AppContext;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Validates that the audit directory for impala roles is set when Navigator
 * is available and collection is enabled for Impala.
 */
public class ImpalaAuditDirValidator
        extends AbstractParamSpecValidator<String> {

    ImpalaAuditDirValidator() {
        super(ImpalaParams.IMPALAD_AUDIT_LOG_DIR);
    }

    @Override
    protected Collection<Validation> performValidation(
            ServiceHandlerRegistry shr, ValidationContext context,
            Release serviceVersion, Map<String, String> configsMap,
            String paramValue
    ) throws ParamParseException {

        Enums.ConfigScope level = context.getLevel();
        if (level != Enums.ConfigScope.ROLE && level != Enums.ConfigScope.ROLE_CONFIG_GROUP) {
            return Collections.emptyList();
        }

        // The feature manager comes from the application context bean lookup, so the check only
        // works where that context is available.
        FeatureManager fm = AppContext.getBeanByClass(FeatureManager.class);
        if (!fm.hasFeature(ProductState.Feature.NAVIGATOR)) {
            return Collections.emptyList();
        }

        // Check whether any management service has a Navigator role.
        CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
        boolean navPresent = false;
        // The loop stops at the first MGMT service with at least one Navigator role instance. If
        // no service has one, the validator stays silent.
        for (DbService mgmt : em.findServicesByType(
                "MGMT")) {
            int roleCount = mgmt.getRoleInstanceCountOfRoleType(
                    MgmtServiceHandler.RoleNames.NAVIGATOR.name());
            if (roleCount > 0) {
                navPresent = true;
                break;
            }
        }
        if (!navPresent) {
            return Collections.emptyList();
        }

        // Only the two scopes that passed the first check reach this point, so one of the two
        // branches always supplies the service.
        DbService impala = level == Enums.ConfigScope.ROLE ?
                context.getRole().getService() :
                context.getRoleConfigGroup().getService();
        // The collection flag is read from the Impala service config, not from the role config
        // being validated.
        if (!ImpalaParams.NAVIGATOR_COLLECTION_ENABLED
                .extractFromStringMap(impala.getServiceConfigsMap(),
                        serviceVersion)) {
            return Collections.emptyList();
        }

        // A null value, an empty value and a whitespace-only value all count as unset.
        if (StringUtils.isNotBlank(paramValue)) {
            return ImmutableList.of(Validation.check(context,
                    I18n.t("message.impalaAuditDirValidator.success")));

        }
        return ImmutableList.of(Validation.error(context,
                I18n.t("message.impalaAuditDirValidator.failure")));
    }
}
