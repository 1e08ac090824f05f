/*
 * Exercises FSSerializer as it moves allocation settings between XML text, parsed DOM Documents,
 * AllocationsElement trees, Allocations objects and SchedulableAllocations objects. Most tests
 * load fixture resources stored beside this class and push them through one or more of those
 * conversions. The result is then compared with another fixture or with hand-written values, and
 * some tests require that a round trip reproduce the same value. Other tests drive parseResources
 * with many spellings of a resource string, and drive getValidationErrors with field values on
 * either side of each accepted boundary. The importMr1Xml tests build their own FSSerializer with
 * true; every other test goes through the shared instance built with false.
 */
package com.wellerix.cmf.service.yarn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.service.upgrade.YarnFSUpgradeHelper;
import com.wellerix.cmf.service.yarn.FSSerializer.InvalidQueueException;
import com.wellerix.cmf.service.yarn.FSSerializer.InvalidQueueResourcesException;
import com.wellerix.cmf.service.yarn.FSSerializer.InvalidXMLDocumentException;
import com.wellerix.cmf.service.yarn.FSSerializer.XMLNormalizationException;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.rman.impl.AllocationsElement;
import com.wellerix.server.web.cmf.rman.impl.QueueElement;
import com.wellerix.server.web.cmf.rman.impl.QueuePlacementPolicyElement;
import com.wellerix.server.web.cmf.rman.impl.QueuePlacementRuleElement;
import com.wellerix.server.web.cmf.rman.impl.UserElement;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.collect.UnmodifiableIterator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class TestFSSerializer {
  /**
   * Shared by the test methods. JUnit 4 creates a new instance of the test class for each test
   * method, so each test gets its own FSSerializer.
   */
  private final FSSerializer UTIL = new FSSerializer(false);

  /**
   * Resolves the name relative to this class's package and reads the whole stream into a String.
   * The single-argument IOUtils.toString decodes with the platform default charset.
   */
  private String getFileAsString(String filename) throws IOException {
    return IOUtils.toString(TestFSSerializer.class.getResourceAsStream(filename));
  }

  /**
   * Parses through FSSerializer's own createDocumentBuilder(true), the same call
   * verifyXmlStructure uses. Tests that start from a Document therefore get the serializer's
   * parser configuration rather than a default DocumentBuilder.
   */
  private Document getFileAsDocument(String filename) throws Exception {
    DocumentBuilder builder = UTIL.createDocumentBuilder(true);

    return builder.parse(TestFSSerializer.class.getResourceAsStream(filename));
  }

  /**
   * Text-to-text pipeline: normalizeElements parses the input into a Document, fromXml maps it to
   * an AllocationsElement, and toXml writes it back out. The result must equal expectedOutput
   * character for character. A parse failure surfaces from normalizeElements as
   * XMLNormalizationException, and testInvalidXmlDocument relies on that.
   */
  private void runNormalizationTest(String input, String expectedOutput) throws Exception {
    assertEquals(
        expectedOutput,
        UTIL.toXml(UTIL.fromXml(UTIL.normalizeElements(input))));
  }

  @Test
  public void testZeroWeightQueuesAllowed() throws Exception {
    SchedulableAllocations allocs = SchedulableAllocations.newDefaultValueForYARN();
    SchedulableQueue queue = allocs.queues.get(0);
    SchedulableProperties properties = queue.schedulablePropertiesList.get(0);
    // The default YARN allocations give the first queue at least one properties entry. Setting its
    // weight to exactly 0 shows that zero lies inside the accepted range, while
    // testQueueValidation shows that -1 is rejected.
    properties.weight = 0.0d;

    Assert.assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
  }

  @Test
  public void testZeroMaxRunningAppsAllowed() throws Exception {
    SchedulableAllocations allocs = SchedulableAllocations.newDefaultValueForYARN();
    // Zero is the boundary under test for four limits: the queue and user defaults here, the
    // queue's own limit and a user's limit below. The global and user validation tests show that
    // -1 is rejected for the same fields.
    allocs.queueMaxAppsDefault = 0;
    allocs.userMaxAppsDefault = 0;

    SchedulableQueue queue = allocs.queues.get(0);
    SchedulableProperties properties = queue.schedulablePropertiesList.get(0);
    properties.maxRunningApps = 0;

    // testUserValidation shows that a user without a name fails validation, so this user gets one
    // alongside its zero limit.
    User user = new User();
    user.maxRunningApps = 0;
    user.name = "foo";
    allocs.users = Arrays.asList(user);

    Assert.assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
  }

  @Test
  public void testMr1toMr2MigrationCode() throws Exception {
    YarnFSUpgradeHelper uh = new YarnFSUpgradeHelper();

    // Each number names a fixture resource such as 1.xml; the list fixes which fixtures this round
    // trip covers.
    List<Integer> blackListed = Arrays.asList(1, 41, 71, 79, 80, 81, 82, 85);

    for (int i : blackListed) {
      String mr1Xml = getFileAsString(i + ".xml");
      String yarnXml = UTIL.importMr1Xml(mr1Xml);
      String transformedXml = uh.transformXml("testmr", yarnXml, UTIL);
      // transformXml may return null, and in that case the imported XML is used unchanged.
      // Fixtures that need no transformation still go through toAllocations and the conversion to
      // SchedulableAllocations.
      Allocations allocs = UTIL.toAllocations(transformedXml != null ? transformedXml : yarnXml);
      SchedulableAllocations sAllocs = UTIL.toScheduledAllocations(allocs);
      // Test that CM can also accept what it produces
      assertEquals(ImmutableList.of(), UTIL.getValidationErrors(sAllocs));
    }
  }

  @Test(expected = InvalidQueueResourcesException.class)
  public void testResourceParsingGibberish() throws InvalidQueueResourcesException {
    // Text around an otherwise valid vcores term is not skipped over: the whole string has to
    // match an accepted form, or parsing throws.
    UTIL.parseResources("root", "abc13vcoresbarf");
  }

  @Test(expected = InvalidQueueResourcesException.class)
  public void testResourceParsingCpuOnly() throws InvalidQueueResourcesException {
    // In the mb/vcores form, a vcores term on its own is rejected. By contrast,
    // testNewStyleResourceParsingOneValues accepts vcores=30 written in the key=value form.
    UTIL.parseResources("root", "13vcores");
  }

  @Test(expected = InvalidQueueResourcesException.class)
  public void testResourceParsingMemoryOnly() throws InvalidQueueResourcesException {
    // Memory on its own is rejected in this form as well. Only the bare-number form and the
    // pairing of both terms are accepted here.
    UTIL.parseResources("root", "1mb");
  }

  @Test
  public void testResourceParsingOldStyleResources() throws InvalidQueueResourcesException {
    // A bare number with surrounding spaces is read as memory, and vcores comes back as 0 rather
    // than null. In the key=value form, an unmentioned resource such as gpu stays null.
    Queue.Resource r = UTIL.parseResources("root", " 15 ");
    assertEquals(15, r.memory.intValue());
    assertEquals(0, r.vcores.intValue());
  }

  @Test
  public void testResourceParsing() throws InvalidQueueResourcesException {
    Queue.Resource expected = new Queue.Resource();
    expected.memory = 13;
    expected.vcores = 0;

    // Term order does not matter and the comma is optional: "0 vcores13 mb" still gives memory 13
    // and vcores 0, the same result as the other two spellings.
    assertEquals(expected, UTIL.parseResources("root", "13 mb, 0 vcores"));
    assertEquals(expected, UTIL.parseResources("root", "0 vcores, 13 mb"));
    assertEquals(expected, UTIL.parseResources("root", "0 vcores13 mb"));
  }

  @Test
  public void testElementNormalization() throws Exception {
    // The four input fixtures are named for each pairing of pool and queue nesting, and all of
    // them must produce exactly the same output fixture text.
    runNormalizationTest(
        getFileAsString("pool-in-queue-fixture.xml"), getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("pool-in-pool-fixture.xml"), getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("queue-in-pool-fixture.xml"), getFileAsString("fs-output-fixture.xml"));
    runNormalizationTest(
        getFileAsString("queue-in-queue-fixture.xml"), getFileAsString("fs-output-fixture.xml"));
  }

  @Test
  public void testInvalidXmlDocument() throws Exception {
    try {
      // expectedOutput is null because the pipeline must throw before any comparison happens. The
      // catch also requires the cause to be a SAXParseException, so an exception of another kind
      // makes the test error out instead of passing.
      runNormalizationTest(getFileAsString("invalid-fs-fixture.xml"), null);
      Assert.fail("Parsing invalid XML should have thrown an exception, but did not");
    } catch (XMLNormalizationException e) {
      Throwable cause = e.getCause();
      assertNotNull(cause);
      assertTrue(cause instanceof SAXParseException);
    }
  }

  @Test
  public void testXmlParsing() throws Exception {
    // fromXml keeps every occurrence of a repeated element as a list, in document order. A fixture
    // that sets each global default twice therefore gives two-value lists such as [5, 6]; one
    // value is picked only in toAllocations.
    AllocationsElement allocationsElement = UTIL.fromXml(getFileAsDocument("fs-parse-test-fixture.xml"));

    assertNotNull(allocationsElement);
    assertEquals(Arrays.asList("5", "6"), allocationsElement.getDefaultMinSharePreemptionTimeout());
    assertEquals(Arrays.asList("fifo", "fair"), allocationsElement.getDefaultQueueSchedulingPolicy());
    assertEquals(Arrays.asList("3", "4"), allocationsElement.getDefaultFairSharePreemptionTimeout());
    assertEquals(Arrays.asList("0.2", "0.8"), allocationsElement.getDefaultFairSharePreemptionThreshold());
    assertEquals(Arrays.asList("7", "8"), allocationsElement.getQueueMaxAppsDefault());
    assertEquals(Arrays.asList("1", "2"), allocationsElement.getUserMaxAppsDefault());
    assertEquals(Arrays.asList("0.4", "0.8"), allocationsElement.getQueueMaxAMShareDefault());

    // Users are not merged at this stage: the two entries named a stay separate, each with its own
    // list of maxRunningApps values, and b keeps both of its values, [500, 12].
    assertEquals(3, allocationsElement.getUser().size());
    for (int i = 0; i < 3; i++) {
      UserElement user = allocationsElement.getUser().get(i);
      String expectedName;
      List<String> expectedMaxRunningAppsValues;

      if (i == 0) {
        expectedName = "a";
        expectedMaxRunningAppsValues = Arrays.asList("9", "10");
      } else if (i == 1) {
        expectedName = "a";
        expectedMaxRunningAppsValues = Arrays.asList("11");
      } else {
        expectedName = "b";
        expectedMaxRunningAppsValues = Arrays.asList("500", "12");
      }

      assertEquals(expectedName, user.getName());
      assertEquals(expectedMaxRunningAppsValues, user.getMaxRunningApps());
    }

    // Same-named queues are also kept apart: two top-level a entries followed by two b entries,
    // four in all, with no root wrapping them yet.
    assertEquals(4, allocationsElement.getQueue().size());
    for (int i = 0; i < 2; i++) {
      QueueElement queue = allocationsElement.getQueue().get(i);
      assertEquals("a", queue.getName());
      // An empty list means that entry had no such element. This matters in
      // testAllocationsElementProcessing, where the merged queue a takes minResources 13/26 from
      // the first entry because the second has none.
      assertEquals(i == 0 ? Arrays.asList("13 mb, 26 vcores") : Collections.emptyList(), queue.getMinResources());
      assertEquals(Arrays.asList(i == 0 ? "14 mb, 28 vcores" : "26 mb, 52 vcores"), queue.getMaxResources());
      assertEquals(Arrays.asList(i == 0 ? "15" : "27"), queue.getMaxRunningApps());
      assertEquals(Arrays.asList(i == 0 ? "16.0" : "28.0"), queue.getWeight());
      assertEquals(i == 0 ? Arrays.asList("17") : Collections.emptyList(), queue.getMinSharePreemptionTimeout());
      assertEquals(Arrays.asList(i == 0 ? "fair" : "fifo"), queue.getSchedulingPolicy());
      assertEquals(Arrays.asList(i == 0 ? "user18,user19 group20,group21" : "user29,user30 group31,group32"), queue.getAclSubmitApps());
      assertEquals(Arrays.asList(i == 0 ? "user22,user23 group24,group25" : "user33,user34 group35,group36"), queue.getAclAdministerApps());
      assertEquals(Arrays.asList(i == 0 ? "0.9" : "0.7"), queue.getMaxAMShare());

      // Each a entry must hold exactly one child; getOnlyElement fails on zero children or on
      // several.
      queue = Iterables.getOnlyElement(queue.getQueue());

      assertEquals("a1", queue.getName());
      // Resource values are still raw strings at this stage, the mb/vcores form under a and the
      // key=value form under b. They become numbers only after toAllocations.
      assertEquals(i == 0 ? Arrays.asList("37 mb, 74 vcores", "38 mb, 76 vcores") : Collections.emptyList(), queue.getMinResources());
      assertEquals(i == 0 ? Arrays.asList("39 mb, 78 vcores", "40 mb, 80 vcores") :
          Arrays.asList("41 mb, 82 vcores", "42 mb, 84 vcores"), queue.getMaxResources());
      assertEquals(i == 0 ? Arrays.asList("0.3", "0.5") : Arrays.asList("0.1", "0.6"), queue.getMaxAMShare());

    }

    for (int i = 2; i < 4; i++) {
      QueueElement queue = allocationsElement.getQueue().get(i);

      assertEquals("b", queue.getName());
      // The first b entry repeats minResources and maxResources, while the second has single
      // values that include a yarn.io/gpu term.
      assertEquals(i == 2 ? Arrays.asList("memory-mb=70, vcores=30", "memory-mb=80, vcores=25") :
          Arrays.asList("memory-mb=18, vcores=29, yarn.io/gpu=7"), queue.getMinResources());
      assertEquals(i == 2 ? Arrays.asList("memory-mb=90, vcores=40, yarn.io/gpu=3", "memory-mb=85, vcores=35, yarn.io/gpu=2") :
          Arrays.asList("memory-mb=19, vcores=31, yarn.io/gpu=11"), queue.getMaxResources());
      assertEquals(Arrays.asList(i == 2 ? "memory-mb=22, vcores=14, yarn.io/gpu=2": "memory-mb=30, vcores=15, yarn.io/gpu=1"),
          queue.getMaxChildResources());
      assertEquals(Arrays.asList("20"), queue.getMaxRunningApps());
      assertEquals(Arrays.asList(i == 2 ? "13.0" : "15.0"), queue.getWeight());
      assertEquals(Collections.emptyList(), queue.getMinSharePreemptionTimeout());
      assertEquals(Arrays.asList(i == 2 ? "fifo" : "fair"), queue.getSchedulingPolicy());
      assertEquals(Arrays.asList(i == 2 ? "user29,user30 group31,group32" : "user39,user40 group41,group42"), queue.getAclSubmitApps());
      assertEquals(Arrays.asList(i == 2 ? "user33,user34 group35,group36" : "user3,user4 group5,group6"), queue.getAclAdministerApps());
      assertEquals(Arrays.asList(i == 2 ? "0.6" : "0.55"), queue.getMaxAMShare());
    }

  }

  @Test
  public void testMaxResourceCreation() {
    Queue queue = new Queue();

    queue.impalaMaxMemory = 5;
    queue.maxResources = new Queue.Resource();
    queue.maxResources.memory = 10;
    queue.maxResources.vcores = 15;

    // With true, the result comes from impalaMaxMemory alone: memory 5 and vcores 0, even though
    // maxResources holds memory 10 and vcores 15.
    Queue.Resource resource = UTIL.createMaxResources(queue, true);
    assertNotNull(resource);
    assertFalse(resource.isNull());
    assertEquals(5, resource.memory.intValue());
    assertEquals(0, resource.vcores.intValue());

    // Once impalaMaxMemory is null, the true path returns null even though maxResources is still
    // set.
    queue.impalaMaxMemory = null;
    resource = UTIL.createMaxResources(queue, true);
    assertNull(resource);

    // With false, maxResources is used instead (memory 10, vcores 15), and this path returns null
    // once maxResources is null.
    resource = UTIL.createMaxResources(queue, false);
    assertNotNull(resource);
    assertFalse(resource.isNull());
    assertEquals(10, resource.memory.intValue());
    assertEquals(15, resource.vcores.intValue());

    queue.maxResources = null;
    resource = UTIL.createMaxResources(queue, false);
    assertNull(resource);
  }

  @Test
  public void testXmlGeneration() throws Exception {
    AllocationsElement allocationsElement = UTIL.fromXml(getFileAsDocument("fs-parse-test-fixture.xml"));
    // The output must match fs-generate-test-fixture.xml exactly, so any change in toXml to
    // element order, whitespace or value formatting shows up here.
    String output = UTIL.toXml(allocationsElement);
    String expected = getFileAsString("fs-generate-test-fixture.xml");
    assertEquals(expected, output);
  }

  @Test
  public void testAllocationsElementProcessing() throws Exception {
    AllocationsElement element = UTIL.fromXml(getFileAsDocument("fs-parse-test-fixture.xml"));
    // toAllocations collapses the duplicate lists from testXmlParsing, and the last value wins for
    // each global default. For example, [1, 2] becomes userMaxAppsDefault 2, and [0.4, 0.8]
    // becomes queueMaxAMShareDefault 0.8.
    Allocations allocations = UTIL.toAllocations(element);

    assertEquals(2, allocations.userMaxAppsDefault.intValue());
    assertEquals(4, allocations.defaultFairSharePreemptionTimeout.longValue());
    assertEquals(0.8f, allocations.defaultFairSharePreemptionThreshold, 0.001);
    assertEquals(6, allocations.defaultMinSharePreemptionTimeout.longValue());
    assertEquals(8, allocations.queueMaxAppsDefault.intValue());
    assertEquals("fair", allocations.defaultQueueSchedulingPolicy);
    assertEquals(0.8, allocations.queueMaxAMShareDefault, 0.001);

    // Check user
    Set<String> usersSeen = Sets.newHashSet();
    // The two user entries named a collapse into one user whose limit, 11, comes from the later
    // entry. Likewise b's [500, 12] ends as 12, so two users remain and add() never sees a name
    // twice.
    assertEquals(2, allocations.users.size());
    for (User user : allocations.users) {
      assertTrue(usersSeen.add(user.name));
      if (user.name.equals("a")) {
        assertEquals(11, user.maxRunningApps.intValue());
      } else {
        assertEquals(12, user.maxRunningApps.intValue());
      }
    }

    // Check queue
    Queue root = Iterables.getOnlyElement(allocations.queues);
    // Top-level queues now sit under a single root. The two a entries are merged field by field:
    // minResources 13/26 and minSharePreemptionTimeout 17 come from the first entry, which is the
    // only one that sets them. Max resources, maxRunningApps, weight, policy, ACLs and maxAMShare
    // come from the second entry.
    Queue queue = root.queues.get(0);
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

    // a1 merges the same way across both parents. Min 38/76 is the last of the first parent's two
    // values, max 42/84 is the last of the second parent's [41, 42], and maxAMShare 0.6 comes from
    // [0.1, 0.6].
    queue = Iterables.getOnlyElement(queue.queues);
    assertEquals("a1", queue.name);
    assertEquals(38, queue.minResources.memory.intValue());
    assertEquals(76, queue.minResources.vcores.intValue());
    assertEquals(42, queue.maxResources.memory.intValue());
    assertEquals(84, queue.maxResources.vcores.intValue());
    assertEquals(0.6, queue.maxAMShare, 0.001);

    // b follows the same last-wins merge with key=value resources. The yarn.io/gpu term fills the
    // gpu field, e.g. minResources gpu 7, and maxChildResources comes from the second b entry.
    queue = root.queues.get(1);
    assertEquals("b", queue.name);
    assertEquals(18, queue.minResources.memory.intValue());
    assertEquals(29, queue.minResources.vcores.intValue());
    assertEquals(7, queue.minResources.gpu.intValue());
    assertEquals(19, queue.maxResources.memory.intValue());
    assertEquals(31, queue.maxResources.vcores.intValue());
    assertEquals(11, queue.maxResources.gpu.intValue());
    assertEquals(30, queue.maxChildResources.memory.intValue());
    assertEquals(15, queue.maxChildResources.vcores.intValue());
    assertEquals(1, queue.maxChildResources.gpu.intValue());
    assertEquals(20, queue.maxRunningApps.intValue());
    assertEquals(15.0, queue.weight, 0.001);
    assertEquals("fair", queue.schedulingPolicy);
    assertEquals("user39,user40 group41,group42", queue.aclSubmitApps);
    assertEquals("user3,user4 group5,group6", queue.aclAdministerApps);
    assertEquals(0.55, queue.maxAMShare, 0.001);
  }

  @Test
  public void testAllocationsElementGeneration() throws Exception {
    AllocationsElement element = UTIL.fromXml(getFileAsDocument("fs-parse-test-fixture.xml"));
    Allocations allocations = UTIL.toAllocations(element);

    // Converting back leaves one value per field. Resources come out in the key=value form even
    // where the fixture used the mb/vcores form, so memory 13 and vcores 26 become "memory-mb=13,
    // vcores=26".
    element = UTIL.toAllocationsElement(allocations, false);

    assertEquals("2", Iterables.getOnlyElement(element.getUserMaxAppsDefault()));
    assertEquals("4", Iterables.getOnlyElement(element.getDefaultFairSharePreemptionTimeout()));
    assertEquals("6", Iterables.getOnlyElement(element.getDefaultMinSharePreemptionTimeout()));
    assertEquals("8", Iterables.getOnlyElement(element.getQueueMaxAppsDefault()));
    assertEquals("fair", Iterables.getOnlyElement(element.getDefaultQueueSchedulingPolicy()));
    // The AM share default is compared as a Double rather than as text, so any string that parses
    // to 0.8 passes.
    Double expectedAMShare = Double.valueOf("0.8");
    Double actualAMShare = Double.valueOf(Iterables.getOnlyElement(element.getQueueMaxAMShareDefault()));
    assertEquals(expectedAMShare, actualAMShare);

    // Check users
    assertEquals(2, element.getUser().size());
    Set<String> usersSeen = Sets.newHashSet();
    for (UserElement user : element.getUser()) {
      assertTrue(usersSeen.add(user.getName()));
      if ("a".equals(user.getName())) {
        assertEquals("11", Iterables.getOnlyElement(user.getMaxRunningApps()));
      } else {
        assertEquals("12", Iterables.getOnlyElement(user.getMaxRunningApps()));
      }
    }

    // Check queues
    QueueElement root = Iterables.getOnlyElement(element.getQueue());
    // The single root element wraps the merged children in order: a first, then b.
    QueueElement queue = root.getQueue().get(0);
    assertEquals("a", queue.getName());
    assertEquals("memory-mb=13, vcores=26", Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("memory-mb=26, vcores=52", Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("27", Iterables.getOnlyElement(queue.getMaxRunningApps()));
    assertEquals("28.0", Iterables.getOnlyElement(queue.getWeight()));
    assertEquals("17", Iterables.getOnlyElement(queue.getMinSharePreemptionTimeout()));
    assertEquals("fifo", Iterables.getOnlyElement(queue.getSchedulingPolicy()));
    assertEquals("0.7", Iterables.getOnlyElement(queue.getMaxAMShare()));
    assertEquals("user29,user30 group31,group32", Iterables.getOnlyElement(queue.getAclSubmitApps()));
    assertEquals("user33,user34 group35,group36", Iterables.getOnlyElement(queue.getAclAdministerApps()));

    queue = Iterables.getOnlyElement(queue.getQueue());
    assertEquals("a1", queue.getName());
    assertEquals("memory-mb=38, vcores=76", Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("memory-mb=42, vcores=84", Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("0.6", Iterables.getOnlyElement(queue.getMaxAMShare()));

    queue = root.getQueue().get(1);
    assertEquals("b", queue.getName());
    // A yarn.io/gpu term appears only for queue b, which has gpu values; a's resource strings
    // carry just memory-mb and vcores.
    assertEquals("memory-mb=18, vcores=29, yarn.io/gpu=7", Iterables.getOnlyElement(queue.getMinResources()));
    assertEquals("memory-mb=19, vcores=31, yarn.io/gpu=11", Iterables.getOnlyElement(queue.getMaxResources()));
    assertEquals("memory-mb=30, vcores=15, yarn.io/gpu=1", Iterables.getOnlyElement(queue.getMaxChildResources()));
    assertEquals("20", Iterables.getOnlyElement(queue.getMaxRunningApps()));
    assertEquals("15.0", Iterables.getOnlyElement(queue.getWeight()));
    assertEquals("fair", Iterables.getOnlyElement(queue.getSchedulingPolicy()));
    assertEquals("0.55", Iterables.getOnlyElement(queue.getMaxAMShare()));
    assertEquals("user39,user40 group41,group42", Iterables.getOnlyElement(queue.getAclSubmitApps()));
    assertEquals("user3,user4 group5,group6", Iterables.getOnlyElement(queue.getAclAdministerApps()));
  }

  @Test
  public void testMissingFields() throws Exception {
    // An empty allocations element leaves every global default null and the user list empty.
    // toAllocations still produces one queue, the root.
    Allocations allocations = UTIL.toAllocations("<allocations></allocations>");

    assertNull(allocations.defaultMinSharePreemptionTimeout);
    assertNull(allocations.defaultQueueSchedulingPolicy);
    assertNull(allocations.defaultFairSharePreemptionTimeout);
    assertNull(allocations.defaultFairSharePreemptionThreshold);
    assertNull(allocations.queueMaxAppsDefault);
    assertNull(allocations.queueMaxAMShareDefault);
    assertNull(allocations.userMaxAppsDefault);
    assertTrue(allocations.users.isEmpty());

    assertEquals("root", Iterables.getOnlyElement(allocations.queues).name);

    // A queue that sets only its weight keeps all other fields null rather than defaulted. Its
    // nested child a is kept beneath it with an empty child list, and foo itself is placed under
    // root.
    allocations = UTIL.toAllocations("<allocations><queue name='foo'><weight>2.0</weight><queue name='a'></queue></queue></allocations>");

    assertNull(allocations.defaultMinSharePreemptionTimeout);
    assertNull(allocations.defaultQueueSchedulingPolicy);
    assertNull(allocations.defaultFairSharePreemptionTimeout);
    assertNull(allocations.defaultFairSharePreemptionThreshold);
    assertNull(allocations.queueMaxAppsDefault);
    assertNull(allocations.userMaxAppsDefault);
    assertNull(allocations.queueMaxAMShareDefault);
    assertTrue(allocations.users.isEmpty());

    Queue root = Iterables.getOnlyElement(allocations.queues);
    Queue queue = Iterables.getOnlyElement(root.queues);
    assertNull(queue.aclAdministerApps);
    assertNull(queue.aclSubmitApps);
    assertNull(queue.maxResources);
    assertNull(queue.maxRunningApps);
    assertNull(queue.minResources);
    assertNull(queue.minSharePreemptionTimeout);
    assertNull(queue.schedulingPolicy);
    assertNull(queue.maxAMShare);

    assertEquals("foo", queue.name);
    assertEquals(Double.valueOf(2.0), queue.weight);

    queue = Iterables.getOnlyElement(queue.queues);
    assertNull(queue.aclAdministerApps);
    assertNull(queue.aclSubmitApps);
    assertNull(queue.maxResources);
    assertNull(queue.maxRunningApps);
    assertNull(queue.minResources);
    assertNull(queue.minSharePreemptionTimeout);
    assertNull(queue.schedulingPolicy);
    assertNull(queue.maxAMShare);

    assertEquals("a", queue.name);
    assertTrue(queue.queues.isEmpty());

    // A user whose body is plain text, with no maxRunningApps element inside, is still read: the
    // name is foo and the limit is null.
    allocations = UTIL.toAllocations("<allocations><user name='foo'>+</user></allocations>");

    assertNull(allocations.defaultMinSharePreemptionTimeout);
    assertNull(allocations.defaultQueueSchedulingPolicy);
    assertNull(allocations.defaultFairSharePreemptionTimeout);
    assertNull(allocations.defaultFairSharePreemptionThreshold);
    assertNull(allocations.queueMaxAppsDefault);
    assertNull(allocations.userMaxAppsDefault);
    assertNull(allocations.queueMaxAMShareDefault);

    assertEquals("root", Iterables.getOnlyElement(allocations.queues).name);

    User user = Iterables.getOnlyElement(allocations.users);
    assertEquals("foo", user.name);
    assertNull(user.maxRunningApps);
  }

  @Test
  public void testXmlValidation() throws Exception {
    try {
      // Non-XML input fails while parsing and is wrapped in XMLNormalizationException. The
      // snippets built below parse fine and fail later with InvalidXMLDocumentException, so the
      // two exception types separate syntax failures from content failures.
      UTIL.normalizeAndValidateXML("I am a butterfly");
      Assert.fail("XML validation did not fail on non-XML input");
    } catch (XMLNormalizationException e) {
      assertTrue(e.getCause() instanceof SAXParseException);
    }

    List<String> invalidXmlSnippets = Lists.newArrayList();

    // Both placeholders take the same property name, which yields a well-formed element whose
    // text, foobar, is not a number.
    String topLevelFormat = "<allocations><%s>foobar</%s></allocations>";
    List<String> topLevelProperties = Arrays.asList(
        "userMaxAppsDefault",
        "defaultFairSharePreemptionTimeout",
        "defaultMinSharePreemptionTimeout",
        "defaultFairSharePreemptionThreshold",
        "queueMaxAppsDefault");
    for (String property : topLevelProperties) {
      invalidXmlSnippets.add(String.format(topLevelFormat, property, property));
    }

    invalidXmlSnippets.add(
        "<allocations><user name='foo'>" +
        "<maxRunningApps>foobar</maxRunningApps>" +
        "</user></allocations>");

    String queuePropertiesFormat = "<allocations><queue name='foo'><%s>foobar</%s></queue></allocations>";
    // The catch below accepts either cause, NumberFormatException or
    // InvalidQueueResourcesException, so this one loop covers both the resource strings and the
    // plain numeric fields.
    List<String> numericProperties = Arrays.asList(
        "minResources",
        "maxResources",
        "maxRunningApps",
        "weight",
        "minSharePreemptionTimeout");
    for (String property : numericProperties) {
      invalidXmlSnippets.add(String.format(queuePropertiesFormat, property, property));
    }

    for (String invalidXmlSnippet : invalidXmlSnippets) {
      try {
        UTIL.normalizeAndValidateXML(invalidXmlSnippet);
        Assert.fail("Invalid XML snippet was accepted: " + invalidXmlSnippet);
      } catch (InvalidXMLDocumentException e) {
        assertTrue(e.getCause() instanceof NumberFormatException
            || e.getCause() instanceof InvalidQueueResourcesException);
      }
    }
  }

  @Test
  public void testSemanticsUnchanged() throws Exception {
    Allocations allocs =
        UTIL.toAllocations(getFileAsString("fs-parse-test-fixture.xml"));
    // The JSON fixture is read with a plain Jackson ObjectMapper into the same Allocations type
    // that toAllocations produces, so equals compares like with like.
    Allocations expected = new ObjectMapper().readValue(
        getFileAsString("fair-scheduler-fixture.json"), Allocations.class);
    // This reaches root, then a, then a1. Its three impala fields are cleared on the expected side
    // before comparing, so the parsed value must leave them null for a1.
    Queue a1 = expected.queues.get(0).queues.get(0).queues.get(0);
    a1.impalaMaxMemory = null;
    a1.impalaMaxQueuedQueries = null;
    a1.impalaMaxRunningQueries = null;

    assertEquals(expected, allocs);

    // Each pass writes the value to XML and reads it back, 100 times in a row, and the result must
    // stay equal to the expected value after every pass. A value that drifted slightly on each
    // pass would fail on the first pass where it differed.
    for (int i = 0; i < 100; i++) {
      allocs = UTIL.toAllocations(UTIL.toXml(allocs, false));
      assertEquals(expected, allocs);
    }
  }

  @Test
  public void testNoEmptyElementsEmitted() throws Exception {
    Allocations allocs = new Allocations();
    allocs.defaultMinSharePreemptionTimeout = null;
    allocs.defaultQueueSchedulingPolicy = "";
    allocs.users = Lists.newArrayList();
    // Users with a null, empty or blank name, and one with a null limit, are added.
    // verifyXmlStructure allows only seven queue children under the root, so none of these users
    // may produce an element.
    User user = makeUser();
    user.name = null;
    allocs.users.add(user);
    user = makeUser();
    user.name = "";
    allocs.users.add(user);
    user = makeUser();
    user.name = " ";
    allocs.users.add(user);
    user = makeUser();
    user.maxRunningApps = null;
    allocs.users.add(user);

    // Add queues with various invalid properties for the FS schema
    allocs.queues = Lists.newArrayList();
    // Seven queues, num 0 to 6, reach every case of makeQueue's switch; the default branch is not
    // reached.
    for (int i = 0; i < 7; i++) {
      allocs.queues.add(makeQueue(i));
    }

    verifyXmlStructure(UTIL.toXml(allocs, false));
  }

  private Queue makeQueue(int num) {
    Queue queue = new Queue();
    queue.aclAdministerApps = "user1,user2 group1,group2";
    queue.aclSubmitApps = "user3,user4 group3,group4";
    queue.name = "queue" + num;
    queue.schedulingPolicy = "fifo";

    // Even num blanks a field with null and odd num with the empty string, while num / 2 picks the
    // field. For example, num 5 gives the empty string and case 2, so queue5 gets an empty
    // schedulingPolicy; num 6 gives case 3, a single-space policy.
    String valToWrite = (num % 2 == 0) ? null : "";
    switch (num / 2) {
      case 0:
        queue.aclAdministerApps = valToWrite;
        break;
      case 1:
        queue.aclSubmitApps = valToWrite;
        break;
      case 2:
        queue.schedulingPolicy = valToWrite;
        break;
      case 3:
        queue.schedulingPolicy = " ";
        break;
      default:
        break;
    }

    return queue;
  }

  private User makeUser() {
    User user = new User();
    user.name = "a";
    user.maxRunningApps = 1;

    return user;
  }

  /**
   * Keeps only Element nodes and skips the text and comment nodes that getChildNodes also returns,
   * so the counts below cover real child elements.
   */
  private List<Element> getChildren(Element element) {
    List<Element> children = Lists.newArrayList();

    NodeList childNodes = element.getChildNodes();
    for (int i = 0; i < childNodes.getLength(); i++) {
      if (childNodes.item(i) instanceof Element) {
        children.add((Element) childNodes.item(i));
      }
    }

    return children;
  }

  private void verifyXmlStructure(String xml) throws Exception {
    // The generated text is encoded as UTF-8 bytes and parsed with the serializer's own builder,
    // so the checks work on the structure rather than on the text.
    Document doc =
        UTIL.createDocumentBuilder(true).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
    Element root = doc.getDocumentElement();
    assertEquals("allocations", root.getTagName());

    Map<String, Element> queuesByName = Maps.newHashMap();

    List<Element> children = getChildren(root);
    // Exactly seven children and all of them queues: none of the users from
    // testNoEmptyElementsEmitted may appear.
    assertEquals(7, children.size());
    for (Element child : children) {
      assertEquals("queue", child.getNodeName());
      assertNotNull(child.getAttribute("name"));

      queuesByName.put(child.getAttribute("name"), child);
    }


    // The expected queues are rebuilt with makeQueue rather than passed in, so makeQueue must
    // return the same queue for the same num.
    for (int i = 0; i < 7; i++) {
      Queue queue = makeQueue(i);
      // makeQueue names every queue "queue" plus its number, so none is blank and the else branch
      // handles all seven.
      if (StringUtils.isBlank(queue.name)) {
        assertFalse(queuesByName.containsKey(queue.name));
      } else {
        Element queueElem = queuesByName.get(queue.name);
        assertNotNull(queueElem);

        List<Element> perQueueNodes = getChildren(queueElem);
        // Each queue starts with three string properties, and makeQueue blanks exactly one of
        // them, so two child elements must remain. A blank value must produce no element at all,
        // and that includes the single-space policy on queue6.
        assertEquals(2, perQueueNodes.size());

        Map<String, String> perQueueProps = Maps.newHashMap();
        for (Element node : perQueueNodes) {
          assertNotNull(node.getNodeName());
          assertTrue(StringUtils.isNotBlank(node.getTextContent()));
          perQueueProps.put(node.getNodeName(), node.getTextContent());
        }

        // A property that is present must match the input exactly, and one that is absent is
        // allowed only when the input value was blank.
        if (perQueueProps.containsKey("schedulingPolicy")) {
          assertEquals(queue.schedulingPolicy, perQueueProps.get("schedulingPolicy"));
        } else {
          assertTrue(StringUtils.isBlank(queue.schedulingPolicy));
        }

        if (perQueueProps.containsKey("aclSubmitApps")) {
          assertEquals(queue.aclSubmitApps, perQueueProps.get("aclSubmitApps"));
        } else {
          assertTrue(StringUtils.isBlank(queue.aclSubmitApps));
        }

        if (perQueueProps.containsKey("aclAdministerApps")) {
          assertEquals(queue.aclAdministerApps, perQueueProps.get("aclAdministerApps"));
        } else {
          assertTrue(StringUtils.isBlank(queue.aclAdministerApps));
        }
      }
    }
  }

  @Test(expected = InvalidQueueException.class)
  public void testQueueWithNoName() throws Exception {
    // A queue with no name cannot be written: toXml throws InvalidQueueException.
    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(new Queue());

    UTIL.toXml(allocs, false);
  }

  @Test
  public void testValidResourcesOnlyMemory() throws Exception {
    // Only memory is set and vcores is left null; the test passes as long as toXml returns without
    // throwing.
    Queue.Resource r = new Queue.Resource();
    r.memory = 5;

    Queue q = new Queue();
    q.name = "root";
    q.minResources = r;

    Allocations allocs = new Allocations();
    allocs.queues = Arrays.asList(q);

    UTIL.toXml(allocs, false);
  }

  @Test
  public void testImportMr1Xml() throws Exception {
    String mr1Xml = getFileAsString("mr1-valid-fs-fixture.xml");
    String expected = getFileAsString("mr1-valid-fs-fixture-imported.xml");
    // Both sides are trimmed, so whitespace at the start or end of the result does not count.
    String result = new FSSerializer(true).importMr1Xml(mr1Xml);
    assertEquals(expected.trim(), result.trim());
  }

  @Test(expected = InvalidXMLDocumentException.class)
  public void testImportMr1XmlWithoutAllocationsTag() throws Exception {
    // An XML declaration with no root element must be rejected as InvalidXMLDocumentException. If
    // the call returned instead, fail() would throw an AssertionError, which does not match the
    // expected exception.
    String mr1Xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    new FSSerializer(true).importMr1Xml(mr1Xml);
    fail();
  }

  @Test(expected = InvalidXMLDocumentException.class)
  public void testImportInvalidMr1Xml() throws Exception {
    // Text that is not XML at all also maps to InvalidXMLDocumentException here, whereas
    // normalizeAndValidateXML reports such input as XMLNormalizationException in
    // testXmlValidation.
    String mr1Xml = "invalidMr1Xml";
    new FSSerializer(true).importMr1Xml(mr1Xml);
    fail();
  }

  @Test
  public void testSubmittableQueues() throws Exception {
    String aclsFixture = getFileAsString("acls-fixture.xml");

    // The result maps each user and group to full dotted queue paths. In the expected values, only
    // leaf queues such as root.a.a1.a1a are listed, and a user granted access at a parent, like
    // u.a.1, reaches every leaf below it. "*" is kept as a key of its own.
    FSSerializer.SubmittableQueuesByUserAndGroup ret = UTIL.getSubmittableQueuesByUserAndGroup(aclsFixture);

    Map<String, Collection<String>> expectedUsers = Maps.newLinkedHashMap();
    Map<String, Collection<String>> expectedGroups = Maps.newLinkedHashMap();

    expectedUsers.put("u.a.1", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b"));
    expectedUsers.put("u.a.2", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b"));
    expectedUsers.put("u.a1.1", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b"));
    expectedUsers.put("u.a1.2", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b"));
    expectedUsers.put("bob", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b", "root.e"));
    expectedUsers.put("u.a1a.1", Lists.newArrayList("root.a.a1.a1a"));
    expectedUsers.put("u.a1a.2", Lists.newArrayList("root.a.a1.a1a"));
    expectedUsers.put("*", Lists.newArrayList("root.c"));

    expectedGroups.put("kicks", Lists.newArrayList("root.a.a1.a1a", "root.a.a1.a1b"));
    expectedGroups.put("shots", Lists.newArrayList("root.a.a1.a1a"));
    expectedGroups.put("g.d.1", Lists.newArrayList("root.d", "root.e"));

    // Comparing the toString forms of LinkedHashMaps makes the test depend on key order and on the
    // order of queues within each list, not only on the contents.
    assertEquals(expectedUsers.toString(), new LinkedHashMap(ret.queuesByUser.asMap()).toString());
    assertEquals(expectedGroups.toString(), new LinkedHashMap(ret.queuesByGroup.asMap()).toString());
  }

  @Test
  public void testSingleSpaceAclStringReadProperly() throws Exception {
    String aclsFixture = getFileAsString("acls-fixture.xml");
    // Queue b in the ACL fixture has single-space ACLs. toAllocations keeps them as " " instead of
    // trimming them to empty or null.
    Allocations allocs = UTIL.toAllocations(aclsFixture);
    Queue root = Iterables.getOnlyElement(allocs.queues);
    Queue target = null;
    for (Queue queue : root.queues) {
      if ("b".equals(queue.name)) {
        target = queue;
        break;
      }
    }

    assertNotNull(target);
    assertEquals(" ", target.aclAdministerApps);
    assertEquals(" ", target.aclSubmitApps);
  }

  @Test
  public void testWhitespaceOnlyAclStringProperlyEmitted() throws Exception {
    Allocations allocs = new Allocations();
    allocs.queues = Lists.newArrayList();
    Queue queue = new Queue();
    queue.name = "test";
    // Single-space ACLs are written out, unlike the single-space schedulingPolicy that
    // testNoEmptyElementsEmitted expects to be dropped.
    queue.aclAdministerApps = " ";
    queue.aclSubmitApps = " ";
    allocs.queues.add(queue);

    assertEquals(
        getFileAsString("empty-queue-acls-fixture.xml"),
        UTIL.toXml(allocs, false));
  }

  @Test
  public void testAllocationsToScheduledAllocationsConversion() throws IOException {
    // Both sides come from JSON fixtures through JsonUtil2, so this checks toScheduledAllocations
    // alone, with no XML step involved.
    Allocations allocs = JsonUtil2.valueFromString(Allocations.class, getFileAsString("fair-scheduler-fixture.json"));
    SchedulableAllocations sAllocs = UTIL.toScheduledAllocations(allocs);
    SchedulableAllocations expected = JsonUtil2.valueFromString(
        SchedulableAllocations.class, getFileAsString("scheduled-allocations-fixture.json"));

    assertEquals(expected, sAllocs);
  }

  @Test
  public void testGetQueueNames() throws IOException {
    SchedulableAllocations allocs = JsonUtil2.valueFromString(
        SchedulableAllocations.class, getFileAsString("scheduled-allocations-fixture.json"));

    // Names are full dotted paths in depth-first order, so a's child a1 comes before its sibling
    // b.
    assertEquals(
        Arrays.asList("root", "root.a", "root.a.a1", "root.b"),
        UTIL.getQueueNames(allocs));
  }

  @Test
  public void testAllocationsGeneration() throws IOException {
    SchedulableAllocations schedulableAllocs = JsonUtil2.valueFromString(
        SchedulableAllocations.class, getFileAsString("multiple-scheduled-allocations-fixture.json"));

    // One of these has a null schedule name
    checkGeneratedAllocations(schedulableAllocs, "default", "fair-scheduler-fixture.json");
    checkGeneratedAllocations(schedulableAllocs, "CustomSchedule", "custom-schedule-fixture.json");
    checkGeneratedAllocations(schedulableAllocs, "CustomSchedule2", "custom-schedule-2-fixture.json");
    // Each schedule name, including null, has its own expected Allocations fixture, and
    // getAllocationsForSchedule must accept null without throwing.
    checkGeneratedAllocations(schedulableAllocs, null, "null-schedule-fixture.json");
  }

  private void checkGeneratedAllocations(
      SchedulableAllocations sAllocs,
      String scheduleName,
      String expectedAllocsFixture) throws IOException {
    // Extracts the plain Allocations for one schedule from the multi-schedule value. Equality with
    // the JSON fixture compares the whole result at once.
    Allocations generatedAllocs = UTIL.getAllocationsForSchedule(sAllocs, scheduleName);
    Allocations expectedAllocs = JsonUtil2.valueFromString(
        Allocations.class, getFileAsString(expectedAllocsFixture));

    assertEquals(expectedAllocs, generatedAllocs);
  }

  @Test
  public void testSchedulingPolicies() {
    // Every entry of SCHEDULING_POLICIES must be keyed by its own value, and its message keys must
    // be built from that key. For a key k the display key must be
    // "yarn.schedulingPolicy.k.displayName", and the description key is built the same way.
    for (UnmodifiableIterator<Map.Entry<String, FSSerializer.SchedulingPolicyInfo>>
         iterator = FSSerializer.SCHEDULING_POLICIES.entrySet().iterator(); iterator.hasNext(); ) {
      Map.Entry<String, FSSerializer.SchedulingPolicyInfo> entry = iterator.next();
      FSSerializer.SchedulingPolicyInfo info = entry.getValue();

      assertEquals(entry.getKey(), info.value);
      assertEquals("yarn.schedulingPolicy." + entry.getKey() + ".displayName", info.displayValueKey);
      assertEquals("yarn.schedulingPolicy." + entry.getKey() + ".description", info.descriptionKey);
    }
  }

  @Test
  public void testGlobalAllocationsValidation() {
    // A fresh SchedulableAllocations has no errors. Each step sets one field to a bad value and
    // then back to a good one, so every assertion isolates a single field. Negative timeouts and
    // counts fail, while 0 and 1 pass.
    SchedulableAllocations allocs = new SchedulableAllocations();
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.defaultMinSharePreemptionTimeout = -1L;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.defaultMinSharePreemptionTimeout = 1L;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.defaultMinSharePreemptionTimeout = 0L;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // Policy names are checked by value: "gibberish" fails and "fair" passes.
    allocs.defaultQueueSchedulingPolicy = "gibberish";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.defaultQueueSchedulingPolicy = "fair";
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.defaultFairSharePreemptionTimeout = -1L;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.defaultFairSharePreemptionTimeout = 1L;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.defaultFairSharePreemptionThreshold = -1d;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.defaultFairSharePreemptionThreshold = 0.5d;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.queueMaxAppsDefault = -1;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.queueMaxAppsDefault = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.userMaxAppsDefault = -1;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.userMaxAppsDefault = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // The AM share check does not reject every negative value: -1.5 fails but -1.0 passes, as does
    // 0.5.
    allocs.queueMaxAMShareDefault = -1.5;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.queueMaxAMShareDefault = 0.5;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    allocs.queueMaxAMShareDefault = -1.0;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
  }

  @Test
  public void testUserValidation() {
    // Leaving users unset and setting an empty list both pass.
    SchedulableAllocations allocs = new SchedulableAllocations();
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.users = Collections.emptyList();
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // A list containing a null entry is an error, even though a null or empty list is not.
    allocs.users = Arrays.asList((User) null);
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());

    User user = new User();
    allocs.users = Arrays.asList(user);
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());

    // A name alone is not enough: the user still fails until maxRunningApps is set to a
    // non-negative value, which shows that a null limit is an error too.
    user.name = "A";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());

    user.maxRunningApps = -1;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    user.maxRunningApps = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // A name containing markup characters such as angle brackets and parentheses is rejected even
    // though every other field is valid.
    user.name = "<script>prompt()</script>";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
  }

  @Test
  public void testQueueValidation() {
    SchedulableAllocations allocs = new SchedulableAllocations();
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // A queue list holding null fails, while an empty list passes, matching the rule for users.
    allocs.queues = Arrays.asList((SchedulableQueue) null);
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());

    allocs.queues = Collections.emptyList();
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    SchedulableQueue parent = makeValidQueue();
    allocs.queues = Arrays.asList(parent);
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // Queue names must be non-null and not made only of whitespace.
    parent.name = null;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parent.name = "   \t ";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parent.name = "a";
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    SchedulableProperties parentProps = Iterables.getOnlyElement(parent.schedulablePropertiesList);
    // Renaming the schedule of the only properties entry from default to notdefault is an error,
    // and restoring default clears it.
    parentProps.scheduleName = "notdefault";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.scheduleName = "default";
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // makeValidQueue already sets min memory 3 above max memory 1, and validation accepts it.
    // These steps and the later null resources show that neither a min above max nor missing
    // resources is an error.
    parentProps.maxResources.memory = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.minResources.memory = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    // Make sure null min and max resources are accepted
    parentProps.minResources = null;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.maxResources = null;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    parentProps.maxRunningApps = -1;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.maxRunningApps = 1;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // minSharePreemptionTimeout and schedulingPolicy live on the queue itself, while limits,
    // resources, weight and maxAMShare live on the properties entry. Both levels are validated.
    parent.minSharePreemptionTimeout = -1l;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parent.minSharePreemptionTimeout = 1l;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    parent.minSharePreemptionTimeout = 0l;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    parent.schedulingPolicy = "gibberish";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parent.schedulingPolicy = "drf";
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // As with the global default, -1.5 fails and -1.0 passes for a queue's maxAMShare.
    parentProps.maxAMShare = -1.5;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.maxAMShare = 0.5;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.maxAMShare = -1.0;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    parentProps.weight = -1d;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    parentProps.weight = 1d;
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    // A valid child leaves the tree valid; the steps that follow break only the child's name.
    parent.queues = Arrays.asList(makeValidQueue());
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());

    SchedulableQueue child = Iterables.getOnlyElement(parent.queues);
    child.name = null;
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    // Child names are checked as well. Markup and leading or trailing spaces fail, while the name
    // "0-xX_-" passes, so digits, letters of either case, hyphen and underscore are accepted.
    child.name = "<script>prompt()</script>";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    child.name = " name ";
    assertFalse(UTIL.getValidationErrors(allocs).isEmpty());
    child.name = "0-xX_-";
    assertTrue(UTIL.getValidationErrors(allocs).isEmpty());
  }

  /**
   * Returns a queue that passes validation on its own, with one properties entry for schedule
   * default. Tests change a single field of it to probe one rule at a time.
   */
  private SchedulableQueue makeValidQueue() {
    SchedulableQueue result = new SchedulableQueue();
    result.minSharePreemptionTimeout = 6L;
    result.name = "a";
    result.schedulingPolicy = "fair";

    SchedulableProperties properties = new SchedulableProperties();
    properties.maxResources = new Queue.Resource();
    properties.maxResources.memory = 1;
    properties.maxResources.vcores = 2;
    properties.maxResources.gpu = 1;
    properties.minResources = new Queue.Resource();
    properties.minResources.memory = 3;
    properties.minResources.vcores = 4;
    properties.maxRunningApps = 5;
    properties.scheduleName = "default";
    properties.weight = 7d;
    properties.maxAMShare = 0.5d;

    result.schedulablePropertiesList = Arrays.asList(properties);

    return result;
  }

  @Test(expected = InvalidXMLDocumentException.class)
  public void testParsingXMLWithInvalidRootQueue() throws Exception {
    // root followed by a second top-level queue, root2, is rejected with
    // InvalidXMLDocumentException. testImplicitRootQueueCreation shows that a lone non-root queue
    // is accepted and wrapped in root.
    String xml = "<allocations><queue name=\"root\"></queue><queue name=\"root2\"></queue></allocations>";

    UTIL.toAllocations(xml);
  }

  @Test
  public void testImplicitRootQueueCreation() throws Exception {
    String xml = "<allocations><queue name=\"a\"></queue></allocations>";

    // Queue a has no root above it in the XML, so one is added and the names come out as root and
    // root.a.
    assertEquals(
        Arrays.asList("root", "root.a"),
        UTIL.getQueueNames(UTIL.toScheduledAllocations(UTIL.toAllocations(xml))));

  }

  @Test
  public void testQueuePlacementPolicyHandling() throws Exception {
    // Only two rules set create. The JSON below gives the expected result, in which rules without
    // the attribute get create true and default keeps its explicit false.
    String xml = "<allocations>" +
        "<queuePlacementPolicy>" +
        "<rule name='user' />" +
        "<rule name='default' create='false'/>" +
        "<rule name='specified' />" +
        "<rule name='reject' create='true'/>" +
        "<rule name='primaryGroup' />" +
        "<rule name='secondaryGroupExistingQueue' />" +
        "</queuePlacementPolicy>" +
        "</allocations>";
    String json = "[{ \"name\" : \"user\", \"create\" : true },"
        + "{ \"name\" : \"default\", \"create\" : false },"
        + "{ \"name\" : \"specified\", \"create\" : true },"
        + "{ \"name\" : \"reject\", \"create\" : true },"
        + "{ \"name\" : \"primaryGroup\", \"create\" : true },"
        + "{ \"name\" : \"secondaryGroupExistingQueue\", \"create\" : true }]";

    // Rules are checked at four stages: the parsed element, Allocations, SchedulableAllocations,
    // and the XML regenerated for schedule default. The element checks compare position by
    // position, while the two middle checks compare name-to-create maps, which ignore order.
    AllocationsElement elem = UTIL.fromXml(UTIL.normalizeElements(xml));
    QueuePlacementPolicyElement pElem =
        Iterables.getOnlyElement(elem.getQueuePlacementPolicy());
    List<QueuePlacementRule> fromJson =
        JsonUtil2.valueFromString(
            new TypeReference<List<QueuePlacementRule>>() { }, json);

    checkAgainstJsonBasedRules(pElem.getRule(), fromJson);

    // The map is keyed by rule name, which works here because the six names are distinct.
    Map<String, Boolean> expectedVals = Maps.newHashMap();
    for (QueuePlacementRule rule : fromJson) {
      expectedVals.put(rule.name, rule.create);
    }

    Map<String, Boolean> actualValues = Maps.newHashMap();
    // Next, make sure it comes out right in various flavors of allocations
    Allocations allocs = UTIL.toAllocations(elem);
    for (QueuePlacementRule rule : allocs.queuePlacementRules) {
      actualValues.put(rule.name, rule.create);
    }
    assertEquals(expectedVals, actualValues);

    actualValues.clear();
    // Again, compare to the JSON
    SchedulableAllocations sAllocs = UTIL.toScheduledAllocations(allocs);
    for (QueuePlacementRule rule : sAllocs.queuePlacementRules) {
      actualValues.put(rule.name, rule.create);
    }

    assertEquals(expectedVals, actualValues);

    // Finally, check it comes out and is accepted properly when outputting
    // through the FS XML serialization process
    String genXml = UTIL.toXml(UTIL.getAllocationsForSchedule(sAllocs, "default"), false);
    // The regenerated text goes back through normalizeElements and fromXml, so the round trip must
    // preserve both rule order and create flags.
    elem = UTIL.fromXml(UTIL.normalizeElements(genXml));

    pElem = Iterables.getOnlyElement(elem.getQueuePlacementPolicy());
    checkAgainstJsonBasedRules(pElem.getRule(), fromJson);
  }

  private void checkAgainstJsonBasedRules(
      List<QueuePlacementRuleElement> rElems,
      List<QueuePlacementRule> fromJson) {
    // Sizes are compared first so the loop cannot run past either list. Then each name and create
    // flag must match at the same index.
    assertEquals(fromJson.size(), rElems.size());
    for (int i = 0; i < fromJson.size(); i++) {
      QueuePlacementRule rule = fromJson.get(i);
      QueuePlacementRuleElement rElem = rElems.get(i);
      assertEquals(rule.name, rElem.getName());
      assertEquals(rule.create, Boolean.valueOf(rElem.isCreate()));
    }
  }

  @Test
  public void testPoolPlacementPolicyConversion() throws Exception {
    // With no pool placement policy, the document comes back unchanged and no queuePlacementPolicy
    // is added.
    String input = "<allocations/>";
    String expectedOutput = "<allocations/>";
    // Check that nothing is introduced when there are no pool placement policies
    assertEquals(expectedOutput, processPPElemsHelper(input));

    input = "<allocations>"
        + "<poolPlacementPolicy><default/><specified create='true'/></poolPlacementPolicy>"
        + "</allocations>";
    // Should generate placement rules out of the pools in the placement rules and
    // comment out the original ones
    expectedOutput = "<allocations>"
        + "<!--<poolPlacementPolicy><default/><specified create=\"true\"/></poolPlacementPolicy>-->"
        + "<queuePlacementPolicy>"
        + "<rule name=\"default\"/>"
        + "<rule create=\"true\" name=\"specified\"/>"
        + "</queuePlacementPolicy>"
        + "</allocations>";
    // Each child of a poolPlacementPolicy becomes a rule named after that child, keeping its
    // create attribute if present. The source element is kept as an XML comment placed before the
    // new queuePlacementPolicy, and the expected text lists create before name.
    assertEquals(expectedOutput, processPPElemsHelper(input));
    // Parsing the converted text gives two rules, so the commented-out element has no effect and
    // only the new policy counts.
    List<QueuePlacementRule> rules = UTIL.toAllocations(expectedOutput).queuePlacementRules;
    assertEquals(2, rules.size());

    // Check that using multiple ones comments out both and only uses the last
    input = "<allocations>"
        + "<poolPlacementPolicy><default/><specified create='true'/></poolPlacementPolicy>"
        + "<poolPlacementPolicy><primaryGroup create='false'/></poolPlacementPolicy>"
        + "</allocations>";
    // With two pool policies, both are turned into comments in place, and only the last one's
    // children become rules, leaving primaryGroup as the single rule.
    expectedOutput = "<allocations>"
        + "<!--<poolPlacementPolicy><default/><specified create=\"true\"/></poolPlacementPolicy>-->"
        + "<!--<poolPlacementPolicy><primaryGroup create=\"false\"/></poolPlacementPolicy>-->"
        + "<queuePlacementPolicy>"
        + "<rule create=\"false\" name=\"primaryGroup\"/>"
        + "</queuePlacementPolicy>"
        + "</allocations>";
    assertEquals(expectedOutput, processPPElemsHelper(input));
    rules = UTIL.toAllocations(expectedOutput).queuePlacementRules;
    assertEquals(1, rules.size());
  }

  private String processPPElemsHelper(String input) throws Exception {
    // The conversion changes the Document in place and its return value is not used; the effect is
    // read back by serializing the same Document with xmlToString(false).
    Document doc = UTIL.normalizeElements(input);
    UTIL.convertPoolPlacementPoliciesToQueuePlacementPolicies(doc);
    return FSSerializer.xmlToString(doc, false);
  }

  @Test
  public void testResourceParsingSinglePercentage() throws InvalidQueueResourcesException {
    // A percentage with no resource name sets both cpuPercent and memoryPercent, e.g. "35.5%"
    // gives 35.5 for each.
    Queue.Resource r = UTIL.parseResources("root", "35.5%");
    assertEquals(35.5d, r.cpuPercent, 0.001d);
    assertEquals(35.5d, r.memoryPercent, 0.001d);
  }

  @Test
  public void testResourceParsingSinglePercentageWithSpace() throws InvalidQueueResourcesException {
    // A space before the percent sign and trailing spaces are both accepted.
    Queue.Resource r = UTIL.parseResources("root", "36.5 % ");
    assertEquals(36.5d, r.cpuPercent, 0.001d);
    assertEquals(36.5d, r.memoryPercent, 0.001d);
  }

  @Test
  public void testResourceParsingMultiplePercentage() throws InvalidQueueResourcesException {
    // Named percentages set each resource separately, and gpuPercent stays null because no gpu
    // term is given.
    Queue.Resource r = UTIL.parseResources("root", "31.5% cpu, 65.5% memory");
    assertEquals(31.5d, r.cpuPercent, 0.001d);
    assertEquals(65.5d, r.memoryPercent, 0.001d);
    assertNull(r.gpuPercent);
  }

  @Test
  public void testResourceParsingMultiplePercentageWithSpace() throws InvalidQueueResourcesException {
    // Runs of spaces between the number, the percent sign and the resource word are accepted.
    Queue.Resource r = UTIL.parseResources("root", "21.55 %  cpu, 22.55 %  memory");
    assertEquals(21.55d, r.cpuPercent, 0.001d);
    assertEquals(22.55d, r.memoryPercent, 0.001d);
    assertNull(r.gpuPercent);
  }

  @Test
  public void testResourceParsingMultipleValues() throws InvalidQueueResourcesException {
    // No space is needed between the number and mb, and gpu stays null when it is not mentioned.
    Queue.Resource r = UTIL.parseResources("root", "1024mb, 20 vcores");
    assertEquals(new Integer(20), r.vcores);
    assertEquals(new Integer(1024), r.memory);
    assertNull(r.gpu);
  }

  @Test
  public void testNewStyleResourceParsingMultiplePercentage() throws InvalidQueueResourcesException {
    // In the key=value form, vcores maps to cpuPercent and memory-mb maps to memoryPercent.
    Queue.Resource r = UTIL.parseResources("root", "vcores=68.2%, memory-mb=78.5%");
    assertEquals(68.2d, r.cpuPercent, 0.001d);
    assertEquals(78.5d, r.memoryPercent, 0.001d);
    assertNull(r.gpu);
  }

  @Test
  public void testNewStyleResourceParsingMultiplePercentageWithSpace() throws InvalidQueueResourcesException {
    // Spaces are allowed around the equals sign, before the percent sign and around the comma.
    Queue.Resource r = UTIL.parseResources("root", "vcores  = 49.31 %  ,  memory-mb  = 68.5  % ");
    assertEquals(49.31d, r.cpuPercent, 0.001d);
    assertEquals(68.5d, r.memoryPercent, 0.001d);
    assertNull(r.gpuPercent);
  }

  @Test
  public void testNewStyleResourceParsingMultipleValues() throws InvalidQueueResourcesException {
    Queue.Resource r = UTIL.parseResources("root", "memory-mb=2000, vcores=17");
    assertEquals(new Integer(2000), r.memory);
    assertEquals(new Integer(17), r.vcores);
    assertNull(r.gpu);
  }

  @Test
  public void testNewStyleResourceParsingMultipleValuesWithSpace() throws InvalidQueueResourcesException {
      // Uneven spacing around the equals sign and the comma is accepted for absolute values too.
      Queue.Resource r = UTIL.parseResources("root", "memory-mb =  1500 ,vcores=   16");
      assertEquals(new Integer(1500), r.memory);
      assertEquals(new Integer(16), r.vcores);
      assertNull(r.gpu);
  }

  @Test
  public void testNewStyleGpuResourceParsingMultiplePercentage() throws InvalidQueueResourcesException {
    // yarn.io/gpu maps to gpuPercent, alongside the other two percentages.
    Queue.Resource r = UTIL.parseResources("root", "vcores=18.3%, memory-mb=19.4%, yarn.io/gpu=20.5%");
    assertEquals(18.3d, r.cpuPercent, 0.001d);
    assertEquals(19.4d, r.memoryPercent, 0.001d);
    assertEquals(20.5d, r.gpuPercent, 0.001d);
  }

  @Test
  public void testNewStyleGpuResourceParsingMultiplePercentageWithSpace() throws InvalidQueueResourcesException {
    // The gpu term accepts the same loose spacing as the other two.
    Queue.Resource r =
        UTIL.parseResources("root", "vcores  = 9.6 %  ,  memory-mb  = 15.5  %, yarn.io/gpu=   17.4 %");
    assertEquals(9.6d, r.cpuPercent, 0.001d);
    assertEquals(15.5d, r.memoryPercent, 0.001d);
    assertEquals(17.4d, r.gpuPercent, 0.001d);
  }

  @Test
  public void testNewStyleGpuResourceParsingMultipleValues() throws InvalidQueueResourcesException {
    // All three absolute values are set, and gpu is filled from yarn.io/gpu.
    Queue.Resource r = UTIL.parseResources("root", "memory-mb=1200, vcores=30, yarn.io/gpu=30");
    assertEquals(new Integer(1200), r.memory);
    assertEquals(new Integer(30), r.vcores);
    assertEquals(new Integer(30), r.gpu);
  }

  @Test
  public void testNewStyleGpuResourceParsingMultipleValuesWithSpace() throws InvalidQueueResourcesException {
    Queue.Resource r = UTIL.parseResources("root", "memory-mb =  6000 ,vcores=   50 , yarn.io/gpu  =  9");
    assertEquals(new Integer(6000), r.memory);
    assertEquals(new Integer(50), r.vcores);
    assertEquals(new Integer(9), r.gpu);
  }

  @Test
  public void testNewStyleGpuResourceParsingTwoValues() throws InvalidQueueResourcesException {
    // The key=value form accepts a subset of resources, unlike the mb/vcores form, which rejects
    // vcores on its own.
    Queue.Resource r = UTIL.parseResources("root", "vcores=30, yarn.io/gpu=30");
    assertEquals(new Integer(30), r.vcores);
    assertEquals(new Integer(30), r.gpu);
  }

  @Test
  public void testNewStyleGpuResourceParsingTwoValuesWithSpace() throws InvalidQueueResourcesException {
    // Order does not matter here either: gpu may come before vcores.
    Queue.Resource r = UTIL.parseResources("root", "yarn.io/gpu =  14, vcores=  23");
    assertEquals(new Integer(23), r.vcores);
    assertEquals(new Integer(14), r.gpu);
  }

  @Test
  public void testNewStyleResourceParsingOneValues() throws InvalidQueueResourcesException {
    // A single vcores term is a complete value in this form.
    Queue.Resource r = UTIL.parseResources("root", "vcores=30");
    assertEquals(new Integer(30), r.vcores);
  }

  @Test
  public void testNewStyleResourceParsingOneValueWithSpace() throws InvalidQueueResourcesException {
    // Spaces around the equals sign are also accepted for a single term.
    Queue.Resource r = UTIL.parseResources("root", "vcores =  89");
    assertEquals(new Integer(89), r.vcores);
  }

  @Test
  public void testNewStyleGpuResourceParsingOneValues() throws InvalidQueueResourcesException {
    // A gpu term alone is accepted as well.
    Queue.Resource r = UTIL.parseResources("root", "yarn.io/gpu=17");
    assertEquals(new Integer(17), r.gpu);
  }

  @Test
  public void testNewStyleGpuResourceParsingOneValueWithSpace() throws InvalidQueueResourcesException {
    Queue.Resource r = UTIL.parseResources("root", "yarn.io/gpu =  12");
    assertEquals(new Integer(12), r.gpu);

  }

  @Test
  public void testResourceParsingEmptyValue() throws InvalidQueueResourcesException {
    // An empty string is not an error: parseResources returns a Resource with all six fields null,
    // unlike the gibberish input, which throws.
    Queue.Resource r = UTIL.parseResources("root", "");
    assertNull(r.vcores);
    assertNull(r.memory);
    assertNull(r.cpuPercent);
    assertNull(r.memoryPercent);
    assertNull(r.gpu);
    assertNull(r.gpuPercent);
  }
}
