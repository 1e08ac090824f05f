/*
 * Registers the CSD-backed service handlers for release 5 into the shared registry shr, builds a
 * one-host cluster with HDFS and ECHO services, and looks up the handler for the ECHO_WEBSERVER
 * role. It checks that role_var15 is a sensitive password spec with an alternate script name for
 * CDH 5.0.0. It also checks that role_jceks_password is sensitive and uses the handler's
 * power-state authority.
 */
package com.wellerix.cmf.service.csd.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.config.PasswordParamSpec;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.csd.CsdTestUtils;
import com.wellerix.server.cmf.MockBaseTest;

import java.io.FileNotFoundException;

import org.junit.Test;

public class DynamicServiceAltScriptTest extends MockBaseTest {

  private DbRole echoWeb;

  private void setupCluster() throws FileNotFoundException {
    // The same version drives both handler registration and the cluster release, so the registry
    // serves handlers that match the cluster.
    long cdhVersion = 5L;
    CsdTestUtils.createServiceFullServiceHandler(shr, sdp, cdhVersion);

    DbCluster cluster = createCluster(1L, "cluster 1", CdhReleases.of(cdhVersion));

    createService(1L, "hdfs1", "HDFS", cluster);

    DbService echoService = createService(2L, "echo1", "ECHO", cluster);
    DbHost host = createHost(1L, "h1", "h1", cluster);
    createRole(1L, "em1", "ECHO_MASTER_SERVER", host, echoService);
    echoWeb = createRole(1L, "ew1", "ECHO_WEBSERVER", host, echoService);
  }

  @Test
  public void testParam() throws FileNotFoundException {
    setupCluster();
    // The cast fails with ClassCastException if the registry does not hand back a dynamic handler
    // for this role.
    DynamicDaemonRoleHandler rh = (DynamicDaemonRoleHandler) shr.getRoleHandler(echoWeb);
    PasswordParamSpec ps = (PasswordParamSpec) rh.getConfigSpec().getParam("role_var15");
    assertNotNull(ps);
    assertTrue(ps.isSensitive());
    String altScriptName = ps.getAlternateScriptName(CdhReleases.CDH5_0_0);
    assertNotNull(altScriptName);
    assertEquals(altScriptName, "role.var15.altscript");

    // check the jceks param
    PasswordParamSpec jceks = (PasswordParamSpec) rh.getConfigSpec().getParam("role_jceks_password");
    assertNotNull(jceks);
    assertTrue(jceks.isSensitive());
    // The jceks password spec must report the same authority the role handler returns for
    // power-state actions.
    assertEquals(rh.getAuthorityForPowerState(), jceks.getAuthority());
  }
}
