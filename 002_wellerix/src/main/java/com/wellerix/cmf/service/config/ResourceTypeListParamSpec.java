/*
 * Stores a list of resource types as JSON: a RuleList object whose rules field holds the list.
 * parse and toConfigFileString convert between that JSON and the list, and the builder fixes the
 * value format to JSON.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.yarn.ResourceType;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ResourceTypeListParamSpec extends
    ParamSpecImpl<List<ResourceType>> {

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, List<ResourceType>> {
    public ResourceTypeListParamSpec build() {
      // Calls the parent setter directly, since this builder's own valueFormat override always
      // throws.
      super.valueFormat(ParamSpec.ValueFormat.JSON);
      return new ResourceTypeListParamSpec(this);
    }

    @Override
    public S valueFormat(ParamSpec.ValueFormat valueFormat) {
      throw new UnsupportedOperationException("This must be JSON");
    }
  }

  public ResourceTypeListParamSpec(Builder<?> builder) {
    super(builder);
  }

  @Override
  public List<ResourceType> parse(String value)
      throws ParamParseException {
    // Null, empty or whitespace-only text means no resource types.
    if (StringUtils.isBlank(value)) {
      return ImmutableList.of();
    } else {
      try {
        ResourceType.RuleList list = JsonUtil2.valueFromString(ResourceType.RuleList.class, value);
        // JSON null, or an object without a rules field, still parses but is rejected as invalid
        // JSON.
        if (list == null || list.rules == null) {
          throw new ParamParseException(this, value,
              I18n.t("message.validJson"));
        }
        return list.rules;
      } catch (JsonUtil2.JsonRuntimeException e) {
        throw new ParamParseException(this, value,
            e.getUserFacingMessage());
      }
    }
  }

  @Override
  public String toConfigFileString(List<ResourceType> value) {
    // Wraps the list the same way parse unwraps it, so written values read back unchanged.
    ResourceType.RuleList list = new ResourceType.RuleList();
    list.rules = value;
    return JsonUtil2.valueAsString(list);
  }

  public static Builder<?> builder() {
    return new Builder();
  }

  @Override
  public boolean isSuppressible() {
    return false;
  }
}
