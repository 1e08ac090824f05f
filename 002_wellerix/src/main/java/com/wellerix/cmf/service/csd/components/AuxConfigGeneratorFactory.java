package com.wellerix.cmf.service.csd.components;

import com.wellerix.cmf.service.config.ConfigEvaluator;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.HardcodedConfigEvaluator;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamSpecEvaluator;
import com.wellerix.cmf.service.config.TextConfigFileGenerator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.descriptors.generators.AuxConfigGenerator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class AuxConfigGeneratorFactory {

  public AuxConfigGeneratorFactory() {
  }

  /**
   * Construct {@link ConfigFileGenerator}s from the CSD declarations, one per file to generate.
   *
   * @param generators CSD declarations gathered in ServiceDescriptor.
   * @return set of generators (one per file to generate)
   */
  public Set<ConfigFileGenerator> buildAuxConfigGenerators(
      final Collection<AuxConfigGenerator> generators, final ConfigFileCtx ctx) {

    ImmutableSet.Builder<ConfigFileGenerator> builder =
        ImmutableSet.builder();
    // A null collection yields an empty set instead of failing.
    if (generators != null) {
      for (AuxConfigGenerator gen : generators) {
        ConfigFileGenerator configGenerator = buildAuxConfigGenerator(gen, ctx);
        // ImmutableSet drops duplicates, so generators that compare equal appear only once.
        builder.add(configGenerator);
      }
    }
    return builder.build();
  }

  /**
   * Construct set of unique file names backing the generator declared by the CSD.
   *
   * @param generators auxConfigGenerators from ServiceDescriptor
   * @return set of filenames backing the generators
   */
  public Set<String> getFilenamesForSafetyValves(
      final List<AuxConfigGenerator> generators) {

    ImmutableSet.Builder<String> builder = ImmutableSet.builder();
    // A null list yields an empty set, and repeated filenames collapse into one entry.
    if (generators != null) {
      for (AuxConfigGenerator gen : generators) {
        builder.add(gen.getFilename());
      }
    }
    return builder.build();
  }

  /**
   * Construct team of evaluators that produces the final config for specified generator.
   * Takes into account all safety-valve parameters specified.
   *
   * @param generator file to produce
   * @param ctx       context of the role handler
   * @return ConfigFileGenerator suitable to produce file configuration.
   */
  @VisibleForTesting
  ConfigFileGenerator buildAuxConfigGenerator(final AuxConfigGenerator generator,
                                              final ConfigFileCtx ctx) {
    Preconditions.checkNotNull(generator);
    Preconditions.checkNotNull(ctx);

    ImmutableList.Builder<ConfigEvaluator> evaluators = ImmutableList.builder();
    String sourceFilename = generator.getSourceFilename();
    // The optional bundled source file becomes the first evaluator, so its content comes before
    // any safety-valve text.
    if (sourceFilename != null) {
      try {
        String sourceData = ctx.bundleData.getDataFileAsString(sourceFilename);
        evaluators.add(new HardcodedConfigEvaluator(sourceData));
      } catch (FileNotFoundException e) {
        // A missing source file is reported as a bad argument naming the file.
        throw new IllegalArgumentException(
            "Could not read source file [" + sourceFilename + "]");
      }
    }
    // A filename with no registered safety valves gives an empty set from the multimap, never
    // null, so the loop simply adds nothing.
    Set<ParamSpec<String>> safetyValves = ctx.safetyValveParamSpecs.get(generator.getFilename());
    for (ParamSpec<String> safetyValve: safetyValves) {
      evaluators.add(new ParamSpecEvaluator(safetyValve));
    }

    // Releases before 7.1.5 join the pieces with no separator; 7.1.5 and later put a newline
    // between them.
    String lineSeparator = "";
    if (ctx.serviceVersion.atLeast(CdhReleases.CDH7_1_5)) {
      lineSeparator = "\n";
    }

    return new TextConfigFileGenerator(evaluators.build(), generator.getFilename(),
        lineSeparator, ImmutableSet.of(TextConfigFileGenerator.StripChars.CR));
  }

}
