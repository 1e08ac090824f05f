/*
 * Tests that StateStoreMetricsWrapper.create turns three statestore metrics JSON fixtures into a
 * count of live backends and a list of host and port entries. One fixture uses the current layout
 * and two use older ones. Each test opens a classpath resource and builds the wrapper from the
 * stream. It then checks that the count matches the list size and checks the first entry's
 * hostname and port.
 */
package com.wellerix.cmf.cdhclient.common.impala;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Assert;
import org.junit.Test;

public class TestStateStoreMetricsWrapper {

  @Test
  public void testStateStoreMetricsWrapper() throws IOException {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream("/stateStoreMetrics-fixture.json");
      StateStoreMetricsWrapper metrics = StateStoreMetricsWrapper.create(in);
      Assert.assertTrue(metrics.getLiveBackends() == 5);
      Assert.assertTrue(metrics.getLiveBackendHostnames().size() == 5);
      Assert.assertEquals("node1.cluster.example", metrics.getLiveBackendHostnames().get(0).hostname);
      // The port is held as a String, so it is compared as text rather than as a number.
      Assert.assertEquals("26000", metrics.getLiveBackendHostnames().get(0).port);
    } finally {
      // Closing in finally releases the stream even when an assertion throws first.
      IOUtils.closeQuietly(in);
    }
  }

  @Test
  public void testStateStoreMetricsWrapperOldFormat1() throws IOException {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream("/stateStoreMetrics-old-format-1-fixture.json");
      StateStoreMetricsWrapper metrics = StateStoreMetricsWrapper.create(in);
      Assert.assertTrue(metrics.getLiveBackends() == 1);
      Assert.assertTrue(metrics.getLiveBackendHostnames().size() == 1);
      Assert.assertTrue(metrics.getLiveBackendHostnames().get(0).hostname.equals("localhost"));
      Assert.assertTrue(metrics.getLiveBackendHostnames().get(0).port.equals("22000"));
    } finally {
      IOUtils.closeQuietly(in);
    }
  }

  @Test
  public void testStateStoreMetricsWrapperOldFormat2() throws IOException {
    InputStream in = null;
    try {
      in = getClass().getResourceAsStream("/stateStoreMetrics-old-format-2-fixture.json");
      StateStoreMetricsWrapper metrics = StateStoreMetricsWrapper.create(in);
      Assert.assertTrue(metrics.getLiveBackends() == 4);
      Assert.assertTrue(metrics.getLiveBackendHostnames().size() == 4);
      // In this layout the first backend is identified by an IP address, and the test expects that
      // exact string as the hostname.
      Assert.assertTrue(metrics.getLiveBackendHostnames().get(0).hostname.equals("10.20.190.108"));
      Assert.assertTrue(metrics.getLiveBackendHostnames().get(0).port.equals("22000"));
    } finally {
      IOUtils.closeQuietly(in);
    }
  }
}
