/*
 * Before each test, gives subclasses a fresh mock MgmtServiceLocator whose nozzle lookups, for any
 * NozzleType, return the MockNozzleClient singleton, either directly or wrapped in a
 * NozzleIPCWrapper.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.protocol.firehose.nozzle.NozzleType;
import com.wellerix.cmon.firehose.MockNozzleClient;

import java.io.IOException;

import org.junit.Before;
import org.mockito.Matchers;
import org.mockito.Mockito;

public abstract class MockNozzleTestBase {
  protected MgmtServiceLocator mgmtServiceLocator;

  @Before
  public void setupMockFactory() throws IOException, MgmtServiceLocatorException {
    // setup a mock locator that hands out the mock nozzle client
    mgmtServiceLocator = Mockito.mock(MgmtServiceLocator.class);
    // Both stubs hand out the same singleton, so direct and wrapped calls reach one client
    // instance in every test.
    Mockito.doReturn(MockNozzleClient.getSingleton())
        .when(mgmtServiceLocator).getNozzleIPC((NozzleType) Matchers.any());
    Mockito.doReturn(new NozzleIPCWrapper(MockNozzleClient.getSingleton()))
        .when(mgmtServiceLocator).getNozzleIPCWrapper((NozzleType) Matchers.any());
  }
}
