package com.wellerix.server.web.common;

/**
 * Helper for creating Ajax links.
 */
public class AjaxLink extends Link {

  /**
   * CSS class marker that every AjaxLink carries.
   */
  public static final String CLAZZ = "AjaxLink";

  public AjaxLink(String text, String url) {
    super(text, url);
    this.setClazz(CLAZZ);
  }
}
