/*
 * Parameter spec whose values map environment variable names to values, parsed from text with one
 * NAME=VALUE per line and written back the same way. parse rejects a line that lacks an equals
 * sign, a name or a value. It also rejects a name that is not letters, digits and underscores, or
 * that starts with a digit. validate runs the shared Unicode punctuation check on every value and
 * returns the errors, or one passing check if there are none.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * A parameter spec that represents environment variables.
 *
 * VALUE FORMAT =
 *
 * <p>VAR1=VALUE1 VAR2=VALUE2
 *
 */
public class EnvironmentParamSpec extends ParamSpecImpl<Map<String, String>> {

  public EnvironmentParamSpec(Builder<?> builder) {
    super(builder);
  }

  public static class Builder<S extends Builder<S>> extends ParamSpecImpl.Builder<S, Map<String, String>> {

    private Builder() {
      // New builders start with the PROPERTIES value format.
      valueFormat(ParamSpec.ValueFormat.PROPERTIES);
    }

    @Override
    public EnvironmentParamSpec build() {
      return new EnvironmentParamSpec(this);
    }

  }

  public static Builder<?> builder() {
    return new Builder<>();
  }

  @Override
  public Map<String, String> parse(String value) throws ParamParseException {
    Map<String, String> env = Maps.newHashMap();
    // Both "\r" and "\n" act as separators and empty tokens are dropped, so blank lines and CRLF
    // endings are skipped, and "" yields an empty map.
    for (String line : StringUtils.split(value, "\r\n")) {
      // Only the first '=' splits the line, so "A=b=c" maps A to "b=c".
      int ePos = line.indexOf('=');
      if (ePos == -1) {
        throw new ParamParseException(this, value, "equals sign on each line");
      } else if (ePos == 0) {
        throw new ParamParseException(this, value, "variable name before equals sign");
      } else if (ePos + 1 == line.length()) {
        // A line ending at its first '=', such as "A=", is rejected, so an empty value cannot be
        // set.
        throw new ParamParseException(this, value, "variable value after equals sign");
      }
      // POSIX name for environment variable
      if (!line.matches("[a-zA-Z_][a-zA-Z0-9_]*=.*")) {
        throw new ParamParseException(this, value, "valid variable name");
      }
      // When a name repeats, the later line's value replaces the earlier one.
      env.put(line.substring(0, ePos), line.substring(ePos + 1));
    }
    return env;
  }

  @Override
  public String toConfigFileString(Map<String, String> value) {
    StringBuilder sb = new StringBuilder();
    for (Map.Entry<String, String> entry : value.entrySet()) {
      // Every entry, the last included, ends in "\n", and an empty map gives "".
      sb.append(entry.getKey()).append("=").append(entry.getValue()).append("\n");
    }
    return sb.toString();
  }

  @Override
  protected Collection<Validation> validate(ServiceHandlerRegistry shr, ValidationContext context, Object value) {
    if (value == null) {
      return super.validate(shr, context, value);
    }

    List<Validation> res = Lists.newArrayList();

    Map<String, String> valueMap = (Map<String, String>) value;
    for (String val : valueMap.values()) {
      Validation v = checkForUnicodePunctuations(context, val, true);
      if (v != null) {
        res.add(v);
      }
    }

    // A passing check is added only when no value produced an error.
    if (res.isEmpty()) {
      res.add(Validation.check(context));
    }
    return res;
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }

}
