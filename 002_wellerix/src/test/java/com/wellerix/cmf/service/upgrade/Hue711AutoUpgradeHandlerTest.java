/*
 * Tests the Hue 7.1.1 auto-upgrade handler against a mocked API tree. The root resource leads to a
 * clusters resource, that to one cluster's services resource, and that lists a Hue and a Hive
 * service and returns Hue's raw config. setupServices builds this tree with or without an HMS
 * entry, then the test runs the handler and checks which services-resource calls it made. Without
 * HMS the handler is expected to write hms_service from the Hive entry's value; with HMS it is
 * expected to read the config and stop.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiClusterList;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v41.impl.ClustersResourceV41Impl;
import com.wellerix.api.v41.impl.RootResourceV41Impl;
import com.wellerix.api.v41.impl.ServicesResourceV41Impl;
import com.wellerix.cmf.service.hue.HueParams;
import com.google.common.collect.ImmutableList;

import org.junit.Test;

public class Hue711AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {
  private static final Hue711AutoUpgradeHandler upgrader =
      new Hue711AutoUpgradeHandler();

  private ApiService hue;
  private ApiService hive;

  private ApiConfig hiveConfig;
  private ApiConfig hmsConfig;

  private ApiServiceConfig config;

  /**
   * Each call replaces clustersResource and servicesResource with fresh mocks, so a later verify
   * sees only the interactions of the run that follows. The boolean chooses whether Hue's raw
   * config holds only the Hive entry or both the Hive and HMS entries.
   */
  public void setupServices(boolean isHmsConfigured) {
    this.hue = mockService("HUE", "hue1");
    this.hive = mockService("HIVE", "hive1");

    RootResourceV41Impl apiRoot = mock(RootResourceV41Impl.class);
    when(api.getRootV41()).thenReturn(apiRoot);
    clustersResource = mock(ClustersResourceV41Impl.class);
    doReturn(clustersResource).when(apiRoot).getClustersResource();

    ApiClusterList clusters = new ApiClusterList();
    clusters.add(cluster);
    // Only SUMMARY reads are stubbed; a read with any other view gets no stubbed answer.
    when(clustersResource.readClusters(DataView.SUMMARY)).thenReturn(clusters);

    servicesResource = mock(ServicesResourceV41Impl.class);
    when(clustersResource.getServicesResource("cluster1"))
        .thenReturn(servicesResource);
    ApiServiceList serviceList = new ApiServiceList();
    serviceList.add(hue);
    serviceList.add(hive);
    when(servicesResource.readServices(DataView.SUMMARY))
        .thenReturn(serviceList);

    config = new ApiServiceConfig();
    this.hiveConfig = new ApiConfig();
    hiveConfig.setName(HueParams.HIVE.getTemplateName());
    hiveConfig.setValue("hive");

    if (isHmsConfigured) {
      this.hmsConfig = new ApiConfig();
      hmsConfig.setName(HueParams.HMS.getTemplateName());
      hmsConfig.setValue("hms");
      config.setConfigs(ImmutableList.of(hiveConfig, hmsConfig));
    } else {
      config.setConfigs(ImmutableList.of(hiveConfig));
    }
    // Keyed by Hue's name, so only a raw config read for the Hue service returns this config.
    when(servicesResource.readServiceConfigRaw(hue.getName())).thenReturn(config);
  }

  @Test
  public void testHueServiceHmsUpgrade() {
    // No hms configured yet.
    setupServices(false);

    // Run the upgrade handler.
    upgrader.upgrade(api);

    // Verify that we call out to the API services resource to upgrade hue svc.
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(hue.getName());
    // The expected update carries one entry, hms_service, whose value is the Hive entry's value
    // "hive", together with the fixed message checked below.
    ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
    newHdfsConfigs.add(new ApiConfig("hms_service", hiveConfig.getValue()));
    verify(servicesResource).updateServiceConfigRaw(hue.getName(),
        "Updated HMS Service.", newHdfsConfigs);

    // Verify there are no other interactions with the API.
    verifyNoMoreInteractions(servicesResource);

    // hms already configured for hue.
    setupServices(true);

    // Run the upgrade handler.
    upgrader.upgrade(api);

    // Verify that we called out to the API services resource to get hue config.
    // And we don't have any other interactions since hms already configured.
    verify(servicesResource).readServices(DataView.SUMMARY);
    verify(servicesResource).readServiceConfigRaw(hue.getName());

    newHdfsConfigs.add(new ApiConfig("hms_service", hiveConfig.getValue()));

    // Here the absence of updateServiceConfigRaw is what shows the handler left an existing HMS
    // entry alone.
    verifyNoMoreInteractions(servicesResource);
  }
}
