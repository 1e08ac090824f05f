package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.Enums;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/*
 * Specific class for outputting a configuration as command-line arguments.
 */
public class GflagConfigFileGenerator extends AbstractConfigFileGenerator {

  /**
   * Uses the platform line separator, so the same configs give different bytes on Windows and Unix
   * hosts.
   */
  private static final String LINE_SEPARATOR =
      System.getProperty("line.separator");
  private static final String FLAG_PREFIX = "-";

  private final List<? extends GenericConfigEvaluator> evaluators;

  public GflagConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName) {
    super(outputFileName);
    this.evaluators = evaluators;
  }

  @VisibleForTesting
  public List<? extends GenericConfigEvaluator> getEvaluators() {
    return evaluators;
  }

  /**
   * Writes the configs as command-line flags to the supplied output stream.
   */
  @Override
  public void generate(ConfigFile file,
                       OutputStream os,
                       boolean skipSensitive)
      throws ConfigGenException {
    try {

      // The writer is never closed, because closing it would also close the caller's stream; the
      // flush below is the only thing that pushes buffered output through.
      final OutputStreamWriter osw =
          new OutputStreamWriter(os, "UTF-8");

      for (EvaluatedConfig ec : file.getConfigs()) {
        // When skipping sensitive lines, if this is a sensitive line
        // we don't write it
        if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
          continue;
        }
        // Make sure flags have a hyphen prefix
        final String prefix =
            ec.getName().startsWith(FLAG_PREFIX) ? "" : FLAG_PREFIX;
        final String arg;

        // An empty value yields a bare flag without "="
        if (StringUtils.isEmpty(ec.getValue())) {
          arg = String.format("%s%s", prefix, ec.getName());
        } else {
          arg = String.format("%s%s=%s", prefix, ec.getName(), ec.getValue());
        }
        osw.write(arg);
        osw.write(LINE_SEPARATOR);
      }

      // Flush the writer without closing the underlying stream.
      osw.flush();

    } catch (Exception e) {
      // Every failure, including runtime ones from the configs, is rewrapped so callers only need
      // to handle ConfigGenException.
      throw new ConfigGenException(
          "Failed to write command line arguments: " + e.getMessage(), e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(
      ConfigEvaluationContext context) throws ConfigGenException {
    // Gflag files are only generated per role or role config group; any other scope fails with
    // IllegalArgumentException.
    Preconditions.checkArgument(
        Enums.ConfigScope.ROLE.equals(context.getScope()) ||
            Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope()));
    return generate(evaluators, context);
  }
}
