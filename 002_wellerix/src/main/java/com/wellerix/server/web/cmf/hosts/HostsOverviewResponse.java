package com.wellerix.server.web.cmf.hosts;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.server.web.cmf.config.BaseConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.config.ConfigFilterStrategy;
import com.wellerix.server.web.cmf.config.GenericConfigResponse;
import com.wellerix.server.web.cmf.config.ParamSpecProperty;
import com.wellerix.server.web.cmf.config.ParamSpecValue;
import com.wellerix.server.web.cmf.config.components.GenericConfigHelper;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.I18nHelper;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Response data for the hosts overview page.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class HostsOverviewResponse {
  protected static final Logger LOG =
      LoggerFactory.getLogger(HostsOverviewResponse.class);

  /**
   * Filter to remove all config params besides those related to heartbeat.
   * Template names come from {@link ScmParams}.
   */
  private static final ConfigFilterStrategy HEARTBEAT_CONFIG_FILTER = new BaseConfigFilterStrategy() {
    private final Set<String> heartbeatTemplateNames =
        ImmutableSet.of(
            ScmParams.MISSED_HB_CONCERNING.getTemplateName(),
            ScmParams.MISSED_HB_BAD.getTemplateName(),
            ScmParams.HEARTBEAT_INTERVAL.getTemplateName());

    @Override
    public boolean filterMatchesProperty(ParamSpecProperty paramSpecProperty) {
      return heartbeatTemplateNames.contains(paramSpecProperty.getTemplateName());
    }
  };

  /**
   * Default bad threshold in milliseconds: heartbeat interval in seconds times missed-heartbeat
   * count times 1000. This is used only when the configured values are unusable.
   */
  private static final long DEFAULT_BAD_HEARTBEAT_MS = ScmParams.HEARTBEAT_INTERVAL
      .getDefaultValueNoVersion() * ScmParams.MISSED_HB_BAD.getDefaultValueNoVersion() * 1000;

  private static final long DEFAULT_CONCERNING_HEARTBEAT_MS = ScmParams.HEARTBEAT_INTERVAL
      .getDefaultValueNoVersion() * ScmParams.MISSED_HB_CONCERNING.getDefaultValueNoVersion() * 1000;

  @JsonProperty
  private List<HostDetails> hosts = Lists.newArrayList();

  @JsonProperty
  private NavigableSet<String> availableClusters;

  @JsonProperty
  private NavigableSet<String> availableRacks;

  @JsonProperty
  private NavigableSet<Long> availableCores;

  /**
   * Map of role identifiers available to the map of host identifiers
   * that have each role.
   */
  @JsonProperty
  private Map<String, NavigableSet<Long>> roleFilters;

  /**
   * Map from status to health test name to host identifiers.
   */
  @JsonProperty
  private SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> healthTestFilters;

  /**
   * Map from status to health test name to host identifiers, for tests that
   * are suppressed.
   */
  @JsonProperty
  private SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> suppressedHealthTestFilters;

  /**
   * Map of service type to its display name.
   */
  @JsonProperty
  private Map<String, String> serviceDisplayNames =
      Maps.newLinkedHashMap();

  /**
   * Map of health test identifier to its display name.
   */
  @JsonProperty
  private Map<String, String> healthTestDisplayNames =
      Maps.newLinkedHashMap();

  /**
   * Map of values to localized display names
   */
  @JsonProperty
  private Map<String, String> humanizedValues;

  /**
   * Builds an object representing the data shown on the hosts overview page.
   *
   * @param cmfEm the {@link CmfEntityManager}
   * @param hostsMap the hosts to display to the user
   * @param genericConfigHelper generic config helper
   */
  public HostsOverviewResponse(CmfEntityManager cmfEm,
      Map<DbHost, HostStatus> hostsMap, GenericConfigHelper genericConfigHelper) {
    this.roleFilters = Maps.newLinkedHashMap();
    // Sorted worst to best, so the page lists the most severe statuses first.
    this.healthTestFilters = Maps.newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    this.suppressedHealthTestFilters = Maps.newTreeMap(DisplayStatus.WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR);
    this.availableClusters = Sets.newTreeSet();
    this.availableRacks = Sets.newTreeSet();
    this.availableCores = Sets.newTreeSet();
    this.humanizedValues = Maps.newHashMap();

    GenericConfigResponse configForSettings =
        genericConfigHelper.getConfigForSettings(cmfEm, HEARTBEAT_CONFIG_FILTER);

    Map<String, String> upgradeDomains = getUpgradeDomainsByHost(
        cmfEm, genericConfigHelper, hostsMap.keySet());

    // -1 marks a setting that was not found or did not parse. The sanity check below treats it as
    // invalid.
    long heartbeatInterval = -1L;
    long concerningHeartbeatCount = -1L;
    long badHeartbeatCount = -1L;
    for (ParamSpecProperty property :
        configForSettings.getParamSpecProperties()) {
      // Only the first value of each property is read. The filtered settings come from one global
      // config, so a single value is expected.
      String currentValue = property.getParamSpecValues().first()
          .getCurrentValue();
      try {
        if (ScmParams.HEARTBEAT_INTERVAL.getTemplateName().equals(
            property.getTemplateName())) {
          heartbeatInterval = ScmParams.HEARTBEAT_INTERVAL.parse(currentValue);
        } else if (ScmParams.MISSED_HB_BAD.getTemplateName().equals(
            property.getTemplateName())) {
          badHeartbeatCount = ScmParams.MISSED_HB_BAD.parse(currentValue);
        } else if (ScmParams.MISSED_HB_CONCERNING.getTemplateName().equals(
            property.getTemplateName())) {
          concerningHeartbeatCount = ScmParams.MISSED_HB_CONCERNING.parse(currentValue);
        }
      } catch (ParamParseException e) {
        // A parse failure is logged and the loop moves on. The -1 left in place later pushes both
        // thresholds back to the defaults.
        LOG.error("Failed parsing paramspec value: " + currentValue, e);
      }
    }

    // Settings are in seconds, so multiply by 1000 to get milliseconds. With an interval of 15 and
    // a count of 5, the threshold is 15 * 1000 * 5 = 75000 ms.
    long concerningHeartbeatMs = heartbeatInterval * 1000 * concerningHeartbeatCount;
    long badHeartbeatMs = heartbeatInterval * 1000 * badHeartbeatCount;
    // If any of the three settings was missing or failed to parse, it stays -1 and fails the
    // positive check, or bad may fall below concerning. In either case both thresholds fall
    // back to the defaults together, so the pair stays ordered with concerning <= bad.
    if (heartbeatInterval <= 0 || concerningHeartbeatCount <= 0 || badHeartbeatCount <= 0
        || concerningHeartbeatMs <= 0 || badHeartbeatMs < concerningHeartbeatMs) {
      concerningHeartbeatMs = DEFAULT_CONCERNING_HEARTBEAT_MS;
      badHeartbeatMs = DEFAULT_BAD_HEARTBEAT_MS;
    }

    Map<String, NavigableSet<Long>> hostsPerRole =
        Maps.newLinkedHashMap();
    for (DbHost host : hostsMap.keySet()) {
      // The map is keyed by host name. A host with no upgrade domain gets null.
      String upgradeDomain = upgradeDomains.get(host.getName());
      hosts.add(
          new HostDetails(host, hostsMap.get(host), concerningHeartbeatMs, badHeartbeatMs, upgradeDomain));

      // Record the service and role types on this host.
      for (DbRole role : host.getRoles()) {
        String serviceTypeName = role.getService().getServiceType();
        addHostForIdentifier(serviceTypeName, host.getId(), hostsPerRole);
        serviceDisplayNames.put(serviceTypeName,
            Humanize.humanizeServiceType(serviceTypeName));
        // The role key joins the service type with the humanized role name. Roles that humanize to
        // the same text under one service therefore share a single entry.
        String roleTypeName =
            serviceTypeName + "." + Humanize.humanizeRoleType(role.getRoleType());
        addHostForIdentifier(roleTypeName, host.getId(), hostsPerRole);
      }

      // Record all of the health tests for this host
      HostStatus hostStatus = hostsMap.get(host);
      // The summaries come back as a wildcard collection, so each element is cast to
      // HealthTestSummary.
      Iterator<?> iterator =
          hostStatus.getHealthCheckSummaries(MonitoringTypes.HOST_SUBJECT_TYPE).iterator();
      while (iterator.hasNext()) {
        HealthTestSummary healthTestSummary = (HealthTestSummary) iterator.next();
        HealthTestDescriptor healthTest = healthTestSummary.getTestDescriptor();
        String testName = healthTest.getUniqueName();
        DisplayStatus displayStatus =
            DisplayStatus.create(healthTestSummary.getTestSummary());
        // This key combines status and test name. Its display text is the test name followed by
        // the localized status.
        String testIdentifier = displayStatus + "." + testName;

        String testDisplayName = I18n.t(healthTest.getShortDescriptionKey());
        // Alarm tests are shown by the alarm name taken from the test name, not by the localized
        // short description.
        if (AlarmHelper.isAlarm(healthTest)) {
          testDisplayName =
              AlarmHelper.extractAlarmNameFromHealthTestName(testName);
        }
        // Suppressed tests go into a separate map, so they can be filtered apart from active ones.
        SortedMap<DisplayStatus, Map<String, NavigableSet<Long>>> healthTestFiltersToUse =
            healthTestSummary.isSuppressed() ? suppressedHealthTestFilters : healthTestFilters;

        Map<String, NavigableSet<Long>> testsForStatus =
            healthTestFiltersToUse.get(displayStatus);
        if (testsForStatus == null) {
          testsForStatus = Maps.newLinkedHashMap();
          healthTestFiltersToUse.put(displayStatus, testsForStatus);
        }
        // Hosts are keyed only by test name within a status. The same test at different statuses
        // lands in different inner maps.
        addHostForIdentifier(testName, host.getId(), testsForStatus);
        healthTestDisplayNames.put(testName, testDisplayName);
        healthTestDisplayNames.put(testIdentifier,
            testDisplayName + ": " + I18n.t(displayStatus.resourceId));
        healthTestDisplayNames.put(testName + ".description",
            I18n.t(healthTest.getDescriptionKey()));
      }

      // Add available cores to the set of core filters. If the number of
      // cores is null, add it as -1, which is shown as unknown.
      if (host.getNumCores() != null) {
        availableCores.add(host.getNumCores());
      } else {
        // -1 stands for an unknown core count. addHumanizedValues maps "-1" to the "unknown"
        // label.
        availableCores.add(-1L);
      }

      if (host.getCluster() != null) {
        availableClusters.add(host.getCluster().getDisplayName());
      } else {
        // Hosts without a cluster are grouped under one localized "no cluster" label.
        availableClusters.add(I18n.t("label.noCluster"));
      }

      // Hosts with no rack add nothing, so the rack filter lists only known racks.
      if (host.getRackId() != null) {
        availableRacks.add(host.getRackId());
      }
    }

    // Entries were collected in encounter order. Sorting the keys gives a stable alphabetical
    // order for the filter list, and a service type sorts just before its "service.role" entries.
    List<String> sortedRoleIdentifiers = Lists.newLinkedList(hostsPerRole.keySet());
    Collections.sort(sortedRoleIdentifiers);
    for (String identifier : sortedRoleIdentifiers) {
      roleFilters.put(identifier, hostsPerRole.get(identifier));
    }
    addHumanizedValues();
  }

  /**
   * Retrieve the per-host upgrade domains (as specified by
   * {@link CommonConfigOperation#ALL_UPGRADE_DOMAINS}) for the given hosts,
   * keyed by the context name of each config value.
   */
  public static Map<String, String> getUpgradeDomainsByHost(
      CmfEntityManager cmfEm, GenericConfigHelper genericConfigHelper, Collection<DbHost> hosts) {
    // SHOW_ALL together with the cascaded lookup returns a value for each host context. The result
    // is keyed by context name, and a later value overwrites an earlier one with the same context.
    GenericConfigResponse configForUpgradeDomains =
      genericConfigHelper.getConfigForAllHostsCascaded(cmfEm, hosts,
        CommonConfigOperation.ALL_UPGRADE_DOMAINS,
        GenericConfigHelper.OverridingOptions.SHOW_ALL);
    Map<String, String> result = Maps.newHashMap();
    for (ParamSpecProperty p : configForUpgradeDomains.getParamSpecProperties()) {
      for (ParamSpecValue v : p.getParamSpecValues()) {
        result.put(v.getContextName(), v.getCurrentValue());
      }
    }
    return result;
  }

  private void addHumanizedValues() {
    for (CDHVersion cdhVersion : EnumSet.allOf(CDHVersion.class)) {
      humanizedValues.put(
          cdhVersion.toString(),
          I18nHelper.t(cdhVersion));
    }

    for (DisplayStatus displayStatus : EnumSet.allOf(DisplayStatus.class)) {
      humanizedValues.put(
          displayStatus.toString(),
          I18n.t(displayStatus.resourceId));
    }

    for (CommissionState commissionState : EnumSet.allOf(CommissionState.class)) {
      humanizedValues.put(
          commissionState.toString(),
          I18nHelper.t(commissionState));
    }

    // Common values
    humanizedValues.put("all", I18n.t("label.all"));
    humanizedValues.put("yes", I18n.t("label.yes"));
    humanizedValues.put("no", I18n.t("label.no"));
    humanizedValues.put("unknown", I18n.t("label.unknown"));
    // Key used for the -1 core count recorded for hosts with unknown cores.
    humanizedValues.put("-1", I18n.t("label.unknown"));
    humanizedValues.put("good", I18n.t("label.good"));
    humanizedValues.put("concerning", I18n.t("label.concerning"));
    humanizedValues.put("bad", I18n.t("label.bad"));
    humanizedValues.put("clearAll", I18n.t("label.clearAll"));
  }

  /**
   * Adds the host to the set of hosts for the given identifier. An identifier
   * can be the service type, the combination of service type and role type,
   * or a health test name.
   */
  private static void addHostForIdentifier(String identifier, long hostId,
      Map<String, NavigableSet<Long>> hostsPerIdentifier) {
    // Creates the host set lazily on first use. The tree set keeps host IDs sorted and drops
    // duplicates when a host has several roles of one type.
    NavigableSet<Long> identifiedHosts = hostsPerIdentifier.get(identifier);
    if (identifiedHosts == null) {
      identifiedHosts = Sets.newTreeSet();
      hostsPerIdentifier.put(identifier, identifiedHosts);
    }
    identifiedHosts.add(hostId);
  }
}
