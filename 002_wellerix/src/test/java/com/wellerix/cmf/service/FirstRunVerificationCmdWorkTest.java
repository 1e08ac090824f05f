package com.wellerix.cmf.service;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.cmf.MockBaseTest;
import com.wellerix.server.cmf.MockTestCluster;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Unit test for {@link FirstRunVerificationCmdWork}.
 */
public class FirstRunVerificationCmdWorkTest extends MockBaseTest {

    // HDFS required uptime is 20 seconds
    private static final long REQUIRED_UPTIME = 20L;

    // Timeout for the work, in seconds
    private static final long WORK_TIMEOUT = 25L;

    /**
     * Cluster fixture is rebuilt before every test, so stubbings made by one test never leak into
     * another.
     */
    private MockTestCluster cluster;
    private DbService hdfs;

    @Before
    public void setupTest() {
        // One NameNode on host1 and a DataNode on each of host2 to host4, so the service has
        // exactly four roles.
        cluster = MockTestCluster.builder(this)
                .hostCount(4)
                .services("HDFS")
                .roles("hdfs1", "host1", MockTestCluster.NN_RT)
                .roles("hdfs1", "host2", MockTestCluster.DN_RT)
                .roles("hdfs1", "host3", MockTestCluster.DN_RT)
                .roles("hdfs1", "host4", MockTestCluster.DN_RT)
                .build();
        hdfs = cluster.getService("hdfs1");
    }

    @Test
    public void testSuccess() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        CmdWorkCtx ctx = initWork(work);

        // First try a failing update
        // -- all roles have start times 2500+ seconds from now (ie in the
        // future)
        work.setStartTime(Instant.now().plus(2500000L));
        // Seconds from now: 2500 puts every role start in the future, so no role has accumulated
        // any uptime and the work must keep waiting.
        setRoleStartTimes(hdfs, 2500L);
        WorkOutput output = work.update(ctx);
        Assert.assertTrue(output.inWait());

        // Successfully update
        // -- all roles have start times -2500 seconds in the past
        // -- this guarantees all roles satisfy the uptime requirement
        work.setStartTime(Instant.now().plus(2500000L));
        // Roles started 2500 seconds ago clear the 20 second uptime rule, so the work finishes
        // even though its own start time is still in the future.
        setRoleStartTimes(hdfs, -2500L);
        output = work.update(ctx);
        verifySuccessOutput(output);

        // Successfully update when the work start time is in the past too
        work.setStartTime(Instant.now().plus(-2500000L));
        output = work.update(ctx);
        verifySuccessOutput(output);
    }

    @Test
    public void testFailure() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        CmdWorkCtx ctx = initWork(work);

        // Set a non-DN role to running state and time -2500 seconds
        DbRole nn = cluster.getRole("hdfs1",
                "host1",
                MockTestCluster.NN_RT);
        // The NameNode is stopped but stubbed as configured RUNNING, a state that cannot recover
        // by waiting, so the work must give up rather than wait.
        stopRole(nn);
        Mockito.when(nn.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
        setRoleStartTimes(hdfs, -2500L);

        // The NN role -- will not pass (ever) -- it is configured to run but
        // not running
        WorkOutput output = work.update(ctx);
        // A NameNode problem yields FAILURE, not partial success, unlike the same problem on a
        // DataNode.
        verifyFailureOutput(output);
    }

    @Test
    public void testPartialSuccessFailedRoles() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        CmdWorkCtx ctx = initWork(work);

        // Set a DN to "fail" -- configured to run but not running
        // -- all other roles have accurate start times 2500+ seconds in
        // the past (meaning they satisfy the running and uptime requirement)
        DbRole dn = cluster.getRole("hdfs1",
                "host2",
                MockTestCluster.DN_RT);
        stopRole(dn);
        // Stopped yet configured RUNNING, so this DataNode can never pass; the other three roles
        // are healthy.
        Mockito.when(dn.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
        setRoleStartTimes(hdfs, -2500L);

        // Partial success, because the DN will fail.
        WorkOutput output = work.update(ctx);
        // A failing DataNode still reports SUCCESS, with the role named in the partial success
        // detail.
        verifyPartialSuccessOutput(output, ImmutableSet.of(dn));
    }

    @Test
    public void testPartialSuccessInsufficientUptime() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        CmdWorkCtx ctx = initWork(work);

        // Set all DNs to have an uptime that's too short.
        // -- all other roles have accurate start times 2500+ seconds in
        // the past (meaning they satisfy the running and uptime requirement)
        Set<DbRole> dns = hdfs.getRolesWithType(MockTestCluster.DN_RT);
        // DataNodes start 2500 seconds in the future, so they never meet the uptime rule; every
        // other role started 2500 seconds ago.
        setRoleStartTimes(dns, 2500L);
        setRoleStartTimes(Sets.difference(hdfs.getRoles(), dns), -2500L);

        // Partial success, because the DNs will fail.
        work.setStartTime(Instant.now().plus(-2500000L));
        WorkOutput output = work.update(ctx);
        verifyPartialSuccessOutput(output, dns);
    }

    @Test
    public void testPartialSuccessMixOfProblems() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        CmdWorkCtx ctx = initWork(work);

        // Set a DN role to failing state (configured running, but not running)
        // Set a DN role to having insufficient uptime
        // -- all other roles have accurate start times 2500+ seconds in
        // the past (meaning they satisfy the running and uptime requirement)
        DbRole dn3 = cluster.getRole("hdfs1",
                "host3",
                MockTestCluster.DN_RT);
        stopRole(dn3);
        Mockito.when(dn3.getConfiguredStatusEnum()).thenReturn(RoleState.RUNNING);
        DbRole dn4 = cluster.getRole("hdfs1",
                "host4",
                MockTestCluster.DN_RT);
        // dn4 only has too little uptime while dn3 is down, so the detail message must list both
        // kinds of problem together.
        setRoleStartTimes(ImmutableSet.of(dn4), 2500L);
        Set<DbRole> problematicRoles = ImmutableSet.of(dn3, dn4);
        setRoleStartTimes(Sets.difference(hdfs.getRoles(), problematicRoles),
                -2500L);

        // Partial success, because the DNs will fail.
        work.setStartTime(Instant.now().plus(-2500000L));
        WorkOutput output = work.update(ctx);
        verifyPartialSuccessOutput(output, problematicRoles);
    }

    @Test
    public void testSerialization() {
        FirstRunVerificationCmdWork work = FirstRunVerificationCmdWork.of(hdfs);
        // The start time must survive the JSON round trip unchanged, together with service id and
        // display name.
        Instant now = new Instant();
        work.setStartTime(now);
        Assert.assertEquals(hdfs.getId(), work.getServiceId());
        Assert.assertEquals(hdfs.getDisplayName(), work.getServiceDisplayName());
        Assert.assertEquals(now, work.getStartTime());

        // Serialize and deserialize the work
        String json = JsonUtil2.valueAsString(work);
        FirstRunVerificationCmdWork desWork =
                JsonUtil2.valueFromString(
                        FirstRunVerificationCmdWork.class,
                        json);
        Assert.assertEquals(hdfs.getId(), desWork.getServiceId());
        Assert.assertEquals(hdfs.getDisplayName(), desWork.getServiceDisplayName());
        Assert.assertEquals(now, desWork.getStartTime());
    }

    @Test
    public void testI8nKeys() {
        // Each key must resolve to a message, so an added key without a translation fails here.
        for (I18nKey key : FirstRunVerificationCmdWork.I18nKeys.values()) {
            I18nKeyTestHelper.t(key);
        }
    }

    /**
     * Runs the first doWork step, which must leave the work waiting; later steps in each test go
     * through update.
     */
    private CmdWorkCtx initWork(FirstRunVerificationCmdWork work) {
        // Mock a command for the work context
        DbCommand cmd = MockUtil.mockCmd(true, false);
        CmdWorkCtx ctx = CmdWorkCtx.of(cmd, sdp, em);

        // Init the work (should be in progress)
        WorkOutput output = work.doWork(ctx);
        Assert.assertTrue(output.inWait());

        return ctx;
    }

    /**
     * Set the start times for all roles on that service to be
     * now plus secondsFromNow seconds.
     */
    private void setRoleStartTimes(DbService service,
            long secondsFromNow) {
        // Get the roles on the service and set their start times.
        setRoleStartTimes(service.getRoles(), secondsFromNow);
    }

    /**
     * secondsFromNow is turned into milliseconds for Instant.plus, so -2500 means 2,500,000 ms
     * before now.
     */
    private void setRoleStartTimes(Collection<DbRole> roles,
            long secondsFromNow) {
        Instant startTime =
                Instant.now().plus(1000L * secondsFromNow);
        for (DbRole role : roles) {
            Mockito.when(role.getStartTime()).thenReturn(startTime);
        }
    }

    private void verifySuccessOutput(WorkOutput output) {
        Assert.assertFalse(output.inWait());
        Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());
        Assert.assertEquals(MessageWithArgs.of(
                FirstRunVerificationCmdWork.I18nKeys.SUCCESS,
                String.valueOf(REQUIRED_UPTIME)),
                output.getMessage());
    }

    /**
     * Partial success keeps type SUCCESS and carries two args; the second is the detail text
     * checked here.
     */
    private void verifyPartialSuccessOutput(WorkOutput output,
            Set<DbRole> problematicRoles) {
        Assert.assertFalse(output.inWait());
        Assert.assertEquals(WorkOutputType.SUCCESS, output.getType());
        Assert.assertEquals(FirstRunVerificationCmdWork.I18nKeys.PARTIAL_SUCCESS.getKey(),
                output.getMessage().messageId);
        Assert.assertEquals(2, output.getMessage().args.length);

        // Verify that exactly the problematic roles are in the detail
        // message.
        String detail = output.getMessage().args[1];
        // Each role must appear in the detail exactly when it is listed as problematic, so an
        // extra or missing name fails.
        for (DbRole role : hdfs.getRoles()) {
            Assert.assertEquals(problematicRoles.contains(role),
                    detail.contains(role.getDisplayName()));
        }
    }

    private void verifyFailureOutput(WorkOutput output) {
        Assert.assertFalse(output.inWait());
        Assert.assertEquals(WorkOutputType.FAILURE, output.getType());
        Assert.assertEquals(FirstRunVerificationCmdWork.I18nKeys.FAILURE.getKey(),
                output.getMessage().messageId);
        // Failure output carries one argument, unlike the two of partial success.
        Assert.assertEquals(1, output.getMessage().args.length);
    }

}
