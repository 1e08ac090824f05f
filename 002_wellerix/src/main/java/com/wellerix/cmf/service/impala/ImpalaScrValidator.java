/*
 * Checks, at service scope, whether the Impala short-circuit read setting is off. When it is
 * enabled, no validations are returned. When it is off, the method scans the service's impalad
 * roles for the abort-on-config-error setting and stops at the first role that has it. It returns
 * a single error if such a role is found and a single warning otherwise, including when there are
 * no impalads.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Validates the short-circuit read parameter at the service level:
 * <ul>
 *   <li>No result if it is enabled</li>
 *   <li>An error if it is disabled and any impalad has ABORT_ON_CONFIG_ERROR set</li>
 *   <li>Otherwise a warning if it is disabled</li>
 * </ul>
 */
public class ImpalaScrValidator extends AbstractParamSpecValidator<Boolean> {

  private final ServiceDataProvider sdp;

  private static final String I18N_PREFIX = "message.impala.scrvalidator.";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    SCR_REQUIRED,
    SCR_RECOMMENDED;

    @Override
    public String getKey() {
      // The key is the prefix plus the lower-cased constant name, for example
      // message.impala.scrvalidator.scr_required.
      return I18N_PREFIX + this.name().toLowerCase();
    }

    @Override
    public int getNumArgs() {
      // Neither message takes any arguments.
      return 0;
    }
  }

  public ImpalaScrValidator(ServiceDataProvider sdp, BooleanParamSpec enableScr) {
    // The validator name is built from the param's template name, so each validated param gets a
    // distinct name.
    super(enableScr, true, "impala_" + enableScr.getTemplateName() + "_validator");
    this.sdp = sdp;
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.impala_scrvalidator.description");
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.impala_scrvalidator.display_name");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
                                                     ValidationContext context,
                                                     Release serviceVersion,
                                                     Map<String, String> configsMap,
                                                     Boolean scrEnabled)
      throws ParamParseException {
    // Any scope other than SERVICE makes this throw IllegalArgumentException.
    Preconditions.checkArgument(context.getLevel() == Enums.ConfigScope.SERVICE);
    if (scrEnabled) {
      return ImmutableList.of();
    }
    DbService impala = context.getService();
    Set<DbRole> impalads = impala
        .getRolesWithType(ImpalaServiceHandler.RoleNames.IMPALAD.name());
    boolean abortOnConfigError = false;
    // Each iteration overwrites the flag, so the break on the first true value stops a later role
    // with false from hiding it.
    for (DbRole impalad : impalads) {
      abortOnConfigError =
          ImpalaParams.IMPALAD_ABORT_ON_CONFIG_ERROR.extract(impalad);
      if (abortOnConfigError) {
        break;
      }
    }
    Validation v;
    if (abortOnConfigError) {
      v = Validation.error(
          context,
          MessageWithArgs.of(I18nKeys.SCR_REQUIRED));
    } else {
      v = Validation.warning(
          context,
          MessageWithArgs.of(I18nKeys.SCR_RECOMMENDED));
    }
    return ImmutableList.of(v);
  }
}
