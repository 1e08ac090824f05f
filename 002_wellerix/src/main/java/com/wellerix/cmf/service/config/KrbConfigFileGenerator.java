/*
 * Renders a sectioned Kerberos config file. generateConfigFileImpl builds the sections from the
 * section evaluators and adds the safety-valve output as loose configs. generate then writes each
 * section as a bracketed header followed by "name = value" lines, and appends the raw safety-valve
 * text. The whole file is built in memory and written to the stream in one UTF-8 write. Any
 * failure is wrapped in a ConfigGenException that names the output file.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.service.DaemonRoleHandler;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.OutputStream;
import java.util.List;
import java.util.Set;

public class KrbConfigFileGenerator extends AbstractConfigFileGenerator {
  /**
   * A config named "}" closes a block opened by an earlier value, so it is written alone, without
   * " = value".
   */
  private static final Set<String> KEYS_WITHOUT_VALUES = ImmutableSet.of("}");
  private static final String NEWLINE = System.getProperty("line.separator");

  private final List<ConfigSectionEvaluator> sections;
  private final KrbSafetyValveEvaluator finalSafetyValve;

  public KrbConfigFileGenerator(List<ConfigSectionEvaluator> sections,
      String outputFileName, KrbSafetyValveEvaluator finalSafetyValve) {
    super(outputFileName);
    this.sections = sections;
    this.finalSafetyValve = finalSafetyValve;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {

    StringBuilder sb = new StringBuilder();
    try {
      for (ConfigSection section : file.getSections()) {
        extractConfig(section.getName(), section.getConfigs(), skipSensitive, sb);
      }

      // Configs outside the sections hold the safety-valve text. getOnlyElement throws if there is
      // more than one, and that surfaces as a ConfigGenException.
      List<EvaluatedConfig> otherConfig = file.getConfigs();
      if (!otherConfig.isEmpty()) {
        sb.append(Iterables.getOnlyElement(otherConfig).getValue());
      }
      os.write(Utf8Utils.getBytes(sb.toString()));
    } catch (Exception e) {
      throw new ConfigGenException(
          String.format("Unable to generate config file %s: %s",
              getOutputFileName(), e.getMessage()),
          e);
    }
  }

  /**
   * Example: section "libdefaults" with configs (a, 1), ("}", x) and (null, "raw") gives the lines
   * "[libdefaults]", "a = 1", "}" and "raw", each ending in the platform line separator. Sensitive
   * configs are dropped only when skipSensitive is set, while concealed ones are always dropped.
   */
  public static void extractConfig(String sectionName,
      List<EvaluatedConfig> configs, boolean skipSensitive, StringBuilder sb) {
    sb.append("[").append(sectionName).append("]").append(NEWLINE);
    for (EvaluatedConfig ec : configs) {
      if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
        continue;
      }

      String name = ec.getName();
      if (name != null) {
        sb.append(name);
        if (!KEYS_WITHOUT_VALUES.contains(name)) {
          sb.append(" = ").append(ec.getValue());
        }
      } else {
        sb.append(ec.getValue());
      }
      sb.append(NEWLINE);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext ctx)
    throws ConfigGenException {

    SimpleConfigFile file = generateSections(sections, ctx);
    try {
      // A ProcessSupplierException from the safety-valve evaluation is rewrapped, so callers only
      // have to handle ConfigGenException.
      file.addAll(finalSafetyValve.evaluateConfig(ctx));
      return file;
    } catch (DaemonRoleHandler.ProcessSupplierException e) {
      throw new ConfigGenException(e);
    }
  }
}
