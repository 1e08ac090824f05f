package com.wellerix.cmf.service.config;

import com.google.common.collect.ImmutableList;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.ini4j.Ini;
import org.ini4j.Options;
import org.ini4j.Profile;

/**
 * A generic INI format generator.
 */
public class INIConfigFileGenerator extends AbstractConfigFileGenerator {

  /**
   * If a config section is named this, it will be treated specially and the properties in here
   * will be printed at the top without a section name.
   */
  public static final String ROOT_SECTION = "__root_marker__";

  /**
   * Sections are evaluated when the file is built. Generate works from the ConfigFile it is given,
   * not from this list.
   */
  private final List<ConfigSectionEvaluator> sections;
  // If this context predicate returns true, the INI config file will be generated.
  // Otherwise, the empty file will be generated.
  private final GenericConfigEvaluationPredicate predicate;

  public INIConfigFileGenerator(List<? extends GenericConfigEvaluator> evaluators,
      String defaultSection, String outputFileName) {
    this(
        outputFileName,
        ImmutableList.of(ConfigSectionEvaluatorImpl.of(
                defaultSection,
                evaluators)));
  }

  public INIConfigFileGenerator(
      String outputFileName,
      List<ConfigSectionEvaluator> sections) {
    // Without a predicate the full set of sections is always generated.
    this(outputFileName, (GenericConfigEvaluationPredicate) context -> true /* always true */, sections);
  }

  public INIConfigFileGenerator(
      String outputFileName,
      GenericConfigEvaluationPredicate predicate,
      List<ConfigSectionEvaluator> sections) {
    super(outputFileName);
    this.sections = sections;
    this.predicate = predicate;
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    try {
      Ini ini = new Ini();
      for (ConfigSection section : file.getSections()) {
        String sectionName = section.getName();
        // If sectionName is __root_marker__, print these at the global level.
        if (sectionName.equals(ROOT_SECTION)) {
          // Root properties are written straight to the stream ahead of the INI body, so they
          // appear before any section header.
          Options opts = ConfigGeneratorHelpers.newOptions(true);
          for (EvaluatedConfig ec : section.getConfigs()) {
            // Concealed values are never written. Sensitive values are dropped only when
            // skipSensitive is set. The same rule applies to normal sections below.
            boolean emit = (!skipSensitive || !ec.isSensitive())
                && !ec.isConcealed();
            if (emit) {
              opts.add(ec.getName(), ec.getValue());
            }
          }
          opts.store(os);
          // The root marker must not become a real section, so it is skipped after its options are
          // stored.
          continue;
        }
        ini.add(sectionName);
        Profile.Section sec = ini.get(sectionName);
        for (EvaluatedConfig ec : section.getConfigs()) {
          if ((skipSensitive) && ec.isSensitive()) {
            continue;
          }
          if (ec.isConcealed()) {
            continue;
          }
          sec.add(ec.getName(), ec.getValue());
        }
      }
      ini.store(os);
    } catch (Exception e) {
      // Any failure, including I/O errors, is wrapped with the output file name so the caller sees
      // which file failed.
      throw new ConfigGenException(String.format(
          "Unable to generate config file %s: %s",
          getOutputFileName(),
          e.getMessage()), e);
    }
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context) throws ConfigGenException {
    // Generate the real or empty file.
    if (predicate.checkCondition(context)) {
      return generateSections(sections, context);
    } else {
      // Still builds from an empty section list so that an empty file is written instead of no
      // file.
      return generateSections(ImmutableList.of(), context);
    }
  }
}
