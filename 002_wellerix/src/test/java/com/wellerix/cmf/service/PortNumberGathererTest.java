/*
 * Prints a table of port settings gathered from every service handler in a populated registry. It
 * asserts nothing, so it fails only if setup or gathering throws.
 */
package com.wellerix.cmf.service;

import com.wellerix.cmf.LicenseBaseTest;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.service.PortGatherer.PortInfo;

import org.junit.Test;

/**
 * A dummy test to help us query the ServiceHandler classes for port config data.
 */
public class PortNumberGathererTest extends LicenseBaseTest {

  @Test
  public void testPortGathering() {
    ServiceHandlerRegistry shr = new ServiceHandlerRegistry();
    // The mocked provider is built around the registry first, and populate then receives it.
    final ServiceDataProvider sdp = MockUtil.mockSdpWith(shr);
    shr.populate(sdp);

    // The header row is printed with the same PortInfo formatting as the data rows.
    PortInfo header = new PortInfo("COMPONENT", "ROLE", "NAME", "DESCRIPTION", "PORT",
        "CONFIGURATION");
    System.out.println(header);

    PortGatherer gatherer = new PortGatherer(shr);
    for (PortInfo pi : gatherer.gather()) {
      System.out.println(pi);
    }
  }
}
