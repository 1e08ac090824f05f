/*
 * Tests DataArchiverFactory's split between monitoring and non-monitoring roles on DbRole objects
 * built in memory. getExampleRoles makes one SERVICEMONITOR, one HOSTMONITOR and one NAVIGATOR
 * role on a single host and keys them by role-type name. The first test checks isMonitoringRole on
 * each of the three roles. The second checks that getMonitoringRoles and getNonMonitoringRoles
 * only return roles on their own side of that test.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/**
 * Methods which are tested has no interaction with the database, db entities can be mocked.
 * Therefore BaseTest is not extended.
 */
public class DataArchiverFactoryTest {

    @Test
    public void isMonitoringRole_onlyReturnsTrueInCaseOfSMONHMON() {
        Map<String, DbRole> rolesByRoleType = getExampleRoles();
        // The roles are looked up by RoleNames.X.name(), which matches the key getExampleRoles
        // stores each role under.
        Assert.assertEquals("SMON is a monitoring role by definition.", true, DataArchiverFactory
                .isMonitoringRole(rolesByRoleType.get(MgmtServiceHandler.RoleNames.SERVICEMONITOR
                        .name())));
        Assert.assertEquals("HMON is a monitoring role by definition.", true, DataArchiverFactory
                .isMonitoringRole(rolesByRoleType.get(MgmtServiceHandler.RoleNames.HOSTMONITOR
                        .name())));
        // NAVIGATOR is the negative case; it belongs to the mgmt role names but must be classified
        // as non-monitoring.
        Assert.assertEquals("Only SMON/HMON are monitoring roles by definition.", false, DataArchiverFactory
                .isMonitoringRole(rolesByRoleType.get(MgmtServiceHandler.RoleNames.NAVIGATOR
                        .name())));
    }

    @Test
    public void getRoleMethods_returnsTheCorrectRoles() {
        List<DbRole> allRoles = Lists.newArrayList(getExampleRoles().values());
        List<DbRole> monitoringRoles = DataArchiverFactory.getMonitoringRoles(allRoles);
        List<DbRole> nonMonitoringRoles = DataArchiverFactory.getNonMonitoringRoles(allRoles);

        // The assertion runs once per returned role, so this checks that each list only holds the
        // right kind of role. It does not check list sizes or that every input role ends up in one
        // of the lists.
        monitoringRoles.forEach(role ->
            Assert.assertEquals(String
                    .format("getMonitoringRoles should return only monitoring roles, %s is not a monitoring role.",
                            role.getRoleType()), true, DataArchiverFactory.isMonitoringRole(role)));
        nonMonitoringRoles.forEach(role -> Assert.assertEquals(String.format(
                "getNonMonitoringRoles should return roles which are not monitoring roles, %s is a monitoring role.",
                role.getRoleType()),
                true, !DataArchiverFactory.isMonitoringRole(role)));
    }

    /**
     * Builds a map from role-type name to role. All three roles share one host, because only the
     * role type matters to the methods under test.
     */
    private static Map<String, DbRole> getExampleRoles() {
        Map<String, DbRole> rolesByRoleType = Maps.newHashMap();
        DbHost host = new DbHost("0", "test", "0.0.0.0", null);
        // roleName is used both as the map key and as the role's type argument, so a key and its
        // role's type always match.
        String roleName = MgmtServiceHandler.RoleNames.SERVICEMONITOR.name();
        rolesByRoleType.put(roleName, new DbRole("mgmt-SERVICEMONITOR-1234", host, roleName));

        roleName = MgmtServiceHandler.RoleNames.HOSTMONITOR.name();
        rolesByRoleType.put(roleName, new DbRole("mgmt-HOSTMONITOR-1235", host, roleName));

        roleName = MgmtServiceHandler.RoleNames.NAVIGATOR.name();
        rolesByRoleType.put(roleName, new DbRole("navigator-1236", host, roleName));
        return rolesByRoleType;
    }
}
