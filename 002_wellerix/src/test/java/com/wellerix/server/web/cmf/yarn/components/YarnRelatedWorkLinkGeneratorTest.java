/*
 * Tests the link rules of YarnRelatedWorkLinkGenerator against applications built by
 * createMockApplication, where the completed flag picks the id ("job_12345" or
 * "application_12345") and whether an end time is set. Single-rule tests call createLink directly
 * and check the target string or a null result. The runTest-based tests pass a merged attribute
 * map through testHelper into the shared LINK_GENERATOR.populateLinks. checkLinks then compares
 * the resulting app and external link targets with the expected strings, ignoring order. The last
 * test walks every rule of that generator to check that its i18n key resolves.
 */
package com.wellerix.server.web.cmf.yarn.components;

import com.wellerix.cmf.model.RelatedWorkLink;
import com.wellerix.cmon.firehose.YarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class YarnRelatedWorkLinkGeneratorTest {

  private static final YarnRelatedWorkLinkGenerator LINK_GENERATOR =
    new YarnRelatedWorkLinkGenerator(false, "http://foo:19888", false);

  @Test
  public void testSameIdRule() {
    // Text comes from the first argument, and the target is a query built from the second
    // argument's synthetic attribute: "bar" maps to "baz", which gives bar = "baz".
    YarnApplication app = createMockApplication(ImmutableMap.of("bar", "baz"), true);
    RelatedWorkLink link = new YarnRelatedWorkLinkGenerator.SameIdRule("foo", "bar").createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("foo", link.text);
    Assert.assertEquals("bar = \"baz\"", link.target);
  }

  @Test
  public void testJobHistoryServerLinkRule() {
    YarnRelatedWorkLinkGenerator.JobHistoryServerLinkRule rule = new YarnRelatedWorkLinkGenerator.JobHistoryServerLinkRule("http://foo:19888");

    // A completed app has the id job_12345, which the rule appends after /jobhistory/job/ on the
    // base URL.
    YarnApplication app = createMockApplication(createCommonMRAttrs(), true);

    RelatedWorkLink link = rule.createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("http://foo:19888/jobhistory/job/job_12345", link.target);

    // No link if job not finished
    app = createMockApplication(createCommonMRAttrs(), false);
    // A running app has a null end time and the id application_12345, and for it the rule is
    // expected to produce no link.
    Assert.assertNull(rule.createLink(app));
  }

  @Test
  public void testJobHistoryServerLinkRuleWithTrailingSlash() {
    // A base URL ending in "/" must still give a single slash before "jobhistory".
    YarnRelatedWorkLinkGenerator.JobHistoryServerLinkRule rule = new YarnRelatedWorkLinkGenerator.JobHistoryServerLinkRule("http://foo:19888/");
    YarnApplication app = createMockApplication(createCommonMRAttrs(), true);

    RelatedWorkLink link = rule.createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("http://foo:19888/jobhistory/job/job_12345", link.target);
  }

  @Test
  public void testResourceManagerServerLinkRule() {
    YarnRelatedWorkLinkGenerator.ResourceManagerServerLinkRule rule = new YarnRelatedWorkLinkGenerator.ResourceManagerServerLinkRule(false);
    YarnApplication app = createMockApplication(createCommonMRAttrs(), false);


    RelatedWorkLink link = rule.createLink(app);
    Assert.assertEquals("http://rmHttp/cluster/app/application_12345",
        link.target);
  }

  @Test
  public void testResourceManagerServerLinkRuleUseUI2() {
    // With true the same app maps to the /ui2/#/yarn-app/ route instead.
    YarnRelatedWorkLinkGenerator.ResourceManagerServerLinkRule rule = new YarnRelatedWorkLinkGenerator.ResourceManagerServerLinkRule(true);
    YarnApplication app = createMockApplication(createCommonMRAttrs(), false);


    RelatedWorkLink link = rule.createLink(app);
    Assert.assertEquals("http://rmHttp/ui2/#/yarn-app/application_12345",
        link.target);
  }

  @Test
  public void testApplicationMasterServerLinkRule() {
    YarnRelatedWorkLinkGenerator.ApplicationMasterServerLinkRule rule = new YarnRelatedWorkLinkGenerator.ApplicationMasterServerLinkRule(false);
    YarnApplication app = createMockApplication(createCommonMRAttrs(), false);

    RelatedWorkLink link = rule.createLink(app);
    Assert.assertEquals("http://amHttp/node/application/application_12345",
        link.target);
  }

  @Test
  public void testApplicationMasterTrackingLinkRule() {
    String trackingUrl = "http://tracking.url";
    YarnRelatedWorkLinkGenerator.ApplicationMasterTrackingLinkRule rule = new YarnRelatedWorkLinkGenerator.ApplicationMasterTrackingLinkRule();

    YarnApplication app = createMockApplication(createCommonMRAttrs(), false);

    // The common MR attributes hold no tracking_url, so no link is expected.
    RelatedWorkLink link = rule.createLink(app);
    Assert.assertEquals(link, null);

    // Once tracking_url is set, the target is expected to be that URL unchanged.
    app.setSyntheticAttributes(ImmutableMap.of("tracking_url", trackingUrl));

    link = rule.createLink(app);
    Assert.assertEquals(trackingUrl, link.target);
  }

  @Test
  public void testSimilarJobRule() {
    YarnApplication app = createMockApplication(createCommonMRAttrs(), true);

    // The user comes from the avro record rather than from the attribute map, and the predicates
    // follow in a fixed order joined by AND.
    RelatedWorkLink link = new YarnRelatedWorkLinkGenerator.SimilarMRJobRule().createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("user = \"MyUser\" AND " +
                 "mapper_class = \"MyMapper\" AND " +
                 "reducer_class = \"MyReducer\" AND " +
                 "input_dir = \"MyInputDir\"", link.target);

    // Make sure optional predicate is omitted for jobs without a reducer_class
    app.getAvro().getSyntheticAttributes().remove("reducer_class");
    // The remove on the line above works because createCommonMRAttrs returns a mutable HashMap,
    // and the rule reads that same map through the application.
    link = new YarnRelatedWorkLinkGenerator.SimilarMRJobRule().createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("user = \"MyUser\" AND " +
                 "mapper_class = \"MyMapper\" AND " +
                 "input_dir = \"MyInputDir\"", link.target);
  }

  @Test
  public void testSimilarJobRuleMinPredicates() {
    // With only mapper_class present, the target is expected to hold just the user predicate and
    // the mapper_class predicate.
    Map<String, String> attr = Maps.newHashMap();
    attr.put("mapper_class", "MyMapper");
    YarnApplication app = createMockApplication(attr, true);
    RelatedWorkLink link = new YarnRelatedWorkLinkGenerator.SimilarMRJobRule().createLink(app);
    Assert.assertNotNull(link);
    Assert.assertEquals("user = \"MyUser\" AND mapper_class = \"MyMapper\"",
        link.target);
  }

  @Test
  public void testPig() {
    // The pig_id attribute adds its own id-match link ahead of the similar-job and user-only
    // queries. Because the app is completed, the only external link is the job history one.
    runTest(ImmutableMap.of("pig_id", "MyPigScript"),
        true,
        Lists.newArrayList("pig_id = \"MyPigScript\"",
                           "user = \"MyUser\" AND mapper_class = \"MyMapper\" AND reducer_class = \"MyReducer\" AND input_dir = \"MyInputDir\"",
                           "user = \"MyUser\""),
        Lists.newArrayList("http://foo:19888/jobhistory/job/job_12345"));
  }

  @Test
  public void testHive() {
    runTest(ImmutableMap.of("hive_query_id", "MyHiveQuery"),
        true,
        Lists.newArrayList("hive_query_id = \"MyHiveQuery\"",
                           "user = \"MyUser\" AND mapper_class = \"MyMapper\" AND reducer_class = \"MyReducer\" AND input_dir = \"MyInputDir\"",
                           "user = \"MyUser\""),
        Lists.newArrayList("http://foo:19888/jobhistory/job/job_12345"));
  }

  @Test
  public void testOozie() {
    runTest(ImmutableMap.of("oozie_id", "MyOozieWorkflow"),
        true,
        Lists.newArrayList("oozie_id = \"MyOozieWorkflow\"",
                           "user = \"MyUser\" AND mapper_class = \"MyMapper\" AND reducer_class = \"MyReducer\" AND input_dir = \"MyInputDir\"",
                           "user = \"MyUser\""),
        Lists.newArrayList("http://foo:19888/jobhistory/job/job_12345"));
  }

  @Test
  public void testMR2Only() {
    // Without a pig, hive or oozie id, only the two query links remain as app links.
    runTest(ImmutableMap.of(),
        true,
        Lists.newArrayList("user = \"MyUser\" AND mapper_class = \"MyMapper\" AND reducer_class = \"MyReducer\" AND input_dir = \"MyInputDir\"",
                           "user = \"MyUser\""),
        Lists.newArrayList("http://foo:19888/jobhistory/job/job_12345"));
  }

  @Test
  public void testRunning() {
    // For a running app the external links are the AM and RM pages instead of the job history
    // page.
    runTest(ImmutableMap.of(),
        false,
        Lists.newArrayList("user = \"MyUser\" AND mapper_class = \"MyMapper\" AND reducer_class = \"MyReducer\" AND input_dir = \"MyInputDir\"",
                           "user = \"MyUser\""),
        Lists.newArrayList("http://amHttp/node/application/application_12345",
          "http://rmHttp/cluster/app/application_12345"));
  }

  /**
   * Builds and decorates an application, then checks both link lists against the expected targets.
   */
  private void runTest(Map<String, String> extraAttrs, boolean completed, List<String> expectedAppLinks, List<String> expectedExternalLinks) {
    YarnApplication decorated =
        testHelper(extraAttrs, completed);
    checkLinks(decorated.getAppLinks(), expectedAppLinks);
    checkLinks(decorated.getExternalLinks(), expectedExternalLinks);
  }

  private void checkLinks(List<RelatedWorkLink> links, List<String>
      expectedLinks) {
    // The size check plus one remove per link makes this a multiset match that ignores order. For
    // example, expected [a, b] against links [a, a] has equal sizes, but the second remove of a
    // returns false.
    Assert.assertEquals(expectedLinks.size(), links.size());
    for (RelatedWorkLink link: links) {
      Assert.assertTrue(expectedLinks.remove(link.target));
    }
    Assert.assertTrue(expectedLinks.isEmpty());
  }

  private YarnApplication testHelper(Map<String, String> extraAttrs, boolean completed) {
    // A fresh map on each call keeps putAll from leaking into other tests; on a key clash,
    // extraAttrs wins.
    Map<String, String> syntheticAttrs = createCommonMRAttrs();
    syntheticAttrs.putAll(extraAttrs);
    YarnApplication result = createMockApplication(syntheticAttrs,
        completed);
    // Fills the app link and external link lists that runTest reads back.
    LINK_GENERATOR.populateLinks(result);
    return result;
  }

  @VisibleForTesting
  public static Map<String, String> createCommonMRAttrs() {
    Map<String, String> result = Maps.newHashMap();
    result.put("mapper_class", "MyMapper");
    result.put("reducer_class", "MyReducer");
    result.put("input_dir", "MyInputDir");
    return result;
  }

  @VisibleForTesting
  public static YarnApplication createMockApplication(
      Map<String, String> syntheticAttrs, boolean completed) {
    AvroYarnApplication avro = new AvroYarnApplication();
    avro.setSyntheticAttributes(syntheticAttrs);
    avro.setUser("MyUser");
    avro.setServiceName("yarn1");
    // A completed app and a running app differ in both id prefix and end time, which the rule
    // tests rely on.
    avro.setId(completed ? "job_12345" : "application_12345");
    // Starts one minute ago; the end time is now when completed and null when running.
    avro.setStartTimeMs(Instant.now().minus(Duration.standardMinutes(1)).getMillis());
    avro.setEndTimeMs(completed ? Instant.now().getMillis() : null);
    avro.setAmHostHttpAddress("http://amHttp");
    avro.setRmHttpAddress("http://rmHttp");
    YarnApplication application = new YarnApplication(avro);
    return application;
  }

  @Test
  public void testAllI18nKeysPresent() {
    Set<String> missingKeys = Sets.newHashSet();
    for (RelatedWorkLink.RelatedWorkLinkRule<?> rule : LINK_GENERATOR.getAllRules()) {
      String i18nKey = rule.getI18nKey();
      // I18n.t returning the key unchanged is taken to mean that no translation exists.
      if (I18n.t(i18nKey).equals(i18nKey)) {
        missingKeys.add(i18nKey);
      }
    }
    // Collects every missing key so that one failure reports them all.
    Assert.assertTrue("Missing keys: " + missingKeys, missingKeys.isEmpty());
  }
}
