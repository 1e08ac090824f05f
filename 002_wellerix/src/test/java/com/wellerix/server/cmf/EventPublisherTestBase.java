package com.wellerix.server.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Set;

import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EventPublisherTestBase  {
  private static final Logger LOG =
      LoggerFactory.getLogger(EventPublisherTestBase.class);

  static final String PRODUCT = "product";
  static final String VERSION = "version";

  /**
   * Records only the most recent published event and always reports success, so tests can inspect
   * what was published.
   */
  static class MockAPI implements EventStorePublishAPI {
    Event lastEvent;

    public Event getLastEvent() {
      return lastEvent;
    };

    @Override
    public boolean publishEvent(Event event) throws IOException {
      lastEvent = event;
      return true;
    }

    @Override
    public void closePublishAPI() throws IOException { }
  }

  /**
   * The goal of this method is to prompt developers to test all the public
   * methods they add to the publisher. The way this is done is that tests
   * that actually test methods have a prefix of "test" followed by the exact
   * name of the method they test. Subclasses implement this method based on
   * the parametrization of their test.
   */
  public abstract void ensureAllPublicMethodsTested();

  // Gets set of public method names declared directly by the given class.
  private Set<String> getMethodsInClass(Class<?> klass) {
    // Only methods declared directly on the class count; getMethods also returns inherited public
    // ones, which are filtered out here.
    Set<String> methodsInClass = Sets.newHashSet();
    for (Method method : klass.getMethods()) {
      Class<?> declaringClass = method.getDeclaringClass();
      if (declaringClass == klass) {
        methodsInClass.add(method.getName());
      }
    }

    return methodsInClass;
  }

  protected void ensureAllPublicMethodsTested(Class<?> publisherClass, Class<?> publisherTestClass) {
    Set<String> methodsInClass = getMethodsInClass(publisherClass);
    Set<String> methodsInTest = getMethodsInClass(publisherTestClass);

    LOG.info("Methods from " + publisherClass + " are: " + methodsInClass);
    LOG.info("Methods in " + publisherTestClass  + " are: " + methodsInTest);

    // A test named "test" plus a method name, such as testPublishFoo, marks publishFoo as tested
    // once its first letter is lowercased.
    String prefix = "test";
    for (String methodName : methodsInTest) {
      if (methodName.startsWith(prefix)) {
        String methodUnderTest = methodName.substring(prefix.length());
        // Make lower case
        methodUnderTest =
            Character.toString(methodUnderTest.charAt(0)).toLowerCase() +
                methodUnderTest.substring(1);

        // Remove from untested
        methodsInClass.remove(methodUnderTest);
      }
    }
    // Ensure that it's empty
    Assert.assertTrue("The following methods in " + "AuditEventPublisher " + "do not have unit tests: "
        + methodsInClass, methodsInClass.isEmpty());
  }
};
