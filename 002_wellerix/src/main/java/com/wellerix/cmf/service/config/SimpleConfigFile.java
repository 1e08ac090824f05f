/*
 * Models one generated config file as a path, a nameless top-level section of configs and a list
 * of named sections. File-level calls delegate to the internal SimpleConfigSection, so its
 * ordering and same-name override rules apply to top-level configs too. The path setters rebuild
 * the directory or file name from the current path with java.io.File, and addAll(ConfigFile)
 * merges another file into this one section by section.
 */
package com.wellerix.cmf.service.config;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Represents a collection of ConfigSections in a file.
 */
public class SimpleConfigFile implements ConfigFile {

  private String path;
  /**
   * Holds the top-level configs; its null name is what getName reports.
   */
  private final SimpleConfigSection self = new SimpleConfigSection((String) null);
  private final List<SimpleConfigSection> sections = Lists.newArrayList();

  public SimpleConfigFile(String path) {
    this.path = path;
  }

  public SimpleConfigFile(ConfigFile file) {
    path = file.getPath();
    self.addAll(file.getConfigs());
    for (ConfigSection section : file.getSections()) {
      addSection(new SimpleConfigSection(section));
    }
  }

  @Override
  public ImmutableList<EvaluatedConfig> getConfigs() {
    return self.getConfigs();
  }

  public List<EvaluatedConfig> getMutableConfigs() {
    return self.getMutableConfigs();
  }

  @Override
  public ImmutableList<? extends ConfigSection> getSections() {
    // Only the list is copied: the sections in it are the same objects, so edits to them show
    // through. getSimpleSections hands out the live list itself.
    return ImmutableList.copyOf(sections);
  }

  @Override
  public boolean contains(EvaluatedConfig cfg) {
    return self.contains(cfg);
  }

  @Override
  public String getName() {
    return self.getName();
  }

  public List<SimpleConfigSection> getSimpleSections() {
    return sections;
  }

  public void addSection(SimpleConfigSection section) {
    sections.add(section);
  }

  public void addConfig(EvaluatedConfig newConfig) {
    self.addConfig(newConfig);
  }

  public void setConfigs(List<EvaluatedConfig> configs) {
    // Setting an empty list also clears the section's name index, so no old config can override
    // the new ones.
    self.setConfigs(ImmutableList.<EvaluatedConfig>of());
    addAll(configs);
  }

  public void addAll(List<EvaluatedConfig> configs) {
    self.addAll(configs);
  }

  @Override
  public String getFilename() {
    return new File(getPath()).getName();
  }

  public void setFilename(String filename) {
    // Keeps the directory and swaps the name; when there is no parent directory, java.io.File uses
    // the new name as the whole path.
    setPath(new File(getParentDir(), filename).getPath());
  }

  @Override
  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  @Override
  public String getParentDir() {
    return new File(getPath()).getParent();
  }

  public void setParentDir(String parentDir) {
    setPath(new File(parentDir, getFilename()).getPath());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(path, self, sections);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == null) return false;
    if (!(obj instanceof SimpleConfigFile)) return false;
    SimpleConfigFile other = (SimpleConfigFile) obj;
    return Objects.equal(path, other.path)
      && Objects.equal(self, other.self)
      && Objects.equal(sections, other.sections);
  }

  public void addAll(ConfigFile file) {
    addAll(file.getConfigs());
    // Existing sections are keyed by name, and if two share a name the later one wins. Sections
    // added in this loop are not entered, so two incoming sections with the same name stay
    // separate.
    Map<String, SimpleConfigSection> name2section = Maps.newLinkedHashMap();
    for (SimpleConfigSection section : sections) {
      name2section.put(section.getName(), section);
    }
    for (ConfigSection section : file.getSections()) {
      if (name2section.containsKey(section.getName())) {
        name2section.get(section.getName()).addAll(section.getConfigs());
      } else {
        addSection(new SimpleConfigSection(section));
      }
    }
  }
}
