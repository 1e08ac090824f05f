/*
 * Builds the config file generators for a CSD role by delegating to three injected factories and
 * merging what they return, and builds single generators for logging, metrics collection and
 * lineage files. Logging generators turn extra config entries into evaluators through
 * ConfigGeneratorFactory and wrap them in a Log4J or Logback evaluator, chosen by the role
 * handler's log file type. The factory keeps no mutable state, so each call builds new generators
 * from its arguments alone.
 */
package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.config.BooleanParamSpec;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.GenericConfigEvaluator;
import com.wellerix.cmf.service.config.INIConfigFileGenerator;
import com.wellerix.cmf.service.config.Log4JEvaluator;
import com.wellerix.cmf.service.config.LogbackEvaluator;
import com.wellerix.cmf.service.config.MetricsSourceConfigEvaluator;
import com.wellerix.cmf.service.config.MgmtConfigFileDefinitions;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.PropertiesConfigFileGenerator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.csd.StringInterpolator;
import com.wellerix.csd.descriptors.ConfigWriter;
import com.wellerix.csd.descriptors.CsdLoggingType;
import com.wellerix.csd.descriptors.MetricsSourceDescriptor;
import com.wellerix.csd.descriptors.generators.ConfigEntry;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Given a {@link ConfigWriter} object as describe by the CSD
 * specification, build and return a list of corresponding
 * {@link ConfigFileGenerator}s.
 */
@Component
public class ConfigWriterFactory {
  /**
   * Kept only in final fields set by the constructor; each one handles its own part of the
   * ConfigWriter (regular, peer and auxiliary generators).
   */
  private final AuxConfigGeneratorFactory auxConfigGeneratorFactory;
  private final ConfigGeneratorFactory configGeneratorFactory;
  private final PeerConfigGeneratorFactory peerConfigGeneratorFactory;

  @Autowired
  public ConfigWriterFactory(final ConfigGeneratorFactory configGeneratorFactory,
      final PeerConfigGeneratorFactory peerConfigGeneratorFactory,
      final AuxConfigGeneratorFactory auxConfigGeneratorFactory) {

    this.configGeneratorFactory = configGeneratorFactory;
    this.peerConfigGeneratorFactory = peerConfigGeneratorFactory;
    this.auxConfigGeneratorFactory = auxConfigGeneratorFactory;
  }

  /**
   * Gets the set of all filenames to which this ConfigWriter can place
   * data.
   *
   * @param writer the config writer definition
   * @return the set of all possible filenames
   */
  public Set<String> getFilenamesForSafetyValves(ConfigWriter writer) {
    // Only regular and auxiliary generators add filenames here; peer generators add none. A null
    // writer gives an empty set, and a filename returned by both factories appears once.
    ImmutableSet.Builder<String> builder = ImmutableSet.builder();

    if (writer != null) {
      builder.addAll(configGeneratorFactory.getFilenamesForSafetyValves(writer.getGenerators()));
      builder.addAll(auxConfigGeneratorFactory.getFilenamesForSafetyValves(writer.getAuxConfigGenerators()));
    }

    return builder.build();
  }

  /**
   * Given config descriptions for a particular role and a context that
   * defines how to serialize those config descriptions, build and return a set
   * of corresponding {@link com.wellerix.cmf.service.config.ConfigFileGenerator}s
   *
   * @param writer the CSD specification for generating config files for a role
   * @param ctx config generation context
   * @return a set of {@link ConfigFileGenerator}s
   */
  public Set<ConfigFileGenerator> buildConfigFileGenerators(
      ConfigWriter writer,
      ConfigFileCtx ctx) {

    // Generators are added in the order regular, peer, auxiliary, and the immutable set keeps that
    // order. A null writer gives an empty set rather than an error.
    ImmutableSet.Builder<ConfigFileGenerator> builder = ImmutableSet.builder();

    if (writer != null) {
      builder.addAll(configGeneratorFactory.buildConfigFileGenerators(
          writer.getGenerators(),
          ctx));

      builder.addAll(peerConfigGeneratorFactory.buildPeerConfigFileGenerators(
          writer.getPeerConfigGenerators(),
          ctx));

      builder.addAll(auxConfigGeneratorFactory.buildAuxConfigGenerators(
          writer.getAuxConfigGenerators(),
          ctx));
    }

    return builder.build();
  }

  public ConfigFileGenerator buildLoggingConfigFileGenerator(
      RoleHandler rh,
      StringInterpolator stringInterpolator,
      String configFilename,
      CsdLoggingType loggingType,
      List<ConfigEntry> configEntry) {

    // A null entry list gives no evaluators. Entries with a null or SIMPLE type are combined into
    // one interpolating evaluator, and a second AUTH_TO_LOCAL entry fails a state check.
    final List<GenericConfigEvaluator> additionalEvaluators = configGeneratorFactory.getEvaluatorsForAdditionalConfigs(
        configEntry,
        stringInterpolator);

    // Pick the generator matching the role's log file type
    switch(rh.getLogFileType()) {
      // Log4J settings are written as a properties file. The extra evaluators are nested inside
      // the single Log4J evaluator instead of being listed beside it.
      case LOG4J:
        return new PropertiesConfigFileGenerator(
            ImmutableList.<GenericConfigEvaluator>of(
                Log4JEvaluator.builder()
                .addEvaluators(additionalEvaluators)
                .build()),
            getLoggingConfigFilename(configFilename, loggingType));
      // Logback settings are written as a plain text file, with the extra evaluators nested in the
      // Logback evaluator in the same way.
      case LOGBACK:
        return new TextConfigFileGenerator(
            ImmutableList.<GenericConfigEvaluator>of(
                LogbackEvaluator.builder()
                .addEvaluators(additionalEvaluators)
                .build()),
            getLoggingConfigFilename(configFilename, loggingType));
      // Any other log file type yields null, so callers must check for null before using the
      // generator.
      default:
        return null;
    }

  }

  public ConfigFileGenerator buildMetricsCollectionConfigFileGenerator(
      StringInterpolator stringInterpolator,
      MetricsSourceDescriptor descriptor,
      String section) {
    final List<GenericConfigEvaluator> metricsCollectionEvaluators = Lists.newArrayList();
    // One evaluator fills the whole metrics file from the descriptor, resolving its strings
    // through the interpolator.
    metricsCollectionEvaluators.add(new MetricsSourceConfigEvaluator(descriptor, stringInterpolator));
    // The section argument sets the INI section, and the output file name is fixed.
    return new INIConfigFileGenerator(
      metricsCollectionEvaluators,
     section,
     "csd-monitoring.properties");
  }

  /**
   * An explicit name wins. For a null or empty name, such as "", the logging type's default name
   * is used, and both the type and that default must be non-null.
   */
  private String getLoggingConfigFilename(String configFilename, CsdLoggingType loggingType) {
    String filename = configFilename;
    if (!Strings.isNullOrEmpty(filename)) {
      return filename;
    }
    Preconditions.checkNotNull(loggingType);
    return Preconditions.checkNotNull(loggingType.getDefaultLogConfigFilename());
  }

  public ConfigFileGenerator buildLineageConfigFileGenerator(
      String lineageFileName,
      BooleanParamSpec lineageEnabledPs,
      ParamSpec<String> safetyValvePs,
      ParamSpec<String> lineageDirPs) {

    // All three param specs are required, but the lineage file name is not checked here.
    Preconditions.checkNotNull(lineageEnabledPs);
    Preconditions.checkNotNull(safetyValvePs);
    Preconditions.checkNotNull(lineageDirPs);

    // Only the directory spec is wrapped in a ParamSpecEvaluator here; the enabled flag and the
    // safety valve spec are passed through unwrapped.
    return MgmtConfigFileDefinitions.navigatorLineageClientConfigGenerator(
        lineageFileName,
        lineageEnabledPs,
        safetyValvePs,
        new ParamSpecEvaluator(lineageDirPs));
  }
}
