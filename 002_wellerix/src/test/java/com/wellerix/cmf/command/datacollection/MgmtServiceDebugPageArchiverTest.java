/*
 * Checks that building a MgmtServiceDebugPageArchiver fills debugLinkToRoleName from the roles of
 * every MGMT service the entity manager returns. Each mocked service has one role, and that role
 * has one running process. A process contributes its "status" link mapped to its role name. Two
 * processes are set up so that they yield no entry: one returns no links, and the other throws
 * when its links are read. The expected map shows that these two roles are left out and that
 * building the archiver still completes for the other roles.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.flow.MockUtil;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class MgmtServiceDebugPageArchiverTest {

  @Test
  public void testPageList() throws Exception {
    CmfEntityManager em = Mockito.mock(CmfEntityManager.class);

    ServiceDataProvider sdp = MockUtil.mockSdpWith(null);

    Set<DbProcess> processes1 = ImmutableSet.of(
        createMockProcess("process1")
    );

    // getStatusLinks is not stubbed, so Mockito's default answer of an empty map applies and role2
    // has no link to record.
    DbProcess noDebugProcess = Mockito.mock(DbProcess.class);
    Mockito.when(noDebugProcess.isRunning()).thenReturn(true);
    Set<DbProcess> processes2 = ImmutableSet.of(noDebugProcess);

    Set<DbProcess> processes3 = ImmutableSet.of(
        createMockProcess("process3")
    );

    // Reading the links of this running process throws, so role4 checks that the archiver is still
    // built and the other roles still get their entries.
    DbProcess errorProcess = Mockito.mock(DbProcess.class);
    Mockito.when(errorProcess.isRunning()).thenReturn(true);
    Mockito.when(errorProcess.getStatusLinks()).thenThrow(new RuntimeException("Something went wrong"));
    Set<DbProcess> processes4 = ImmutableSet.of(errorProcess);

    Set<DbProcess> processes5 = ImmutableSet.of(
        createMockProcess("process5")
    );

    List<DbService> services = ImmutableList.of(
        createMockService("role1", processes1),
        createMockService("role2", processes2),
        createMockService("role3", processes3),
        createMockService("role4", processes4),
        createMockService("role5", processes5)
    );

    Mockito.when(em.findServicesByType("MGMT")).thenReturn(services);

    MgmtServiceDebugPageArchiver archiver = new MgmtServiceDebugPageArchiver(
        null,
        sdp,
        em
    );

    // Only the three processes with a "status" link appear, each keyed by its link and mapped to
    // its role's name.
    Assert.assertEquals(
        ImmutableMap.of(
            "process1", "role1",
            "process3", "role3",
            "process5", "role5"
        ),
        archiver.debugLinkToRoleName
    );
  }

  /**
   * A running process whose only status link is under the "status" key; the link string becomes
   * the key in the expected map.
   */
  private DbProcess createMockProcess(String link) {
    DbProcess result = Mockito.mock(DbProcess.class);
    Mockito.when(result.getStatusLinks()).thenReturn(
        ImmutableMap.of("status", link)
    );
    Mockito.when(result.isRunning()).thenReturn(true);

    return result;
  }

  /**
   * The processes are reached through the role's getImmutableProcesses, and the service exposes
   * only that single role.
   */
  private DbService createMockService(String roleName, Set<DbProcess> processes) {
    DbRole mockRole = Mockito.mock(DbRole.class);
    Mockito.when(mockRole.getName()).thenReturn(roleName);

    DbService mockService = Mockito.mock(DbService.class);
    Mockito.when(
        mockRole.getImmutableProcesses()
    ).thenReturn(
        processes
    );

    Mockito.when(mockService.getRoles()).thenReturn(ImmutableSet.of(mockRole));

    return mockService;
  }
}
