package com.wellerix.validation;

import java.util.Set;

/**
 * Checks a parsed descriptor against the rules of its language.
 */
public interface DescriptorValidator<T> {

  /**
   * @return one message for each rule the descriptor breaks; empty when it is valid
   */
  Set<String> validate(T descriptor);
}
