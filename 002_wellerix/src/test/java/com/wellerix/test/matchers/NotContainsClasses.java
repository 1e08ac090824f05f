/*
 * Hamcrest matcher, the inverse of ContainsClasses: it passes only when no element of the list is
 * an instance of any prohibited class. The check reuses ContainsClasses.containsInstance for each
 * class. An empty prohibited list always matches. On failure, describeMismatch prints the whole
 * list beside the prohibited classes.
 */
package com.wellerix.test.matchers;

import java.util.List;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

/*
 * Checks the list to ensure that no class in the varargs is contained by the list.
 */
public class NotContainsClasses extends BaseMatcher<List<?>> {

  private final Class<?>[] prohibited;

  private NotContainsClasses(Class<?>[] expected) {
    this.prohibited = expected;
  }

  @Override
  public boolean matches(Object item) {
    List<?> list = (List<?>) item;
    boolean result = true;
    for (Class<?> klazz : prohibited) {
      // A single hit for any class makes the result false, although the loop still checks the
      // remaining classes.
      result &= !ContainsClasses.containsInstance(list, klazz);
    }
    return result;
  }

  @Override
  public void describeTo(Description description) {
    description.appendValue(prohibited);
  }

  @Override
  public void describeMismatch(Object item, Description description) {
    description.appendText("Found ");
    // The whole list is printed, not the offending element, so the reader must find the match in
    // it.
    description.appendValue(item);
    description.appendText(" which is in the prohibited class list of:");
    description.appendValueList("[", ", ", "]", prohibited);
  }

  public static NotContainsClasses of(Class<?>... classes) {
    return new NotContainsClasses(classes);
  }
}
