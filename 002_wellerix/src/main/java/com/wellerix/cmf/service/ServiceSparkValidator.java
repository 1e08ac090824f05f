package com.wellerix.cmf.service;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ServiceTypeParamSpec;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.Humanize;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * A validator to ensure that if spark_on_yarn is selected, then every host
 * with an instance of the given role also has a role of spark_on_yarn.
 */
public class ServiceSparkValidator extends AbstractValidator {
  private static final Joiner JOINER = Joiner.on(", ");
  private final ServiceTypeParamSpec sparkOnYarn;
  private final Enum<?> roleType;

  /**
   * @param sparkOnYarn Spark on Yarn param spec
   * @param roleType The RoleType that colocation with Spark on YARN Gateways is required
   */
  public ServiceSparkValidator(ServiceTypeParamSpec sparkOnYarn,
                               Enum<?> roleType) {
    super(false, "spark_on_yarn_colocation_validator");
    this.sparkOnYarn = sparkOnYarn;
    this.roleType = roleType;
  }

  @VisibleForTesting
  public static final I18nKey ERROR_KEY = new I18nKey() {
    @Override
    public String getKey() {
      return "message.serviceSparkValidator.requiresColocation";
    }

    @Override
    public int getNumArgs() {
      return 2;
    }
  };

  /**
   * Returns no validations when Spark on YARN is not configured or cannot be resolved, and
   * otherwise one error listing every host that runs roleType without also hosting a role of the
   * Spark service.
   */
  @Override
  public Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context) {
    DbService service = checkNotNull(context.getService());

    DbService spark = null;
    try {
      // This may fail because 1) spark is not selected in the dependency
      // resolver or 2) spark is not actually installed on the cluster. If we
      // get an exception, just move on.
      spark = sparkOnYarn.extractFromStringMap(service.getServiceConfigsMap(),
              shr.get(service).getVersion());
    } catch (ParamParseException ignored) {
    } catch (DaemonRoleHandler.ProcessSupplierException ignored) {
    }

    // If spark_on_yarn is not selected in the dependency resolver, bail out
    // because this requirement doesn't make sense.
    if (null == spark) {
      return Collections.emptyList();
    }

    Set<DbRole> serviceRoles = service.getRolesWithType(roleType.name());
    Set<DbRole> sparkRoles = spark.getRoles();

    // Compares hosts, not roles: a host passes if it has any Spark role, and a host listed more
    // than once among service roles is reported only once.
    Set<DbHost> serviceRolesWithoutSparkGateways =
        Sets.difference(rolesToHosts(serviceRoles), rolesToHosts(sparkRoles));

    if (serviceRolesWithoutSparkGateways.isEmpty()) {
      return Collections.emptyList();
    } else {
      // The message takes two arguments, matching ERROR_KEY: the humanized role type and the
      // comma-separated host list.
      return ImmutableList.of(
        Validation.error(context,
          MessageWithArgs.of(ERROR_KEY, Humanize.humanizeRoleType(roleType.name()),
                  formatHosts(serviceRolesWithoutSparkGateways))));
    }
  }

  private static Set<DbHost> rolesToHosts(Set<DbRole> roles) {
    Set<DbHost> ret = Sets.newHashSetWithExpectedSize(roles.size());

    for (DbRole role : roles) {
      ret.add(role.getHost());
    }

    return ret;
  }

  private static String formatHosts(Set<DbHost> hosts) {
    // Hosts are sorted before joining so the error text is stable across runs despite coming from
    // a hash set.
    List<DbHost> sortedHosts = Humanize.sortHosts(hosts);
    List<String> names = Lists.newArrayListWithExpectedSize(sortedHosts.size());

    for (DbHost host : sortedHosts) {
      names.add(host.getName());
    }

    return JOINER.join(names);
  }
}
