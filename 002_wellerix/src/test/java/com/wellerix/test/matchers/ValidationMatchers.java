/*
 * Mockito argument matchers that pass when a collection of Validation objects holds at least one
 * entry with a given state, message id and message arguments. hasError and hasWarning fix the
 * state to ERROR or WARNING. Each accepts the message id either as a string or as an I18nKey,
 * whose key is then used.
 */
package com.wellerix.test.matchers;

import com.wellerix.cmf.service.Validation;
import com.wellerix.enterprise.I18nKey;

import java.util.Arrays;
import java.util.Collection;

import org.hamcrest.Description;
import org.mockito.ArgumentMatcher;

public class ValidationMatchers {

  static class ValidationEqualsMatcher extends ArgumentMatcher<Collection<Validation>> {

    private final Validation.ValidationState expectedState;
    private final String messageKey;
    /**
     * Held as Object[] so it can be compared with the validation's arguments through
     * Arrays.equals.
     */
    private final Object[] args;

    public ValidationEqualsMatcher(Validation.ValidationState expectedState, String messageKey,
                                   String... args) {
      this.expectedState = expectedState;
      this.messageKey = messageKey;
      this.args = args;
    }

    @SuppressWarnings("unchecked")
    @Override
    public boolean matches(Object argument) {
      Collection<Validation> validations = (Collection<Validation>) argument;
      // One matching validation is enough and the others are ignored. The argument check is
      // skipped only when args is null. A varargs call such as hasError("key") passes an empty
      // array, not null, so the validation's arguments must then equal an empty array.
      return validations.stream().anyMatch(v ->
          expectedState.equals(v.getState()) &&
              messageKey.equals(v.getMessageWithArgs().messageId) &&
              (args == null || Arrays.equals(args, v.getMessageWithArgs().args))
      );
    }

    @Override
    public void describeTo(Description description) {
      description.appendText("Validation with {state=").appendValue(expectedState);
      description.appendText(", messageId=").appendValue(messageKey);
      // Arguments appear in the description only when they take part in the match.
      if (args != null) {
        description.appendText(", args=").appendValue(args);
      }
      description.appendText("}");
    }
  }

  public static ValidationEqualsMatcher hasError(String expectedMessageId, String... args) {
    return new ValidationEqualsMatcher(Validation.ValidationState.ERROR, expectedMessageId, args);
  }

  public static ValidationEqualsMatcher hasError(I18nKey expectedKey, String... args) {
    // Resolves the I18nKey to its string key and then matches exactly as the string overload does.
    return hasError(expectedKey.getKey(), args);
  }

  public static ValidationEqualsMatcher hasWarning(String expectedMessageId, String... args) {
    return new ValidationEqualsMatcher(Validation.ValidationState.WARNING, expectedMessageId, args);
  }

  public static ValidationEqualsMatcher hasWarning(I18nKey expectedKey, String... args) {
    return hasWarning(expectedKey.getKey(), args);
  }
}
