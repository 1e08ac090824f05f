package com.wellerix.cmf.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.config.ConfigEvaluationContext;
import com.wellerix.cmf.service.config.ConfigFile;
import com.wellerix.cmf.service.config.ConfigFileGenerator;
import com.wellerix.cmf.service.config.ConfigSection;
import com.wellerix.cmf.service.config.EvaluatedConfig;
import com.wellerix.cmf.service.config.SimpleConfigFile;
import com.wellerix.cmf.service.config.SimpleConfigSection;
import com.google.common.base.Function;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects the config files of a role or client config, its own and those of its dependencies
 * (which, for a compute cluster, may live in another cluster). Files are keyed by path: when a
 * second file comes for a path already held, the two are merged into one file. The file put
 * first keeps its values and its generator; the other adds the configs and sections it alone
 * has. A merged file's top-level configs are in name order, so the result doesn't depend on the
 * order in which either source listed them.
 */
public class ConfigFileMapBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(ConfigFileMapBuilder.class);

  private static final Ordering<EvaluatedConfig> BY_NAME = Ordering.<String>natural().nullsFirst()
      .onResultOf(new Function<EvaluatedConfig, String>() {
        @Override
        public String apply(EvaluatedConfig config) {
          return config.getName();
        }
      });

  private final DbService service;
  /** Path to the file held for it and its generator, in the order the paths came. */
  private final Map<String, Map.Entry<ConfigFile, ConfigFileGenerator>> byPath =
      Maps.newLinkedHashMap();

  /**
   * @param cmfEM the entity manager of the generation (may be null)
   * @param ctx the evaluation context of the generation
   * @param service the service whose configs are built
   */
  public ConfigFileMapBuilder(CmfEntityManager cmfEM, ConfigEvaluationContext ctx,
      DbService service) {
    this.service = service;
  }

  /** Adds files generated for {@code source}, merging any whose path is already held. */
  public ConfigFileMapBuilder putAll(Map<ConfigFile, ConfigFileGenerator> files,
      DbService source) {
    for (Map.Entry<ConfigFile, ConfigFileGenerator> e : files.entrySet()) {
      String path = e.getKey().getPath();
      Map.Entry<ConfigFile, ConfigFileGenerator> held = byPath.get(path);
      if (held == null) {
        byPath.put(path, Maps.immutableEntry(e.getKey(), e.getValue()));
        continue;
      }
      LOG.debug("Merging {} of {} into the file for {}", path, source, service);
      byPath.put(path, Maps.immutableEntry(merge(held.getKey(), e.getKey()),
          held.getValue()));
    }
    return this;
  }

  public Map<ConfigFile, ConfigFileGenerator> build() {
    ImmutableMap.Builder<ConfigFile, ConfigFileGenerator> ret = ImmutableMap.builder();
    for (Map.Entry<ConfigFile, ConfigFileGenerator> e : byPath.values()) {
      ret.put(e.getKey(), e.getValue());
    }
    return ret.build();
  }

  private static ConfigFile merge(ConfigFile held, ConfigFile other) {
    SimpleConfigFile merged = new SimpleConfigFile(held);
    List<EvaluatedConfig> configs = Lists.newArrayList(held.getConfigs());
    addMissing(configs, other.getConfigs());
    Collections.sort(configs, BY_NAME);
    merged.setConfigs(configs);

    Map<String, SimpleConfigSection> sections = Maps.newHashMap();
    for (SimpleConfigSection s : merged.getSimpleSections()) {
      sections.put(s.getName(), s);
    }
    for (ConfigSection s : other.getSections()) {
      SimpleConfigSection mine = sections.get(s.getName());
      if (mine == null) {
        merged.addSection(new SimpleConfigSection(s));
      } else {
        List<EvaluatedConfig> sectionConfigs = Lists.newArrayList(mine.getConfigs());
        if (addMissing(sectionConfigs, s.getConfigs())) {
          mine.setConfigs(sectionConfigs);
        }
      }
    }
    return merged;
  }

  /** Appends the configs whose names {@code configs} doesn't hold yet; true if any was. */
  private static boolean addMissing(List<EvaluatedConfig> configs,
      List<EvaluatedConfig> others) {
    Set<String> names = Sets.newHashSet();
    for (EvaluatedConfig c : configs) {
      names.add(c.getName());
    }
    boolean added = false;
    for (EvaluatedConfig c : others) {
      if (names.add(c.getName())) {
        configs.add(c);
        added = true;
      }
    }
    return added;
  }
}
