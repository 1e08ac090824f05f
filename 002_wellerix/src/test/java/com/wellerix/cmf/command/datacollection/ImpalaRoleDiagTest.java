/*
 * Checks the Impala role diagnostics command against mocked roles and services, using the sdp set
 * up by MockBaseTest. One test shows which service versions make the command available, one builds
 * its work from default arguments, and one checks the exact command line produced from a fully
 * populated argument object.
 */
package com.wellerix.cmf.command.datacollection;

import com.wellerix.cmf.command.datacollection.components.DiagnosticsDataUploadHelper;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.impala.ImpalaParams;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.server.cmf.MockBaseTest;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class ImpalaRoleDiagTest extends MockBaseTest {

  @Test
  public void testAvailability() {
    ImpalaRoleDiagCommand cmd = new ImpalaRoleDiagCommand(sdp);
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_15_0);
    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getService()).thenReturn(service);

    // CDH 5.15.0 leaves the command unavailable, while 5.16.0 and 6.1.0 below both make it
    // available.
    Assert.assertFalse(cmd.isAvailable(role));

    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH5_16_0);
    Assert.assertTrue(cmd.isAvailable(role));
    Mockito.when(service.getServiceVersion()).thenReturn(CdhReleases.CDH6_1_0);
    Assert.assertTrue(cmd.isAvailable(role));
  }

  @Test
  public void testConstruction() {
    DiagnosticsDataUploadHelper helper = Mockito.mock(DiagnosticsDataUploadHelper.class);
    Mockito.when(sdp.getDiagnosticsDataUploadHelper()).thenReturn(helper);
    ImpalaRoleDiagCommand cmd = new ImpalaRoleDiagCommand(sdp);
    ImpalaRoleDiagArgs args = new ImpalaRoleDiagArgs();
    DbRole role = Mockito.mock(DbRole.class);
    DbService service = Mockito.mock(DbService.class);
    Mockito.when(role.getService()).thenReturn(service);
    // No assertion follows; the test passes as long as building the work does not throw.
    cmd.constructWork(role, args);
  }

  @Test
  public void testCmdWork() {
    ImpalaRoleDiagArgs args = new ImpalaRoleDiagArgs();
    args.setGcore(true);
    args.setJmap(true);
    args.setStacksCount(22);
    args.setStacksIntervalSeconds(23);
    args.setMinidumpsCount(24);
    args.setMinidumpsIntervalSeconds(25);
    ImpalaRoleDetailedDiagCmdWork cmdWork = new ImpalaRoleDetailedDiagCmdWork(1L,
        "IMPALA", "roleName", args) {
      // A fixed pid makes the expected "--pid 1234" pair deterministic without a running process.
      @Override
      protected int getRolePid(DbRole role) {
        return 1234;
      }
    };

    DbRole role = Mockito.mock(DbRole.class);
    Mockito.when(role.getRoleType()).thenReturn("IMPALAD");
    // Supplies the value that appears after "--minidumps_dir" in the expected arguments.
    Mockito.when(role.getConfigValue(ImpalaParams.IMPALAD_BREAKPAD_DUMP_DIR
        .getTemplateName())).thenReturn("/bpad");
    Mockito.when(role.getConfigRelease()).thenReturn(CdhReleases.CDH6_1_0);
    ImmutableList<String> ret = cmdWork.getArguments(null, role);
    System.out.println(ret);
    // Each flag is followed by its values in order, so "--stacks" takes count 22 then interval 23
    // and "--minidumps" takes 24 then 25; the profiles directory is not stubbed on the role.
    Assert.assertEquals(Lists.newArrayList("impala-diagnostics-collection",
        "/dev/null", "false", "--pid", "1234",
        "--minidumps_dir", "/bpad", "--gcore", "--jmap", "--stacks",
        "22", "23", "--minidumps", "24", "25",
        "--profiles_dir", "/var/log/impalad/profiles"), ret);
  }
}
