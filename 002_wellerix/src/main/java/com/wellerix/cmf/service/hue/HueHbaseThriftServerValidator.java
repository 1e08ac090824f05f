package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.AbstractValidator;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.hbase.HbaseServiceHandler;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.annotations.VisibleForTesting;

import java.util.Collection;
import java.util.Collections;

public class HueHbaseThriftServerValidator extends AbstractValidator {
  private static final String I18N_PREFIX = "message.hue.hbase_thrift_server_validation.";

  @VisibleForTesting
  enum I18nKeys implements I18nKey {
    NO_HBASE_THRIFT_ROLE, // WARNING
    NO_THRIFT_CONF,       // WARNING
    THRIFT_OK;            // CHECK

    @Override
    public String getKey() {
      return I18N_PREFIX + name().toLowerCase();
    }
    @Override
    public int getNumArgs() {
      return 0;
    }
  }

  public HueHbaseThriftServerValidator() {
    super(true, "hue_hbase_thrift_server_validator");
  }

  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr,
      ValidationContext context) {
    // Results are reported under the CONFIGURATION category.
    context = context.detail(ValidationContext.Category.CONFIGURATION);
    DbService hue = context.getService();
    DbService hbase = DependencyUtils.getDependencyService(hue, shr.get(hue), shr,
        HueParams.HBASE, CmfEntityManager.currentCmfEntityManager());

    // No HBase dependency means nothing to check and no validation result.
    if (hbase == null) {
      // Ignore if service is not available
      return Collections.emptyList();
    }

    // HBase is present but has no Thrift Server role, which gives a warning.
    if (hbase.getRolesWithType(HbaseServiceHandler.RoleNames.HBASETHRIFTSERVER.name()).size() == 0) {
      // Verify that there is at least one Thrift Server in the Hbase service
      return Collections.singleton(Validation.warning(
          context,
          MessageWithArgs.of(I18nKeys.NO_HBASE_THRIFT_ROLE.getKey())));
    }

    // A config value that fails to parse is treated the same as an unset one and leads to the
    // NO_THRIFT_CONF warning.
    DbRole hueHbaseThriftRole = null;
    try {
      hueHbaseThriftRole =
          HueParams.HBASE_THRIFT.extractFromStringMap(hue.getServiceConfigsMap(), hue.getServiceVersion());
    } catch (ParamParseException e) {}

    if (hueHbaseThriftRole == null) {
      // Verify that there is an HBase Thrift Server configured
      return Collections.singleton(Validation.warning(
          context.detail(HueParams.HBASE_THRIFT),
          MessageWithArgs.of(I18nKeys.NO_THRIFT_CONF.getKey())));
    }

    // There is at least one Thrift Server in the Hbase service and one HBase Thrift Server configured in the Hue
    // service, so all is OK
    return Collections.singleton(Validation.check(
        context,
        MessageWithArgs.of(I18nKeys.THRIFT_OK.getKey())));
  }
}
