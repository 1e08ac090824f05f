package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.model.Enums;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.OutputStream;
import java.util.List;

import joptsimple.internal.Strings;

/**
 * A generator that outputs the generated configs in name value pairs separated
 * by the specified separator. We use UTF-8 encoding.
 */
public class KeyValueConfigFileGenerator extends AbstractConfigFileGenerator {
  private final List<? extends GenericConfigEvaluator> evaluators;
  private final boolean allowBlobs;

  /**
   * Platform line separator of the JVM running generation, encoded once as UTF-8, so line endings
   * follow that host.
   */
  private static final byte[] LINE_SEPARATOR_BYTES =
    Utf8Utils.getBytes(System.getProperty("line.separator"));
  private byte[] SEPARATOR_BYTES;

  /**
   * Constructor. The file is encoded using UTF-8.
   *
   * @param evaluators The config evaluators used to generate the config file
   *                   entries
   * @param outputFileName The output file name
   * @param separator The name/value separator (eg. "=" or ": " etc.)
   * @param allowBlobs Whether to allow writing out blobs that are not
   *                   preformatted in a "name<sep>value" format (eg. null
   *                   keys). If set, the behavior
   *                   of the generator is only specified when the special null
   *                   key value is added at most once. If there are multiple
   *                   null evaluators, the order for the blob treatment is not
   *                   specified.
   */
  public KeyValueConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName, String separator, boolean allowBlobs) {
    super(outputFileName);
    this.evaluators = evaluators;
    this.allowBlobs = allowBlobs;
    // Encoded once here; these bytes follow every non-empty name.
    SEPARATOR_BYTES = Utf8Utils.getBytes(separator);
  }

  /**
   * Constructor for a single config evaluator. Callers can use this form if
   * there is a single config evaluator that is used to generate the config
   * file.
   */
  public KeyValueConfigFileGenerator(GenericConfigEvaluator evaluator,
      String outputFileName) {
    this(ImmutableList.of(evaluator), outputFileName);
  }

  /**
   * Constructor for a list of config evaluators. The name/value separator
   * defaults to a single space.
   */
  public KeyValueConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName) {
    // Defaults: a single space separator and blobs disallowed, so a config with an empty or null
    // name fails generation.
    this(evaluators, outputFileName, " ", false);
  }

  @VisibleForTesting
  public List<? extends GenericConfigEvaluator> getEvaluators() {
    return evaluators;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os,
      boolean skipSensitive) throws ConfigGenException {
    try {
      for (EvaluatedConfig ec : file.getConfigs()) {
        // Concealed configs are always left out; sensitive ones only when skipSensitive is set.
        if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
          continue;
        }
        String name = ec.getName();
        String value = ec.getValue();

        // Output the name, separator if needed. On empty name we may not output
        // the separator.
        if (Strings.isNullOrEmpty(name)) {
          // Without allowBlobs this throws IllegalStateException, which the catch below wraps.
          // With allowBlobs the value is written bare, with no name or separator.
          Preconditions.checkState(allowBlobs, String.format(
              "null key not allowed when allowBlobs=false. value: %s",
              ec.getValue()));
        } else {
          os.write(ec.getName().getBytes("UTF-8"));
          os.write(SEPARATOR_BYTES);
        }

        // Output the value and line separator.
        if (!value.isEmpty()) {
          os.write(ec.getValue().getBytes("UTF-8"));
        }

        os.write(LINE_SEPARATOR_BYTES);
      }
    } catch (Exception e) {
      // Every failure, including the state check above, is rethrown with the output file name.
      // Bytes already written to os are not undone.
      throw new ConfigGenException(
          String.format("Unable to generate config file %s: %s",
              getOutputFileName(), e.getMessage()),
          e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
    throws ConfigGenException {
    // Only container, role and role config group scopes are accepted; any other scope throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        Enums.ConfigScope.CONFIG_CONTAINER.equals(context.getScope()) ||
            Enums.ConfigScope.ROLE.equals(context.getScope()) ||
            Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope()));
    return generate(evaluators, context);
  }
}
