package com.wellerix.csd.validation;

import com.wellerix.validation.DescriptorValidator;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Set;

import javax.validation.MessageInterpolator;

/**
 * Collects the rules a descriptor breaks, each as one message: the path of the offending field,
 * then the text of a message key from the validation bundle.
 */
abstract class AbstractDescriptorValidator<T> implements DescriptorValidator<T> {

  private final MessageInterpolator interpolator;

  AbstractDescriptorValidator(MessageInterpolator interpolator) {
    this.interpolator = Preconditions.checkNotNull(interpolator);
  }

  @Override
  public Set<String> validate(T descriptor) {
    Errors errors = new Errors();
    if (descriptor == null) {
      errors.add("", "message.csd.validation.noDescriptor");
    } else {
      check(descriptor, errors);
    }
    return errors.build();
  }

  /** Adds an error for each rule the descriptor breaks. */
  abstract void check(T descriptor, Errors errors);

  /** The errors found so far. */
  final class Errors {
    private final ImmutableSet.Builder<String> messages = ImmutableSet.builder();

    /**
     * @param args the values of the message's {0}, {1}, ... placeholders
     */
    void add(String path, String key, Object... args) {
      String text = interpolator.interpolate(key, null, Locale.getDefault());
      String message = MessageFormat.format(text, args);
      messages.add(path.isEmpty() ? message : path + ": " + message);
    }

    /** Adds an error if the value is null or empty. */
    void required(String path, String value) {
      if (Strings.isNullOrEmpty(value)) {
        add(path, "message.csd.validation.required");
      }
    }

    /** Adds an error for each name that is used before; returns the names. */
    Set<String> unique(String path, Iterable<String> names) {
      Set<String> seen = Sets.newHashSet();
      for (String name : names) {
        if (name != null && !seen.add(name)) {
          add(path, "message.csd.validation.duplicate", name);
        }
      }
      return seen;
    }

    Set<String> build() {
      return messages.build();
    }
  }
}
