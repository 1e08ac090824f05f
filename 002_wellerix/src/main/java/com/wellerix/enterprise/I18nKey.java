package com.wellerix.enterprise;

/**
 * A message key of the translation bundle, together with the number of
 * arguments that its message takes ({0}, {1}, ...).
 */
public interface I18nKey {

  /** The key of the message in the bundle. */
  String getKey();

  /** The number of arguments that the message expects. */
  int getNumArgs();
}
