/*
 * Drives the shared refresh-command checks of the base test class against the Hue load balancer's
 * httpd refresh work. Before each test a CLI script builds one host, a cluster at CDH 5.5.0 and a
 * Hue service with a server role and a load balancer role on that host. The overrides give the
 * base class the role to run against, a role of another type, and the expected process name and
 * command argument. The database is wiped after each test.
 */
package com.wellerix.cmf.service.hue;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.AbstractRefreshCmdWorkTest;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.enterprise.I18nKeyTestHelper;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Unit test for {@link HttpdRefreshCmdWork}.
 */
public class HttpdRefreshCmdWorkTest extends AbstractRefreshCmdWorkTest {

  @Before
  public void before() {
    // Both roles share host foo, so the test of the other role differs only by role type, not by
    // host.
    TestUtils.interpretCli(
        sdp,
        Lists.newArrayList(TestUtils.createHostString("foo", "foo", "1.1.1.1"),
            TestUtils.createClusterStringFullyVersioned("cluster1",
                CdhReleases.CDH5_5_0.getVersion().toString()),
            TestUtils.createServiceString("hue1", "HUE",
                "cluster1"),
            TestUtils.createRoleString("hue_server1", "hue1", "foo",
                HueServiceHandler.RoleNames.HUE_SERVER.name()),
            TestUtils.createRoleString("load_balancer1", "hue1", "foo",
                HueServiceHandler.RoleNames.HUE_LOAD_BALANCER.name())));
  }

  @After
  public void after() {
    cleanDatabase();
  }

  @Override
  protected String getRoleName() {
    return "load_balancer1";
  }

  @Override
  protected String getWrongRoleName() {
    // The Hue server role has a different role type than the load balancer, which makes it the
    // wrong role for this work.
    return "hue_server1";
  }

  @Override
  protected String getExpectedProcessName() {
    // The process name joins the lowercase service type, the role type and the action: hue,
    // HUE_LOAD_BALANCER, refresh.
    return "hue-HUE_LOAD_BALANCER-refresh";
  }

  @Override
  protected String getExpectedCmdArgument() {
    return "refresh";
  }

  @Override
  protected CmdWork constructWork(DbRole role) {
    return HttpdRefreshCmdWork.of(role);
  }

  @Test
  public void testI18nKeys() {
    // Runs the key helper over every value of the work's I18nKeys enum.
    I18nKeyTestHelper.test(HttpdRefreshCmdWork.I18nKeys.values());
  }
}
