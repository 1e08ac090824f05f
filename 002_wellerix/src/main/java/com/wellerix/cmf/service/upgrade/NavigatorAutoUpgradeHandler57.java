/*
 * Raises the Navigator Metaserver's MaxPermSize JVM option to 192 MB as part of the 5.7
 * auto-upgrade. shouldUpdateConfig reads the navigator_java_opts value and reports whether the
 * MaxPermSize in effect is below that minimum. getUpdatedValue builds the rewritten option string.
 * Both methods fail their state check for any other config name.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.api.model.ApiConfig;
import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RegisteredVersion("5.7")
public class NavigatorAutoUpgradeHandler57 extends MgmtUpdateValueAutoUpgradeHandler {
  @VisibleForTesting
  static final String REV_MSG = "Update maxPermSize in java options of Navigator " +
      "Metaserver configuration to 192MB if it is set to below that.";

  @VisibleForTesting
  static final String ROLE_TYPE_NAVIGATORMETASERVER = "NAVIGATORMETASERVER";

  @VisibleForTesting
  static final String NAVIGATOR_JAVA_OPTS = "navigator_java_opts";

  /**
   * Minimum in megabytes. shouldUpdateConfig compares it in bytes (192 * 1048576 = 201326592), and
   * getUpdatedValue writes it with an m suffix.
   */
  private static final Long MIN_MAX_PERM_SIZE_MB = new Long(192);

  @VisibleForTesting
  static final String OPTS_MAX_PERM_SIZE = "-XX:MaxPermSize=";

  private final static Multimap<String, String> CONFIG_PROPERTIES_TO_UPDATE =
      ImmutableMultimap.<String, String>builder()
      .put(ROLE_TYPE_NAVIGATORMETASERVER, NAVIGATOR_JAVA_OPTS)
      .build();

  /**
   * Multiplier to bytes for each JVM size suffix; an empty suffix means the number is already in
   * bytes.
   */
  private static final Map<String, Long> UNIT_VALUE_MAP =
      ImmutableMap.<String, Long>builder()
          .put("", 1L)
          .put("k", 1024L)
          .put("K", 1024L)
          .put("m", 1024 * 1024L)
          .put("M", 1024 * 1024L)
          .put("g", 1024 * 1024 * 1024L)
          .put("G", 1024 * 1024 * 1024L)
          .build();

  /**
   * Group 2 holds the digits and group 3 the unit suffix, which is looked up in UNIT_VALUE_MAP.
   */
  private static final String PATTERN_MAX_PERM_SIZE = "(-XX:MaxPermSize=)(\\d+)([kKmMgG]*)";

  public NavigatorAutoUpgradeHandler57() {
    super(CONFIG_PROPERTIES_TO_UPDATE, REV_MSG);
  }

  @Override
  protected String getUpdatedValue(ApiConfig cfg) {
    Preconditions.checkState(NAVIGATOR_JAVA_OPTS.equals(cfg.getName()));

    List<String> options = Lists.newArrayList();

    String value = cfg.getValue();
    String[] opts = value.split("\\s+");
    for (String opt : opts) {
      // Every MaxPermSize token is replaced, not just the last one, so no smaller leftover value
      // survives; other tokens keep their order.
      if (opt.trim().startsWith(OPTS_MAX_PERM_SIZE)) {
        options.add(OPTS_MAX_PERM_SIZE + MIN_MAX_PERM_SIZE_MB + "m");
      } else {
        options.add(opt);
      }
    }

    // Tokens are rejoined with single spaces, so runs of whitespace in the original value
    // collapse.
    return Joiner.on(' ').join(options);
  }

  /**
   * Update the config only if the effective MaxPermSize is below the minimum.
   */
  @Override
  protected boolean shouldUpdateConfig(ApiConfig cfg) {
    Preconditions.checkNotNull(cfg);
    Preconditions.checkState(NAVIGATOR_JAVA_OPTS.equals(cfg.getName()));

    String value = cfg.getValue();
    Pattern pattern = Pattern.compile(PATTERN_MAX_PERM_SIZE);

    String[] opts = value.split("\\s+");

    // the last found maxPermSize will take effect
    for (int i = opts.length - 1; i >= 0; i--) {
      String opt = opts[i];
      if (opt.trim().startsWith(OPTS_MAX_PERM_SIZE)) {
        Matcher matcher = pattern.matcher(opt.trim());
        // If the text after the = does not start with digits, find fails and the scan falls back
        // to an earlier MaxPermSize token.
        if (matcher.find()) {
          String num = matcher.group(2);
          String unit = matcher.group(3);
          long currentMaxPermSize = Long.valueOf(num) * UNIT_VALUE_MAP.get(unit);
          // Example: 128m gives 128 * 1048576 = 134217728, which is below 201326592, so the config
          // is updated; 256m or 1g is not.
          return currentMaxPermSize < MIN_MAX_PERM_SIZE_MB * 1024 * 1024;
        }
      }
    }

    // A value with no parsable MaxPermSize option is left unchanged.
    return false;
  }
}
