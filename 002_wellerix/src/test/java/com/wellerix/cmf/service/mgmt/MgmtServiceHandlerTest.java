/*
 * Checks that MgmtServiceHandler.requiresCredentials follows what its role handlers report for the
 * service's roles of each handler's type. The handler is a mock on which only requiresCredentials
 * runs real code, so its role handlers and the role lookup come entirely from stubs.
 */
package com.wellerix.cmf.service.mgmt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.RoleHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import org.junit.Test;

public class MgmtServiceHandlerTest {

    @Test
    public void test() {
        MgmtServiceHandler mgmt = mock(MgmtServiceHandler.class);
        CmfEntityManager cmfEm = mock(CmfEntityManager.class);
        DbService service = mock(DbService.class);
        DbRole r = mock(DbRole.class);
        RoleHandler rh = mock(RoleHandler.class);
        when(rh.getRoleName()).thenReturn("fooRoleType");
        when(service.getRolesWithType("fooRoleType")).thenReturn(ImmutableSet.of(r));
        when(mgmt.getRoleHandlers()).thenReturn(ImmutableList.of(rh));
        when(rh.requiresCredentials(cmfEm, r)).thenReturn(false);

        // Only this method runs real code; getRoleHandlers on the same mock still returns the
        // stubbed list.
        when(mgmt.requiresCredentials(cmfEm, service)).thenCallRealMethod();
        assertFalse(mgmt.requiresCredentials(cmfEm, service));
        // Restubbing the one role handler flips the service answer to true with nothing else
        // changed.
        when(rh.requiresCredentials(cmfEm, r)).thenReturn(true);
        assertTrue(mgmt.requiresCredentials(cmfEm, service));
    }

}
