package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.Lists;
import com.google.common.collect.RangeMap;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * CombinedEvaluator calls each of its GenericConfigEvaluator instances with
 * a ConfigEvaluationContext. How the evaluated values are combined depends on
 * whether a formatString was specified or not. When using a format string, the
 * values returned by the evaluators are passed into the format string and the
 * evaluated value is the formatted result. When not using a format string, the
 * evaluated values of each evaluator are joined together.
 */
public class CombinedEvaluator extends AbstractGenericConfigEvaluator {
  /**
   * The empty separator concatenates evaluator outputs directly, so values "a" and "b" become
   * "ab".
   */
  private static final Joiner DEFAULT_JOINER = Joiner.on("");

  private final GenericConfigEvaluator[] evaluators;
  private final Joiner joiner;
  private final String formatString;
  private final boolean required;
  private final boolean allowEmptyValue;

  public CombinedEvaluator(String propName, String formatString,
                           ConfigEvaluator... evaluators) {
    // With a format string and no flag given, required defaults to true, so an evaluator that
    // yields nothing fails generation.
    this(null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propName),
        formatString, true, evaluators);
  }

  public CombinedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
                           RangeMap<Release, String> versionToPropertyName,
                           String formatString, ConfigEvaluator... evaluators) {
    this(roleTypesToEmitFor, versionToPropertyName, formatString, true, evaluators);
  }

  public CombinedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      String propertyName, String formatString,
      ConfigEvaluator... evaluators) {
    this(roleTypesToEmitFor, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName), formatString, true, evaluators);
  }

  /**
   * Without a format string an evaluator that yields nothing is simply left out of the join.
   */
  public CombinedEvaluator(String propName, ConfigEvaluator... evaluators) {
    // There's no format string so pass in null and set required to false.
    this(null,
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propName),
        (String) null, false, evaluators);
  }

  public CombinedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      String propertyName, String formatString, boolean required,
      ConfigEvaluator... evaluators) {
    this(roleTypesToEmitFor, ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE,
        propertyName), formatString, required, evaluators);
  }

  public CombinedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName,
      String formatString, boolean required,
      GenericConfigEvaluator... evaluators) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.formatString = formatString;
    // The public constructors always join with the empty separator; only the Joiner constructor
    // and the builder choose another.
    this.joiner = DEFAULT_JOINER;
    this.evaluators = evaluators;
    this.required = required;
    this.allowEmptyValue = true;
  }

  public CombinedEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName, Joiner joiner,
      boolean required, GenericConfigEvaluator... evaluators) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.formatString = null;
    // A null joiner is rejected here so it fails at construction rather than during evaluation.
    this.joiner = Preconditions.checkNotNull(joiner);
    this.evaluators = evaluators;
    this.required = required;
    this.allowEmptyValue = true;
  }

  private CombinedEvaluator(Builder builder) {
    super(builder.roleTypesToEmitFor, builder.versionToPropertyName);
    this.formatString = builder.formatString;
    // The builder starts with the empty-string joiner, so this only fails if joiner(null) was
    // called.
    this.joiner = Preconditions.checkNotNull(builder.joiner);
    // Evaluators run in the order they were added, and that order fixes the positions of the
    // format arguments.
    this.evaluators = builder.evals.toArray(new GenericConfigEvaluator[0]);
    this.required = builder.required;
    this.allowEmptyValue = builder.allowEmptyValue;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(
      ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    List<String> values = Lists.newArrayList();
    boolean foundSensitive = false;
    boolean foundCredProv = false;
    String foundAltScript = null;

    // Each evaluator may return several configs; every value is appended, so a format string needs
    // one placeholder per value across all evaluators.
    for (GenericConfigEvaluator evaluator : evaluators) {
      List<EvaluatedConfig> evaluatedConfigs = evaluator.evaluateConfig(context);
      // With a format string, an evaluator yielding nothing either fails
      // (if required) or skips the whole format string.
      if (evaluatedConfigs.size() > 0) {
        for (EvaluatedConfig ec : evaluatedConfigs) {
          values.add(ec.getValue());
          if (ec.isSensitive()) {
            foundSensitive = true;
            // A credential provider and an alternate script name cannot appear together among the
            // sensitive values, and at most one alternate script name is accepted; either case
            // throws IllegalStateException.
            if (ec.usesCredentialProvider()) {
              // Just checking that alternateScriptName should not be set in this case.
              Preconditions.checkState(foundAltScript == null);
              foundCredProv = true;
            }
            if (ec.getAlternateScriptName() != null) {
              // This and isUsingCredentialProvider are mutually exclusive.
              Preconditions.checkState(!foundCredProv);
              // We only expect one.
              Preconditions.checkState(foundAltScript == null);
              foundAltScript = ec.getAlternateScriptName();
            }
          }
        }
      } else if (this.formatString != null && this.required) {
        throw new ConfigGenException(String.format(
            "Unable to generate config of '%s'", propertyName));
      } else if (this.formatString != null && !this.required) {
        // With an optional format string, one empty evaluator drops the whole property, even if
        // other evaluators returned values.
        return ImmutableList.of();
      }
       // Otherwise there is no format string, so let's just join the results together.
    }
    // If empty values are allowed, join the results of the evaluators together, otherwise just
    // return an empty list now.
    if (values.isEmpty() && !this.allowEmptyValue) {
      return ImmutableList.of();
    }

    // String.format throws if the format has more placeholders than values; extra values are
    // ignored.
    String value = (this.formatString == null) ?  this.joiner.join(values)
      : String.format(this.formatString, values.toArray());

    EvaluatedConfig.Builder ecBuilder = EvaluatedConfig.builder(propertyName, value);
    // The sensitivity flags are carried over only when some input was sensitive, so one sensitive
    // part makes the whole combined value sensitive.
    if (foundSensitive) {
      ecBuilder.sensitive(true);
      if (foundCredProv) {
        ecBuilder.usesCredProv(true);
      }

      if (foundAltScript != null) {
        ecBuilder.alternateScriptName(foundAltScript);
      }
    }

    return ImmutableList.of(ecBuilder.build());
  }

  public static class Builder {

    private List<GenericConfigEvaluator> evals = Lists.newArrayList();
    private Set<? extends Enum<?>> roleTypesToEmitFor;
    private RangeMap<Release, String> versionToPropertyName;
    private String formatString = null;
    private Joiner joiner = DEFAULT_JOINER;
    /**
     * The builder defaults required to false, unlike the public format-string constructors, which
     * pass true.
     */
    private boolean required = false;
    private boolean allowEmptyValue = true;

    public Builder() {}

    public Builder evaluators(GenericConfigEvaluator... evals) {
      this.evals.addAll(Arrays.asList(evals));
      return this;
    }

    public Builder roleTypesToEmitFor(Set<? extends Enum<?>> roleTypesToEmitFor) {
      this.roleTypesToEmitFor = roleTypesToEmitFor;
      return this;
    }

    public Builder versionToPropertyName(RangeMap<Release, String> versionToPropertyName) {
      this.versionToPropertyName = versionToPropertyName;
      return this;
    }

    public Builder formatString(String formatString) {
      this.formatString = formatString;
      return this;
    }

    public Builder joiner(Joiner joiner) {
      this.joiner = joiner;
      return this;
    }

    public Builder required(boolean required) {
      this.required = required;
      return this;
    }

    public Builder allowEmptyValue(boolean allowEmptyValue) {
      this.allowEmptyValue = allowEmptyValue;
      return this;
    }

    public CombinedEvaluator build() {
      return new CombinedEvaluator(this);
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
