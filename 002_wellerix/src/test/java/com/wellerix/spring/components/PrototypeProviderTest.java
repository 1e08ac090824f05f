/*
 * Exercises PrototypeFactory as injected by Spring, both into this test and into a singleton
 * component. It checks that each create call returns a fresh prototype bean and that constructor
 * arguments are passed through. It also checks that creation fails for a bean without prototype
 * scope, for an interface with two prototype implementations, and for a type with no bean at all.
 * The nested classes supply the beans and interfaces these cases need. The context is discarded
 * after the class so these beans do not carry over into other test classes.
 */
package com.wellerix.spring.components;

import java.util.NoSuchElementException;

import org.junit.Assert;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

@ContextConfiguration
@RunWith(SpringJUnit4ClassRunner.class)
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS) // Cheat clean up the context in test
public class PrototypeProviderTest {

  @Autowired
  PrototypeFactory<Prototype1Test> p1Provider;

  @Autowired
  PrototypeFactory<PrototypeForgotScopeTest> pForgotScope;

  @Autowired
  PrototypeFactory<MyPrototypeInterface> pInterfaceProvider;

  @Autowired
  PrototypeFactory<MyInterfaceNoBean> pNoBeanProvider;

  @Autowired
  PrototypeFactory<PrototypeWithArgs> pWithArgsProvider;

  @Autowired
  MySingleton sut;

  @Test
  public void testNewObjectsGetCreated() {
    // Two calls for the same prototype type must yield distinct objects; the check compares
    // identity, not equals.
    Prototype1Test p1 = p1Provider.create(Prototype1Test.class);
    Prototype1Test p2 = p1Provider.create(Prototype1Test.class);
    Assert.assertTrue(p1 != p2);
  }

  @Test
  public void testSingletonInjection() {
    // The singleton gets its factories through constructor injection, so a non-null result shows
    // that generic PrototypeFactory parameters resolve while the bean is built.
    Assert.assertNotNull(sut.p1Provider.create(Prototype1Test.class));
    Assert.assertNotNull(sut.p2Provider.create(Prototype2Test.class));
  }

  @Test(expected = IllegalArgumentException.class)
  public void testCreatingNonPrototypeScope() {
    // PrototypeForgotScopeTest is a plain @Component and therefore a singleton, so the factory is
    // expected to reject it with IllegalArgumentException.
    pForgotScope.create(PrototypeForgotScopeTest.class);
  }

  @Test(expected = IllegalArgumentException.class)
  public void testMultiplePrototypesExist() {
    // Prototype1Test and Prototype2Test both implement MyPrototypeInterface, so the lookup is
    // ambiguous and must throw IllegalArgumentException.
    pInterfaceProvider.create(MyPrototypeInterface.class);
  }

  @Test(expected = NoSuchElementException.class)
  public void testNoBeansFound() {
    // No component implements MyInterfaceNoBean, so the lookup finds nothing and must throw
    // NoSuchElementException.
    pNoBeanProvider.create(MyInterfaceNoBean.class);
  }

  @Test(expected = Exception.class)
  public void testPrototypeWithArgsBadCall() {
    // PrototypeWithArgs has no no-argument constructor, so creating it without arguments must
    // fail; any exception type satisfies the test.
    pWithArgsProvider.create(PrototypeWithArgs.class);
  }

  @Test
  public void testProtypeWithArgs() {
    // One int argument selects the one-int constructor, which delegates with limit 0; the later
    // call with 5 and 2 selects the two-int constructor.
    PrototypeWithArgs p = pWithArgsProvider.create(PrototypeWithArgs.class, 4);
    Assert.assertEquals(p.size, 4);
    Assert.assertEquals(p.limit, 0);
    PrototypeWithArgs p2 = pWithArgsProvider.create(PrototypeWithArgs.class, 5, 2);
    Assert.assertEquals(p2.size, 5);
    Assert.assertEquals(p2.limit, 2);
  }

  @Component
  public static class MySingleton {

    private final PrototypeFactory<Prototype1Test> p1Provider;
    private final PrototypeFactory<Prototype2Test> p2Provider;

    @Autowired
    public MySingleton(PrototypeFactory<Prototype1Test> p1Provider,
        PrototypeFactory<Prototype2Test> p2Provider) {
      this.p1Provider = p1Provider;
      this.p2Provider = p2Provider;
      // The assertions run inside the constructor, so a missing factory throws an AssertionError
      // during bean creation and the context fails to start.
      checkProviders();
    }

    private void checkProviders() {
      Assert.assertNotNull(p1Provider);
      Assert.assertNotNull(p2Provider);
    }

  }

  /**
   * Implemented by both prototype beans below, which makes a lookup by this interface ambiguous.
   */
  public interface MyPrototypeInterface {

  }

  @Component
  @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public static class Prototype1Test implements MyPrototypeInterface {

  }

  @Component
  @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public static class Prototype2Test implements MyPrototypeInterface {

  }

  @Component
  public static class PrototypeForgotScopeTest {

  }

  @Component
  @Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
  public static class PrototypeWithArgs {

    /**
     * Read directly by testProtypeWithArgs to see which constructor ran.
     */
    private final int size;
    private final int limit;

    public PrototypeWithArgs(int size) {
      this(size, 0);
    }

    public PrototypeWithArgs(int size, int limit) {
      this.size = size;
      this.limit = limit;
    }
  }

  public interface MyInterfaceNoBean {

  }
}
