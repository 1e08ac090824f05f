package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.hadoopcommon.HadoopCommonHelpers;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * An environment parameter spec evaluator.
 *
 * <p>Set up the environment variables. The format of the environment
 * file is:
 *
 * <p>export VAR=VALUE
 *
 * <p>This uses the safety valve to set up the environment. If a JVM
 * options key is given and not set in the safety valve, that variable
 * is also exported with the Java options built from the heap size and
 * JVM options parameters.
 *
 */
public class EnvironmentParamSpecEvaluator extends ParamSpecEvaluator<Map<String, String>> {

  /**
   * Each entry becomes an "export NAME" key paired with its value.
   */
  private static final String EXPORT_PREFIX = "export ";

  private final String jvmOptsKey;
  private final ParamSpec<Long> heapSizeParam;
  private final ParamSpec<String> jvmOptsParam;

  public EnvironmentParamSpecEvaluator(ParamSpec<Map<String, String>> safetyValve) {
    this(safetyValve, null, null, null);
  }

  public EnvironmentParamSpecEvaluator(ParamSpec<Map<String, String>> safetyValve,
      String jvmOptsKey, ParamSpec<Long> heapSizeParam, ParamSpec<String> jvmOptsParam) {
    super(safetyValve);

    // Heap size and JVM options are needed only when a JVM options variable is exported.
    if (jvmOptsKey != null) {
      Preconditions.checkNotNull(heapSizeParam, "heapSizeParam must be provided when using jvmOptsKey");
      Preconditions.checkNotNull(jvmOptsParam, "jvmOptsParam must be provided when using jvmOptsKey");
    }

    this.jvmOptsKey = jvmOptsKey;
    this.heapSizeParam = heapSizeParam;
    this.jvmOptsParam = jvmOptsParam;
  }

  @Override
  public List<EvaluatedConfig> evaluateConfig(ConfigEvaluationContext context, String propertyName) throws ConfigGenException {
    Map<String, String> safetyValve = getParamSpecValue(context);
    if (null == safetyValve) {
      safetyValve = Collections.emptyMap();
    }

    ImmutableList.Builder<EvaluatedConfig> builder = ImmutableList.builder();
    for (Map.Entry<String, String> entry : safetyValve.entrySet()) {
      builder.add(new EvaluatedConfig(EXPORT_PREFIX + entry.getKey(), entry.getValue()));
    }

    // A safety-valve entry for the same variable wins, and the generated options are then left
    // out.
    if (jvmOptsKey != null && !safetyValve.containsKey(jvmOptsKey)) {
      builder.add(new EvaluatedConfig(EXPORT_PREFIX + jvmOptsKey,
              '"' + HadoopCommonHelpers.makeJavaOpts(heapSizeParam, null, jvmOptsParam, null, false, null,
                      context.getConfigs(), context.getRh(), context.getRole(), context.getService(), context.getSdp(), true, false).trim() + " $" + jvmOptsKey + '"'));
    }

    return builder.build();
  }

}
