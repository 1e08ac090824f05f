/*
 * Decides whether a log-message event becomes an alert by matching its content against filterers
 * built from configuration read from the SCM descriptor. isAlertable sends events that name a role
 * down the role path, which uses that role's "log_event_whitelist" config, and other events that
 * carry a file path down the host path, which uses the host's "host_log_tailing_config" split by
 * log file path. Parsed filterers are cached in two size-bounded concurrent maps keyed by the raw
 * config text, so changed config produces a new key and a fresh parse. An alert is returned only
 * when the matched category rule has its alert flag set, and maintenance mode attaches a
 * suppression reason instead of dropping the alert; any missing piece yields null, meaning no
 * alert.
 */
package com.wellerix.cmf.eventcatcher.server;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.event.CategoryRule;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.FiltererConfig;
import com.wellerix.cmf.event.LogEvent;
import com.wellerix.cmf.event.LogEventFilterer;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.log4j.Level;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Determines which log events should be tagged as alerts based on whether the
 * SCM-side log whitelist configs match the events' content and log level.
 */
public class LogAlertPredicate implements AlertPredicate {
  private static final Logger LOG = LoggerFactory
      .getLogger(LogAlertPredicate.class);

  /**
   * The warnings and errors below can fire once per incoming event, so they go through a
   * ThrottlingLogger that wraps LOG with a five-minute duration.
   */
  private static final Logger THROTTLING_LOGGER =
      new ThrottlingLogger(LOG, Duration.standardMinutes(5));

  /**
   * Shared by all instances and used only to turn the host log tailing config JSON into a Map.
   */
  private static final ObjectMapper mapper = new ObjectMapper();

  /**
   * Both caches get the same maximumSize and concurrencyLevel; a null listener just means no
   * removal callback is installed for that cache.
   */
  public LogAlertPredicate(PollingScmProxy scmProxy, int maximumSize,
      int concurrencyLevel,
      RemovalListener<String, LogEventFilterer> roleListener,
      RemovalListener<String, Map<String, LogEventFilterer>> hostListener) {
    Preconditions.checkNotNull(scmProxy);
    this.scmProxy = scmProxy;
    CacheBuilder<Object, Object> roleCacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(maximumSize)
        .concurrencyLevel(concurrencyLevel);
    CacheBuilder<Object, Object> hostCacheBuilder = CacheBuilder.newBuilder()
        .maximumSize(maximumSize)
        .concurrencyLevel(concurrencyLevel);
    if (roleListener != null) {
      roleCacheBuilder.removalListener(roleListener);
    }
    if (hostListener != null) {
      hostCacheBuilder.removalListener(hostListener);
    }
    // The asMap views are ConcurrentMaps, which lets the getOrCreate methods use putIfAbsent while
    // Guava still applies the size bound to entries added through the view.
    roleFilterers = roleCacheBuilder.<String, LogEventFilterer>build().asMap();
    hostFilterers =
        hostCacheBuilder.<String, Map<String, LogEventFilterer>>build().asMap();
  }

  /**
   * Keyed by the whitelist JSON text itself, so roles whose whitelists are byte-for-byte identical
   * share one filterer.
   */
  private final ConcurrentMap<String, LogEventFilterer> roleFilterers;

  // A map from a host's log tailing config to a map from its log file paths to
  // their corresponding filterers.
  private final ConcurrentMap<String, Map<String, LogEventFilterer>>
      hostFilterers;

  private final PollingScmProxy scmProxy;

  @Override
  public AlertDetails isAlertable(Event event) {
    Preconditions.checkNotNull(event);

    EventCategory category = EventUtil.getCategory(event);
    // Anything not categorised as a log message is never an alert.
    if (category != EventCategory.LOG_MESSAGE) {
      return null;
    }

    String role = EventUtil.getRole(event);
    // Role is checked before path, so an event carrying both is judged only by the role whitelist.
    if (role != null) {
      return isRoleEventAlertable(event, role);
    }

    String path = EventUtil.getPath(event);
    if (path != null) {
      return isHostEventAlertable(event, path);
    }

    return null;
  }

  /**
   * Each lookup that comes back null ends the check with null; only a missing level, unknown role,
   * missing whitelist or bad config is logged.
   */
  private AlertDetails isRoleEventAlertable(Event event, String role) {
    String roleType = EventUtil.getRoleType(event);
    if (roleType == null) {
      return null;
    }

    String host = EventUtil.getFirstHost(event);
    if (host == null) {
      return null;
    }

    String logLevel = EventUtil.getLogLevel(event);
    if (logLevel == null) {
      THROTTLING_LOGGER.error(
          "Event with ID '{}' missing level; will not be tagged as an alert.",
          EventUtil.getId(event));
      return null;
    }

    ReadOnlyScmDescriptorPlus scmDescriptor = scmProxy.getScmDescriptor();
    if (scmDescriptor == null) {
      return null;
    }

    ReadOnlyRoleDescriptor roleDescriptor = scmDescriptor.getRoles().get(role);
    if (roleDescriptor == null) {
      THROTTLING_LOGGER.warn("Unknown role " + role
          + "; event will not be tagged as an alert.");
      return null;
    }

    // The whitelist is resolved from the role name, the role descriptor's service type and
    // version, and the event's role type.
    String whitelistJson = scmDescriptor.getConfigForRole(role,
        scmDescriptor.getServiceType(roleDescriptor), roleType,
        scmDescriptor.getVersion(roleDescriptor), "log_event_whitelist");
    if (whitelistJson == null) {
      THROTTLING_LOGGER.warn(
          "Missing whitelist for {} {}; event will not be tagged as an alert.",
          roleType, role);
      return null;
    }

    // If parsing throws, nothing has been cached yet, so the same bad config is parsed and logged
    // again on the next event.
    LogEventFilterer filterer = null;
    try {
      filterer = getOrCreateRoleFilterer(whitelistJson);
    } catch (IOException ex) {
      THROTTLING_LOGGER.error(
          "Couldn't interpret SCM config; event will not be tagged as an alert.",
          ex);
      return null;
    }

    // log4j's Level.toLevel falls back to DEBUG when the string is not a recognised level name.
    Level level = Level.toLevel(logLevel);
    List<String> allExceptions = EventUtil.getAllExceptionTypes(event);
    if (allExceptions == null) {
      allExceptions = Collections.emptyList();
    }

    // A null Categorization means no category rule matched the event.
    LogEventFilterer.Categorization c =
        filterer.categorize(new LogEvent(level, event.getContent(), event
            .getTimestamp().getTime(), allExceptions));
    if (c == null) {
      return null;
    }
    // ruleIndex indexes the rule list of the same filterer's config that produced the
    // categorisation.
    CategoryRule rule = filterer.getConfig().getCategoryRules().get(
        c.ruleIndex);
    if (!rule.getAlert()) {
      return null;
    }

    String title = Translator.t("alert.logAlert", MgmtHumanize
        .humanizeRoleName(roleType, host), event.getContent());

    AlertDetails.SuppressionReason reason = null;
    // Role events use the effective maintenance mode, whereas host events below use the host's own
    // isInMaintenanceMode.
    if (roleDescriptor.isInEffectiveMaintenanceMode()) {
      reason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
    }
    return new AlertDetails(title, reason);
  }

  /**
   * The host id drives the descriptor and config lookups; the host name is only needed for the
   * alert title.
   */
  private AlertDetails isHostEventAlertable(Event event, String path) {
    String host = EventUtil.getFirstHostId(event);
    if (host == null) {
      return null;
    }

    String hostName = EventUtil.getFirstHost(event);
    if (hostName == null) {
      return null;
    }

    ReadOnlyScmDescriptorPlus scmDescriptor = scmProxy.getScmDescriptor();
    if (scmDescriptor == null) {
      return null;
    }

    ReadOnlyHostDescriptor hostDescriptor = scmDescriptor.getHosts().get(host);
    if (hostDescriptor == null) {
      THROTTLING_LOGGER.warn("Unknown host " + host
          + "; event will not be tagged as an alert.");
      return null;
    }

    // This config covers every tailed log file on the host; the path picks one entry inside it.
    String logTailingConfig =
        scmDescriptor.getConfigForHost(host, "host_log_tailing_config");
    if (logTailingConfig == null) {
      THROTTLING_LOGGER.warn("Host " + host + " does not have log tailing"
          + " config. Event will not be tagged as an alert.");
      return null;
    }

    LogEventFilterer filterer = null;
    try {
      filterer = getOrCreateHostFilterer(logTailingConfig, path);
    } catch (IOException ex) {
      THROTTLING_LOGGER.error("Couldn't interpret log tailing config; event"
          + " will not be tagged as an alert.", ex);
      return null;
    }
    // Null here means the host's config has no entry for this file path, so the event cannot match
    // any rule.
    if (filterer == null) {
      return null;
    }

    // Host log events are categorized without a level or exception types.
    LogEventFilterer.Categorization c =
        filterer.categorize(new LogEvent(null, event.getContent(),
            event.getTimestamp().getTime(), Collections.<String> emptyList()));
    if (c == null) {
      return null;
    }
    CategoryRule rule = filterer.getConfig().getCategoryRules().get(
        c.ruleIndex);
    if (!rule.getAlert()) {
      return null;
    }

    String title = Translator.t("alert.logHostAlert",
        MgmtHumanize.humanizeHostName(EventUtil.getFirstHost(event)),
        event.getContent());
    AlertDetails.SuppressionReason reason = null;
    if (hostDescriptor.isInMaintenanceMode()) {
      reason = AlertDetails.SuppressionReason.MAINTENANCE_MODE;
    }
    return new AlertDetails(title, reason);
  }

  /**
   * @param logTailingConfig configuration for log tailing
   * @param path the full path to a log file on this host
   * @return the filterer for this path, or null if the log tailing config has
   *         no entry for it
   * @throws IOException if there's a problem parsing the config JSON
   */
  private LogEventFilterer getOrCreateHostFilterer(String logTailingConfig,
      final String path)
      throws IOException {
    // A cache hit on the config text avoids reparsing; the per-path lookup may still return null
    // for an unlisted path.
    Map<String, LogEventFilterer> mapPathToFilterer =
        hostFilterers.get(logTailingConfig);
    if (mapPathToFilterer != null) {
      return mapPathToFilterer.get(path);
    }

    mapPathToFilterer = new HashMap<>();
    // The top-level JSON object maps each file path to its own filterer config, e.g.
    // {"/var/log/a.log": {...}, "/var/log/b.log": {...}} yields a two-entry map; each value is
    // cast to a Map, so it must be a JSON object.
    Map<String, Object> topLevelMap =
        mapper.readValue(logTailingConfig, Map.class);
    for (String key : topLevelMap.keySet()) {
      // We should have different configurations for each file path.
      LogEventFilterer filterer =
          new LogEventFilterer(FiltererConfig.fromDataStructureTree(
                  (Map<String, Object>) topLevelMap.get(key)),
              null);
      mapPathToFilterer.put(key, filterer);
    }

    // For thread-safety, we create this log filterer map and then atomically
    // associate it with this host's log tailing config.
    Map<String, LogEventFilterer> previous = hostFilterers.putIfAbsent(
        logTailingConfig, mapPathToFilterer);
    // previous != null means another thread beat us to it
    if (previous != null) {
      // The losing thread discards the map it built and uses the winner's, so every caller shares
      // one map per config.
      return previous.get(path);
    }
    return mapPathToFilterer.get(path);
  }

  /**
   * Same check-then-putIfAbsent pattern as the host version: concurrent callers may each parse the
   * JSON, but only the first stored filterer is kept and returned to all.
   */
  private LogEventFilterer getOrCreateRoleFilterer(final String whitelistJson)
      throws IOException {
    LogEventFilterer filterer = roleFilterers.get(whitelistJson);
    if (filterer != null) {
      return filterer;
    }
    filterer = new LogEventFilterer(
        FiltererConfig.fromJsonString(whitelistJson), null);
    LogEventFilterer previous = roleFilterers.putIfAbsent(
        whitelistJson, filterer);
    // previous != null means another thread beat us to it
    return previous == null ? filterer : previous;
  }
}
