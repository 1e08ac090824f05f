package com.wellerix.server.web.cmf;

import com.wellerix.cmf.ProductState;
import com.wellerix.server.cmf.AbstractBaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.cmf.FeatureManager;

import org.mockito.Mockito;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;
import org.springframework.context.ApplicationContext;

/**
 * Utility class for managing mockitos and application context.
 */
public class AppContextTestUtil {
  /**
   * Holds whatever context was installed before before(), so after() can put it back; restoring it
   * only works if before() ran first.
   */
  private ApplicationContext oldCtx;
  private MockApplicationContext ctx;
  /**
   * Volatile because the Answer objects read this flag whenever a mocked check is called, which
   * may be on a thread other than the one calling setAuthorized.
   */
  private volatile boolean hasAuthority;

  /**
   * Chosen once in the constructor and used as the default for every mock this utility creates,
   * except the FeatureManager stub, which is always stub-only.
   */
  private final boolean stubOnlyMocks;

  public AppContextTestUtil(boolean stubOnlyMocks) {
    this.stubOnlyMocks = stubOnlyMocks;
  }

  public AppContextTestUtil() {
    this(false);
  }

  /**
   * Must run before any addBean or addMockedBean call, since those write into ctx, which is null
   * until this method runs.
   */
  public void before() {
    oldCtx = AppContext.getApplicationContext();
    ctx = new MockApplicationContext();
    AppContext.setApplicationContext(ctx);
  }

  /**
   * Puts back the earlier context, which may be null if none was set before.
   */
  public void after() {
    AppContext.setApplicationContext(oldCtx);
  }

  /**
   * Add a bean to the mock application context. This is just a wrapper
   *
   * @param name bean name
   * @param bean the bean constructed
   */
  public <T> void addBean(String name, T bean) {
    ctx.addBean(name, bean);
  }

  /**
   * Add a bean to the mock application context. This is just a wrapper
   *
   * @param clazz  class of the bean
   * @param bean the bean constructed
   */
  public <T> void addBean(Class<? extends T> clazz, T bean) {
    ctx.addBean(clazz, bean);
  }

  /**
   * Create a mock for the given class.
   */
  private <T> T getMock(Class<? extends T> clazz) {
    return getMock(clazz, stubOnlyMocks);
  }

  /**
   * Create a mock for the given class, optionally as a stub-only mock.
   */
  private <T> T getMock(Class<? extends T> clazz, boolean stubOnly) {
    T bean = null;
    if (stubOnly) {
      // A stub-only mock records no invocations, so verify() cannot be used on it, but it keeps
      // less state during long tests.
      bean = Mockito.mock(clazz, Mockito.withSettings().stubOnly());
    } else {
      bean = Mockito.mock(clazz);
    }
    return bean;
  }

  /**
   * Add a mocked bean.
   *
   * @param clazz  class of the bean
   * @param stubOnly create a stub or not
   * @return the mocked bean constructed
   */
  private <T> T addMockedBean(Class<? extends T> clazz, boolean stubOnly) {
    T bean = getMock(clazz, stubOnly);
    addBean(clazz, bean);
    return bean;
  }

  /**
   * Add a mocked bean.
   *
   * This is just a wrapper.
   *
   * @param clazz class of the bean
   * @return the mock bean constructed
   */
  public <T> T addMockedBean(Class<? extends T> clazz) {
    return addMockedBean(clazz, stubOnlyMocks);
  }

  /**
   * Add a mocked bean. This is just a wrapper
   *
   * @param name bean name
   * @param clazz  class of the bean
   * @return the mock bean constructed
   */
  public <T> T addMockedBean(String name, Class<? extends T> clazz) {
    // Uses the instance-wide stubOnlyMocks setting, unlike the private class-keyed overload that
    // accepts an explicit flag.
    T bean = getMock(clazz);
    addBean(name, bean);
    return bean;
  }

  //
  // ===================== Feature Manager stuff =====================
  //
  /**
   * Add stubs for {@link FeatureManager}. It'll add a stub first and configure its behavior.
   * This should be called when other beans need a {@link FeatureManager}.
   *
   * If the bean should be a mock, use {@link #addMockedBean(Class)} instead.
   */
  public void addFeatureManager() {
    addMockedBean(FeatureManager.class, true);
    // The catch-all answer of true is stubbed first; the per-feature stubs below are more specific
    // and override it for the listed features only.
    Mockito.when(ctx.getBean(FeatureManager.class).hasFeature(Mockito.any(ProductState.Feature.class))).
        thenReturn(true);
    // Set all the features to be true/false based on [AbstractBaseTest#TEST_SETTINGS_FOR_FEATURES].
    for (ProductState.Feature feature : AbstractBaseTest.TEST_SETTINGS_FOR_FEATURES.keySet()) {
      // The unboxing cast fails with a NullPointerException if the settings map holds a null value
      // for a feature.
      Mockito.when(ctx.getBean(FeatureManager.class).hasFeature(feature)).
          thenReturn((boolean)AbstractBaseTest.TEST_SETTINGS_FOR_FEATURES.get(feature));
    }
  }

  //
  // ===================== User Manager stuff ========================
  //

  /**
   * Add stubs for {@link CurrentUserManager}. It'll add a stub first and configure the authority on
   * it. It's public because otherwise it's not easy to update the authority of user during the
   * tests. This should be called when other beans need a {@link CurrentUserManager}.
   *
   * By default, {@link CurrentUserManager} will report every user as authorized. Call
   * {@link #setAuthorized(boolean)} afterwards to change the expected authority.
   * If the bean should be a mock, use {@link #addMockedBean(Class)} instead.
   */
  public void addUserManager() {
    //
    // Authorized by default.
    //
    this.setAuthorized(true);

    // A full mock rather than a stub-only one when stubOnlyMocks is false, so tests may verify
    // calls on it.
    addMockedBean(CurrentUserManager.class);
    // Each overload is answered by returnAuthorized(), which reads the flag at call time, so a
    // later setAuthorized call changes results without restubbing.
    Mockito.when(ctx.getBean(CurrentUserManager.class).
        hasAuthority(Mockito.any(AuthScope.class), Mockito.anyString())).
        then(returnAuthorized());
    Mockito.when(ctx.getBean(CurrentUserManager.class).
        hasAuthority(Mockito.anyString())).
        then(returnAuthorized());
    Mockito.when(ctx.getBean(CurrentUserManager.class).
        hasAnyAuthority(Mockito.any(AuthScope.class), Mockito.anySetOf(String.class))).
        then(returnAuthorized());
    Mockito.when(ctx.getBean(CurrentUserManager.class).
        hasAnyAuthority(Mockito.anySetOf(String.class))).
        then(returnAuthorized());
  }

  /**
   * Set the flag to indicate the authority of all the users after {@link #addUserManager()}.
   * {@link #addUserManager()} sets it to authorized; call this API to change it.
   *
   * @param hasAuthority if true means current user is authorized, otherwise the answer will be no.
   */
  public void setAuthorized(boolean hasAuthority) {
    this.hasAuthority = hasAuthority;
  }

  /**
   * Returns a live view of the hasAuthority field rather than a copy taken when the stub was set
   * up.
   */
  private Answer<Boolean> returnAuthorized() {
    return new Answer<Boolean>() {
      @Override
      public Boolean answer(InvocationOnMock invocation) throws Throwable {
        return hasAuthority;
      }
    };
  }

  //
  // ===================== Helper methods ============================
  //

  /**
   * Add the feature manager and user manager beans.
   */
  public void addParamSpecBeans() {
    // Feature manager first, then user manager; each call replaces any bean of the same class
    // added earlier.
    addFeatureManager();
    addUserManager();
  }
}
