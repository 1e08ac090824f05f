package com.wellerix.cmf;

import com.google.common.base.Strings;

import java.io.File;

/**
 * Settings of the environment the server runs in: its directories and development switches.
 * Each setting is read from the system property {@code com.wellerix.cmf.<NAME>}, else from the
 * environment variable {@code <NAME>} (e.g. CMF_CONF_DIR), else it takes its default.
 */
public final class Environment {
  private static final String PROPERTY_PREFIX = "com.wellerix.cmf.";

  private Environment() {
  }

  private static String get(String name, String defaultValue) {
    String v = System.getProperty(PROPERTY_PREFIX + name);
    if (Strings.isNullOrEmpty(v)) {
      v = System.getenv(name);
    }
    return Strings.isNullOrEmpty(v) ? defaultValue : v;
  }

  private static boolean getBoolean(String name) {
    return Boolean.parseBoolean(get(name, "false"));
  }

  /** Where the server is installed (holds bin/, webapp/ and csd/). */
  public static String getHomeDir() {
    return get("CMF_HOME", "/usr/share/cmf");
  }

  /** The server's configuration directory (database properties, trial state). */
  public static String getConfDir() {
    return get("CMF_CONF_DIR", "/etc/cmf");
  }

  /** The directory of the agent, whose bin/ holds the certificate manager. */
  public static String getAgentDir() {
    return get("CMF_AGENT_DIR", getHomeDir() + File.separator + "agent");
  }

  /** Where the server keeps temporary run-time files. */
  public static String getRunDir() {
    return get("CMF_RUN_DIR", "/var/run/cmf");
  }

  /** Where keytabs are unpacked for short-lived use. */
  public static String getRunKeytabDir() {
    return get("CMF_RUN_KEYTAB_DIR", getRunDir());
  }

  /** The directory on the hosts that holds YARN's safe container executor. */
  public static String getYarnSafeContainerExecutorDirectory() {
    return get("CMF_YARN_SAFE_CONTAINER_EXECUTOR_DIR", "/var/lib/yarn-ce");
  }

  /** The URL of the script dependency server, or null to use the built scripts. */
  public static String getDependerUrl() {
    return get("CMF_DEPENDER_URL", null);
  }

  /** Development mode: unminified scripts and development menus. */
  public static boolean getDevMode() {
    return getBoolean("CMF_DEV_MODE");
  }

  /** Send style sheets as LESS source to be compiled in the browser. */
  public static boolean getLessMode() {
    return getBoolean("CMF_LESS_MODE");
  }

  /** Show translated messages in pseudo-translation, to find text that is not translated. */
  public static boolean getPseudoI18nMode() {
    return getBoolean("CMF_PSEUDO_I18N_MODE");
  }

  /** Fill heat maps with generated data instead of asking the monitoring services. */
  public static boolean getGenerateHeatmapData() {
    return getBoolean("CMF_GENERATE_HEATMAP_DATA");
  }

  /** Do not send users to the upgrade wizard after an upgrade. */
  public static boolean getSkipUpgradeWizard() {
    return getBoolean("CMF_SKIP_UPGRADE_WIZARD");
  }

  /** Refuse to start while clusters below CDH 7 are installed. */
  public static boolean getBlockInstallsBelowCdh7() {
    return getBoolean("CMF_BLOCK_INSTALLS_BELOW_CDH7");
  }

  /** Whether YARN of CDH 5.10.2 already decommissions gracefully (else from 5.10.3). */
  public static boolean yarn5_10_2_HasGracefulDecommission() {
    return getBoolean("CMF_YARN_5_10_2_HAS_GRACEFUL_DECOMMISSION");
  }
}
