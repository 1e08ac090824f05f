/*
 * Warns before upgrading a KAFKA service when a commissioned role's host has an active kafka
 * component older than 2.0.0. getConfirmations asks findOldKafkaComponents for such hosts. That
 * method checks each active host component with isOlderKafkaPresent, which parses the version
 * through getKafkaVersion. Any match adds one confirmation; no match gives an empty list.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.version.VersionString;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Update handler for Kafka 5.7.0
 */
@RegisteredVersion("5.7.0")
public class Kafka57 extends AbstractUpgradeHandler {
  private static final String KAFKA_COMPONENT_NAME = "kafka";
  /**
   * Threshold version; any kafka component below 2.0.0 counts as old.
   */
  private VersionString VERSION_REQUIRED = VersionString.of(2l, 0l, 0l);
  /**
   * Captures the dotted number after "kafka"; for example, "kafka0.9.0" captures "0.9.0". find
   * accepts the match anywhere in the string.
   */
  private Pattern COMPONENT_VERSION_PATTERN = Pattern.compile("kafka((?:\\d+\\.)*\\d+)");
  @VisibleForTesting
  static final String MSG_KEY = "message.command.cluster.upgrade.kafka.cdh57.incompatibleUpgradeWarn";

  public Kafka57() {
    super("KAFKA");
  }

  @Override
  public List<ConfirmInfo> getConfirmations(DbService service) {
    List<ConfirmInfo> list = Lists.newArrayList();
    List<DbHost> hosts = findOldKafkaComponents(service);

    // Only whether any host was found matters, so one message is added no matter how many hosts
    // match.
    if (!hosts.isEmpty()) {
      MessageWithArgs msg = MessageWithArgs.of(MSG_KEY);
      list.add(new ConfirmInfo(I18n.t(msg),
          I18n.t(MSG_KEY + ".confirmation")));
    }
    return list;
  }

  /**
   * Finds hosts which have an older version of the Kafka component installed.
   *
   * @param service the service to be upgraded
   * @return the list of hosts with older kafka components
   */
  private List<DbHost> findOldKafkaComponents(DbService service) {
    List<DbHost> hosts = Lists.newArrayList();
    // A host is added once per old component of each commissioned role, so the list can hold
    // repeats; callers only test it for emptiness.
    for (DbRole role : service.getRoles()) {
      if (!role.isCommissioned()) {
        continue;
      }
      Collection<ComponentInfo> hostComponents = role.getHost().safeGetActiveComponents();
      for (ComponentInfo i : hostComponents) {
        if (isOlderKafkaPresent(i)) {
          hosts.add(role.getHost());
        }
      }
    }

    return hosts;
  }

  private boolean isOlderKafkaPresent(ComponentInfo i) {
    if (KAFKA_COMPONENT_NAME.equals(i.getName()) && i.getActive()) {
      VersionString version = getKafkaVersion(i.getComponentVersion());
      // A version string that does not match the pattern counts as old, so the warning is shown
      // rather than skipped.
      return ((version == null) || version.compareTo(VERSION_REQUIRED) < 0);
    }

    return false;
  }

  private VersionString getKafkaVersion(final String releaseString) {
    Matcher matcher = COMPONENT_VERSION_PATTERN.matcher(releaseString);
    if (matcher.find()) {
      return VersionString.of(matcher.group(1));
    }

    return null;
  }
}
