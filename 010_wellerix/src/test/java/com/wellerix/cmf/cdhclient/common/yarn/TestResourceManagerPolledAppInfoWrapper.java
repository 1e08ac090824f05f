/*
 * Parses a ResourceManager applications fixture with ResourceManagerPolledAppInfoWrapper.create.
 * It then checks each field of the single application it contains.
 */
package com.wellerix.cmf.cdhclient.common.yarn;

import com.google.common.collect.Iterables;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import org.junit.Test;

public class TestResourceManagerPolledAppInfoWrapper {

  @Test
  public void test() {
    ResourceManagerPolledAppInfoWrapper wrapper =
        ResourceManagerPolledAppInfoWrapper.create(
            TestResourceManagerPolledAppInfoWrapper.class
                .getResourceAsStream("/resourcemanager-apps-fixture.json"));
    assertNotNull(wrapper);

    // getOnlyElement fails if the wrapper yields no application or more than one.
    ResourceManagerPolledAppInfo.Application app = Iterables.getOnlyElement(wrapper.getApplications());
    assertEquals(Long.valueOf(1374768243090L), app.finishedTime);
    assertEquals("QuasiMonteCarlo", app.name);
    assertEquals(
        "http://testhost-1.cluster.example:8042/node/containerlogs/container_1374627536365_0038_01_000001/testuser",
        app.amContainerLogs);
    // The expected clusterId is the same number as the middle part of the application id,
    // application_1374627536365_0038.
    assertEquals(Long.valueOf(1374627536365L), app.clusterId);
    assertEquals(
        "http://testhost-1.cluster.example:8088/proxy/application_1374627536365_0038/jobhistory/job/job_1374627536365_0038",
        app.trackingUrl);
    assertEquals("History", app.trackingUI);
    assertEquals("testhost-1.cluster.example:8042", app.amHostHttpAddress);
    assertEquals(Long.valueOf(1374768220187L), app.startedTime);
    assertEquals("default", app.queue);
    assertEquals("FINISHED", app.state);
    // This value agrees with the two timestamps: 1374768243090 minus 1374768220187 is 22903.
    assertEquals(Long.valueOf(22903L), app.elapsedTime);
    assertEquals("SUCCEEDED", app.finalStatus);
    assertEquals(Double.valueOf(100.0), app.progress);
    assertEquals("application_1374627536365_0038", app.id);
    assertEquals("testuser", app.user);
  }
}
