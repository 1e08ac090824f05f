/*
 * Checks that Authorizer.serviceCmdWithArgs looks at the target roles in the JSON arguments. The
 * command is allowed with empty arguments but refused once the arguments name a role whose
 * power-state authority the user lacks. The registry is a spy whose role handler is mocked, and
 * the user manager grants every authority except that one.
 */
package com.wellerix.server.cmf.components;

import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.command.SvcCmdArgs;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.TestUtils;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.cmf.BaseTest;
import com.wellerix.server.cmf.CurrentUserManager;
import com.wellerix.server.web.cmf.AuthScope;
import com.google.common.collect.Lists;

import org.junit.After;
import org.junit.Assert;
import org.junit.Test;
import org.springframework.security.authentication.TestingAuthenticationToken;

public class AuthorizerServiceCommandTest extends BaseTest {

  @After
  public void cleanup() {
    cleanDatabase();
  }

  @Test
  public void testServiceCmdWithArgsChecksTargetRoles() {
    TestUtils.interpretCli(sdp, Lists.newArrayList(
        "createcluster cluster1 5",
        "createhost h1 h1 1.1.1.1 /default",
        "createservice hdfs1 HDFS cluster1",
        "createrole nn1 hdfs1 h1 NAMENODE"));
    // The role's power state takes an authority of its own, which the user lacks.
    RoleHandler roleHandler = mock(RoleHandler.class);
    when(roleHandler.getAuthorityForPowerState()).thenReturn("AUTH_NAVIGATOR");
    // Spying on the shared registry keeps the stub below on this copy and leaves shr unchanged for
    // other tests.
    ServiceHandlerRegistry registry = spy(shr);
    doReturn(roleHandler).when(registry).getRoleHandler(any(DbRole.class));
    CurrentUserManager currentUserManager = mock(CurrentUserManager.class);
    when(currentUserManager.hasAuthority(any(AuthScope.class), anyString()))
        .thenAnswer(invocation -> !"AUTH_NAVIGATOR".equals(invocation.getArguments()[1]));
    Authorizer authorizer = new Authorizer(registry, emf, scmParamTrackerStore, currentUserManager);

    CmfEntityManager cmfEM = new CmfEntityManager(emf);
    long serviceId;
    long roleId;
    try {
      // The read-only transaction only looks up the ids and is closed in finally.
      cmfEM.beginForRollbackAndReadonly();
      serviceId = cmfEM.findServiceByName("hdfs1").getId();
      roleId = cmfEM.findRoleByName("nn1").getId();
    } finally {
      cmfEM.close();
    }

    SvcCmdArgs args = new SvcCmdArgs();
    args.targetRoleIds.add(roleId);
    TestingAuthenticationToken auth = new TestingAuthenticationToken("user", "password");
    // Empty arguments name no target roles, and Start is allowed.
    Assert.assertTrue(authorizer.serviceCmdWithArgs(auth, "Start", serviceId, ""));
    // Serialized to JSON, the arguments now name nn1, whose mocked authority the user lacks, so
    // Start is refused.
    Assert.assertFalse(authorizer.serviceCmdWithArgs(auth, "Start", serviceId,
        JsonUtil2.valueAsString(args)));
  }
}
