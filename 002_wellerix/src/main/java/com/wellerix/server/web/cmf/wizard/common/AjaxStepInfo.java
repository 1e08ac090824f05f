package com.wellerix.server.web.cmf.wizard.common;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A step info object that describes a step that encapsulates a custom
 * UI.
 */
public class AjaxStepInfo {
  /**
   * Both fields are serialized by Jackson under their field names.
   */
  @JsonProperty
  public final String title;

  @JsonProperty
  public final String url;

  public AjaxStepInfo(String title, String url) {
    this.title = title;
    this.url = url;
  }
}
