package com.wellerix.csd.validation;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.util.Locale;

import javax.validation.MessageInterpolator;

/**
 * Turns the message keys of the standard constraints, written "{javax.validation...}" or
 * "{org.hibernate.validator...}", into plain keys, as the product's own keys are written, before
 * the delegate resolves them.
 */
public class I18nMessageInterpolator implements MessageInterpolator {

  private static final String[] BRACED_PREFIXES = {"{javax.", "{org.hibernate."};

  private final MessageInterpolator delegate;

  public I18nMessageInterpolator(MessageInterpolator delegate) {
    this.delegate = Preconditions.checkNotNull(delegate);
  }

  @Override
  public String interpolate(String messageTemplate, Context context) {
    return interpolate(messageTemplate, context, Locale.getDefault());
  }

  @Override
  public String interpolate(String messageTemplate, Context context, Locale locale) {
    return delegate.interpolate(translate(messageTemplate), context, locale);
  }

  /**
   * @return the key without its braces if it is a key of a standard constraint; otherwise the key
   */
  @VisibleForTesting
  String translate(String key) {
    for (String prefix : BRACED_PREFIXES) {
      if (key.startsWith(prefix) && key.endsWith("}")) {
        return key.substring(1, key.length() - 1);
      }
    }
    return key;
  }
}
