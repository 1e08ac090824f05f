/*
 * For the one file whose filename matches, builds a new SimpleConfigFile in which every config
 * named by the param spec has its value parsed into a list, has the extra elements appended, and
 * is written back. This is done both at the top level and in each simple section. Every other file
 * is handed back as the same instance, so the base replacing transform leaves its map entry alone.
 */
package com.wellerix.cmf.service.config.transform;

import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigGenException;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.ListIterator;

/**
 * Appends a list of configuration to the list specified
 * by a param spec.
 * @param <T> the element type of the list the param spec describes
 */
public class AppendToListParamSpecTransform<T> extends ConfigFileReplacingTransform {
  private final String configFilename;
  private final ParamSpec<List<T>> paramSpec;
  private final List<T> configsToAppend;

  public AppendToListParamSpecTransform(String configFilename,
                                        ParamSpec<List<T>> paramSpec,
                                        List<T> configsToAppend) {
    // The emptiness check runs before nulls are filtered, so a list holding only nulls passes but
    // appends nothing; a null list throws NullPointerException here.
    Preconditions.checkArgument(!configsToAppend.isEmpty());
    this.configFilename = Preconditions.checkNotNull(configFilename);
    this.paramSpec = Preconditions.checkNotNull(paramSpec);
    // Nulls are dropped because ImmutableList rejects them; the copy also means later changes to
    // the caller's list have no effect.
    this.configsToAppend = ImmutableList
        .copyOf(Iterables.filter(configsToAppend, Predicates.notNull()));
  }

  @Override
  protected ConfigFile transformConfigFile(
      ConfigEvaluationContext ctx, ConfigFile originalFile)
      throws ConfigGenException {
    // Any other ConfigFile type throws IllegalArgumentException, which fails the whole transform
    // instead of skipping that file.
    Preconditions.checkArgument(originalFile instanceof SimpleConfigFile,
        "only SimpleConfigFile is supported at this time");
    SimpleConfigFile original = (SimpleConfigFile) originalFile;
    if (!configFilename.equals(original.getFilename())) {
      return original;
    }
    // The changed configs and sections go into new objects, and getUpdatedConfigs builds new
    // lists, so the original's config lists are only read.
    SimpleConfigFile modified = new SimpleConfigFile(original.getPath());
    modified.setConfigs(getUpdatedConfigs(ctx, original.getConfigs()));
    List<SimpleConfigSection> newSections = Lists.newArrayList();
    for (SimpleConfigSection section : original.getSimpleSections()) {
      SimpleConfigSection newSection = new SimpleConfigSection(section);
      newSection.setConfigs(getUpdatedConfigs(ctx, section.getConfigs()));
      newSections.add(newSection);
    }
    modified.getSimpleSections().addAll(newSections);
    return modified;
  }

  private List<EvaluatedConfig> getUpdatedConfigs(
      ConfigEvaluationContext ctx, List<EvaluatedConfig> configs)
      throws ConfigGenException {
    ListIterator<EvaluatedConfig> iter = configs.listIterator();
    List<EvaluatedConfig> out = Lists.newArrayList();
    while (iter.hasNext()) {
      EvaluatedConfig config = iter.next();
      // The property name is resolved for the context's release, so it can differ between
      // releases; every config with that name is updated, not just the first. Order is kept: for
      // a, X, b with X matching, the result is a, X', b.
      if (config.getName().equals(paramSpec.getPropertyName(ctx.getRelease()))) {
        config = getUpdatedValueViaParamSpec(ctx, config);
      }
      out.add(config);
    }
    return out;
  }

  private EvaluatedConfig getUpdatedValueViaParamSpec(
      ConfigEvaluationContext ctx, EvaluatedConfig config)
      throws ConfigGenException {
    try {
      // Existing elements come first: a value that parses to [p, q], with [r] to append, becomes
      // [p, q, r] before it is turned back into a string.
      List<T> updated = ImmutableList.<T>builder()
          .addAll(paramSpec.extract(config.getValue(), ctx.getRelease()))
          .addAll(configsToAppend)
          .build();
      return config.newValue(paramSpec.toConfigFileString(updated));
    } catch (ParamParseException e) {
      // A value that can't be parsed becomes a ConfigGenException, which fails the calculation.
      throw new ConfigGenException(e);
    }
  }
}
