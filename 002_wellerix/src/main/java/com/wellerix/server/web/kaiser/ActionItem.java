package com.wellerix.server.web.kaiser;

import com.wellerix.enterprise.HumanizeBase;
import com.google.common.base.Preconditions;

/**
 * A link offered beside health advice: a message to show and the URL it leads to. An ajax item
 * opens its URL in a dialog instead of navigating to it.
 */
public class ActionItem {

  private final HumanizeBase.PreTranslatedResult name;
  private final String url;
  private final boolean ajax;

  private ActionItem(HumanizeBase.PreTranslatedResult name, String url, boolean ajax) {
    this.name = Preconditions.checkNotNull(name);
    this.url = Preconditions.checkNotNull(url);
    this.ajax = ajax;
  }

  /** An item whose link navigates to the URL. */
  public static ActionItem of(HumanizeBase.PreTranslatedResult name, String url) {
    return new ActionItem(name, url, false);
  }

  /** An item whose link opens the URL in a dialog. */
  public static ActionItem ajaxOf(HumanizeBase.PreTranslatedResult name, String url) {
    return new ActionItem(name, url, true);
  }

  public HumanizeBase.PreTranslatedResult getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  public boolean isAjax() {
    return ajax;
  }
}
