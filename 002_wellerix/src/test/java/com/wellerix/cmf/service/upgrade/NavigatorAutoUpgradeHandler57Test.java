/*
 * Tests that NavigatorAutoUpgradeHandler57 raises a low MaxPermSize in the Navigator Metaserver's
 * navigator_java_opts. Setup mocks a management role config group "mgmt-rcg-nms" and a
 * NAVIGATORMETASERVER role "nms" through helpers inherited from BaseAutoUpgradeHandlerTest. Each
 * test seeds both with the same options string, runs upgrade(api) and then verifies the raw update
 * calls on the mocked role and group resources. A value below 192m should produce exactly one
 * update per resource carrying the rewritten string; values at or above it, missing, unparsable or
 * unset should produce no update.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Matchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.api.ApiRootResourceImpl;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroupRef;
import com.wellerix.api.v6.impl.ClouderaManagerResourceV6Impl;
import com.wellerix.api.v6.impl.MgmtServiceResourceV6Impl;
import com.wellerix.api.v6.impl.RootResourceV6Impl;

import java.util.NoSuchElementException;

import org.junit.Before;
import org.junit.Test;

public class NavigatorAutoUpgradeHandler57Test extends
    BaseAutoUpgradeHandlerTest {

  /**
   * Replacement token written in place of each MaxPermSize option once an upgrade is triggered;
   * the expected configs in the tests are built from it.
   */
  private static final String EXPECTED_VAL = "-XX:MaxPermSize=192m";

  /**
   * Group and role mocks are created fresh before each test, so the configs seeded by one test
   * never reach another.
   */
  private ApiRoleConfigGroupRef navRcg;
  private ApiRole nms;

  @Before
  public void setupMgmtCm54MinJavaHeapAutoUpgradeHandlerTest() {
    navRcg =
        mockMgmtRcg("mgmt-rcg-nms", mgmtRcgResource, "NAVIGATORMETASERVER");
    nms =
        mockMgmtRole("NAVIGATORMETASERVER", "nms", navRcg, mgmtRolesResource);
  }

  /**
   * Seeds the group and the role with the same value, which is why every upgrading test expects
   * one matching update on each of the two resources.
   */
  public void addNavJavaOptsConfigs(String value) {
    mockMgmtConfig(navRcg, "navigator_java_opts", value, mgmtRcgResource);
    mockMgmtConfig(nms, "navigator_java_opts", value, mgmtRolesResource);
  }

  @Test
  public void testUpgradeMaxPermSizeLess1() {
    addNavJavaOptsConfigs("-XX:MaxPermSize=127m");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    final String msg = "Update maxPermSize in java options of Navigator Metaserver configuration to 192MB if it is set to below that.";

    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("navigator_java_opts", EXPECTED_VAL));

    verify(mgmtRolesResource, times(1)).updateRoleConfigRaw("nms", msg,
        goodConfigs);
    verify(mgmtRcgResource, times(1)).updateConfigRaw("mgmt-rcg-nms", msg,
        goodConfigs);
  }

  @Test
  public void testUpgradeMaxPermSizeLess2() {
    // A bare number has no unit suffix and is read by the JVM as bytes, so 199 is far below 192m
    // and the test still expects an upgrade.
    addNavJavaOptsConfigs("-XX:MaxPermSize=199");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    final String msg = "Update maxPermSize in java options of Navigator Metaserver configuration to 192MB if it is set to below that.";

    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("navigator_java_opts", EXPECTED_VAL));

    verify(mgmtRolesResource, times(1)).updateRoleConfigRaw("nms", msg,
        goodConfigs);
    verify(mgmtRcgResource, times(1)).updateConfigRaw("mgmt-rcg-nms", msg,
        goodConfigs);
  }

  @Test
  public void testUpgradeMaxPermSizeMore() {
    // The upper-case unit counts as gigabytes: 1G is above 192m, so neither resource is written.
    addNavJavaOptsConfigs("-XX:MaxPermSize=1G");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeMultipleMaxPermSize1() {
    // The JVM uses the last of repeated options. Here the effective 1g is already large enough, so
    // the earlier 127m is left alone.
    addNavJavaOptsConfigs("-XX:MaxPermSize=127m -XX:MaxPermSize=1g");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    // In this case we don't want to modify.
    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeMultipleMaxPermSize2() {
    // Here the last, effective value is 127m, so an upgrade happens and both occurrences are
    // replaced, which gives two copies of EXPECTED_VAL separated by one space.
    addNavJavaOptsConfigs("-XX:MaxPermSize=1g -XX:MaxPermSize=127m");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    final String msg = "Update maxPermSize in java options of Navigator Metaserver configuration to 192MB if it is set to below that.";
    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("navigator_java_opts", EXPECTED_VAL + " " +
        EXPECTED_VAL));

    verify(mgmtRolesResource, times(1)).updateRoleConfigRaw("nms", msg,
        goodConfigs);
    verify(mgmtRcgResource, times(1)).updateConfigRaw("mgmt-rcg-nms", msg,
        goodConfigs);
  }

  @Test
  public void testUpgradeOtherOpts1() {
    // Unrelated options around the MaxPermSize token must keep their order in the rewritten
    // string.
    addNavJavaOptsConfigs("ABC -XX:MaxPermSize=127m XYZ");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    final String msg = "Update maxPermSize in java options of Navigator Metaserver configuration to 192MB if it is set to below that.";
    ApiConfigList goodConfigs = new ApiConfigList();
    goodConfigs.add(new ApiConfig("navigator_java_opts", "ABC " + EXPECTED_VAL +
        " XYZ"));

    verify(mgmtRolesResource, times(1)).updateRoleConfigRaw("nms", msg,
        goodConfigs);
    verify(mgmtRcgResource, times(1)).updateConfigRaw("mgmt-rcg-nms", msg,
        goodConfigs);
  }

  @Test
  public void testUpgradeOtherOpts2NoChange() {
    // 200m is already above the 192m threshold, so the surrounding options do not matter and
    // nothing is written.
    addNavJavaOptsConfigs("ABC -XX:MaxPermSize=200m XYZ");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeOtherOpts2NoMaxPermSize() {
    addNavJavaOptsConfigs("ABC XYZ");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeOtherOpts2WrongMaxPermSize() {
    // An unparsable size is not treated as low, so the config is left as it is rather than
    // overwritten.
    addNavJavaOptsConfigs("ABC -XX:MaxPermSize=badm XYZ");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeOtherOptsMoreSpaces() {
    // Runs of spaces between options are collapsed in the rewritten value.
    addNavJavaOptsConfigs("ABC    -XX:MaxPermSize=122m     XYZ");

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    final String msg = "Update maxPermSize in java options of Navigator Metaserver configuration to 192MB if it is set to below that.";
    ApiConfigList goodConfigs = new ApiConfigList();
    // trim-normalizing so this should have a single space between the
    // substrings
    goodConfigs.add(new ApiConfig("navigator_java_opts", "ABC " + EXPECTED_VAL +
        " XYZ"));

    verify(mgmtRolesResource, times(1)).updateRoleConfigRaw("nms", msg,
        goodConfigs);
    verify(mgmtRcgResource, times(1)).updateConfigRaw("mgmt-rcg-nms", msg,
        goodConfigs);
  }

  /**
   * No configs are seeded, so both resources report the option as unset.
   */
  @Test
  public void testUpgradeMaxPermSizeDefault() {
    // Set to default - null

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

  @Test
  public void testUpgradeNoMGMTService() {
    // Simulate a missing management service by changing the behavior of
    // getRoleConfigGroupsResource
    ApiRootResourceImpl api = mock(ApiRootResourceImpl.class);
    RootResourceV6Impl apiRoot = mock(RootResourceV6Impl.class);
    when(api.getRootV6()).thenReturn(apiRoot);
    ClouderaManagerResourceV6Impl cmResource =
        mock(ClouderaManagerResourceV6Impl.class);
    when(apiRoot.getClouderaManagerResource()).thenReturn(cmResource);
    MgmtServiceResourceV6Impl mgmt = mock(MgmtServiceResourceV6Impl.class);
    when(cmResource.getMgmtServiceResource()).thenReturn(mgmt);

    when(mgmt.getRoleConfigGroupsResource()).thenThrow(
        new NoSuchElementException("Cannot find management service."));

    NavigatorAutoUpgradeHandler57 upgrader =
        new NavigatorAutoUpgradeHandler57();
    upgrader.upgrade(api);

    verify(mgmtRolesResource, never()).updateRoleConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
    verify(mgmtRcgResource, never()).updateConfigRaw(any(String.class),
        any(String.class), any(ApiConfigList.class));
  }

}
