package com.wellerix.cmf.service.config;

import com.wellerix.cmf.service.DaemonRoleHandler;
import com.google.common.base.Objects;

import java.io.OutputStream;

/**
 * Abstract class to use when implementing the
 * {@link com.wellerix.cmf.service.config.ConfigFileGenerator} interface.
 */
public abstract class AbstractConfigFileGenerator implements ConfigFileGenerator {

  private final String outputFileName;

  private final ConfigEvaluationPredicate predicate;

  public AbstractConfigFileGenerator(String outputFileName) {
    this(outputFileName, null);
  }

  public AbstractConfigFileGenerator(String outputFileName,
                                     ConfigEvaluationPredicate predicate) {
    this.outputFileName = outputFileName;
    this.predicate = predicate;
  }

  @Override
  public final String getOutputFileName() {
    return outputFileName;
  }

  /**
   * Equality and hash depend only on the output file name, so two generators for the same file are
   * equal whatever their predicate or type.
   */
  @Override
  public final int hashCode() {
    return Objects.hashCode(outputFileName);
  }

  @Override
  public final boolean equals(Object obj) {
    // The instanceof check lets subclasses of different types compare equal when their file names
    // match.
    if (!(obj instanceof AbstractConfigFileGenerator)) {
      return false;
    }
    AbstractConfigFileGenerator other = (AbstractConfigFileGenerator) obj;
    return Objects.equal(outputFileName, other.getOutputFileName());
  }

  /**
   * When generating a config to be overridden by a safety valve, returns a
   * comment noting this fact, along with the information about the original
   * config setting.
   *
   * @param ec the overridden config
   * @return the comment text
   */
  protected String getOverriddenComment(EvaluatedConfig ec) {
    // Example: name "a", value "1", final gives "'a', originally set to '1' (final), is overridden
    // below by a safety valve".
    return String.format("'%s', originally set to '%s' (%s), is overridden " +
        "below by a safety valve", ec.getName(), ec.getValue(),
        ec.isFinalConfig() ? "final" : "non-final");
  }

  @Override
  public final void generate(ConfigEvaluationContext context,
                             OutputStream os,
                             boolean skipSensitive)
      throws ConfigGenException, SkippedConfigGenerationException {
    // Generation always goes through generateConfigFile, so the predicate is checked before
    // anything is written.
    generate(generateConfigFile(context), os, skipSensitive);
  }

  /**
   * Evaluates all the evaluators and returns the resulting object.
   *
   * @param evaluators The list of configuration evaluators.
   * @param context The context to use for evaluation.
   * @return The resulting config file.
   * @throws com.wellerix.cmf.service.config.ConfigGenException
   */
  protected SimpleConfigFile generate(
      Iterable<? extends GenericConfigEvaluator> evaluators, ConfigEvaluationContext context)
      throws ConfigGenException {
    SimpleConfigFile file = new SimpleConfigFile(getOutputFileName());
    for (GenericConfigEvaluator evaluator : evaluators) {
      try {
        // Only ProcessSupplierException is wrapped with file, role and evaluator details; any
        // other ConfigGenException passes through unchanged.
        file.addAll(evaluator.evaluateConfig(context));
      } catch (DaemonRoleHandler.ProcessSupplierException e) {
        throw new ConfigGenException(
            String.format("Unable to generate config file %s for role with type %s evaluated by %s: %s",
                outputFileName, (context.getRh() == null ? "(null)" : context.getRh().getRoleName()),
                evaluator.toString(), e.getMessage()), e);
      }
    }
    return file;
  }

  protected SimpleConfigFile generateSections(
      Iterable<? extends ConfigSectionEvaluator> evaluators, ConfigEvaluationContext ctx)
      throws ConfigGenException {
    SimpleConfigFile file = new SimpleConfigFile(getOutputFileName());
    for (ConfigSectionEvaluator hse : evaluators) {
      try {
        // Skipped sections add nothing, not even an empty header.
        if (!hse.shouldEvaluate(ctx)) {
          continue;
        }
        SimpleConfigSection section = new SimpleConfigSection(hse.getSection(ctx));
        for (EvaluatedConfig ec : hse.evaluateConfig(ctx)) {
          section.addConfig(ec);
        }
        file.addSection(section);
      } catch (Exception e) {
        throw new ConfigGenException(String.format("Unable to generate config file %s for role with " +
            "type %s: %s", outputFileName, (ctx.getRh() == null ? "(null)" : ctx.getRh().getRoleName()),
            e.getMessage()), e);
      }
    }
    return file;
  }

  @Override
  public final ConfigFile generateConfigFile(ConfigEvaluationContext context)
      throws ConfigGenException, SkippedConfigGenerationException {
    // A null predicate means the file is always generated; a failed predicate signals a skip
    // through an exception rather than an empty file.
    if (predicate != null
        && !predicate.checkCondition(context.getSdp(),
        context.getService(),
        context.getRole(),
        context.getRh(),
        context.getConfigs())) {
      throw new SkippedConfigGenerationException(outputFileName);
    }
    return generateConfigFileImpl(context);
  }

  /**
   * Generates the configuration file for a service role.
   * @param context The context to use for evaluation.
   * @throws ConfigGenException if a config file generator encounters an error during generation
   * @throws SkippedConfigGenerationException if the generator chooses not to provide a config file
   */
  protected abstract ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException, SkippedConfigGenerationException;

  @Override
  public boolean allowConfigFileConflictResolution() {
    return false;
  }
}
