package com.wellerix.cmf;

import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The version of this server and of its build, read once from the resource
 * {@code /com/wellerix/cmf/version.properties}.
 */
public final class VersionData {
  private static final Logger LOG = LoggerFactory.getLogger(VersionData.class);

  static final String RESOURCE = "/com/wellerix/cmf/version.properties";
  private static final String SNAPSHOT_SUFFIX = "-SNAPSHOT";

  /** The editions of the product. */
  public enum ProductType {
    EXPRESS,
    ENTERPRISE
  }

  private static final Properties PROPS = load();

  private VersionData() {
  }

  private static Properties load() {
    Properties p = new Properties();
    try (InputStream in = VersionData.class.getResourceAsStream(RESOURCE)) {
      if (in == null) {
        LOG.warn("Resource {} not found; version unknown", RESOURCE);
      } else {
        p.load(in);
      }
    } catch (IOException e) {
      LOG.warn("Could not read " + RESOURCE, e);
    }
    return p;
  }

  private static String get(String key) {
    return Strings.nullToEmpty(PROPS.getProperty(key)).trim();
  }

  /** The version, e.g. "7.2.8" or "7.2.8-SNAPSHOT"; "0.0.0" if unknown. */
  public static String getVersion() {
    String v = get("version");
    return v.isEmpty() ? "0.0.0" : v;
  }

  /** This server's release, e.g. CM 7.2.8. */
  public static Release getRelease() {
    return Release.parse(CmReleases.PRODUCT, getVersion());
  }

  public static String getBuildNumber() {
    return get("buildNumber");
  }

  public static String getGitHash() {
    return get("gitHash");
  }

  public static String getBuildUser() {
    return get("buildUser");
  }

  public static String getBuildTimestamp() {
    return get("buildTimestamp");
  }

  public static boolean isSnapshot() {
    return getVersion().endsWith(SNAPSHOT_SUFFIX);
  }

  /** The version with its build number, user and time, e.g. for the about page. */
  public static String getLongVersion() {
    return String.format("%s (#%s built by %s on %s git: %s)", getVersion(), getBuildNumber(),
        getBuildUser(), getBuildTimestamp(), getGitHash());
  }

  /** The long version for a snapshot build, else the plain version. */
  public static String getVersionLongIfSnapshot() {
    return isSnapshot() ? getLongVersion() : getVersion();
  }
}
