/*
 * Produces one config property whose value is another numeric param's value combined with a fixed
 * constant by multiply, divide, add or subtract. The value is read when evaluation runs and is
 * emitted as a decimal string. The two package-level constructors take role types from the source
 * spec; the first also maps a single property name across all service versions.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableRangeMap;
import com.google.common.collect.RangeMap;

import java.util.List;
import java.util.Set;

/**
 * A generic config evaluator to modify values based on the value of another Numeric param spec.
 */
public class NumericModifierEvaluator extends AbstractGenericConfigEvaluator {
  public enum Operation {
    MULTIPLY,
    DIVIDE,
    ADD,
    SUBTRACT
  }

  private final NumericParamSpec ps;
  private final Operation op;
  private final Long num;

  NumericModifierEvaluator(String propertyName,
      NumericParamSpec ps,
      Operation op,
      Long num) {
    // Maps one property name over SERVICE_ALL_VERSIONS_RANGE, so the same name is emitted for
    // every release.
    this(ps.getRoleTypesToEmitFor(),
        ImmutableRangeMap.of(Constants.SERVICE_ALL_VERSIONS_RANGE, propertyName),
        ps,
        op,
        num);
  }

  NumericModifierEvaluator(RangeMap<Release, String> versionToPropertyName,
      NumericParamSpec ps,
      Operation op,
      Long num) {
    this(ps.getRoleTypesToEmitFor(),
        versionToPropertyName,
        ps,
        op,
        num);
  }

  protected NumericModifierEvaluator(Set<? extends Enum<?>> roleTypesToEmitFor,
      RangeMap<Release, String> versionToPropertyName,
      NumericParamSpec ps,
      Operation op,
      Long num) {
    super(roleTypesToEmitFor, versionToPropertyName);
    this.ps = ps;
    this.op = op;
    this.num = num;
  }

  @Override
  protected List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName)
      throws ConfigGenException {
    ParamSpecEvaluator<Long> evaluator = new ParamSpecEvaluator<Long>(ps);
    Long value = evaluator.getParamSpecValue(context);
    // A blank or unset source value parses to null and fails here with NullPointerException.
    Preconditions.checkNotNull(value);
    switch (op) {
      case MULTIPLY:
        // Arithmetic runs on unboxed longs and wraps on overflow without an error. For example,
        // 1024 MULTIPLY 3 gives 3072.
        value *= num;
        break;
      case DIVIDE:
        // Integer division truncates toward zero, so 7 DIVIDE 2 gives 3; a num of zero throws
        // ArithmeticException.
        value /= num;
        break;
      case ADD:
        value += num;
        break;
      case SUBTRACT:
        value -= num;
        break;
      // All four constants are handled above, so this branch is reached by none of them; a null op
      // fails earlier, at the switch, with NullPointerException.
      default:
        throw new ConfigGenException("Unsupported arithmitic operation " + op.name());
    }
    // Always a single-element list holding the target property name and the result as a decimal
    // string.
    return ImmutableList.of(new EvaluatedConfig(propertyName, value.toString()));
  }
}
