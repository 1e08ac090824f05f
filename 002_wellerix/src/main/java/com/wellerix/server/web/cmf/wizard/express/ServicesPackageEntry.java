/*
 * Immutable record of one service package as sent to the wizard page. Every field is public, final
 * and marked for Jackson, so the JSON carries all nine values under their field names.
 */
package com.wellerix.server.web.cmf.wizard.express;

import com.wellerix.cmf.model.ClusterType;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ServicesPackageEntry {
  @JsonProperty
  final public Long cdhVersion;

  @JsonProperty
  final public ClusterType clusterType;

  @JsonProperty
  final public String packageString;

  @JsonProperty
  final public String packageLabel;

  @JsonProperty
  final public String descKey;

  @JsonProperty
  final public String packageDesc;

  @JsonProperty
  final public String content;

  @JsonProperty
  final public String licenseMsg;

  @JsonProperty
  final public String generalMsg;

  /**
   * The generalMessage argument is stored as generalMsg, and that field name is the JSON key the
   * page sees.
   */
  public ServicesPackageEntry(
    Long cdhVersion, ClusterType clusterType, String packageString, String packageLabel,
    String descKey, String packageDesc, String content, String licenseMsg, String generalMessage
  ) {
    this.cdhVersion = cdhVersion;
    this.clusterType = clusterType;
    this.packageString = packageString;
    this.packageLabel = packageLabel;
    this.descKey = descKey;
    this.packageDesc = packageDesc;
    this.content = content;
    this.licenseMsg = licenseMsg;
    this.generalMsg = generalMessage;
  }
}
