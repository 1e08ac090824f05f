package com.wellerix.server.web.common;

/**
 * Represents a link that opens in a new browser window.
 */
public class ExternalLink
    extends Link {

  /**
   * Creates a new link object.
   *
   * @param text The link text.
   * @param url The target url for the link.
   */
  public ExternalLink(String text, String url) {
    super(text, url);
    // Opens the link in a new browser window or tab.
    setAttr("target", "_blank");
  }
}
