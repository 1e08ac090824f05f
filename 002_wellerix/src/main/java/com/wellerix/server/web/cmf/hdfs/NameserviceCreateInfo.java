/*
 * Describes a nameservice to be created by adding an HA flag and three host ids, annHostId,
 * sbnHostId and snnHostId, to NameserviceInfoBase. Jackson binds all four fields from JSON, and
 * isValid extends the base check.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.service.hdfs.NameserviceInfoBase;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Information about a Nameservice to be created. Encapsulates what is needed
 * in addition to its base class, NameserviceInfoBase.
 */
public class NameserviceCreateInfo extends NameserviceInfoBase {

  @JsonProperty
  private boolean enableHA;

  @JsonProperty
  private String annHostId;

  @JsonProperty
  private String sbnHostId;

  @JsonProperty
  private String snnHostId;

  public boolean isEnableHA() {
    return enableHA;
  }

  public void setEnableHA(boolean enableHA) {
    this.enableHA = enableHA;
  }

  public String getAnnHostId() {
    return annHostId;
  }

  public void setAnnHostId(String annHostId) {
    this.annHostId = annHostId;
  }

  public String getSbnHostId() {
    return sbnHostId;
  }

  public void setSbnHostId(String sbnHostId) {
    this.sbnHostId = sbnHostId;
  }

  public String getSnnHostId() {
    return snnHostId;
  }

  public void setSnnHostId(String snnHostId) {
    this.snnHostId = snnHostId;
  }

  @JsonIgnore
  @Override
  public boolean isValid() {
    // Valid only when the base checks pass and at least one host id is set. For example, only
    // snnHostId set passes, and all three null fails. enableHA is not considered, and @JsonIgnore
    // keeps the result out of the JSON.
    boolean valid = annHostId != null || sbnHostId != null || snnHostId != null;
    return super.isValid() && valid;
  }

}
