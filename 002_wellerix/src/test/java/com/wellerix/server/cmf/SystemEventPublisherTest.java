/*
 * Publishes a parcel event through a publisher backed by a shared mock API, and checks the
 * product, version, fixed service name and code read back from the last captured event.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the property calculations used in SystemEventPublisher.
 *
 */
public class SystemEventPublisherTest extends EventPublisherTestBase {

  /**
   * The mock is static and shared, so getLastEvent sees whatever PUBLISHER published most
   * recently.
   */
  private static final MockAPI API = new MockAPI();
  private static final SystemEventPublisher PUBLISHER =
      new SystemEventPublisher(API);

  @Test
  public void testPublishParcelEvent() {
    EventCode code = EventCode.EV_PARCEL_DISCOVERED_LOCALLY;
    PUBLISHER.publishParcelEvent("product", "version", code);
    Event e = API.getLastEvent();
    Assert.assertEquals("product", EventUtil.getParcelProduct(e));
    Assert.assertEquals("version", EventUtil.getParcelVersion(e));
    Assert.assertEquals("ClouderaManager", EventUtil.getService(e));
    Assert.assertEquals(code, EventUtil.getFirstCode(e));
  }

  @Test
  @Override
  public void ensureAllPublicMethodsTested() {
    ensureAllPublicMethodsTested(PUBLISHER.getClass(), getClass());
  }
}
