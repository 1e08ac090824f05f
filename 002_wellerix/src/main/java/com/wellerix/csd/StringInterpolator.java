package com.wellerix.csd;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

/**
 * Replaces the variables of the form ${name} in the strings of a service descriptor.
 */
public class StringInterpolator {

  /** Gives the value of a variable, or null when it has none. */
  public interface VariableProvider {
    @Nullable
    String provide(String variableName);
  }

  private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

  /**
   * Replaces each variable by its value.
   *
   * @return null if the template is null
   * @throws IllegalArgumentException if a variable has no value
   */
  @Nullable
  public String interpolate(@Nullable String template, VariableProvider provider) {
    return interpolate(template, provider, false);
  }

  /**
   * Replaces each variable by its value.
   *
   * @param keepUnresolved when true, a variable without a value stays in the result as it was
   *        written; otherwise it is refused
   * @return null if the template is null
   * @throws IllegalArgumentException if a variable has no value and keepUnresolved is false
   */
  @Nullable
  public String interpolate(@Nullable String template, VariableProvider provider,
                            boolean keepUnresolved) {
    Preconditions.checkNotNull(provider);
    if (template == null) {
      return null;
    }
    Matcher m = VARIABLE.matcher(template);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = provider.provide(m.group(1));
      if (value == null) {
        Preconditions.checkArgument(keepUnresolved,
            "The variable [%s] does not have a corresponding value.", m.group());
        value = m.group();
      }
      m.appendReplacement(sb, Matcher.quoteReplacement(value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  /**
   * Replaces each variable by its value in the map.
   */
  @Nullable
  public String interpolate(@Nullable String template, final Map<String, ?> values) {
    Preconditions.checkNotNull(values);
    return interpolate(template, new VariableProvider() {
      @Override
      public String provide(String variableName) {
        Object value = values.get(variableName);
        return value == null ? null : value.toString();
      }
    });
  }

  /**
   * Interpolates every element of the list; a null list gives an empty one.
   */
  public List<String> interpolateList(@Nullable List<String> templates,
                                      VariableProvider provider) {
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    if (templates != null) {
      for (String template : templates) {
        builder.add(interpolate(template, provider));
      }
    }
    return builder.build();
  }

  /**
   * Interpolates every value of the map, keeping its keys and their order; a null map gives an
   * empty one.
   */
  public Map<String, String> interpolateValues(@Nullable Map<String, String> templates,
                                               VariableProvider provider) {
    Map<String, String> ret = Maps.newLinkedHashMap();
    if (templates != null) {
      for (Map.Entry<String, String> e : templates.entrySet()) {
        ret.put(e.getKey(), interpolate(e.getValue(), provider));
      }
    }
    return ImmutableMap.copyOf(ret);
  }

  /**
   * @return the names of the variables in the template, in order of first use
   */
  public Set<String> getVariables(@Nullable String template) {
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    if (template != null) {
      Matcher m = VARIABLE.matcher(template);
      while (m.find()) {
        builder.add(m.group(1));
      }
    }
    return builder.build();
  }
}
