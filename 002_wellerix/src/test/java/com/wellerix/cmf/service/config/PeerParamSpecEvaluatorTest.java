/*
 * Tests PeerParamSpecEvaluator, which gathers selected parameters from every role of a chosen role
 * type and emits key/value pairs built from templates. In the key template, ${h} is filled with
 * the host and ${k} with the property name; in the value template, ${v} is filled with the value.
 * The fixture shared across the class has one namenode on host1 and datanodes on host2 and host3,
 * with block size set at service level and port and log dir set per role. Evaluating for "dn"
 * yields one entry per datanode host and parameter. A parameter or role type that does not fit
 * raises ConfigGenException.
 */
package com.wellerix.cmf.service.config;

import static com.wellerix.cmf.service.config.ConfigEvaluatorTestHelpers.assertEvaluatedConfigs;
import static org.junit.Assert.assertEquals;

import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler.RoleNames;
import com.wellerix.cmf.service.mapreduce.MapReduceServiceHandler;
import com.wellerix.server.cmf.BaseTest;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.runners.MockitoJUnitRunner;

@RunWith(MockitoJUnitRunner.class)
public class PeerParamSpecEvaluatorTest extends BaseTest {
  private static ParamSpec<?> nnPort = HdfsParams.NAMENODE_HDFS_PORT;
  private static ParamSpec<?> dnPort = HdfsParams.DATANODE_WEB_PORT;
  private static ParamSpec<?> dnLogDir = HdfsParams.DATANODE_LOG_DIR;
  private static ParamSpec<?> blockSize = HdfsParams.HDFS_BLOCK_SIZE;
  /**
   * Keys come out as "host:property" and values as the raw value, for example
   * "host2:dfs.datanode.http.address" mapped to "2000".
   */
  private String keyFormat = "${h}:${k}";
  private String valueFormat = "${v}";

  @BeforeClass
  public static void setupCluster() {
    // The static `sdp` fixture is set up once for the whole class. A null role name puts block
    // size at service level rather than on one role.
    TestUtils.interpretCli(sdp,
        Lists.newArrayList(
        TestUtils.createClusterString("cluster1", 5L),
        TestUtils.createServiceString("hdfs1", "HDFS", "cluster1"),
        TestUtils.createHostString("host1", "host1", "127.0.0.1"),
        TestUtils.createHostString("host2", "host2", "127.0.0.2"),
        TestUtils.createHostString("host3", "host3", "127.0.0.3"),
        TestUtils.createRoleString("nn", "hdfs1",
            "host1", RoleNames.NAMENODE.name()),
        TestUtils.createRoleString("dn", "hdfs1",
            "host2", RoleNames.DATANODE.name()),
        TestUtils.createRoleString("dn2", "hdfs1",
            "host3", RoleNames.DATANODE.name()),
        TestUtils.createConfigString(blockSize.getTemplateName(), "128", "hdfs1", null),
        TestUtils.createConfigString(nnPort.getTemplateName(), "1000", "hdfs1", "nn"),
        TestUtils.createConfigString(dnPort.getTemplateName(), "2000", "hdfs1", "dn"),
        TestUtils.createConfigString(dnLogDir.getTemplateName(), "logDir1", "hdfs1", "dn"),
        TestUtils.createConfigString(dnPort.getTemplateName(), "3000", "hdfs1", "dn2"),
        TestUtils.createConfigString(dnLogDir.getTemplateName(), "logDir2", "hdfs1", "dn2")));
  }

  private static Pattern pattern(String pattern) {
    // Quoting makes "$", "{" and "}" match literally instead of acting as regex syntax.
    return Pattern.compile(Pattern.quote(pattern));
  }

  @Test
  public void testTransform() {
    // Empty templates and an empty parameter set are enough here, since transform takes its text
    // and variables as arguments.
    PeerParamSpecEvaluator evaluator =
        new PeerParamSpecEvaluator("", "", ImmutableSet.<String>of());
    Map<Pattern, String> vars = ImmutableMap.of(
      pattern("${h}"), "ho",
      pattern("${k}"), "na",
      pattern("${v}"), "va");

    // Each pattern found in the text is replaced. "${d}" has no entry, so it is left as is. "${k}"
    // is replaced at both places it occurs.
    assertEquals("honava", evaluator.transform("${h}${k}${v}", vars));
    assertEquals("${d}nava", evaluator.transform("${d}${k}${v}", vars));
    assertEquals("navana", evaluator.transform("${k}${v}${k}", vars));
    assertEquals("server.ho:va", evaluator.transform("server.${h}:${v}", vars));
  }

  @Test
  public void testEvaluateConfig() throws Exception {
    // Evaluating for "dn" also reaches its peer dn2. Each value comes from that role's own config:
    // 2000 on host2 and 3000 on host3.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator(keyFormat, valueFormat, dnPort),
        ImmutableMap.<String, String>of(
        "host2:dfs.datanode.http.address", "2000",
        "host3:dfs.datanode.http.address", "3000"));
  }

  @Test
  public void testEvaluateConfigMultiple() throws Exception {
    // Two parameters across two datanodes give 2 × 2 = 4 entries.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator(keyFormat, valueFormat, dnPort, dnLogDir),
        ImmutableMap.<String, String> of(
            "host2:dfs.datanode.http.address", "2000",
            "host3:dfs.datanode.http.address", "3000",
            "host2:hadoop.log.dir", "logDir1",
            "host3:hadoop.log.dir", "logDir2"));
  }

  @Test(expected = ConfigGenException.class)
  public void testEvaluateConfigBadParam() throws Exception {
    // The namenode port does not apply to the datanode role type, so evaluation throws and the
    // dummy map is never compared.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator("", "", nnPort),
        ImmutableMap.<String, String> of("", "")); //dummy
  }

  @Test
  public void testEvaluateConfigWithRoleTypeOverride() throws Exception {
    // Overriding the role type to NAMENODE makes only the namenode on host1 contribute, under the
    // property name fs.defaultFS.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator(keyFormat, valueFormat, RoleNames.NAMENODE.toString(), nnPort),
        ImmutableMap.<String, String> of(
            "host1:fs.defaultFS", "1000"));
  }

  @Test(expected = ConfigGenException.class)
  public void testEvaluatorBadRoleType() throws Exception {
    // A role type string that matches no role type makes evaluation throw.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator("", "", "badroletype", nnPort),
        ImmutableMap.<String, String> of("", "")); //dummy
  }

  @Test(expected = ConfigGenException.class)
  public void testEvaluatorWrongRoleType() throws Exception {
    // A JobTracker role type from the MapReduce handler does not fit this HDFS service, so
    // evaluation throws.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator("", "", MapReduceServiceHandler.RoleNames.JOBTRACKER.toString(), nnPort),
        ImmutableMap.<String, String> of("", "")); //dummy
  }

  @Test
  public void testInheritedParams() throws Exception {
    // Block size is set only at service level, yet it still appears for each datanode with the
    // value 128.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator(keyFormat, valueFormat, blockSize),
        ImmutableMap.<String, String>of(
            "host2:dfs.blocksize", "128",
            "host3:dfs.blocksize", "128"));
  }

  @Test
  public void testNoParams() throws Exception {
    // With no parameters, each key is the bare host name and each value is empty.
    assertEvaluatedConfigs(emf, sdp, "dn",
        evaluator(keyFormat, valueFormat),
        ImmutableMap.<String, String>of(
        "host2", "",
        "host3", ""));
  }

  private PeerParamSpecEvaluator evaluator(
      String keyTemlate,
      String valueTemplate,
      ParamSpec<?>... params) {
    // Parameters are identified by template name, so duplicates passed in collapse into one entry
    // in the set.
    Set<String> paramSet = getNames(params);
    return new PeerParamSpecEvaluator(keyTemlate, valueTemplate, paramSet);
  }

  private PeerParamSpecEvaluator evaluator(
      String keyTemlate,
      String valueTemplate,
      String roleType,
      ParamSpec<?>... params) {
    Set<String> paramSet = getNames(params);
    // The four-argument constructor adds the role type whose roles are evaluated.
    return new PeerParamSpecEvaluator(keyTemlate, valueTemplate, paramSet, roleType);
  }

  private Set<String> getNames(ParamSpec<?>... params) {
    // ImmutableSet keeps the first-insertion order and drops repeated names.
    ImmutableSet.Builder<String> builder = ImmutableSet.<String>builder();
    for (ParamSpec<?> ps : params) {
      builder.add(ps.getTemplateName());
    }
    return builder.build();
  }

}
