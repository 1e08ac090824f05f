package com.wellerix.api;

import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.annotations.VisibleForTesting;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

/**
 * Sets the locale of the thread that serves an API request from the request's Accept-Language
 * header, so that messages come back in the caller's language.
 */
public class LocaleInterceptor extends AbstractPhaseInterceptor<Message> {
  private static final String ACCEPT_LANGUAGE = "Accept-Language";

  public LocaleInterceptor() {
    super(Phase.PRE_INVOKE);
  }

  @Override
  public void handleMessage(Message message) {
    @SuppressWarnings("unchecked")
    Map<String, List<String>> headers =
        (Map<String, List<String>>) message.get(Message.PROTOCOL_HEADERS);
    if (headers == null) {
      return;
    }
    List<String> acceptLanguage = null;
    for (Map.Entry<String, List<String>> e : headers.entrySet()) {
      if (ACCEPT_LANGUAGE.equalsIgnoreCase(e.getKey())) {
        acceptLanguage = e.getValue();
      }
    }
    Locale locale = getLocale(acceptLanguage);
    if (locale != null) {
      I18n.setLocale(locale);
    }
  }

  /**
   * The preferred locale of an Accept-Language header: the language range with the highest
   * weight, the first listed among equal weights. Null when the header names no language.
   */
  @VisibleForTesting
  Locale getLocale(List<String> acceptLanguage) {
    if (acceptLanguage == null || acceptLanguage.isEmpty()) {
      return null;
    }
    for (Locale.LanguageRange range
        : Locale.LanguageRange.parse(Joiner.on(',').join(acceptLanguage))) {
      if (!range.getRange().contains("*")) {
        return Locale.forLanguageTag(range.getRange());
      }
    }
    return null;
  }
}
