/*
 * Hamcrest matcher that passes when, for every class given to of, the collection holds at least
 * one element that is an instance of it, subclasses included. Element order and extra elements are
 * ignored, and an empty class list always matches. NotContainsClasses reuses containsInstance to
 * get the opposite check.
 */
package com.wellerix.test.matchers;

import java.util.Collection;

import org.hamcrest.BaseMatcher;
import org.hamcrest.Description;

/*
 * Checks the collection to ensure that each class in the varargs is contained by the collection.
 */
public class ContainsClasses extends BaseMatcher<Collection<?>> {

  private final Class<?>[] expected;

  private ContainsClasses(Class<?>[] expected) {
    this.expected = expected;
  }

  @Override
  public boolean matches(Object item) {
    Collection<?> collection = (Collection<?>) item;
    boolean result = true;
    for (Class<?> klazz : expected) {
      // The &= keeps the loop going after a miss, but once any class is missing the result stays
      // false.
      result &= containsInstance(collection, klazz);
    }
    return result;
  }

  static boolean containsInstance(Collection<?> collection, Class<?> klazz) {
    boolean found = false;
    for (Object handler : collection) {
      // isInstance is false for null elements, so nulls never satisfy a class.
      if (klazz.isInstance(handler)) {
        found = true;
      }
    }
    return found;
  }

  @Override
  public void describeTo(Description description) {
    description.appendValue(expected);
  }

  public static ContainsClasses of(Class<?>... classes) {
    return new ContainsClasses(classes);
  }
}
