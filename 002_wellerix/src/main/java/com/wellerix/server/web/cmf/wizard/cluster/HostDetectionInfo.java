/*
 * Holds upgrade detection results in a form that Jackson serializes through the @JsonProperty
 * public final fields: a list of per-host entries, the required version, and lists of error and
 * warning messages. Version values are converted to strings when the objects are built.
 */
package com.wellerix.server.web.cmf.wizard.cluster;

import com.wellerix.cmf.version.VersionString;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Upgrade detection information for a set of hosts, together with the
 * required version and any errors or warnings found.
 */
public class HostDetectionInfo {
  /**
   * Represents a host and the cdh version discovered on it.
   */
  public static class HostInfo {
    @JsonProperty
    public final String hostName;
    @JsonProperty
    public final String healthTag;
    @JsonProperty
    public final String cdhVersion;
    @JsonProperty
    public final boolean needsPackageInstallation;
    @JsonProperty
    public final boolean isAgentVersionCorrect;

    public HostInfo(
        String hostName,
        String healthTag,
        VersionString cdhVersion,
        boolean needsPackageInstallation,
        boolean isAgentVersionCorrect) {
      this.hostName = hostName;
      this.healthTag = healthTag;
      // A host with no detected version keeps a null cdhVersion instead of failing.
      this.cdhVersion = cdhVersion != null ? cdhVersion.toString() : null;
      this.needsPackageInstallation = needsPackageInstallation;
      this.isAgentVersionCorrect = isAgentVersionCorrect;
    }
  }

  public HostDetectionInfo(
      List<HostInfo> hosts,
      VersionString requiredVersion,
      List<String> errors,
      List<String> warnings) {
    this.hosts = hosts;
    // There is no null check on requiredVersion, so a null argument throws NullPointerException
    // here.
    this.requiredVersion = requiredVersion.toString();
    this.errors = errors;
    this.warnings = warnings;
  }

  @JsonProperty
  public final List<HostInfo> hosts;

  @JsonProperty
  public final String requiredVersion;

  @JsonProperty
  public final List<String> errors;

  @JsonProperty
  public final List<String> warnings;
}
