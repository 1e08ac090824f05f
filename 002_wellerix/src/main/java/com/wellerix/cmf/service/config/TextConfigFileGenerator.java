/*
 * Writes a plain text config file in which each kept evaluated config's value is one entry.
 * Entries are joined by a configurable line separator, and carriage returns can be stripped.
 * generateConfigFileImpl accepts only role or role-config-group scope and evaluates the stored
 * evaluators. generate then streams the resulting configs as UTF-8 bytes, wrapping any failure in
 * ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.model.Enums;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

/**
 * This helper class generates a plain text configuration file. The value of each
 * evaluated config is written, separated by the line separator.
 */
public class TextConfigFileGenerator extends AbstractConfigFileGenerator {

  /**
   * Defaults to the JVM platform's line separator, so output from the shorter constructors differs
   * between operating systems.
   */
  private static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");

  public static enum StripChars { CR }

  private final List<? extends GenericConfigEvaluator> evaluators;
  private final byte[] lineSeparator;
  private final Set<StripChars> stripChars;

  public TextConfigFileGenerator(GenericConfigEvaluator evaluator, String outputFileName) {
    this(ImmutableList.of(evaluator), outputFileName);
  }

  public TextConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName) {
    this(evaluators, outputFileName, DEFAULT_LINE_SEPARATOR, ImmutableSet.<StripChars>of());
  }

  public TextConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, ConfigEvaluationPredicate predicate) {
    this(evaluators, outputFileName, DEFAULT_LINE_SEPARATOR, ImmutableSet.<StripChars>of(), predicate);
  }

  public TextConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, String lineSeparator, Set<StripChars> stripChars) {
    this(evaluators, outputFileName, lineSeparator, stripChars, (ConfigEvaluationPredicate) null);
  }

  public TextConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, String lineSeparator, Set<StripChars> stripChars, ConfigEvaluationPredicate predicate) {
    super(outputFileName, predicate);
    this.evaluators = ImmutableList.copyOf(evaluators);
    // Encoded once to bytes so that generate can write the separator directly for each entry.
    this.lineSeparator = Utf8Utils.getBytes(lineSeparator);
    this.stripChars = stripChars;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive) throws ConfigGenException {
    try {
      boolean isFirstEvaluatorOutput = true;
      for (EvaluatedConfig ec : file.getConfigs()) {
        // Concealed values are always omitted, while sensitive ones are omitted only when
        // skipSensitive is set.
        if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
          continue;
        }
        // The separator is written before every entry except the first one written, so there is no
        // trailing separator. Skipped entries never clear the flag, so there is no leading
        // separator either; for example, values "a" and "b" give "a\nb".
        if (!isFirstEvaluatorOutput) {
          os.write(lineSeparator);
        }
        String line = ec.getValue();
        if (stripChars.contains(StripChars.CR)) {
          // With CR stripping, "x\r\ny" becomes "x\ny", leaving only line feeds inside a value.
          line = line.replaceAll("\r", "");
        }
        os.write(line.getBytes(Charsets.UTF_8));
        isFirstEvaluatorOutput = false;
      }
    } catch (Exception e) {
      throw new ConfigGenException(
          String.format("Unable to generate config file %s.", getOutputFileName()), e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    // Other config scopes fail here with IllegalArgumentException before any evaluator runs.
    Preconditions.checkArgument(Enums.ConfigScope.ROLE.equals(context.getScope())
        || Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope()));
    return generate(evaluators, context);
  }
}
