/*
 * Checks the region server RLimit FDS value against a minimum of 32768 when HDFS short-circuit
 * reads are enabled for HBase, adding a passing check or a warning, and returns nothing in the
 * other cases.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.AbstractParamSpecValidator;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

/**
 * A helper class for HBase checks on the recommended RLimit value for
 * hbase regionserver role.
 */
public class HBaseRegionServerRLimitFdsValidator extends AbstractParamSpecValidator<Long> {

  public enum I18nKeys implements I18nKey {
    /**
     * The argument count matches the values passed: CHECK takes the configured value, CONCERNING
     * the value and the minimum.
     */
    CHECK(1), CONCERNING(2);

    private static final String PREFIX =
        "message.hbase.hbaseRegionServerRLimitFdsValidator.";

    private final int numArgs;

    I18nKeys(int numArgs) {
      this.numArgs = numArgs;
    }
    @Override
    public String getKey() {
      // Locale.ENGLISH keeps lower-casing independent of the default locale, so CHECK always maps
      // to the key ending in check.
      return PREFIX + name().toLowerCase(Locale.ENGLISH);
    }

    @Override
    public int getNumArgs() {
      return numArgs;
    }
  }

  public static final Long MIN_FDS = 32768L;

  protected HBaseRegionServerRLimitFdsValidator() {
    super(HbaseParams.HBASE_REGIONSERVER_RLIMIT_FDS, true,
        "regionserver_fd_limit_validator");
  }

  @Override
  protected Collection<Validation> performValidation(ServiceHandlerRegistry shr,
      ValidationContext context, Release serviceVersion, Map<String, String> configsMap,
      Long paramValue) throws ParamParseException {
    // The role type comes from the role, or failing that from its role config group; with neither,
    // checkNotNull throws NullPointerException.
    String roleType = null;
    if (context.getRole() != null) {
      roleType = context.getRole().getRoleType();
    } else if (null != context.getRoleConfigGroup()) {
      roleType = context.getRoleConfigGroup().getRoleType();
    }

    Preconditions.checkNotNull(roleType,
        "HBaseRegionServerRLimitFdsValidator should only validate roles");

    // Services older than CDH4_2_0 get no validation.
    if (!serviceVersion.atLeast(CdhReleases.CDH4_2_0)) {
      return Collections.emptyList();
    }

    Collection<Validation> validations = Lists.newArrayList();
    // Returns nothing unless the service's config spec has the short-circuit read parameter and it
    // is set to true.
    if (!shr.get(context.getService()).getConfigSpec().containsParam(
        HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT)) {
      return validations;
    }
    if (!HbaseParams.HBASE_DFS_CLIENT_READ_SHORTCIRCUIT.extractFromStringMap(configsMap,
        serviceVersion)) {
      return validations;
    }

    Preconditions.checkNotNull(paramValue, "HBase region server RLimit FDS param can't be null");
    // Example: 65536 yields a check, while 4096 yields a warning naming 4096 and 32768; exactly
    // 32768 passes.
    if (paramValue >= MIN_FDS) {
      validations.add(Validation.check(context,
          MessageWithArgs.of(I18nKeys.CHECK, paramValue.toString())));
    } else {
      validations.add(Validation.warning(context, MessageWithArgs.of(
          I18nKeys.CONCERNING, paramValue.toString(), MIN_FDS.toString())));
    }
    return validations;
  }
}
