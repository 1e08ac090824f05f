/*
 * Config file generator whose file has a name but no content. generate writes nothing to the
 * stream, and generateConfigFileImpl returns a bare SimpleConfigFile named by getOutputFileName().
 * The Builder carries only the filename.
 */
package com.wellerix.cmf.service.config;

import java.io.OutputStream;

public class EmptyConfigFileGenerator extends AbstractConfigFileGenerator {

  public EmptyConfigFileGenerator(Builder builder) {
    // Left null if filename(...) was never called on the builder.
    super(builder.filename);
  }

  @Override
  public void generate(ConfigFile file, OutputStream os, boolean skipSensitive)
      throws ConfigGenException {
    // do nothing
  }

  @Override
  protected ConfigFile generateConfigFileImpl(ConfigEvaluationContext context)
      throws ConfigGenException {
    return new SimpleConfigFile(getOutputFileName());
  }

  @Override
  public boolean allowConfigFileConflictResolution() {
    return true;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    /**
     * Package-private so the constructor can read it directly.
     */
    String filename;

    public EmptyConfigFileGenerator build() {
      return new EmptyConfigFileGenerator(this);
    }

    public Builder filename(String filename) {
      this.filename = filename;
      return this;
    }
  }


}
