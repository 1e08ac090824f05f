package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.model.Enums;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.List;

import org.ini4j.Options;

/**
 * Config file generator that handles basic properties files.
 */
public class PropertiesConfigFileGenerator extends AbstractConfigFileGenerator {
  /**
   * The state necessary to generate the config file's content.
   */
  private final List<? extends GenericConfigEvaluator> evaluators;

  /**
   * True if blob properties can be emitted, instead of just homogeneous
   * key-value pairs.
   */
  private final boolean allowBlobs;

  /**
   * True if Unicode escaping should occur when writing out properties
   */
  private final boolean enableEscaping;

  /**
   * Blob lines and override comments use the platform line separator, computed once.
   */
  private static final byte[] SEPARATOR_BYTES =
      Utf8Utils.getBytes(System.getProperty("line.separator"));

  public PropertiesConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName,
      boolean allowBlobs,
      boolean enableEscaping) {
    super(outputFileName);
    this.evaluators = evaluators;
    this.allowBlobs = allowBlobs;
    this.enableEscaping = enableEscaping;
  }

  public PropertiesConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName,
      boolean allowBlobs) {
    // Escaping is on unless asked otherwise.
    this(evaluators,
         outputFileName,
         allowBlobs,
         true);
  }

  public PropertiesConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName) {
    this(evaluators,
         outputFileName,
         false);
  }

  public PropertiesConfigFileGenerator(
      GenericConfigEvaluator evaluator, String outputFileName) {
    this(ImmutableList.of(evaluator), outputFileName);
  }

  /**
   * Create a instance with a predicate that controls when to generate.
   */
  public PropertiesConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName,
      ConfigEvaluationPredicate predicate) {
    // Same defaults as the list constructors: no blobs, escaping on.
    super(outputFileName, predicate);
    this.evaluators = evaluators;
    this.allowBlobs = false;
    this.enableEscaping = true;
  }

  @VisibleForTesting
  public List<? extends GenericConfigEvaluator> getEvaluators() {
    return evaluators;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    try {
      Options opts = ConfigGeneratorHelpers.newOptions(enableEscaping);

      for (EvaluatedConfig ec : file.getConfigs()) {
        // Sensitive configs are dropped only when asked; concealed ones always are.
        if (skipSensitive && ec.isSensitive()) {
          continue;
        }

        // Concealed configs are never written out.
        if (ec.isConcealed()) {
          continue;
        }
        // An empty or null name marks a raw blob written verbatim; allowed only when allowBlobs is
        // set.
        if (Strings.isNullOrEmpty(ec.getName())) {
          Preconditions.checkState(allowBlobs, String.format(
              "null key not allowed when allowBlobs=false. value: %s",
              ec.getValue()));
          // need to flush the Options, then write out this blob as bytes on
          // its own line.
          if (!opts.isEmpty()) {
            // Pending pairs are written first so the output keeps the configs' order around the
            // blob.
            opts.store(os);
            opts.clear();
          }
          // Blob is UTF-8, while the override comment below uses the default charset.
          os.write(ec.getValue().getBytes("UTF-8"));
          os.write(SEPARATOR_BYTES);
          continue;
        }

        // A safety-valve override is written as a commented line so the valve's value wins.
        if (ec.isOverridden() &&
          ec.getOverriddenType() == EvaluatedConfig.Overridden.BY_SAFETY_VALVE) {
          // The config is overridden through safety valve. Treat this as a
          // comment instead of writing its value.
          if (ec.getOverriddenType() == EvaluatedConfig.Overridden.BY_SAFETY_VALVE) {
            String comment = "#" + getOverriddenComment(ec);
            os.write(comment.getBytes(Charset.defaultCharset()));
            os.write(SEPARATOR_BYTES);
          }
        } else {
          opts.add(ec.getName(), ec.getValue());
        }
      }
      // Writes the pairs collected since the last blob.
      if (!opts.isEmpty()) {
        opts.store(os);
      }
    } catch (Exception ex) {
      // Any failure, including the blob check, is wrapped with the output file name.
      throw new ConfigGenException(String.format(
        "Unable to generate config file %s: %s", getOutputFileName(),
        ex.getMessage()), ex);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    // Only container, role and role config group scopes can be generated.
    Preconditions.checkArgument(
        Enums.ConfigScope.CONFIG_CONTAINER.equals(context.getScope()) ||
        Enums.ConfigScope.ROLE.equals(context.getScope()) ||
        Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope()));
    return generate(evaluators, context);
  }
}
