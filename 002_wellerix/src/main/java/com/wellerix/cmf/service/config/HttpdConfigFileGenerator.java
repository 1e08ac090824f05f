/*
 * Writes httpd-style config files. generateConfigFileImpl gathers sections from the section
 * evaluators, but only for role or role-group scope. generate then streams each kept entry as a
 * "name value" line in UTF-8, with a blank line after each section.
 */
package com.wellerix.cmf.service.config;

import com.wellerix.cmf.model.Enums;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class HttpdConfigFileGenerator extends AbstractConfigFileGenerator {
  private static final String LINE_SEPARATOR = System.getProperty("line.separator");
  private static final String SPACE = " ";
  private final List<HttpdConfigSectionEvaluator> httpdEvaluators;

  public HttpdConfigFileGenerator(List<HttpdConfigSectionEvaluator> httpdEvaluators, 
      String outputFileName) {
    super(outputFileName);
    this.httpdEvaluators = httpdEvaluators;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    for (ConfigSection section : file.getSections()) {
      try {
        // Each config line is written out to the file. There is no need to segregate
        // by sections here.
        for (EvaluatedConfig ec : section.getConfigs()) {
          // Concealed entries are always dropped; sensitive ones are dropped only when
          // skipSensitive is set.
          if ((skipSensitive && ec.isSensitive()) || ec.isConcealed()) {
            continue;
          }

          String name = ec.getName(), value = ec.getValue();
          // A non-empty name is always followed by a space, so a directive head such as
          // "<Directory /x>" with an empty value comes out with a trailing space.
          if (!name.isEmpty()) {
            os.write(ec.getName().getBytes("UTF-8"));
            os.write(SPACE.getBytes("UTF-8"));
          }

          if (!value.isEmpty()) {
            os.write(ec.getValue().getBytes("UTF-8"));
          }

          os.write(LINE_SEPARATOR.getBytes("UTF-8"));
        }

        // Section names are never written; only this blank line separates sections.
        os.write(LINE_SEPARATOR.getBytes("UTF-8"));
      } catch (IOException e) {
        // An IOException stops output, and the sections already written stay in the stream.
        throw new ConfigGenException("Exception writing out httpd config file", e);
      }
    }
  }

  @Override
  public ConfigFile generateConfigFileImpl(ConfigEvaluationContext ctx)
      throws ConfigGenException {
    Preconditions.checkArgument(
        Enums.ConfigScope.ROLE.equals(ctx.getScope()) ||
        Enums.ConfigScope.ROLE_CONFIG_GROUP.equals(ctx.getScope()));
    return generateSections(httpdEvaluators, ctx);
  }
}
