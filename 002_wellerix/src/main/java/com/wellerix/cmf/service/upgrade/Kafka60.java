/*
 * Moves Kafka broker log retention from log.retention.hours to log.retention.ms when upgrading to
 * CDH 6.0.0. convertConfigs builds one ConversionHelper, which looks up the hours and millis param
 * specs of the service's current broker role and the millis default at 6.0.0. It then goes over
 * every KAFKA_BROKER role config group and then every broker role. For each one it writes the
 * converted millis value when getConvertedHoursValue returns one, and it deletes any hours value
 * whenever the hours param exists.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.ConfigValueProvider;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigSpec;
import com.wellerix.cmf.service.config.NumericParamSpec;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpecId;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import java.util.concurrent.TimeUnit;

class Kafka60 extends AbstractUpgradeHandler {
  /**
   * The version this handler is registered for, and also the version whose millis default is
   * treated as "not set".
   */
  private static final Release REG_VER = CdhReleases.CDH6_0_0;

  @VisibleForTesting
  static final ParamSpecId<NumericParamSpec> ID_LOG_RETENTION_HOURS =
      ParamSpecId.of("log.retention.hours");
  @VisibleForTesting
  static final ParamSpecId<NumericParamSpec> ID_LOG_RETENTION_MS =
      ParamSpecId.of("log.retention.ms");
  private final ServiceDataProvider sdp;

  Kafka60(ServiceDataProvider sdp) {
    super("KAFKA");
    this.sdp = sdp;
  }

  @Override
  public Release getRegisteredVersion() {
    return REG_VER;
  }

  @Override
  public void convertConfigs(CmfEntityManager em, DbService service) {
    // Convert log.retention.hours into log.retention.ms where the millis value is
    // unset or at the CDH 6 default, then unset the hours params.
    ConversionHelper helper = new ConversionHelper(service);
    try {
      // Groups and roles take the same steps; setConfig and deleteConfigIfFound receive the group
      // or the role as the target, with the other left null.
      for (DbRoleConfigGroup rcg : service.getRoleConfigGroups(
          "KAFKA_BROKER")) {
        Long convertedValue = helper.getConvertedHoursValue(rcg);
        if (convertedValue != null) {
          sdp.getOperationsManager().setConfig(em, helper.millisParamSpec, convertedValue,
              service, null, rcg, null, null);
        }
        // The hours value is removed even when no millis value was written, for example when
        // millis already held its own value.
        if (helper.hoursParamSpec != null) {
          sdp.getOperationsManager().deleteConfigIfFound(em, helper.hoursParamSpec, service, null,
              rcg, null, null);
        }
      }
      for (DbRole role : service.getRolesWithType("KAFKA_BROKER")) {
        Long convertedValue = helper.getConvertedHoursValue(role);
        if (convertedValue != null) {
          sdp.getOperationsManager().setConfig(em, helper.millisParamSpec, convertedValue, service,
              role, null, null, null);
        }
        if (helper.hoursParamSpec != null) {
          sdp.getOperationsManager().deleteConfigIfFound(em, helper.hoursParamSpec, service, role, null,
              null, null);
        }
      }
    } catch (ParamParseException e) {
      // Throwables.propagate rethrows the parse failure unchecked, which stops the conversion of
      // any remaining groups and roles.
      Throwables.propagate(e);
    }
  }

  class ConversionHelper {
    /**
     * Both getters below return null when their spec is null, and callers treat that as "no
     * value".
     */
    final NumericParamSpec hoursParamSpec;
    final NumericParamSpec millisParamSpec;
    final Long millisCdh6Default;

    ConversionHelper(DbService serviceOwningTheParams) {
      // Params of the service's current version.
      ServiceHandlerRegistry shr = sdp.getServiceHandlerRegistry();
      RoleHandler rh = shr.getRoleHandler(serviceOwningTheParams,
          "KAFKA_BROKER");
      ConfigSpec configSpec = rh.getConfigSpec();
      hoursParamSpec = configSpec.getParam(ID_LOG_RETENTION_HOURS);
      millisParamSpec = configSpec.getParam(ID_LOG_RETENTION_MS);

      // The millis default is taken from the 6.0.0 broker spec, not from the service's current
      // version.
      ServiceHandler sh6 = shr.get(getServiceType(), getRegisteredVersion());
      RoleHandler rh6 = sh6.getRoleHandler("KAFKA_BROKER");
      NumericParamSpec millisParamSpecCdh6 =
          rh6.getConfigSpec().getParam(ID_LOG_RETENTION_MS);
      millisCdh6Default = millisParamSpecCdh6.getDefaultValue(getRegisteredVersion());
    }

    Long getOriginHoursValue(ConfigValueProvider provider)
        throws ParamParseException {
      return hoursParamSpec == null ? null : hoursParamSpec.extract(provider);
    }

    Long getOriginMillisValue(ConfigValueProvider provider)
        throws ParamParseException {
      return millisParamSpec == null ? null : millisParamSpec.extract(provider);
    }

    /**
     * A millis value equal to the 6.0.0 default counts as unset, so the hours value may overwrite
     * it.
     */
    boolean millisWasNotSet(ConfigValueProvider provider)
        throws ParamParseException {
      Long millisCurrentValue = getOriginMillisValue(provider);
      return (millisCurrentValue == null ||
          millisCurrentValue.equals(millisCdh6Default));
    }

    /**
     * Returns hours converted to millis, or null when hours is unset or millis holds its own
     * value. Example: 24 hours becomes 86,400,000 ms, which is returned unless it equals the 6.0.0
     * default, since writing the default would change nothing.
     */
    Long getConvertedHoursValue(ConfigValueProvider provider)
        throws ParamParseException {
      Long hoursCurrentValue = getOriginHoursValue(provider);
      if (hoursCurrentValue == null || !millisWasNotSet(provider)) {
        return null;
      }
      long newMillis = TimeUnit.HOURS.toMillis(hoursCurrentValue);
      // The comparison unboxes millisCdh6Default to a long.
      return newMillis != millisCdh6Default ? newMillis : null;
    }
  }
}
