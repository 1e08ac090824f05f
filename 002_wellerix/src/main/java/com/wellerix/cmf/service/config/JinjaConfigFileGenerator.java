package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.Enums;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.JinjavaConfig;
import com.hubspot.jinjava.interpret.RenderResult;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A {@link ConfigFileGenerator} that generates config files by using a
 * Jinja template.
 * The provided template will have access to a dictionary named <tt>globals</tt>
 * containing the result of evaluating <b>all</b> configs from a lower scope
 * (CLUSTERWIDE and/or ROLE_CONFIG_GROUP) that are not concealed.
 * <p>
 * Importantly, parameter spec IDs and fully qualified parameter spec names are <em>not</em>
 * available to the template directly, so it is best to name parameters with unique,
 * unlikely to collide names when using lower scoped config files.
 * <p>
 * Example usage of jinja templating in csd describor
 * <pre>
 * "clientConfig" : {
 *   "outputFile" : "hbase-site.xml",
 *   "parameters" : [ {
 *      "name" : "this-param-does-not-matter",
 *      "automatic" : true,
 *      "scope" : "cluster",
 *      "type" : "string_list"
 *   } ],
 *   "type": "JINJA_TEMPLATIZED",
 *   "template": "hbase-site.xml.jinja"
 * }
 * </pre>
 * And in jinja template,
 * <pre>
 * {%- set value = globals['hbase-snapshot'] | split('.') %}
 * {%- for item in value %}
 * ..
 * ..
 * {%- endfor -%}
 * </pre>
 * Note: hbase-snapshot is param in clusterwide config scope
 */
public class JinjaConfigFileGenerator extends AbstractConfigFileGenerator {

  private final List<? extends GenericConfigEvaluator> evaluators;
  private final Jinjava jinjava;
  private final String template;

  /**
   * Creates a new JinjaConfigFileGenerator which will generate an output file with
   * name {@code outputFileName} and contents produced from the Jinja template
   * {@code templateBytes}.
   * @param evaluators The list of evaluators that generate the dependent globals
   *                   used in the Jinja {@code template}. This list must be
   *                   comprised of evaluators from a lower scope CLUSTERWIDE or
   *                   ROLE_CONFIG_GROUP.
   * @param outputFileName The name of the output file this generator will produce.
   * @param templateBytes The Jinja template definition encoded as UTF-8.
   */
  public JinjaConfigFileGenerator(
      List<? extends GenericConfigEvaluator> evaluators,
      String outputFileName,
      byte[] templateBytes) {
    super(outputFileName);
    this.evaluators = evaluators;
    // Nested interpretation is off, so a config value that itself contains Jinja syntax is emitted
    // as text and never rendered again.
    this.jinjava = new Jinjava(
        JinjavaConfig.newBuilder()
          .withNestedInterpretationEnabled(false)
          .build());
    // The template is decoded once here, so each generate call renders the same string.
    this.template = new String(templateBytes, StandardCharsets.UTF_8);
  }

  private static void writeResult(
      OutputStream os,
      String result) throws IOException {
    // The writer is flushed but never closed, so the caller keeps ownership of the stream and must
    // close it.
    final Writer writer = new BufferedWriter(
        new OutputStreamWriter(os, StandardCharsets.UTF_8));

    writer.write(result);
    writer.flush();
  }

  /**
   * Concealed configs are always skipped; sensitive ones only when skipSensitive is set.
   */
  private static boolean shouldSkip(
      boolean skipSensitive,
      EvaluatedConfig ec) {
    if (skipSensitive && ec.isSensitive()) {
      return true;
    }
    return ec.isConcealed();
  }

  @VisibleForTesting
  public List<? extends GenericConfigEvaluator> getEvaluators() {
    return evaluators;
  }

  /**
   * @param file A ConfigFile object that contains the evaluated glboals referenced
   *             by this generator's {@link #evaluators}.
   * @param os The OutputStream that is used to write the complete output file,
   *           if appropriate to generate it.
   * @param skipSensitive If true, skip sensitive configs.
   * @throws ConfigGenException
   */
  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    try {
      // Configs are keyed by plain name only, so when two share a name the later one in list order
      // wins, as the merge function keeps newValue.
      final Map<String, String> globals =
          file.getConfigs()
            .stream()
            .filter(ec -> !shouldSkip(skipSensitive, ec))
            .collect(Collectors.toMap(EvaluatedConfig::getName, EvaluatedConfig::getValue, (oldValue, newValue) -> newValue));

      // When every config is filtered out or none exist, nothing is rendered and nothing is
      // written to the stream.
      if (!globals.isEmpty()) {
        RenderResult result = jinjava.renderForResult(template, ImmutableMap.of("globals", globals));

        // Rendering errors are reported in the result, not thrown, so they are turned into an
        // exception here.
        if (result.hasErrors()) {
          throw new ConfigGenException(String.format(
              "Jinja rendering error(s) occurred: %s", result.getErrors()));
        } else {
          writeResult(os, result.getOutput());
        }
      }
    } catch (Exception e) {
      // This also wraps the rendering-error exception above and any write failure, so the message
      // always names the output file.
      throw new ConfigGenException(String.format(
          "Unable to generate config file %s: %s",
          getOutputFileName(), e.getMessage()), e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(
      ConfigEvaluationContext context) throws ConfigGenException {
    // Only container, role and role config group contexts are accepted; any other scope throws
    // IllegalArgumentException.
    Preconditions.checkArgument(
        Enums.ConfigScope.CONFIG_CONTAINER.equals(context.getScope())
            || Enums.ConfigScope.ROLE.equals(context.getScope())
            || Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(context.getScope())
    );

    return generate(evaluators, context);
  }
}
