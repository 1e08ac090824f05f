/*
 * Writes ini-style config files for role or role-group scope, with sections taken from the section
 * evaluators. Each section is written as its name in UTF-8 on its own line. Its kept entries
 * follow, collected into an ini4j Options object and stored to the stream.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.Enums;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.ini4j.Options;

public class HueConfigFileGenerator extends AbstractConfigFileGenerator {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private final List<HueConfigSectionEvaluator> hueEvaluators;

  public HueConfigFileGenerator(List<HueConfigSectionEvaluator> hueEvaluators,
      String outputFileName) {
    super(outputFileName);
    this.hueEvaluators = hueEvaluators;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    for (ConfigSection section : file.getSections()) {
      try {
        // The section name is written as given; no brackets or other decoration are added here.
        os.write(section.getName().getBytes("UTF-8"));
        os.write(LINE_SEPARATOR.getBytes("UTF-8"));

        // Collect the section's configs into an options object and store it.
        Options opts = ConfigGeneratorHelpers.newOptions(false);
        for (EvaluatedConfig ec : section.getConfigs()) {
          // Concealed entries are always skipped; sensitive ones are skipped only when
          // skipSensitive is set.
          if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
            continue;
          }

          opts.add(ec.getName(), ec.getValue());
        }

        opts.store(os);

      } catch (IOException e) {
        // A write failure aborts output of the remaining sections.
        throw new ConfigGenException("Error writing out options file", e);
      }
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    // Any other scope throws IllegalArgumentException before any evaluator runs.
    Preconditions.checkArgument(
        Enums.ConfigScope.ROLE.equals(ctx.getScope()) ||
        Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(ctx.getScope()));
    return generateSections(hueEvaluators, ctx);
  }
}
