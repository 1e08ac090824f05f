/*
 * Checks the two text forms of Queue.Resource: toNewStyleString and the legacy toString. In the
 * new style, only non-zero fields are listed, as key=value pairs joined by ", " in the order
 * memory-mb, vcores, yarn.io/gpu. Percentage fields get a trailing "%". The legacy form prints
 * absolute values as "12 mb, 2 vcores" and percentages as "12.3% memory, 11.4% cpu". In each
 * tested case where one field or none is set, the legacy form gives an empty string.
 */
package com.wellerix.cmf.service.yarn;

import org.junit.Assert;
import org.junit.Test;

public class QueueTest {
  @Test
  public void testResourceOnlyMemory() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 30;
    // With only memory set there is a single pair and no separator.
    Assert.assertEquals("memory-mb=30", r.toNewStyleString());
  }

  @Test
  public void testLegacyResourceOnlyMemory() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 30;
    // The legacy form prints nothing when memory is the only field set, while the new style prints
    // it.
    Assert.assertEquals("", r.toString());
  }

  @Test
  public void testResourcePercentOnlyGpu() {
    Queue.Resource r = new Queue.Resource();
    r.gpuPercent = 84.2f;
    // The float prints with one decimal, 84.2, and GPU uses the key yarn.io/gpu.
    Assert.assertEquals("yarn.io/gpu=84.2%", r.toNewStyleString());
  }

  @Test
  public void testResourcePercentOnlyCpu() {
    Queue.Resource r = new Queue.Resource();
    r.cpuPercent = 45.6f;
    Assert.assertEquals("vcores=45.6%", r.toNewStyleString());
  }

  @Test
  public void testLegacyResourcePercentOnlyCpu() {
    Queue.Resource r = new Queue.Resource();
    r.cpuPercent = 45.6f;
    Assert.assertEquals("", r.toString());
  }

  @Test
  public void testResourceWithoutGpu() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 12;
    r.vcores = 2;
    Assert.assertEquals("memory-mb=12, vcores=2", r.toNewStyleString());
  }

  @Test
  public void testLegacyResourceWithoutGpu() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 12;
    r.vcores = 2;
    Assert.assertEquals("12 mb, 2 vcores", r.toString());
  }

  @Test
  public void testResourcePercentWithoutGpu() {
    Queue.Resource r = new Queue.Resource();
    r.memoryPercent = 12.3F;
    r.cpuPercent = 11.4F;
    Assert.assertEquals("memory-mb=12.3%, vcores=11.4%", r.toNewStyleString());
  }

  @Test
  public void testLegacyResourcePercentWithoutGpu() {
    Queue.Resource r = new Queue.Resource();
    r.memoryPercent = 12.3F;
    r.cpuPercent = 11.4F;
    // The legacy percent form calls CPU "cpu", while the new style calls it "vcores".
    Assert.assertEquals("12.3% memory, 11.4% cpu", r.toString());
  }

  @Test
  public void testBasicResourceWithNoValue() {
    Queue.Resource r = new Queue.Resource();
    // A resource with every field at zero gives an empty legacy string.
    Assert.assertEquals("", r.toString());
  }

  @Test
  public void testBasicNewStyleResource() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 12;
    r.vcores = 2;
    r.gpu = 3;
    Assert.assertEquals("memory-mb=12, vcores=2, yarn.io/gpu=3", r.toNewStyleString());
  }

  @Test
  public void testResourceNoSinglePercentage() {
    Queue.Resource r = new Queue.Resource();
    r.memoryPercent = 11.5f;
    r.cpuPercent = 11.5f;
    r.gpuPercent = 11.5f;
    // Validate that all three resources display separate percentages
    Assert.assertEquals("memory-mb=11.5%, vcores=11.5%, yarn.io/gpu=11.5%",
                 r.toNewStyleString());
  }

  @Test
  public void testBasicNewStyleResourceWithMultiplePercentage() {
    Queue.Resource r = new Queue.Resource();
    r.memoryPercent = 12.3F;
    r.cpuPercent = 11.4F;
    r.gpuPercent = 17.4F;
    // With multiple resource percentages non-zero, each resource is
    // listed and all are formatted as percentages
    Assert.assertEquals("memory-mb=12.3%, vcores=11.4%, yarn.io/gpu=17.4%",
                 r.toNewStyleString());
  }

  @Test
  public void testNewStyleResourceNoCpu() {
    Queue.Resource r = new Queue.Resource();
    r.memory = 12;
    r.gpu = 3;
    // vcores is zero here, so it is skipped and the separator joins memory directly to GPU.
    Assert.assertEquals("memory-mb=12, yarn.io/gpu=3", r.toNewStyleString());
  }

  @Test
  public void testNewStyleResourcePercentNoCpu() {
    Queue.Resource r = new Queue.Resource();
    r.memoryPercent = 37.5F;
    r.gpuPercent = 12.8F;
    // With multiple resource percentages non-zero, each resource is
    // listed and all are formatted as percentages
    Assert.assertEquals("memory-mb=37.5%, yarn.io/gpu=12.8%",
                 r.toNewStyleString());
  }

  @Test
  public void testNewStyleResourceNoMemory() {
    Queue.Resource r = new Queue.Resource();
    r.vcores = 27;
    r.gpu = 4;
    // With memory zero, the list starts at vcores and no leading separator appears.
    Assert.assertEquals("vcores=27, yarn.io/gpu=4", r.toNewStyleString());
  }

  @Test
  public void testNewStyleResourcePercentNoMemory() {
    Queue.Resource r = new Queue.Resource();
    r.cpuPercent = 7.9F;
    r.gpuPercent = 35.6F;
    // With multiple resource percentages non-zero, each resource is
    // listed and all are formatted as percentages
    Assert.assertEquals("vcores=7.9%, yarn.io/gpu=35.6%",
                 r.toNewStyleString());
  }
}
