/*
 * Defines the fixed set of configuration filters a user can choose from. Each constant carries an
 * i18n message key and decides which parameter properties, and which of their values, it keeps.
 * filterMatchesProperty judges a whole property and filterMatchesValue judges a single value.
 * Constants override only the checks they need and otherwise fall back to the defaults near the
 * end, which accept everything and report a pre-creation filter. Most constants decide from the
 * ParamSpec's class, identity, template name, display group or unit alone. One constant rewrites
 * the property's value list and reports itself as post-creation, and sortedValues orders any
 * chosen subset by its translated label.
 */
package com.wellerix.server.web.cmf.config;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.ResourceManagementParams;
import com.wellerix.cmf.service.config.LogEventWhitelistParamSpec;
import com.wellerix.cmf.service.config.MemoryParamSpec;
import com.wellerix.cmf.service.config.MetricFilterParamSpec;
import com.wellerix.cmf.service.config.NotificationSuppressionParamSpec;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecLabel;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.config.PathParamSpec;
import com.wellerix.cmf.service.config.PortNumberParamSpec;
import com.wellerix.cmf.service.config.ProxyUserParamSpecs;
import com.wellerix.cmf.service.config.ServiceConnectorParamSpec;
import com.wellerix.cmf.service.config.ServiceParamSpec;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.cmf.service.mgmt.MgmtParams;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.service.yarn.YarnParams;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * An enumerated list of Configuration operations that we enable users for filtering.
 */
public enum CommonConfigOperation implements ConfigFilterStrategy {
  /**
   * Overrides nothing, so the defaults near the end of the enum make it accept every property and
   * every value.
   */
  ALL("label.configuration"),
  ALL_METRIC_FILTERS("label.configuration.allMetricFilters") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return paramSpecProperty.getParamSpec() instanceof MetricFilterParamSpec;
    }
  },
  /**
   * Keeps every property except notification suppression specs; on properties,
   * ALL_SUPPRESSED_NOTIFICATIONS below is its exact complement.
   */
  ALL_WITHOUT_SUPPRESSION("label.configuration.allWithoutSuppression") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> paramSpec = paramSpecProperty.getParamSpec();
      return !(paramSpec instanceof NotificationSuppressionParamSpec);
    }
  },
  ALL_STACKS_COLLECTION("label.configuration.allStacksCollection") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> paramSpec = paramSpecProperty.getParamSpec();
      String templateName = paramSpec.getTemplateName();
      // Prefix match on the template name, so any spec whose template begins with this text
      // qualifies unless it is a notification suppression spec.
      return templateName.startsWith("stacks_collection")
        && !(paramSpec instanceof NotificationSuppressionParamSpec);
    }
  },
  ALL_SAFETY_VALVES("label.configuration.allAdvancedConfigurationSnippets") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return paramSpecProperty.getParamSpec().isSafetyValve();
    }
  },
  ALL_DATABASES("label.configuration.allDatabaseValues") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      String groupKey = paramSpecProperty.getParamSpec().getDisplayGroupKey();
      // The constant key is on the left of equals, so a spec with no display group key simply
      // fails to match.
      return "config.common.database.display_group".equals(groupKey);
    }
  },
  ALL_DISK_SPACE_THRESHOLDS("label.configuration.allDiskSpaceThresholds") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamUnits valueUnit = paramSpecProperty.getParamSpec().getUnit();
      // Both tests must hold: the property is shown as a dual-threshold control and its unit is
      // one of the four byte-size units. For example, a dual threshold measured in percent, or one
      // with no unit, is rejected.
      return paramSpecProperty.getType() == ParamSpecControlType.DUAL_THRESHOLD
        && valueUnit != null
        && (valueUnit == ParamUnits.BYTES
            || valueUnit == ParamUnits.GIGABYTES
            || valueUnit == ParamUnits.KILOBYTES
            || valueUnit == ParamUnits.MEGABYTES);
    }
  },
  ALL_SERVICE_DEPENDENCIES("label.configuration.allServiceDependencies") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> spec = paramSpecProperty.getParamSpec();
      return spec instanceof ServiceParamSpec || spec instanceof ServiceConnectorParamSpec;
    }
  },
  ALL_LOG_DIRECTORIES("label.configuration.allLogDirectories") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // The instanceof check runs first so the cast below cannot fail; specs of any other class
      // return false.
      if (paramSpecProperty.getParamSpec() instanceof PathParamSpec) {
        PathParamSpec pathParamSpec = (PathParamSpec)paramSpecProperty.getParamSpec();
        return pathParamSpec.getPathType() == PathParamSpec.PathType.LOG_DIR;
      }
      return false;
    }
  },
  ALL_LOCAL_DATA_DIRS_AND_FILES("label.configuration.allLocalDataDirsAndFiles") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      if (paramSpecProperty.getParamSpec() instanceof PathParamSpec) {
        PathParamSpec pathParamSpec = (PathParamSpec)paramSpecProperty.getParamSpec();
        // Accepts both local data directories and local data files; log directories are handled by
        // ALL_LOG_DIRECTORIES instead.
        return (pathParamSpec.getPathType() == PathParamSpec.PathType.LOCAL_DATA_DIR
          || pathParamSpec.getPathType() == PathParamSpec.PathType.LOCAL_DATA_FILE);
      }
      return false;
    }
  },
  YARN_ACL_SETTINGS("label.rman.accessControlSettings") {
    // Built once when this constant is created; matching relies on ParamSpec equality with these
    // two entries.
    private final Set<? extends ParamSpec<?>> CANDIDATES =
      ImmutableSet.of(YarnParams.YARN_ACL_ENABLED,
          YarnParams.YARN_ADMIN_ACL);
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> paramSpec = paramSpecProperty.getParamSpec();
      return CANDIDATES.contains(paramSpec);
    }
  },
  YARN_UTILIZATION_REPORT_SETTINGS("label.utilizationReport") {
    private final Set<? extends ParamSpec<?>> CANDIDATES =
      ImmutableSet.of(MonitoringParams.CM_ENABLE_CONTAINER_USAGE_METRICS_COLLECTION,
                      MonitoringParams.CM_CONTAINER_USAGE_JOB_USER,
                      MonitoringParams.CM_CONTAINER_USAGE_JOB_POOL,
                      MonitoringParams.CM_CONTAINER_USAGE_INPUT_DIR,
                      MonitoringParams.CM_CONTAINER_USAGE_OUTPUT_DIR);

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> paramSpec = paramSpecProperty.getParamSpec();
      return CANDIDATES.contains(paramSpec);
    }
  },
  ALL_NON_DEFAULT_VALUES("label.configuration.allNonDefaultValues") {
    @Override
    public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
      // Only the value check is overridden, so every property passes, and each of its values
      // passes only when isUserDefined is true.
      return paramSpecValue.isUserDefined();
    }
  },
  ALL_NON_UNIFORM_VALUES("label.configuration.allNonUniformValues") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // A property with exactly one value cannot disagree with itself, so it is rejected without
      // touching its value list.
      if (paramSpecProperty.getParamSpecValues().size() == 1) {
        return false;
      }

      // Groups the values by a scope key: the service type for SERVICE scope, service type joined
      // directly with role type for ROLE and ROLE_CONFIG_GROUP, and the scope name otherwise.
      // Multimaps.index builds an immutable copy of the values, which is why it must run before
      // the list is cleared below.
      Multimap<String, ParamSpecValue> valuesByDetailedScope =
      Multimaps.index(paramSpecProperty.getParamSpecValues(), new Function<ParamSpecValue, String>() {
        @Override
        public String apply(ParamSpecValue value) {
          if (value.getScope() == ParamSpecScope.SERVICE) {
            return value.getServiceType();
          }
          if (value.getScope() == ParamSpecScope.ROLE
              || value.getScope() == ParamSpecScope.ROLE_CONFIG_GROUP) {
            return value.getServiceType() + value.getRoleType();
          }
          return value.getScope().toString();
        }
      });

      // From here on the method mutates the property: the value list is emptied and then refilled
      // only with the groups whose values disagree, so afterwards the property holds just its
      // non-uniform values.
      paramSpecProperty.getParamSpecValues().clear();
      for (Collection<ParamSpecValue> valueGroup : valuesByDetailedScope.asMap().values()) {
        Iterator<ParamSpecValue> valueIterator = valueGroup.iterator();
        // Every group produced by the index holds at least one value, so this first next() cannot
        // fail; each later value in the group is compared with this first one.
        String lastValue = valueIterator.next().getCurrentValue();
        while (valueIterator.hasNext()) {
          // Objects.equal treats two nulls as equal. Example: a SERVICE group for service type S
          // holding 'a', 'a', 'b' differs at the third value, so all three are kept; a ROLE group
          // keyed SR holding 'x', 'x' is dropped.
          if (!Objects.equal(lastValue, valueIterator.next().getCurrentValue())) {
            paramSpecProperty.getParamSpecValues().addAll(valueGroup);
            break;
          }
        }
      }

      // True when at least one group was kept. An empty value list also reaches this line, because
      // its size is 0 rather than 1, and returns false.
      return !paramSpecProperty.getParamSpecValues().isEmpty();
    }

    @Override
    public boolean isPostCreationFilter() {
      // The only constant that reports true, since its decision needs the property's assembled
      // values rather than the spec alone.
      return true;
    }
  },
  ALL_PORT_CONFIGURATIONS("label.configuration.allPortConfigurations") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return paramSpecProperty.getParamSpec() instanceof PortNumberParamSpec;
    }
  },
  ALL_NAVIGATOR("label.configuration.allNavigatorValues") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // NAVIGATOR is on the left of equals, so a spec with no context does not match.
      return ParamSpec.ParamContext.NAVIGATOR.equals(paramSpecProperty.getParamSpec().getContext());
    }
  },
  ALL_PARCEL_SETTINGS("label.configuration.allParcelSettings") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // Compares translated text: the display group label is looked up through I18n on every call
      // and matched against the property's own display group string.
      String parcelDisplayGroup = I18n.t("config.scm.parcel.display_group");
      if (parcelDisplayGroup.equals(paramSpecProperty.getDisplayGroup())) {
        // The remote repository URLs spec shares the parcel display group but is excluded here; it
        // is matched by ALL_REPOSITORY_SETTINGS instead.
        if (ScmParams.PARCEL_REMOTE_REPO_URLS.equals(paramSpecProperty.getParamSpec())) {
          return false;
        }
        return true;
      } else {
        return false;
      }
    }
  },
  ALL_REPOSITORY_SETTINGS("label.configuration.allRepositorySettings") {
    // Overlaps with ALL_PROXY_SETTINGS: the five proxy specs appear in both lists, so such a
    // property matches either filter.
    private final List<ParamSpec<?>> WHITE_LIST =
        ImmutableList.<ParamSpec<?>>of(
            ScmParams.PARCEL_REMOTE_REPO_URLS, ScmParams.REPO_ENABLE_AUTO_AUTH,
            ScmParams.REPO_OVERRIDE_GLOBAL_USERNAME, ScmParams.REPO_OVERRIDE_GLOBAL_PASSWORD,
            ScmParams.PROXY_SERVER, ScmParams.PROXY_PORT, ScmParams.PROXY_USER,
            ScmParams.PROXY_PASSWORD, ScmParams.PROXY_PROTOCOL);

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return WHITE_LIST.contains(paramSpecProperty.getParamSpec());
    }
  },
  ALL_PROXY_SETTINGS("label.configuration.allProxySettings") {
    private final ImmutableList<ParamSpec<?>> WHITE_LIST = ImmutableList.<ParamSpec<?>>of(
        ScmParams.PROXY_SERVER,
        ScmParams.PROXY_PORT,
        ScmParams.PROXY_USER,
        ScmParams.PROXY_PASSWORD,
        ScmParams.PROXY_PROTOCOL
    );

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return WHITE_LIST.contains(paramSpecProperty.getParamSpec());
    }
  },
  ALL_SUPPRESSED_NOTIFICATIONS("label.configuration.allSuppressedNotifications") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return paramSpecProperty.getParamSpec() instanceof NotificationSuppressionParamSpec;
    }

    @Override
    public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
      // Suppression properties pass the property check above, but only the values that
      // isSuppressed reports as suppressing are kept.
      return NotificationSuppressionParamSpec.isSuppressed(paramSpecValue.getCurrentValue());
    }
  },
  ALL_MAILSERVER("label.configuration.allMailServer") {
    // The alert publisher's mail specs, matched by equality; ALERT_MAIL_FORMAT is listed twice,
    // and ImmutableSet.of keeps a single copy.
    private final ImmutableSet<ParamSpec<?>> WHITE_LIST = ImmutableSet.<ParamSpec<?>>of(
        MgmtParams.AlertPublisherParams.ALERT_MAIL_FORMAT.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PROTOCOL.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_HOSTNAME.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PORT.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_USERNAME.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_PASSWORD.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAILSERVER_RECIPIENTS.getParamSpec(),
        MgmtParams.AlertPublisherParams.ALERT_MAIL_FORMAT.getParamSpec());

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      return WHITE_LIST.contains(ps);
    }
  },
  ALL_ALERT_SNMP("label.configuration.allAlertSnmp") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      // Matches by feature rather than by a fixed list, so any spec tagged with the SNMP feature
      // qualifies.
      return ProductState.Feature.SNMP.equals(ps.getFeature());
    }
  },
  ALL_ALERT_SCRIPT("label.configuration.allAlertCustomScript") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      return MgmtParams.AlertPublisherParams.ALERT_SCRIPT_PATH.getParamSpec().equals(ps);
    }
  },
  ALL_CONFIG_ALERTS("label.configuration.allConfigAlerts") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      // Matches on template name rather than spec identity, so every spec that shares the template
      // name of CONFIG_ALERTS_ENABLED qualifies, whatever its scope.
      return MonitoringParams.CONFIG_ALERTS_ENABLED.getTemplateName().equals(ps.getTemplateName());
    }
  },
  ALL_HEALTH_ALERTS("label.configuration.allHealthAlerts") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      // Combines two rules: any spec whose template name is enable_alerts, plus two event server
      // specs matched by equality.
      return "enable_alerts".equals(ps.getTemplateName())
          || ps.equals(MgmtParams.EVENTSERVER_ALERT_THRESHOLD_FOR_HEALTH_EVENTS)
          || ps.equals(MgmtParams.EVENTSERVER_ALERT_ON_TRANSITION_OUT_OF_ALERTING_HEALTH_ENABLED);
    }
  },
  ALL_LOG_ALERTS("label.configuration.allLogAlerts") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      return "catch_events".equals(ps.getTemplateName());
    }
  },
  ALL_LOG_ALERT_RULES("label.configuration.allLogAlertRules") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      ParamSpec<?> ps = paramSpecProperty.getParamSpec();
      return ps instanceof LogEventWhitelistParamSpec;
    }
  },
  ALL_IMPALA_ADMISSION_CONTROL_SETTINGS("label.configuration.allImpalaAdmissionControlSettings") {
    private final ImmutableList<ParamSpec<?>> WHITE_LIST = ImmutableList.<ParamSpec<?>>of(
        ImpalaParams.ADMISSION_CONTROL_ENABLED,
        ImpalaParams.DYNAMIC_RESOURCE_POOLS_ENABLED
    );

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return WHITE_LIST.contains(paramSpecProperty.getParamSpec());
    }
  },
  ALL_TLS_SETTINGS("label.configuration.allAutoTLS") {
    // Taken from ParamSpecLabel once, when this constant is created, and then tested with contains
    // on each call.
    private final Set<ParamSpec<?>> WHITE_LIST = ParamSpecLabel.getParamSpecs(ParamSpecLabel.TLS_AUTO);

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return WHITE_LIST.contains(paramSpecProperty.getParamSpec());
    }
  },
  ALL_PROXY_USERS_AND_GROUPS("label.configuration.allProxyUsersAndGroups") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      String displayGroupKey = paramSpecProperty.getParamSpec().getDisplayGroupKey();
      return ProxyUserParamSpecs.PROXY_DISPLAY_GROUP.equals(displayGroupKey);
    }
  },
  ALL_CPU_SETTINGS("label.configuration.allCPUSettings") {
    // Matched by template name, so any spec in any service or role that is built from one of these
    // templates qualifies.
    Set<String> acceptedTemplateNames = ImmutableSet.<String> of(
        ResourceManagementParams.CPU_SHARES.getTemplateName(),
        YarnParams.NM_CONTAINER_VCORES.getTemplateName(),
        YarnParams.NM_ENABLE_STRICT_CPU_USAGE.getTemplateName(),
        YarnParams.NM_PHYSICAL_CPU_LIMIT.getTemplateName(),
        YarnParams.RM_SCHEDULER_VCORES_MIN.getTemplateName(),
        YarnParams.RM_SCHEDULER_VCORES_MAX.getTemplateName(),
        YarnParams.RM_SCHEDULER_VCORES_INC.getTemplateName()
    );

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return acceptedTemplateNames.contains(paramSpecProperty.getParamSpec().getTemplateName());
    }
  },
  ALL_IO_SETTINGS("label.configuration.allIOSettings") {
    Set<String> acceptedTemplateNames = ImmutableSet.<String> of(
        ResourceManagementParams.IO_WEIGHT.getTemplateName()
    );

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return acceptedTemplateNames.contains(paramSpecProperty.getParamSpec().getTemplateName());
    }
  },
  ALL_MEMORY_SETTINGS("label.configuration.allMemorySettings") {
    Set<String> acceptedTemplateNames = ImmutableSet.<String> of(
        ResourceManagementParams.MEMORY_HARD_LIMIT.getTemplateName(),
        ResourceManagementParams.MEMORY_SOFT_LIMIT.getTemplateName(),
        YarnParams.NM_CONTAINER_MEMORY.getTemplateName(),
        YarnParams.RM_SCHEDULER_MEMORY_MIN.getTemplateName(),
        YarnParams.RM_SCHEDULER_MEMORY_MAX.getTemplateName(),
        YarnParams.RM_SCHEDULER_MEMORY_INC.getTemplateName()
    );

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      // Any MemoryParamSpec passes; the listed template names add further specs that are not of
      // that class.
      return paramSpecProperty.getParamSpec() instanceof MemoryParamSpec
             || acceptedTemplateNames.contains(paramSpecProperty.getParamSpec().getTemplateName());
    }
  },
  ALL_UPGRADE_DOMAINS("label.configuration.allUpgradeDomains") {
    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return HostParams.UPGRADE_DOMAIN.equals(paramSpecProperty.getParamSpec());
    }
  },
  ALL_JAVA_HOME_SETTINGS("label.configuration.allJavaHomes") {
    // Resolved once per constant. Matching by template name means any spec built from the
    // JAVA_HOME template qualifies, not only HostParams.JAVA_HOME itself.
    private final String JAVA_HOME_TEMPLATE_NAME = HostParams.JAVA_HOME.getTemplateName();

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return JAVA_HOME_TEMPLATE_NAME.equals(paramSpecProperty.getParamSpec().getTemplateName());
    }
  };

  /**
   * The key used to lookup the i18n message for this operation.
   */
  private String i18nIdentifier;

  /**
   * Construct an operation with a specific i18n identifier.
   */
  private CommonConfigOperation(String i18nIdentifier) {
    this.i18nIdentifier = i18nIdentifier;
  }

  /**
   * @return the i18n name for this enum.
   */
  public String getI18nName() {
    // The translation is looked up on every call, so display and sorting use whatever message text
    // is current at call time.
    return I18n.t(this.i18nIdentifier);
  }

  /**
   * Default value check for constants that don't override it: every value passes.
   */
  @Override
  public boolean filterMatchesValue(ParamSpecValue paramSpecValue) {
    return true;
  }

  /**
   * Default property check: every property passes, which ALL and ALL_NON_DEFAULT_VALUES rely on.
   */
  @Override
  public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
    return true;
  }

  @Override
  public boolean isPostCreationFilter() {
    // Default: these filters decide from the spec alone; only ALL_NON_UNIFORM_VALUES overrides
    // this.
    return false;
  }

  private static Comparator<CommonConfigOperation> OP_COMPARATOR = new Comparator<CommonConfigOperation>() {
    @Override
    public int compare(CommonConfigOperation o1, CommonConfigOperation o2) {
      // Orders by translated label rather than declaration order, so the order follows the message
      // text; String.compareTo is case-sensitive.
      return o1.getI18nName().compareTo(o2.getI18nName());
    }
  };

  /**
   * @return the passed in list of operations, sorted by i18n descriptions.
   */
  public static List<CommonConfigOperation> sortedValues(List<CommonConfigOperation> values) {
    // Copies the input first, so the caller's list is left unchanged; Collections.sort is stable,
    // so operations with equal labels keep their input order.
    List<CommonConfigOperation> res = Lists.newArrayList(values);
    Collections.sort(res, OP_COMPARATOR);
    return res;
  }
}
