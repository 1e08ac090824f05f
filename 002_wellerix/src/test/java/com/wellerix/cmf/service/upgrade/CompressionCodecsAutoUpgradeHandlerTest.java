/*
 * Checks that CompressionCodecsAutoUpgradeHandler moves the io_compression_codecs setting from the
 * MAPREDUCE gateway role config groups to the HDFS service that MAPREDUCE depends on.
 * runUpgradeTest builds mocked services, one HDFS and one MAPREDUCE with two gateway groups, and
 * runs the handler through the base class's api. It then verifies every call made on the group and
 * service resources. The four tests cover each mix of a codec value present or absent and an
 * hdfs_service dependency present or absent.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleConfigGroupList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v6.impl.RoleConfigGroupsResourceV6Impl;

import org.junit.Test;

public class CompressionCodecsAutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  private static final String VAL = "fooCodec";
  private static final String HDFS = "hdfs1";
  private static final String MR1 = "mr1";
  private static final String BASE_RCG = "baseGateway";
  private static final String OTHER_RCG = "otherGateway";

  /**
   * Assigned in runUpgradeTest before makeGatewayRCG runs, because makeGatewayRCG stubs
   * readConfigRaw on this mock; calling it earlier would fail on a null field.
   */
  private RoleConfigGroupsResourceV6Impl rcgResource;

  private void runUpgradeTest(boolean addConfig, boolean addHdfs) {
    ApiServiceList services = new ApiServiceList();
    ApiService hdfs = mock(ApiService.class);
    services.add(hdfs);
    when(hdfs.getType()).thenReturn("HDFS");
    when(hdfs.getName()).thenReturn(HDFS);
    ApiService mr = mock(ApiService.class);
    services.add(mr);
    when(mr.getType()).thenReturn("MAPREDUCE");
    when(mr.getName()).thenReturn(MR1);
    when(servicesResource.readServices(DataView.SUMMARY)).thenReturn(services);
    when(servicesResource.readService(HDFS)).thenReturn(hdfs);
    ApiServiceConfig mrConfigs = new ApiServiceConfig();
    // Without this config MAPREDUCE names no HDFS service, so the handler has nowhere to copy the
    // value.
    if (addHdfs) {
      ApiConfig hdfsDependency = new ApiConfig("hdfs_service", HDFS);
      mrConfigs.add(hdfsDependency);
    }
    when(servicesResource.readServiceConfigRaw(MR1)).thenReturn(mrConfigs);
    rcgResource = mock(RoleConfigGroupsResourceV6Impl.class);
    when(servicesResource.getRoleConfigGroupsResource(MR1)).thenReturn(rcgResource);
    ApiRoleConfigGroupList rcgList = new ApiRoleConfigGroupList();
    // When addConfig is set, the base group holds "fooCodec" and the other group holds "otherVal";
    // otherwise neither group has the setting.
    rcgList.add(makeGatewayRCG(true, BASE_RCG, addConfig ? VAL : null));
    rcgList.add(makeGatewayRCG(false, OTHER_RCG, addConfig ? "otherVal" : null));
    when(rcgResource.readRoleConfigGroups()).thenReturn(rcgList);
    CompressionCodecsAutoUpgradeHandler upgrader = new CompressionCodecsAutoUpgradeHandler();
    upgrader.upgrade(api);

    // Verify that the correct config was cleared.
    ApiConfigList delConfigs = new ApiConfigList();
    // A null value in the update clears the setting from the group.
    delConfigs.add(new ApiConfig("io_compression_codecs", null));
    verify(rcgResource).readRoleConfigGroups();
    verify(rcgResource).readConfigRaw(BASE_RCG);
    verify(rcgResource).readConfigRaw(OTHER_RCG);
    // Both groups are cleared, including the non-base one whose value is not copied to HDFS.
    if (addConfig) {
      verify(rcgResource).updateConfigRaw(
          BASE_RCG,
          "Migrated io.compression.codecs from MR1 gateway to HDFS",
          delConfigs);
      verify(rcgResource).updateConfigRaw(
          OTHER_RCG,
          "Migrated io.compression.codecs from MR1 gateway to HDFS",
          delConfigs);
    }
    // Fails the test on any call to the group resource beyond the reads and updates listed above.
    verifyNoMoreInteractions(rcgResource);

    // Verify if the HDFS upgrade was performed.
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).getRoleConfigGroupsResource(MR1);
    // The MAPREDUCE service config, where the hdfs_service dependency lives, is read only when
    // some gateway group had a value to migrate.
    if (addConfig) {
      verify(servicesResource).readServiceConfigRaw(MR1);
    }
    if (addConfig && addHdfs) {
      verify(servicesResource).readService(HDFS);
      ApiServiceConfig hdfsConfigs = new ApiServiceConfig();
      // HDFS receives the base group's value "fooCodec", not the "otherVal" held by the other
      // group.
      hdfsConfigs.add(new ApiConfig("io_compression_codecs", VAL));
      verify(servicesResource).updateServiceConfigRaw(
          HDFS,
          "Migrated io.compression.codecs from MR1 gateway to HDFS",
          hdfsConfigs);
    }
    // With no value or no hdfs_service dependency, readService and updateServiceConfigRaw must not
    // be called, even though readService is stubbed.
    verifyNoMoreInteractions(servicesResource);
  }

  private ApiRoleConfigGroup makeGatewayRCG(boolean isBase, String name, String value) {
    ApiRoleConfigGroup ret = mock(ApiRoleConfigGroup.class);
    when(ret.getRoleType()).thenReturn("GATEWAY");
    when(ret.getName()).thenReturn(name);
    when(ret.isBase()).thenReturn(isBase);
    ApiConfigList configList = new ApiConfigList();
    if (null != value) {
      configList.add(new ApiConfig("io_compression_codecs", value));
    }
    when(rcgResource.readConfigRaw(name)).thenReturn(configList);
    return ret;
  }

  @Test
  public void testUpgrade() {
    runUpgradeTest(true, true);
  }

  @Test
  public void testUpgradeNoHdfs() {
    runUpgradeTest(true, false);
  }

  @Test
  public void testUpgradeNoConfig() {
    runUpgradeTest(false, true);
  }

  @Test
  public void testUpgradeNoConfigNoHdfs() {
    runUpgradeTest(false, false);
  }
}
