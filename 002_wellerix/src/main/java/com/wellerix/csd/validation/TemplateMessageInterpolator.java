package com.wellerix.csd.validation;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.MessageInterpolator;

/**
 * Resolves validation messages through the bundle "com.wellerix.csd.validation.messages": a
 * message that is a key of the bundle becomes its text, and each "{key}" inside a message is
 * replaced by the key's text. Keys that the bundle lacks are left as they are.
 */
public class TemplateMessageInterpolator implements MessageInterpolator {

  static final String BUNDLE = "com.wellerix.csd.validation.messages";

  private static final Pattern PLACEHOLDER = Pattern.compile("\\{([\\w.]+)\\}");

  @Override
  public String interpolate(String messageTemplate, Context context) {
    return interpolate(messageTemplate, context, Locale.getDefault());
  }

  @Override
  public String interpolate(String messageTemplate, Context context, Locale locale) {
    ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE, locale);
    String text = lookup(bundle, messageTemplate);
    if (text != null) {
      return text;
    }
    Matcher m = PLACEHOLDER.matcher(messageTemplate);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      String value = lookup(bundle, m.group(1));
      m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
    }
    m.appendTail(sb);
    return sb.toString();
  }

  private static String lookup(ResourceBundle bundle, String key) {
    try {
      return bundle.getString(key);
    } catch (MissingResourceException e) {
      return null;
    }
  }
}
