/*
 * Upgrade handler fixtures for tests of UpgradeHandlerRegistry. Each class passes a service type,
 * FOO or BAR, to its constructor and carries a version in @RegisteredVersion; some also declare a
 * @SkipUpgradeHandlers range. All of them share one base class whose equality depends on the
 * runtime class alone.
 */
package com.wellerix.cmf.service.upgrade;

import com.wellerix.cmf.service.upgrade.annotations.RegisteredVersion;
import com.wellerix.cmf.service.upgrade.annotations.SkipUpgradeHandlers;

class UpgradeHandlerRegistryTestHandlers {

  /**
   * Abstract upgrade handler for testing UpgradeHandlerRegistry
   */
  private static abstract class
      AbstractTestUpgradeHandler extends AbstractUpgradeHandler {
    public AbstractTestUpgradeHandler(String serviceType) {
      super(serviceType);
    }

    /**
     * Any two instances of the same handler class are equal, whatever their state.
     */
    @Override
    public boolean equals(Object obj) {
      return getClass().equals(obj.getClass());
    }
  }

  /**
   * These four handlers below are for testing UpgradeHandlerRegistry.
   */
  @RegisteredVersion("5.8")
  static class TestHandlerFoo58 extends AbstractTestUpgradeHandler {
    TestHandlerFoo58() {
      super("FOO");
    }
  }

  @RegisteredVersion("6")
  static class TestHandlerBar6 extends AbstractTestUpgradeHandler {
    TestHandlerBar6() {
      super("BAR");
    }
  }

  @RegisteredVersion("5.12")
  static class TestHandlerFoo512 extends AbstractTestUpgradeHandler {
    TestHandlerFoo512() {
      super("FOO");
    }
  }

  @RegisteredVersion("5.12")
  static class TestHandlerBar512 extends AbstractTestUpgradeHandler {
    TestHandlerBar512() {
      super("BAR");
    }
  }

  /**
   * These two handlers cause static initialization exception in UpgradeHandlerRegistry
   * and they should never exist in the actual handler set.
   */
  @RegisteredVersion("7.0.0")
  @SkipUpgradeHandlers(@SkipUpgradeHandlers.OfServiceType(
     serviceType = "FOO", from = "6.0.0", to = "7.1.0"))
  static class SkipBad1 extends AbstractTestUpgradeHandler {
    protected SkipBad1() {
      super("FOO");
    }
  }

  /**
   * The skip range 6.0.0 to 7.0.0 lies entirely above this handler's own 5.5.0.
   */
  @RegisteredVersion("5.5.0")
  @SkipUpgradeHandlers(@SkipUpgradeHandlers.OfServiceType(
     serviceType = "FOO", from = "6.0.0", to = "7.0.0"))
  static class SkipBad2 extends AbstractTestUpgradeHandler {
    protected SkipBad2() {
      super("FOO");
    }
  }

  /**
   * This handler is to test @SkipUpgradeHandlers behavior.
   */
  @RegisteredVersion("6.0.0")
  @SkipUpgradeHandlers(@SkipUpgradeHandlers.OfServiceType(
     serviceType = "FOO", from = "5.0.0", to = "5.12.0"))
  static class SkipFooBefore512 extends AbstractTestUpgradeHandler {
    protected SkipFooBefore512() {
      super("FOO");
    }
  }
}
