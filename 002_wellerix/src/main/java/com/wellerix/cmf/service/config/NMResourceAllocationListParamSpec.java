/*
 * Parses and writes a parameter whose value is a list of NMResourceAllocation rules, held in JSON
 * as a RuleList object carrying the list in its rules field. The builder forces JSON format, parse
 * unwraps the rules from a RuleList, and toConfigFileString wraps a list back into one, so the two
 * methods read and write the same shape.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.yarn.NMResourceAllocation;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.common.I18n;
import com.google.common.collect.ImmutableList;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * A ParamSpec for a list of {@link NMResourceAllocation}s. This paramspec
 * always needs to be JSON-encoded.
 */
public class NMResourceAllocationListParamSpec
    extends ParamSpecImpl<List<NMResourceAllocation>> {

  public static class Builder<S extends Builder<S>>
      extends ParamSpecImpl.Builder<S, List<NMResourceAllocation>> {

    public NMResourceAllocationListParamSpec build() {
      // Calls the parent setter directly because this class's own valueFormat override always
      // throws.
      super.valueFormat(ValueFormat.JSON);
      return new NMResourceAllocationListParamSpec(this);
    }

    @Override
    public S valueFormat(ValueFormat valueFormat) {
      // Any attempt to pick a format through the builder fails, keeping the format fixed to JSON.
      throw new UnsupportedOperationException("This must be JSON");
    }
  }

  public NMResourceAllocationListParamSpec(
      NMResourceAllocationListParamSpec.Builder<?> builder) {
    super(builder);
  }

  @Override
  public List<NMResourceAllocation> parse(String value)
      throws ParamParseException {
    // Null, empty or whitespace-only input means no rules and yields an immutable empty list, not
    // an error.
    if (StringUtils.isBlank(value)) {
      return ImmutableList.of();
    }
    try {
      NMResourceAllocation.RuleList list
          = JsonUtil2.valueFromString(NMResourceAllocation.RuleList.class, value);
      // A document that decodes to no object, or to one without rules, is rejected with the
      // generic valid-JSON message.
      if (list == null || list.rules == null) {
        throw new ParamParseException(this, value, I18n.t("message.validJson"));
      }
      return list.rules;
    } catch (JsonUtil2.JsonRuntimeException e) {
      // JSON library failures are turned into ParamParseException carrying the library's
      // user-facing text.
      throw new ParamParseException(this, value, e.getUserFacingMessage());
    }
  }

  @Override
  public String toConfigFileString(List<NMResourceAllocation> value) {
    NMResourceAllocation.RuleList list = new NMResourceAllocation.RuleList();
    // The given list is stored in the wrapper as is, so the written JSON matches what parse
    // expects.
    list.rules = value;
    return JsonUtil2.valueAsString(list);
  }

  public static NMResourceAllocationListParamSpec.Builder<?> builder() {
    return new NMResourceAllocationListParamSpec.Builder();
  }

  @Override
  public boolean isSuppressible() {
    // This parameter can never be suppressed.
    return false;
  }

}
