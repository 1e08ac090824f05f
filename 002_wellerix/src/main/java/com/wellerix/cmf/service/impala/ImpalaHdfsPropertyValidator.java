/*
 * Checks, at service scope only, that a boolean setting on the HDFS service an Impala service
 * depends on is true. The constructor builds the validator name from the spec's template name and
 * caches one property name, which then fills every message. validate resolves the HDFS dependency
 * from Impala's service configs, reads the boolean from HDFS's own configs, and returns an error
 * when it is false, a warning when anything in that reading throws, or a success check otherwise.
 * At other scopes, or with no HDFS dependency, it returns an empty list.
 */
package com.wellerix.cmf.service.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//check that a boolean property of the HDFS service that Impala depends on is enabled.
//only applies at service scope.
class ImpalaHdfsPropertyValidator extends AbstractValidator {

  private static final Logger LOG = LoggerFactory.getLogger(ImpalaHdfsPropertyValidator.class);

  private final ParamSpec<Boolean> hdfsParamSpec;
  private final String propName;

  public ImpalaHdfsPropertyValidator(ParamSpec<Boolean> hdfsParamSpec) {
    // The name is lowercased, so a template name such as "Foo_Bar" gives
    // "impala_hdfs_foo_bar_set_validator".
    super(true, String.format("impala_hdfs_%s_set_validator",
        hdfsParamSpec.getTemplateName().toLowerCase()));
    this.hdfsParamSpec = hdfsParamSpec;
    // Takes the first value of the property-name range map in its iteration order; Iterables.get
    // throws IndexOutOfBoundsException if the map is empty, so construction fails for such a spec.
    this.propName = Iterables
        .get(hdfsParamSpec.getPropertyNameMap().asMapOfRanges().values(), 0);
  }

  @Override
  public String getDisplayName() {
    return I18n.t("config.common.validator.impala_hdfs_property_set_validator.display_name",
        hdfsParamSpec.getDisplayName());
  }

  @Override
  public String getDescription() {
    return I18n.t("config.common.validator.impala_hdfs_property_set_validator.description",
        hdfsParamSpec.getDisplayName());
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Role and group scopes yield nothing at all, not even a success check.
    if (context.getLevel() != Enums.ConfigScope.SERVICE) {
      return Collections.emptyList();
    }
    Collection<Validation> validations = Lists.newArrayList();
    try {
      DbService impala = context.getService();
      // The dependency is stored in Impala's service config map and resolved against Impala's
      // version; null means no HDFS service is configured.
      DbService hdfs = ImpalaParams.DFS_CONNECTOR
          .extractFromStringMap(impala.getServiceConfigsMap(),
          impala.getServiceVersion());
      if (hdfs == null) {
        // No HDFS dependency, nothing to check
        return Collections.emptyList();
      }
      // Read with the HDFS service's own version because the parameter belongs to HDFS; a null
      // result would fail unboxing and surface through the catch below as a warning.
      boolean enabled = hdfsParamSpec
          .extractFromStringMap(hdfs.getServiceConfigsMap(),
          hdfs.getServiceVersion());
      if (!enabled) {
        MessageWithArgs msg = MessageWithArgs
            .of("message.impala.boolean_property_enabled.validationFailure",
            propName);
        validations.add(Validation.error(context, msg));
      }
    } catch (Exception e) {
      // Any error while reading the configs is reported as a warning
      LOG.warn("Unable to verify if HDFS property " + propName + " is enabled.",
          e);
      // The exception is logged with its stack trace, and the user sees a warning naming the
      // property instead of an error.
      validations.add(Validation.warning(context, MessageWithArgs
          .of("message.impala.boolean_property_enabled.exception", propName)));
    }
    // The success check is added only when neither an error nor a warning was recorded above.
    if (validations.isEmpty()) {
      validations.add(Validation.check(context, MessageWithArgs
          .of("message.impala.boolean_property_enabled_check.success",
          propName)));
    }

    return validations;
  }
}
