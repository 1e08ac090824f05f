/*
 * Exercises the fair-scheduler allocations serializer across its layers: resource strings are
 * parsed into Resource values, pool/queue XML is normalized, and XML text or DOM is turned into an
 * AllocationsElement, then into an Allocations model and back. Fixtures are read from classpath
 * resources that sit beside this test class. Most tests parse the same legacy fixture and then
 * check either the element layer (strings) or the model layer (typed numbers) with the same
 * expected values, and one test checks the round trip repeatedly.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.service.yarn.FSSerializer.InvalidQueueResourcesException;
import com.wellerix.cmf.service.yarn.Queue.Resource;
import com.wellerix.server.web.cmf.rman.impl.AllocationsElement;
import com.wellerix.server.web.cmf.rman.impl.QueueElement;
import com.wellerix.server.web.cmf.rman.impl.UserElement;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Iterables;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.w3c.dom.Document;

public class TestLegacyFSSerializer {

  /**
   * JUnit 4 creates a new test-class instance for each test method, so each test gets its own
   * serializer and no state carries over between tests.
   */
  private final FSSerializer serializer = new FSSerializer(true);

  /**
   * Resolves the name relative to this class's package on the classpath and reads the whole stream
   * as text, so the fixtures must sit next to the test class.
   */
  private String getFileAsString(final String filename) throws IOException {
    return IOUtils.toString(
        TestLegacyFSSerializer.class.getResourceAsStream(filename));
  }

  /**
   * Parses the fixture with the serializer's own DocumentBuilder, so the DOM tests use the same
   * parser configuration as the serializer itself.
   */
  private Document getFileAsDocument(final String filename) throws Exception {
    final DocumentBuilder builder =
        serializer.createDocumentBuilder(true);
    return builder.parse(
        TestLegacyFSSerializer.class.getResourceAsStream(filename));
  }

  /**
   * @pre serializer is in legacy mode
   */
  private void runNormalizationTest(String input, String expectedOutput)
      throws Exception {
    // Runs the full pipeline of normalize, parse and generate, and compares the output text
    // exactly, so any whitespace or ordering change in the generated XML fails the test.
    assertEquals(expectedOutput,
        serializer.toXml(serializer.fromXml(
            serializer.normalizeElements(input))));
  }

  /**
   * Trailing text after a valid token such as "barf" must make the whole string invalid instead of
   * being skipped.
   */
  @Test(expected=InvalidQueueResourcesException.class)
  public void testResourceParsingGibberish() throws InvalidQueueResourcesException {
    serializer.parseResources("root", "abc13vcoresbarf");
  }

  /**
   * A vcores value with no memory value is rejected, so absolute resources need both parts.
   */
  @Test(expected=InvalidQueueResourcesException.class)
  public void testResourceParsingCpuOnly() throws InvalidQueueResourcesException {
    serializer.parseResources("root", "13vcores");
  }

  /**
   * The reverse case: memory with no vcores is rejected as well.
   */
  @Test(expected=InvalidQueueResourcesException.class)
  public void testResourceParsingMemoryOnly() throws InvalidQueueResourcesException {
    serializer.parseResources("root", "1mb");
  }

  @Test
  public void testResourceParsingOldStyleResources() throws InvalidQueueResourcesException {
    // A bare number with surrounding spaces is the old style: it is trimmed, taken as memory 15,
    // and vcores defaults to 0 rather than null.
    final Resource r = serializer.parseResources("root", " 15 ");
    assertEquals(15, r.memory.intValue());
    assertEquals(0, r.vcores.intValue());
  }

  @Test
  public void testResourceParsing() throws InvalidQueueResourcesException {
    final Resource expected = new Resource();
    expected.memory = 13;
    expected.vcores = 0;
    // The three inputs must all give the same value: the order of the two parts does not matter,
    // and the comma and space between them are optional, as "0 vcores13 mb" shows.
    assertEquals(expected, serializer.parseResources("root", "13 mb, 0 vcores"));
    assertEquals(expected, serializer.parseResources("root", "0 vcores, 13 mb"));
    assertEquals(expected, serializer.parseResources("root", "0 vcores13 mb"));
  }

  @Test
  public void testElementNormalization() throws Exception {
    // Each of the four pool/queue nesting combinations must normalize to the same output fixture,
    // so the pool and queue element names are treated the same at every level.
    runNormalizationTest(
        getFileAsString("pool-in-queue-fixture.xml"),
        getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("pool-in-pool-fixture.xml"),
        getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("queue-in-pool-fixture.xml"),
        getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("queue-in-queue-fixture.xml"),
        getFileAsString("fs-output-fixture.xml"));
  }

  /**
   * Parses the legacy fixture into elements, writes it back out, and compares the text with a
   * fixed expected file, which pins the exact output format.
   */
  @Test
  public void testXmlGeneration() throws Exception {
    AllocationsElement allocationsElement =
        serializer.fromXml(getFileAsDocument("fs-parse-test-fixture-legacy.xml"));

    String output = serializer.toXml(allocationsElement);

    String expected = getFileAsString("fs-generate-test-fixture-leg.xml");

    assertEquals(expected, output);
  }

  /**
   * Checks that the element-to-model conversion turns the fixture's strings into typed fields;
   * doubles are compared with a 0.001 tolerance.
   */
  @Test
  public void testAllocationsElementProcessing() throws Exception {
    AllocationsElement element =
        serializer.fromXml(getFileAsDocument("fs-parse-test-fixture-legacy.xml"));

    Allocations allocations = serializer.toAllocations(element);

    assertEquals(2, allocations.userMaxAppsDefault.intValue());
    assertEquals(4, allocations.defaultFairSharePreemptionTimeout.longValue());
    assertEquals(0.8, allocations.defaultFairSharePreemptionThreshold, 0.001);
    assertEquals(6, allocations.defaultMinSharePreemptionTimeout.longValue());
    assertEquals(8, allocations.queueMaxAppsDefault.intValue());
    assertEquals("fair", allocations.defaultQueueSchedulingPolicy);
    assertEquals(0.8, allocations.queueMaxAMShareDefault, 0.001);

    // The set's add returns false for a name already seen, so the assertion below fails if the two
    // users share a name.
    final Set<String> usersSeen = Sets.newHashSet();
    assertEquals(2, allocations.users.size());
    for (User user : allocations.users) {
      assertTrue(usersSeen.add(user.name));

      if (user.name.equals("a")) {
        assertEquals(11, user.maxRunningApps.intValue());
      } else { // user b
        // Because there are exactly two distinct users, any user that is not "a" is taken to be
        // the other fixture user.
        assertEquals(12, user.maxRunningApps.intValue());
      }
    }

    // Check queue hierarchy
    Queue root = Iterables.getOnlyElement(allocations.queues);
    // Children are read by index, so this relies on the conversion keeping the fixture's queue
    // order: a comes first, then b.
    Queue queue = root.queues.get(0); // a
    assertEquals("a", queue.name);
    assertEquals(13, queue.minResources.memory.intValue());
    assertEquals(26, queue.minResources.vcores.intValue());
    assertEquals(26, queue.maxResources.memory.intValue());
    assertEquals(52, queue.maxResources.vcores.intValue());
    assertEquals(27, queue.maxRunningApps.intValue());
    assertEquals(28.0, queue.weight, 0.001);
    assertEquals(17, queue.minSharePreemptionTimeout.longValue());
    assertEquals("fifo", queue.schedulingPolicy);
    assertEquals("user29,user30 group31,group32", queue.aclSubmitApps);
    assertEquals("user33,user34 group35,group36", queue.aclAdministerApps);
    assertEquals(0.7, queue.maxAMShare, 0.001);
    // getOnlyElement throws unless a has exactly one child, so this also checks that the nesting
    // has one child at this level.
    queue = Iterables.getOnlyElement(queue.queues); // a1
    assertEquals("a1", queue.name);
    assertEquals(38, queue.minResources.memory.intValue());
    assertEquals(76, queue.minResources.vcores.intValue());
    assertEquals(42, queue.maxResources.memory.intValue());
    assertEquals(84, queue.maxResources.vcores.intValue());
    assertEquals(0.6, queue.maxAMShare, 0.001);

    // Queue b is the only queue here checked for maxChildResources: memory 30 and vcores 15.
    queue = root.queues.get(1); // b
    assertEquals("b", queue.name);
    assertEquals(18, queue.minResources.memory.intValue());
    assertEquals(29, queue.minResources.vcores.intValue());
    assertEquals(19, queue.maxResources.memory.intValue());
    assertEquals(31, queue.maxResources.vcores.intValue());
    // This memory value is larger than the vcores value, the reverse of the other resource pairs,
    // so swapped fields would show up here.
    assertEquals(30, queue.maxChildResources.memory.intValue());
    assertEquals(15, queue.maxChildResources.vcores.intValue());
    assertEquals(20, queue.maxRunningApps.intValue());
    assertEquals(15.0, queue.weight, 0.001);
    assertEquals("fair", queue.schedulingPolicy);
    assertEquals(
        "user39,user40 group41,group42", queue.aclSubmitApps);
    assertEquals("user3,user4 group5,group6", queue.aclAdministerApps);
    assertEquals(0.55, queue.maxAMShare, 0.001);

  }

  /**
   * Converts the model back into elements and checks that each value comes out as a single string
   * per setting.
   */
  @Test
  public void testAllocationsElementGeneration() throws Exception {
    AllocationsElement element =
        serializer.fromXml(getFileAsDocument("fs-parse-test-fixture-legacy.xml"));
    Allocations allocations = serializer.toAllocations(element);

    // in-depth testing already done in testSemanticsUnchanged, so can be
    // lightweight here
    element = serializer.toAllocationsElement(allocations, false);

    assertEquals("2",
        Iterables.getOnlyElement(element.getUserMaxAppsDefault()));
    assertEquals("4",
        Iterables.getOnlyElement(element.getDefaultFairSharePreemptionTimeout()));
    assertEquals("6",
        Iterables.getOnlyElement(element.getDefaultMinSharePreemptionTimeout()));
    assertEquals("8",
        Iterables.getOnlyElement(element.getQueueMaxAppsDefault()));
    assertEquals("fair",
        Iterables.getOnlyElement(element.getDefaultQueueSchedulingPolicy()));
    // The AM share is parsed to Double on both sides, so the check is numeric and does not depend
    // on how the decimal is written.
    Double expectedAMShare = Double.valueOf("0.8");
    Double actualAMShare = Double.valueOf(
        Iterables.getOnlyElement(element.getQueueMaxAMShareDefault()));
    assertEquals(expectedAMShare, actualAMShare);

    assertEquals(2, element.getUser().size());
    final Set<String> usersSeen = Sets.newHashSet();
    for (UserElement user : element.getUser()) {
      assertTrue(usersSeen.add(user.getName()));

      if ("a".equals(user.getName())) {
        assertEquals("11", Iterables.getOnlyElement(user.getMaxRunningApps()));
      } else { // user b
        assertEquals("12", Iterables.getOnlyElement(user.getMaxRunningApps()));
      }
    }

    // Check queue hierarchy
    QueueElement root = Iterables.getOnlyElement(element.getQueue());
    QueueElement queue = root.getQueue().get(0); // a
    assertEquals("a", queue.getName());
    // Resources are written in one canonical form, "<memory> mb, <vcores> vcores", whatever form
    // the input used.
    assertEquals("13 mb, 26 vcores",
        Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("26 mb, 52 vcores",
        Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("27", Iterables.getOnlyElement(queue.getMaxRunningApps()));
    // Weight is a double in the model, so it comes out with a decimal point: 28 becomes "28.0".
    assertEquals("28.0", Iterables.getOnlyElement(queue.getWeight()));
    assertEquals("17", Iterables.getOnlyElement(queue.getMinSharePreemptionTimeout()));
    assertEquals("fifo", Iterables.getOnlyElement(queue.getSchedulingPolicy()));
    assertEquals("0.7", Iterables.getOnlyElement(queue.getMaxAMShare()));
    assertEquals("user29,user30 group31,group32",
        Iterables.getOnlyElement(queue.getAclSubmitApps()));
    assertEquals("user33,user34 group35,group36",
        Iterables.getOnlyElement(queue.getAclAdministerApps()));

    queue = Iterables.getOnlyElement(queue.getQueue()); // a1
    assertEquals("a1", queue.getName());
    assertEquals("38 mb, 76 vcores",
        Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("42 mb, 84 vcores",
        Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("0.6", Iterables.getOnlyElement(queue.getMaxAMShare()));

    // b's minimum (18 mb) differs from a's (13 mb), which confirms that the index order matches
    // the fixture order.
    queue = root.getQueue().get(1); // b
    assertEquals("b", queue.getName());
    assertEquals("18 mb, 29 vcores",
        Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("19 mb, 31 vcores",
        Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("30 mb, 15 vcores",
        Iterables.getOnlyElement(queue.getMaxChildResources()));
    assertEquals("20", Iterables.getOnlyElement(queue.getMaxRunningApps()));
    assertEquals("15.0", Iterables.getOnlyElement(queue.getWeight()));
    assertEquals("fair", Iterables.getOnlyElement(queue.getSchedulingPolicy()));
    assertEquals("0.55", Iterables.getOnlyElement(queue.getMaxAMShare()));
    assertEquals("user39,user40 group41,group42",
        Iterables.getOnlyElement(queue.getAclSubmitApps()));
    assertEquals("user3,user4 group5,group6",
        Iterables.getOnlyElement(queue.getAclAdministerApps()));

  }

  /**
   * Compares the parsed legacy XML with a JSON description of the same allocations, which is read
   * into Allocations with Jackson.
   */
  @Test
  public void testSemanticsUnchanged() throws Exception {
    Allocations allocs =
        serializer.toAllocations(
            getFileAsString("fs-parse-test-fixture-legacy.xml"));

    Allocations expected = new ObjectMapper().readValue(
        getFileAsString("fair-scheduler-fixture-legacy.json"), Allocations.class);
    // clean up impala fields from expected -- they aren't part of the serialized form
    Queue a1 = expected.queues.get(0).queues.get(0).queues.get(0);
    // expected.queues.get(0) is root, and the next two get(0) calls go to a and then to a1, the
    // queue whose fields are cleared here.
    a1.impalaMaxMemory = null;
    a1.impalaMaxQueuedQueries = null;
    a1.impalaMaxRunningQueries = null;

    assertEquals(expected, allocs);

    // do many back and forths to ensure that serialization doesn't affect
    // semantics
    for (int i = 0; i < 100; ++i) {
      // Each pass feeds the previous pass's output back in, so a small loss or rounding in one
      // direction would build up and break equality.
      allocs = serializer.toAllocations(serializer.toXml(allocs, false));

      assertEquals(expected, allocs);
    }
  }

  @Test
  public void testResourceParsingSinglePercentage() throws InvalidQueueResourcesException {
    // A single percentage with no resource name is applied to both cpu and memory.
    final Resource r = serializer.parseResources("root", "35.5%");
    assertEquals(35.5, r.cpuPercent, 0.001);
    assertEquals(35.5, r.memoryPercent, 0.001);
  }

  @Test
  public void testResourceParsingSinglePercentageWithSpace()
      throws InvalidQueueResourcesException {
    // Spaces between the number and the percent sign, and trailing spaces, are allowed.
    final Resource r = serializer.parseResources("root", "36.5 % ");
    assertEquals(36.5, r.cpuPercent, 0.001);
    assertEquals(36.5, r.memoryPercent, 0.001);
  }

  @Test
  public void testResourceParsingMultiplePercentage()
      throws InvalidQueueResourcesException {
    // Named percentages set only the resources that are named; gpuPercent stays null instead of
    // defaulting.
    final Resource r = serializer.parseResources("root", "31.5% cpu, 65.5% memory");
    assertEquals(31.5, r.cpuPercent, 0.001);
    assertEquals(65.5, r.memoryPercent, 0.001);
    // Null here means gpu was not mentioned at all, which is different from zero percent.
    assertNull(r.gpuPercent);
  }

  @Test
  public void testResourceParsingMultiplePercentageWithSpace()
      throws InvalidQueueResourcesException {
    final Resource r =
        serializer.parseResources("root", "21.55 %  cpu, 22.55 %  memory");
    assertEquals(21.55, r.cpuPercent, 0.001);
    assertEquals(22.55, r.memoryPercent, 0.001);
    assertNull(r.gpuPercent);
  }

  @Test
  public void testResourceParsingMultipleValues()
      throws InvalidQueueResourcesException {
    // Unlike the single-value old style, this input has "mb" written directly after the number,
    // and gpu stays null because it is not mentioned.
    final Resource r =
        serializer.parseResources("root", "1024mb, 20 vcores");
    assertEquals(new Integer(20), r.vcores);
    assertEquals(new Integer(1024), r.memory);
    assertNull(r.gpu);
  }

  @Test
  public void testResourceParsingEmptyValue()
      throws InvalidQueueResourcesException {
    // An empty string is not an error: it gives a Resource whose absolute and percentage fields
    // are all null, unlike the bare-number case that sets vcores to 0.
    final Resource r = serializer.parseResources("root", "");
    assertNull(r.vcores);
    assertNull(r.memory);
    assertNull(r.cpuPercent);
    assertNull(r.memoryPercent);
  }
}
