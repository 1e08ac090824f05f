/*
 * Defines a parameter whose value is a JSON list of HdfsMaintenanceStateHost objects. The builder
 * forces the JSON value format, parse reads the list through JsonUtil2, and toConfigFileString
 * writes it back the same way.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.hdfs.HdfsMaintenanceStateHost;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.I18n;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

/**
 * A ParamSpec for a JSON list of HDFS hosts in maintenance state.
 */
public class HdfsMaintenanceStateHostsParamSpec extends ParamSpecImpl<List<HdfsMaintenanceStateHost>> {
  public HdfsMaintenanceStateHostsParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, List<HdfsMaintenanceStateHost>> {
    public HdfsMaintenanceStateHostsParamSpec build() {
      // Set inside build, so the JSON format holds whatever the caller set earlier.
      valueFormat(ParamSpec.ValueFormat.JSON);
      return new HdfsMaintenanceStateHostsParamSpec(this);
    }
  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public List<HdfsMaintenanceStateHost> parse(String value) throws ParamParseException {
    try {
      return JsonUtil2.valueFromString(
          new TypeReference<List<HdfsMaintenanceStateHost>>() {},
          value);
    } catch (JsonUtil2.JsonRuntimeException ex) {
      // Malformed JSON becomes a ParamParseException that carries the value and the validJson
      // message.
      throw new ParamParseException(this, value, I18n.t("message.validJson"), ex);
    }
  }

  @Override
  public boolean isSuppressible() {
    // The parameter cannot be suppressed.
    return false;
  }

  @Override
  public String toConfigFileString(List<HdfsMaintenanceStateHost> hosts) {
    return JsonUtil2.valueAsString(hosts);
  }
}
