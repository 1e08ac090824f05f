/*
 * Checks how a command-work tester rewrites work trees and renders them as JSON. The rewrites
 * covered are collapsing one-step sequences and sorting the children of scatter works. The JSON
 * rules covered are filtering default-valued properties, writing entity ids as "id (display
 * name)", sorting hash-set iterables, and trimming "@class" lines from JSON text. Tree tests build
 * inputs from NamedWork leaves, pass them through the inherited tester, and compare the result
 * with a freshly built expected tree by equals. Serialization tests write small beans through the
 * tester's ObjectWriter and look for substrings. The expected id strings are built from
 * mock-cluster entities by the formatting helpers at the end.
 */
package com.wellerix.cmf.command;

import com.wellerix.cmf.command.flow.AbstractCmdWork;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.work.DbBaseId;
import com.wellerix.cmf.command.flow.work.ExecSvcCmdWork;
import com.wellerix.cmf.command.flow.work.PollingWaitCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockTestCluster;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.Assert;
import org.junit.Test;

/**
 * The tester and em fields are not declared here, so they come from the base class; every test
 * below reaches the code under test through them.
 */
public class CmdWorkConstructionTesterTest extends CmdWorkConstructionBaseTest {

  /**
   * Matches runs of whitespace, so output can be compared after stripping all whitespace, whatever
   * the pretty-printer's layout.
   */
  private static final Pattern WS = Pattern.compile("\\s+");

  /**
   * A CmdWork that has equals based on the name property.
   */
  private static class NamedWork extends AbstractCmdWork {

    /**
     * The only state of this work; equals and hashCode use it alone, so two leaves built
     * separately with the same name compare equal and expected trees can be rebuilt from scratch.
     */
    private final String name;

    private NamedWork(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    public static NamedWork of(String name) {
      return new NamedWork(name);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      // Exact class comparison, not instanceof, so an object of any other class, subclass
      // included, is never equal to a NamedWork.
      if (getClass() != obj.getClass()) {
        return false;
      }
      final NamedWork that = (NamedWork) obj;
      return Objects.equal(this.name, that.name);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(name);
    }

    @Override
    public WorkOutput doWork(CmdWorkCtx ctx) {
      // The leaves are only compared and serialized in these tests, never run, so no output is
      // needed.
      return null;
    }

    @Override
    public MessageWithArgs getDescription(CmdWorkCtx ctx) {
      return null;
    }

    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }
  }

  /**
   * A Callback that does nothing and has no members.
   */
  private static class NamedCallback implements SeqCmdWork.Callback {
    /**
     * Does nothing; it only gives the sequence in the last unwrap case a callback to carry.
     */
    @Override
    public void onFinish(WorkOutput output, CmdWorkCtx ctx) {
    }
  }

  @Test
  public void testUnwrapSingleStepCompositeWorks() {
    CmdWork work;
    CmdWork expected;
    work = NamedWork.of("foo");
    // A plain leaf has nothing to unwrap and is expected back unchanged.
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = NamedWork.of("foo");
    Assert.assertEquals(expected, work);

    // A sequence with two steps is kept as it is.
    work = SeqCmdWork.of(NamedWork.of("one"), NamedWork.of("two"));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = SeqCmdWork.of(NamedWork.of("one"), NamedWork.of("two"));
    Assert.assertEquals(expected, work);

    // A scatter with a single step is expected to stay a scatter; only single-step sequences
    // collapse in these cases.
    work = ScatterCmdWork.ofSteps(ImmutableList.of(
        CmdStep.of(NamedWork.of("one"), MessageWithArgs.of("MSG_KEY"))));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = ScatterCmdWork.ofSteps(ImmutableList.of(
        CmdStep.of(NamedWork.of("one"), MessageWithArgs.of("MSG_KEY"))));
    Assert.assertEquals(expected, work);

    // A sequence holding one step is expected to be replaced by that step's work alone.
    work = SeqCmdWork.of(NamedWork.of("one"));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = NamedWork.of("one");
    Assert.assertEquals(expected, work);

    // Collapsing reaches into nested works: the inner one-step sequence becomes its leaf, while
    // the outer two-step sequence and the scatter stay.
    work = SeqCmdWork.of(ScatterCmdWork.of(NamedWork.of("one")
        , NamedWork.of("two")), SeqCmdWork.of(NamedWork.of("three")));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = SeqCmdWork.of(ScatterCmdWork.of(NamedWork.of("one")
        , NamedWork.of("two")), NamedWork.of("three"));
    Assert.assertEquals(expected, work);

    // The polling wrapper itself is never removed, even around a single leaf.
    work = PollingWaitCmdWork.of(NamedWork.of("foo"));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = PollingWaitCmdWork.of(NamedWork.of("foo"));
    Assert.assertEquals(expected, work);

    work = PollingWaitCmdWork.of(SeqCmdWork.of(NamedWork.of("one")
        , NamedWork.of("two")));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = PollingWaitCmdWork.of(SeqCmdWork.of(NamedWork.of("one")
        , NamedWork.of("two")));
    Assert.assertEquals(expected, work);

    // The wrapper stays, but its one-step sequence child is still collapsed, so the rewrite walks
    // into polling works too.
    work = PollingWaitCmdWork.of(SeqCmdWork.of(NamedWork.of("one")));
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = PollingWaitCmdWork.of(NamedWork.of("one"));
    Assert.assertEquals(expected, work);

    // The same steps list is shared by the input and the expected work. With a callback attached,
    // the one-step sequence must survive, since replacing it by its child would drop the callback.
    List<CmdStep> steps = Lists.newArrayList(CmdStep.of(NamedWork.of("one")));
    work = SeqCmdWork.of(steps, null, new NamedCallback());
    work = tester.unwrapSingleStepCompositeWorks(work);
    expected = SeqCmdWork.of(steps, null, new NamedCallback());
    Assert.assertEquals(expected, work);
  }

  @Test
  public void testSortParallelWorks() throws IOException {
    CmdWork work;
    CmdWork expected;

    work = NamedWork.of("foo");
    // Sorting happens in place; the call's result is not used, and the same reference is then
    // compared.
    tester.sortParallelWorks(work);
    expected = NamedWork.of("foo");
    Assert.assertEquals(expected, work);

    // Sequence order is meaningful and is expected to be left as given, even though it is
    // reverse-alphabetical.
    work = SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a"));
    tester.sortParallelWorks(work);
    expected = SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a"));
    Assert.assertEquals(expected, work);

    // Scatter children are expected in ascending name order: z, y, x becomes x, y, z.
    work = ScatterCmdWork.of(NamedWork.of("z"), NamedWork.of("y"), NamedWork.of("x"));
    tester.sortParallelWorks(work);
    expected = ScatterCmdWork.of(NamedWork.of("x"), NamedWork.of("y"), NamedWork.of("z"));
    Assert.assertEquals(expected, work);

    // Only the scatter inside the sequence is reordered; the sequence and its own inner sequence
    // keep their order.
    work = SeqCmdWork.of(ScatterCmdWork.of(NamedWork.of("z"), NamedWork.of("y"), NamedWork.of("x"))
                       , SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a")));
    tester.sortParallelWorks(work);
    expected = SeqCmdWork.of(ScatterCmdWork.of(NamedWork.of("x"), NamedWork.of("y"), NamedWork.of("z"))
                           , SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a")));
    Assert.assertEquals(expected, work);

    // Here the outer scatter is expected to list the sequence before the inner scatter, and the
    // inner scatter's leaves are sorted as well.
    work = ScatterCmdWork.of(ScatterCmdWork.of(NamedWork.of("z"), NamedWork.of("y"), NamedWork.of("x"))
                           , SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a")));
    tester.sortParallelWorks(work);
    expected = ScatterCmdWork.of(SeqCmdWork.of(NamedWork.of("c"), NamedWork.of("b"), NamedWork.of("a"))
                               , ScatterCmdWork.of(NamedWork.of("x"), NamedWork.of("y"), NamedWork.of("z")));
    Assert.assertEquals(expected, work);
  }

  /**
   * Wraps the args in a property of an enclosing object, so that empty or null args show up as a
   * bare "{}" object.
   */
  private static class CmdArgsBean {
    @JsonProperty
    private final CmdArgs args;

    CmdArgsBean(@JsonProperty("args") CmdArgs args) {
      this.args = args;
    }
  }

  @Test
  public void testCmdArgsFiltering() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();

    CmdArgsBean bean;
    String json;

    // Basic writes whole thing
    bean = new CmdArgsBean(BasicCmdArgs.of("one", "two"));
    // The written JSON must hold the args type name and both string values.
    assertStringContains(ow.writeValueAsString(bean),
        "BasicCmdArgs", "one", "two");
    // Empty basic args are expected to leave the whole bean as "{}", with no empty list written.
    bean = new CmdArgsBean(BasicCmdArgs.of());
    assertEmptyJson(ow.writeValueAsString(bean));

    // Svc writes args and role ids
    final MockTestCluster cluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.JN_RT, MockTestCluster.ZKFC_RT).build();
    // Role ids are kept as decimal strings so they can be looked up as plain substrings of the
    // JSON.
    final List<String> roleIds = Lists.newArrayList();
    for (DbRole role : cluster.getAllRoles()) {
      roleIds.add(String.valueOf(role.getId()));
    }

    // The cluster's roles on host1 include the three role types passed to the builder, so their
    // ids must all appear next to both string args.
    bean = new CmdArgsBean(SvcCmdArgs.of(
        ImmutableList.of("apple", "baker"), cluster.getAllRoles()));
    assertStringContains(ow.writeValueAsString(bean),
        ImmutableList.<String>builder()
            .add("SvcCmdArgs", "apple", "baker")
            .addAll(roleIds)
            .build());

    // Svc does not write ids
    bean = new CmdArgsBean(SvcCmdArgs.of(
        ImmutableList.of("apple", "baker")));
    json = ow.writeValueAsString(bean);
    assertStringContains(json, "SvcCmdArgs", "apple", "baker");
    // With no roles given, no role id from this cluster may appear.
    assertStringDoesNotContain(json, roleIds);

    bean = new CmdArgsBean(SvcCmdArgs.of(cluster.getAllRoles()));
    json = ow.writeValueAsString(bean);
    assertStringContains(json,
        ImmutableList.<String>builder()
            .add("SvcCmdArgs")
            .addAll(roleIds)
            .build());
    // With roles only, neither string arg may leak into the output.
    assertStringDoesNotContain(json, "apple", "baker");

    // Svc does not write empty stuff
    bean = new CmdArgsBean(SvcCmdArgs.of());
    assertEmptyJson(ow.writeValueAsString(bean));

    // Does not write nulls
    bean = new CmdArgsBean(null);
    // A null args property must be left out entirely rather than written as null.
    assertEmptyJson(ow.writeValueAsString(bean));
  }

  @Test
  public void testExcludeExcept() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    String json;
    CmdStep step;

    // A step with ignoreFailure set and a 20 ms-style timeout value of 20 writes both, with their
    // values.
    step = CmdStep.of(NamedWork.of("x"), MessageWithArgs.of("MSG_KEY"), true, 20L);
    json = ow.writeValueAsString(step);
    assertStringContains(json, "work", "NamedWork", "description", "MSG_KEY",
        "ignoreFailure", "true", "timeout", "20");
    assertStringDoesNotContain("startTimestamp", "endTimestamp");

    step = CmdStep.of(NamedWork.of("x"), MessageWithArgs.of("MSG_KEY"));
    json = ow.writeValueAsString(step);
    assertStringContains(json, "work", "NamedWork", "description", "MSG_KEY");
    // A step built with defaults is expected to omit ignoreFailure and timeout.
    assertStringDoesNotContain(json, "ignoreFailure", "timeout");
  }

  @Test
  public void testIncludeExcept() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    String json;
    CmdStep step;
    ScatterCmdWork work;

    step = CmdStep.of(NamedWork.of("x"), MessageWithArgs.of("MSG_KEY"));
    // Both flags are set true, so both must be written along with the steps.
    work = ScatterCmdWork.of(ImmutableList.of(step), true, true);
    json = ow.writeValueAsString(work);
    assertStringContains(json, "steps", "CmdStep",
        "batchCommit", "true",
        "runWithConfigHelperCache", "true");

    work = ScatterCmdWork.ofSteps(ImmutableList.of(step));
    json = ow.writeValueAsString(work);
    assertStringContains(json, "steps", "CmdStep");
    // "true" is in the list, so no true value of any kind may appear when the flags keep their
    // defaults.
    assertStringDoesNotContain(json,
        "batchCommit", "true",
        "runWithConfigHelperCache", "true");
  }

  /**
   * Mixes primitive and boxed ids under several names. The test expects clusterId, hostId,
   * serviceId, svcId and roleId to be rendered with display names, and fooId to stay a bare
   * number.
   */
  private static class IdBean {
    @JsonProperty
    private final long clusterId;
    @JsonProperty
    private final Long hostId;
    @JsonProperty
    private final long serviceId;
    @JsonProperty
    private final Long svcId;
    @JsonProperty
    private final long roleId;
    @JsonProperty
    private final Long fooId;

    IdBean(@JsonProperty("clusterId") long clusterId,
           @JsonProperty("hostId") Long hostId,
           @JsonProperty("serviceId") long serviceId,
           @JsonProperty("svcId") Long svcId,
           @JsonProperty("roleId") long roleId,
           @JsonProperty("fooId") Long fooId) {
      this.clusterId = clusterId;
      this.hostId = hostId;
      this.serviceId = serviceId;
      this.svcId = svcId;
      this.roleId = roleId;
      this.fooId = fooId;
    }
  }

  @Test
  public void testIdSerializer() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    final MockTestCluster mockCluster = MockTestCluster.builder(this)
        .services("ZOOKEEPER", "HDFS", "YARN")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT)
        .build();
    final DbCluster cluster = mockCluster.getCluster();
    final DbHost host = mockCluster.getHost("host1");
    final DbService zk = mockCluster.getService("zookeeper1");
    final DbService hdfs = mockCluster.getService("hdfs1");
    final DbService yarn = mockCluster.getService("yarn1");
    final DbRole nn = mockCluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);

    IdBean bean;
    String json;
    // svcId is given the YARN service and fooId the ZooKeeper service, to tell name-driven
    // rendering apart from plain numbers.
    bean = new IdBean(
        cluster.getId(),
        host.getId(),
        hdfs.getId(),
        yarn.getId(),
        nn.getId(),
        zk.getId());
    json = ow.writeValueAsString(bean);
    assertStringContains(json,
        "clusterId", formatId(cluster),
        "hostId", formatId(host),
        "serviceId", formatId(hdfs),
        "svcId", formatId(yarn),
        "roleId", formatId(nn),
        "fooId", String.valueOf(zk.getId()));
    // The ZooKeeper display name must be absent, proving fooId was written without translation.
    assertStringDoesNotContain(json, zk.getDisplayName());

    // Check for nulls
    bean = new IdBean(-1, null, -2, null, -3, null);
    json = ow.writeValueAsString(bean);
    assertStringContains(json, "clusterId", "-1", "serviceId", "-2", "roleId", "-3");
    assertStringDoesNotContain(json, "hostId", "svcId", "fooId");
  }

  /**
   * Each field's DbBaseId annotation names its entity type. The last field is called clusterId but
   * is marked as a role id, to check that the annotation beats the name.
   */
  private static class AnnotatedIdBean {
    @DbBaseId(DbBaseId.IdType.CLUSTER_ID)
    @JsonProperty
    private final long annClusterId;
    @DbBaseId(DbBaseId.IdType.HOST_ID)
    @JsonProperty
    private final Long annHostId;
    @DbBaseId(DbBaseId.IdType.SERVICE_ID)
    @JsonProperty
    private final Long annServiceId;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    @JsonProperty
    private final long annRoleId;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    @JsonProperty
    private final Long clusterId;

    AnnotatedIdBean(long annClusterId, Long annHostId, long annServiceId, long annRoleId, Long clusterId) {
      this.annClusterId = annClusterId;
      this.annHostId = annHostId;
      this.annServiceId = annServiceId;
      this.annRoleId = annRoleId;
      this.clusterId = clusterId;
    }
  }

  @Test
  public void testIdSerializerWithAnnotations() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    final MockTestCluster mockCluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .build();
    final DbCluster cluster = mockCluster.getCluster();
    final DbHost host = mockCluster.getHost("host1");
    final DbService hdfs = mockCluster.getService("hdfs1");
    final DbRole nn = mockCluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    final DbRole dn = mockCluster.getRole("hdfs1", "host1", MockTestCluster.DN_RT);

    AnnotatedIdBean bean;
    String json;
    bean = new AnnotatedIdBean(
        cluster.getId(),
        host.getId(),
        hdfs.getId(),
        nn.getId(),
        dn.getId());
    // The field named clusterId is expected to render as the DataNode role, so the annotation
    // decided its type.
    json = ow.writeValueAsString(bean);
    assertStringContains(json,
        "annClusterId", formatId(cluster),
        "annHostId", formatId(host),
        "annServiceId", formatId(hdfs),
        "annRoleId", formatId(nn),
        "clusterId", formatId(dn));
  }

  /**
   * Covers id collections typed as List, Set, Collection and Iterable. strs is annotated but holds
   * strings, and someIds has no annotation.
   */
  private static class IdIterableBean {
    @DbBaseId(DbBaseId.IdType.CLUSTER_ID)
    @JsonProperty
    private final List<Long> clusterIds;
    @DbBaseId(DbBaseId.IdType.HOST_ID)
    @JsonProperty
    private final Set<Long> hostIds;
    @DbBaseId(DbBaseId.IdType.SERVICE_ID)
    @JsonProperty
    private final Collection<Long> serviceIds;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    @JsonProperty
    private final Iterable<Long> roleIds;
    @DbBaseId(DbBaseId.IdType.ROLE_ID)
    @JsonProperty
    private final List<String> strs;
    @JsonProperty
    private final Collection<Long> someIds;

    IdIterableBean(List<Long> clusterIds,
                   Set<Long> hostIds,
                   Collection<Long> serviceIds,
                   Iterable<Long> roleIds,
                   List<String> strs,
                   List<Long> someIds) {
      this.clusterIds = clusterIds;
      this.hostIds = hostIds;
      this.serviceIds = serviceIds;
      this.roleIds = roleIds;
      this.strs = strs;
      this.someIds = someIds;
    }
  }

  @Test
  public void testIdIterableSerializer() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    IdIterableBean bean;
    String json;
    // The first cluster has 100 hosts and four services; the second uses builder defaults, giving
    // ids from two separate clusters.
    final MockTestCluster mockCluster1 = MockTestCluster.builder(this)
        .hostCount(100)
        .services("HDFS", "YARN", "OOZIE", "HIVE").build();
    final MockTestCluster mockCluster2 = MockTestCluster.builder(this).build();
    final List<DbCluster> clusters = ImmutableList.of(
        mockCluster1.getCluster(),
        mockCluster2.getCluster());
    final List<DbHost> hosts = ImmutableList.of(
        mockCluster1.getHost("host1"),
        mockCluster2.getHost("host1"));
    final List<DbService> services = ImmutableList.of(
        mockCluster1.getService("hdfs1"),
        mockCluster1.getService("yarn1"));
    final DbService oozie = mockCluster1.getService("oozie1");
    final DbService hive = mockCluster1.getService("hive1");
    final List<DbService> someServices = ImmutableList.of(oozie, hive);
    final List<DbRole> randomizedAllRoles = Lists.newArrayList();
    // Adds one DataNode role on each of host1 through host100, so there are 100 candidate role
    // ids.
    for (int i=1; i<=100; i++) {
      randomizedAllRoles.add(mockCluster1.addRole("hdfs1", "host" + i, MockTestCluster.DN_RT));
    }
    // Shuffling and taking the first ten gives an unordered pick. Put into a HashSet, its
    // iteration order is not its id order.
    Collections.shuffle(randomizedAllRoles);
    final List<Long> randomizedRoleIds = toIds(randomizedAllRoles.subList(0, 10));
    final List<Long> sortedRoleIds = Lists.newArrayList(randomizedRoleIds);
    Collections.sort(sortedRoleIds);
    // Looks the sorted ids up again so the expected text carries each role's display name in
    // ascending id order.
    final List<DbRole> sortedRoles = roleIdsToRoles(sortedRoleIds);

    bean = new IdIterableBean(
        toIds(clusters),
        ImmutableSet.copyOf(toIds(hosts)),
        Sets.newLinkedHashSet(toIds(services)),
        Sets.newHashSet(randomizedRoleIds),
        ImmutableList.of("foo", "bar"),
        toIds(someServices));
    json = ow.writeValueAsString(bean);
    // Whitespace is ignored because the pretty-printer may spread arrays over several lines.
    assertStringContainsIgnoreWs(json,
        "clusterIds", formatIds(clusters),
        "hostIds", formatIds(hosts),
        "serviceIds", formatIds(services),
        "roleIds", formatIds(sortedRoles),
        "strs", "foo", "bar",
        "someIds", formatIds(someServices, false));
    // The OOZIE and HIVE display names must be absent, since someIds carries no annotation.
    assertStringDoesNotContain(json,
        oozie.getDisplayName(), hive.getDisplayName());
  }

  @Test
  public void testAnnotatedProductionClasses() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();
    String json;
    final MockTestCluster cluster = MockTestCluster.builder(this)
        .services("HDFS")
        .roles("hdfs1", "host1", MockTestCluster.NN_RT, MockTestCluster.DN_RT)
        .build();
    final DbRole nn = cluster.getRole("hdfs1", "host1", MockTestCluster.NN_RT);
    final DbRole dn = cluster.getRole("hdfs1", "host1", MockTestCluster.DN_RT);
    final List<DbRole> roles = Lists.newArrayList(nn, dn);
    final List<Long> roleIds = toIds(roles);
    final Set<Long> roleIdSet = Sets.newHashSet(roleIds);
    final String nnIdStr = formatId(nn);
    final String dnIdStr = formatId(dn);

    // Make sure that roles can actually be serialized
    SvcCmdArgs args = SvcCmdArgs.of(roles);
    // The plain writer must not add display names to role ids.
    json = JsonUtil2.valueAsString(args);
    assertStringDoesNotContain(json, nnIdStr, dnIdStr);
    SvcCmdArgs desArgs = JsonUtil2.valueFromString(SvcCmdArgs.class, json);
    // Reading the plain JSON back must restore the same role ids; comparing as sets ignores their
    // order.
    Assert.assertEquals(roleIdSet, desArgs.targetRoleIds);

    // Using the tester's writer, ids are written with their display names
    json = ow.writeValueAsString(args);
    assertStringContains(json, "targetRoleIds", nnIdStr, dnIdStr);

    ExecSvcCmdWork work = ExecSvcCmdWork.of(cluster.getService("hdfs1"), "FOO", args);
    json = JsonUtil2.valueAsString(work);
    assertStringDoesNotContain(json, nnIdStr, dnIdStr);
    // The work must survive a plain round trip with its role ids intact, compared as a set.
    ExecSvcCmdWork desWork = JsonUtil2.valueFromString(ExecSvcCmdWork.class, json);
    Assert.assertEquals(roleIdSet, Sets.newHashSet(desWork.getTargetRoleIds()));

    json = ow.writeValueAsString(work);
    assertStringContains(json, "targetRoleIds", nnIdStr, dnIdStr);
  }

  /**
   * Keeps the input order, so a list of entities maps position by position to their ids.
   */
  private List<Long> toIds(List<? extends DbBase> entities) {
    final List<Long> ids = Lists.newArrayListWithCapacity(entities.size());
    for (DbBase entity : entities) {
      ids.add(entity.getId());
    }
    return ids;
  }

  /**
   * Fetches each role through the inherited em field, keeping the order of the given ids.
   */
  private List<DbRole> roleIdsToRoles(List<Long> roleIds) {
    List<DbRole> roles = Lists.newArrayListWithCapacity(roleIds.size());
    for (Long roleId : roleIds) {
      roles.add(em.findRole(roleId));
    }
    return roles;
  }

  private String formatIds(List<? extends DbBase> entities) {
    return formatIds(entities, true);
  }

  /**
   * Mirrors the expected JSON layout. More than one entity gives a bracketed, comma-separated list
   * with no spaces, while one entity gives its item alone and an empty list gives "". Translated
   * items are quoted "id (name)" strings; untranslated items are bare ids. For example, hosts 3
   * and 7 named h3 and h7 give ["3 (h3)","7 (h7)"].
   */
  private String formatIds(List<? extends DbBase> entities, boolean translateIds) {
    final StringBuilder sb = new StringBuilder();
    if (entities.size() > 1) {
      sb.append("[");
    }
    for (int i=0; i<entities.size(); i++) {
      final DbBase entity = entities.get(i);
      if (i > 0) {
        sb.append(',');
      }
      if (translateIds) {
        sb.append('\"').append(formatId(entity)).append('\"');
      } else {
        sb.append(entity.getId());
      }
    }
    if (entities.size() > 1) {
      sb.append("]");
    }
    return sb.toString();
  }

  /**
   * Each entity class has its own display-name getter, so the type is tested one case at a time. A
   * null entity becomes the text null. Any other type fails the test, since Assert.fail throws
   * before the final line runs.
   */
  private String formatId(DbBase entity) {
    if (entity == null) {
      return "null";
    }
    String displayName = null;
    if (entity instanceof DbCluster) {
      displayName = ((DbCluster) entity).getDisplayName();
    } else if (entity instanceof DbHost) {
      displayName = ((DbHost) entity).getDisplayName();
    } else if (entity instanceof DbService) {
      displayName = ((DbService) entity).getDisplayName();
    } else if (entity instanceof DbRole) {
      displayName = ((DbRole) entity).getDisplayName();
    } else {
      Assert.fail("Unexpected entity type: " + entity.toString());
    }
    return formatId(entity.getId(), displayName);
  }

  /**
   * For example, id 42 with name host1 gives "42 (host1)".
   */
  private String formatId(long id, String displayName) {
    return String.format("%d (%s)", id, displayName);
  }

  /**
   * Not Comparable, so its values cannot be ordered naturally. equals and hashCode on value let a
   * hash set dedupe them like the Integers they wrap.
   */
  private static class NonComparableInt {
    @JsonProperty
    private final int value;

    NonComparableInt(@JsonProperty("value") int value) {
      this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (getClass() != obj.getClass()) {
        return false;
      }
      final NonComparableInt that = (NonComparableInt) obj;
      return Objects.equal(this.value, that.value);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(value);
    }
  }

  /**
   * The field is typed as Iterable, so serialization works on whatever set is passed in.
   */
  private static class IterableBean<T> {
    @JsonProperty
    public final Iterable<T> iterable;

    IterableBean(@JsonProperty("iterable") Iterable<T> iterable) {
      this.iterable = iterable;
    }
  }

  /**
   * The reading side uses a List under the same "iterable" property name, so JSON written from
   * IterableBean can be read back in written order.
   */
  private static class IterableListBean<T> {
    @JsonProperty
    public List<T> iterable;

    public IterableListBean(@JsonProperty("iterable") List<T> iterable) {
      this.iterable = iterable;
    }
  }

  @Test
  public void testSortingIterableSerializer() throws Exception {
    final ObjectWriter ow = tester.getObjectWriter();

    final HashSet<Integer> hashSet = Sets.newHashSet();
    // A fixed seed gives the same 100 draws on every run; duplicates would collapse, so the set
    // may hold fewer.
    Random rand = new Random(-4982197544694203731L);
    for (int i=0; i<100; i++) {
      int x = rand.nextInt();
      hashSet.add(x);
    }
    IterableBean<Integer> bean = new IterableBean<Integer>(hashSet);
    assertHashSetSorted(ow.writeValueAsString(bean));

    // Two elements would pass a test of "was it fully sorted?"
    final HashSet<Integer> twoElemSet = Sets.newHashSet(2, 1);
    IterableBean<Integer> twoElemBean = new IterableBean<Integer>(twoElemSet);
    assertHashSetSorted(ow.writeValueAsString(twoElemBean));

    // Weird non-Comparable ints
    final HashSet<NonComparableInt> nonCompHashSet = Sets.newHashSet();
    for (int x : hashSet) {
      nonCompHashSet.add(new NonComparableInt(x));
    }
    IterableBean<NonComparableInt> nonCompBean = new IterableBean<NonComparableInt>(nonCompHashSet);
    // Unsortable elements are expected in the set's own iteration order, captured by copying the
    // set.
    assertNonCompHashSetUnsorted(ow.writeValueAsString(nonCompBean), ImmutableList.copyOf(nonCompHashSet));

    // LinkedHashSet is a subclass of HashSet, but its own order is kept
    final HashSet<Integer> subHashSet = Sets.newLinkedHashSet(hashSet);
    IterableBean<Integer> subIterableBean = new IterableBean<Integer>(subHashSet);
    // The expected order is the linked set's insertion order, which here is the iteration order of
    // the first hash set.
    assertHashSetUnsorted(ow.writeValueAsString(subIterableBean), ImmutableList.copyOf(subHashSet));
  }

  private void assertHashSetSorted(String json) {
    IterableListBean<Integer> bean = JsonUtil2.valueFromString(
        new TypeReference<IterableListBean<Integer>>() {},
        json);
    // Passes when values never decrease, so any out-of-order pair fails.
    Assert.assertTrue(Ordering.natural().isOrdered(bean.iterable));
  }

  private void assertNonCompHashSetUnsorted(String json, List<NonComparableInt> expectedOrder) {
    IterableListBean<NonComparableInt> bean = JsonUtil2.valueFromString(
        new TypeReference<IterableListBean<NonComparableInt>>() {},
        json);
    // Requires the exact order, not just the same elements.
    Assert.assertEquals(expectedOrder, bean.iterable);
  }

  private void assertHashSetUnsorted(String json, List<Integer> expectedOrder) {
    IterableListBean<Integer> bean = JsonUtil2.valueFromString(
        new TypeReference<IterableListBean<Integer>>() {},
        json);
    Assert.assertEquals(expectedOrder, bean.iterable);
  }

  /**
   * Tests {@link CmdWorkConstructionTester#removeUnnecessaryTypeProps(String)}.
   */
  @Test
  public void testRemoveUnnecessaryTypeProps() {
    String json;
    json = "    \"@class\" : \"com.wellerix.cmf.command.flow.CmdStep\",\n";  // No JSON before the class name
    // A CmdStep "@class" line is removed whole, its comma and newline included, so nothing is
    // left.
    Assert.assertTrue(tester.removeUnnecessaryTypeProps(json).isEmpty());

    json = "\n    \"@class\" : \"com.wellerix.cmf.command.flow.CmdStep\",\n";  // No JSON before a newline before the class name
    // Text before the class property, here a single newline, is kept.
    Assert.assertEquals("\n", tester.removeUnnecessaryTypeProps(json));

    json = "\n\t\t\"@class\":\"com.wellerix.cmf.command.flow.CmdStep\"   ,     \n"; // Tabs and varied interior whitespace
    // Tabs and extra spaces around the colon and comma must still match.
    Assert.assertEquals("\n", tester.removeUnnecessaryTypeProps(json));

    json = "      \"@class\" : \"com.wellerix.cmf.command.flow.SeqCmdWork\",\n      \"steps\" : [ {\n        \"@class\" : \"com.wellerix.cmf.command.flow.CmdStep\",\n"; // Intermixed with other cases
    // The SeqCmdWork class line and the steps line are kept; only the CmdStep class line is
    // removed.
    Assert.assertEquals("      \"@class\" : \"com.wellerix.cmf.command.flow.SeqCmdWork\",\n      \"steps\" : [ {\n", tester.removeUnnecessaryTypeProps(json));
  }

  /**
   * Tests {@link CmdWorkConstructionTester#simplifyWorkTypes(String)}.
   */
  @Test
  public void testSimplifyWorkTypes() {
    String json;
    json = "    \"work\" : {\n      \"@class\" : \"com.wellerix.cmf.command.flow.work.ScatterCmdWork\",\n";
    // A "work" key followed by a class property collapses into one key named after the class's
    // simple name, keeping the indentation of the work line.
    Assert.assertEquals("    \"ScatterCmdWork\" : {\n", tester.simplifyWorkTypes(json));

    json = "\"work\" : {\n      \"@class\" : \"com.wellerix.cmf.command.flow.work.ScatterCmdWork\",\n";  // No leading whitespace before "work"
    Assert.assertEquals("\"ScatterCmdWork\" : {\n", tester.simplifyWorkTypes(json));

    json = "{\n  \"@class\" : \"com.wellerix.cmf.command.flow.SeqCmdWork\",\n";  // No "work" : prefix
    // Without a "work" key, a bare opening brace is turned into a key from the class name, and the
    // class line's indentation is dropped.
    Assert.assertEquals("\"SeqCmdWork\" : {\n", tester.simplifyWorkTypes(json));

    json = "  \"work\" : \t{\n\t    \"@class\":\"com.wellerix.cmf.command.flow.work.ExecRoleCmdWork\" \t,   \n";  // Random whitespace intermixed
    // Extra spaces and tabs are normalized to the single-space "key : {" form.
    Assert.assertEquals("  \"ExecRoleCmdWork\" : {\n", tester.simplifyWorkTypes(json));

    json = "    \"work\" : {\n      \"@class\" : \"Foo$1\",\n";   // Anonymous inner class
    // A name with no package is used as is, with the $ kept.
    Assert.assertEquals("    \"Foo$1\" : {\n", tester.simplifyWorkTypes(json));
  }

  private void assertEmptyJson(String json) {
    // Whitespace is stripped so that pretty-printed forms such as "{ }" also count as empty.
    Assert.assertEquals("{}", WS.matcher(json).replaceAll(""));
  }

  /**
   * Asserts that the given string contains all of the given substrings once
   * all whitespace has been removed from both the string and each substring.
   */
  private void assertStringContainsIgnoreWs(String str, String... subStrs) {
    assertStringContains(str, ImmutableList.copyOf(subStrs), true);
  }

  /**
   * Asserts that the given string contains all of the given substrings.
   */
  private void assertStringContains(String str, String... subStrs) {
    assertStringContains(str, ImmutableList.copyOf(subStrs), false);
  }

  private void assertStringContains(String str, List<String> subStrs) {
    assertStringContains(str, subStrs, false);
  }

  /**
   * When whitespace is ignored, both the text and each substring are stripped, so line breaks in
   * either side never block a match.
   */
  private void assertStringContains(String str, List<String> subStrs, boolean ignoreWs) {
    if (ignoreWs) {
      str = WS.matcher(str).replaceAll("");
    }
    for (String subStr : subStrs) {
      Assert.assertTrue(str.contains(ignoreWs ? WS.matcher(subStr).replaceAll("") : subStr));
    }
  }

  private void assertStringDoesNotContain(String str, String... subStrs) {
    assertStringDoesNotContain(str, ImmutableList.copyOf(subStrs));
  }

  /**
   * Every listed substring must be absent; one hit fails the test.
   */
  private void assertStringDoesNotContain(String str, List<String> subStrs) {
    for (String subStr : subStrs) {
      Assert.assertFalse(str.contains(subStr));
    }
  }
}
