/*
 * Carries a cluster template import context as command arguments, built through the static factory
 * or by Jackson from a JSON property named "ctx".
 */
package com.wellerix.cmf.command;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClusterTemplateImportArgs extends BasicCmdArgs {

  /**
   * Neither the factory nor the constructor checks this for null, so getImportContext may return
   * null.
   */
  private final ClusterTemplateImportContext ctx;

  public static ClusterTemplateImportArgs of(ClusterTemplateImportContext ctx) {
    return new ClusterTemplateImportArgs(ctx);
  }

  @JsonCreator
  private ClusterTemplateImportArgs(@JsonProperty("ctx") ClusterTemplateImportContext ctx) {
    this.ctx = ctx;
  }

  public ClusterTemplateImportContext getImportContext() {
    return this.ctx;
  }
}
