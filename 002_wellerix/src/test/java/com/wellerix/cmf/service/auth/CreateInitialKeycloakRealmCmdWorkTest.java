/*
 * Runs CreateInitialKeycloakRealmCmdWork for service id 1 against mocks. The context's entity
 * manager returns a service whose monitor user password is "pw", and the Keycloak client throws
 * when asked to create the monitoring user in the master realm with that password. The test
 * expects a FAILURE output and verifies that the realm was made and then deleted.
 */
package com.wellerix.cmf.service.auth;

import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

/**
 * Tests for {@link CreateInitialKeycloakRealmCmdWork} against a mocked {@link KeycloakClient}.
 */
public class CreateInitialKeycloakRealmCmdWorkTest {

  /** A failed user creation removes the new realm, so a retry does not skip the users. */
  @Test
  public void testFailedUserCreationDeletesRealm() throws Exception {
    CmdWorkCtx ctx = Mockito.mock(CmdWorkCtx.class);
    CmfEntityManager cmfEM = Mockito.mock(CmfEntityManager.class);
    DbService authService = Mockito.mock(DbService.class);
    Mockito.when(ctx.getCmfEM()).thenReturn(cmfEM);
    Mockito.when(cmfEM.findService(1L)).thenReturn(authService);
    Mockito.when(authService.getConfigValue("authsrv_monitor_user_password")).thenReturn("pw");
    KeycloakClient kc = Mockito.mock(KeycloakClient.class);
    // This stub matches only these exact arguments, so the throw happens only if the work takes
    // the password from the service config stubbed above.
    Mockito.when(kc.createUser(AuthServiceUtil.MASTER_REALM, AuthServiceUtil.MONITORING_USER, "pw"))
        .thenThrow(new KeycloakClientException("HTTP 500"));

    Assert.assertEquals(WorkOutputType.FAILURE,
        new CreateInitialKeycloakRealmCmdWork(1L).doWorkWithClient(ctx, kc).getType());
    Mockito.verify(kc).makeRealm(Mockito.eq(AuthServiceUtil.REALM_NAME), Mockito.anyString());
    Mockito.verify(kc).deleteRealm(AuthServiceUtil.REALM_NAME);
  }
}
