/*
 * Models a YARN resource type as a JSON-bound value object with a name, description, unit and
 * optional bounds, plus a RuleList wrapper holding a list of them. Jackson writes the fields
 * alphabetically, omits null fields and ignores unknown properties on read. Equality and hashing
 * cover all five fields, so entries that differ only in description are unequal. Factories build
 * the GPU and FPGA entries with localized descriptions.
 */
package com.wellerix.cmf.service.yarn;

import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Simple object representing resource type
 */

@JsonPropertyOrder(alphabetic = true)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ResourceType {

  public static final String GPU_NAME = "yarn.io/gpu";
  public static final String FPGA_NAME = "yarn.io/fpga";

  @JsonProperty
  public String name;

  @JsonProperty
  public String description;

  @JsonProperty
  public String unit;

  /**
   * Bounds default to null, so an unset bound is left out when serialized.
   */
  @JsonProperty
  public Long min = null;

  @JsonProperty
  public Long max = null;

  public ResourceType() {}

  @VisibleForTesting
  public ResourceType(String name) {
    this.name = name;
  }

  /**
   * Only the name is checked: a null, empty or whitespace-only name fails, while unit, description
   * and bounds may be absent.
   */
  public void validateForConfigGeneration() throws ConfigGenException {
    if (StringUtils.isBlank(name)) {
      throw new ConfigGenException("Missing required field: name");
    }
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(name, description, unit, min, max);
  }

  @Override
  public boolean equals(Object otherObj) {
    if (!(otherObj instanceof ResourceType)) {
      return false;
    }
    ResourceType other = (ResourceType) otherObj;
    return Objects.equal(name, other.name) &&
           Objects.equal(description, other.description) &&
           Objects.equal(unit, other.unit) &&
           Objects.equal(min, other.min) &&
           Objects.equal(max, other.max);
  }

  /**
   * Equality compares the rules lists element by element through ResourceType.equals; two null
   * lists are equal.
   */
  @JsonPropertyOrder(alphabetic = true)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class RuleList {

    @JsonProperty
    public List<ResourceType> rules;

    @Override
    public int hashCode() {
      return Objects.hashCode(rules);
    }

    @Override
    public boolean equals(Object otherObj) {
      if (!(otherObj instanceof RuleList)) {
        return false;
      }
      RuleList other = (RuleList) otherObj;
      return Objects.equal(rules, other.rules);
    }
  }

  /**
   * The description is resolved through I18n when the factory runs; unit, min and max stay null.
   */
  public static ResourceType forGPU() {
    ResourceType rt = new ResourceType(GPU_NAME);
    rt.description = I18n.t("ui.configuration.resourceType.gpu.descr");
    return rt;
  }

  public static ResourceType forFPGA() {
    ResourceType rt = new ResourceType(FPGA_NAME);
    rt.description = I18n.t("ui.configuration.resourceType.fpga.descr");
    return rt;
  }
}
