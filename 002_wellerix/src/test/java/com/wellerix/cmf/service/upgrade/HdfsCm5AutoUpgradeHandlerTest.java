/*
 * Checks that HdfsCm5AutoUpgradeHandler moves the quorum journal name from the HDFS service onto
 * each NameNode role. Setup wires mocks so that readServices returns one HDFS service, "hdfs1".
 * That service's raw config holds the name "fooQJ", and its roles resource lists two NameNodes and
 * one DataNode. The test expects the value copied to both NameNodes, nothing written to the
 * DataNode, and the service-level value cleared, all under the same message.
 */
package com.wellerix.cmf.service.upgrade;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.wellerix.api.DataView;
import com.wellerix.api.model.ApiConfig;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiService;
import com.wellerix.api.model.ApiServiceConfig;
import com.wellerix.api.model.ApiServiceList;
import com.wellerix.api.v6.impl.RolesResourceV6Impl;

import org.junit.Before;
import org.junit.Test;

public class HdfsCm5AutoUpgradeHandlerTest extends BaseAutoUpgradeHandlerTest {

  private RolesResourceV6Impl rolesResource;

  private static final String VAL = "fooQJ";

  private static final String HDFS = "hdfs1";
  private static final String NN1 = "nn1";
  private static final String NN2 = "nn2";

  @Before
  public void setupHdfs() {
    ApiServiceList services = new ApiServiceList();
    // A mock whose only stubbed getters are type and name; any other getter returns Mockito's
    // default.
    ApiService service = mock(ApiService.class);
    services.add(service);
    when(service.getType()).thenReturn("HDFS");
    when(service.getName()).thenReturn(HDFS);
    // Only calls passing DataView.SUMMARY receive this list, so the handler must ask for that view
    // to find the service.
    when(servicesResource.readServices(DataView.SUMMARY)).thenReturn(services);

    // Configure a QJ name on the service
    ApiServiceConfig hdfsConfigs = new ApiServiceConfig();
    ApiConfig oldQjNameConfig = new ApiConfig(
        "dfs_namenode_quorum_journal_name", VAL);
    hdfsConfigs.add(oldQjNameConfig);
    when(servicesResource.readServiceConfigRaw(HDFS)).thenReturn(hdfsConfigs);

    // Every role-level call for "hdfs1" goes to this mock, which the test later verifies.
    rolesResource = mock(RolesResourceV6Impl.class);
    when(servicesResource.getRolesResource(HDFS))
        .thenReturn(rolesResource);
    ApiRoleList roles = new ApiRoleList();
    ApiRole nn1 = mock(ApiRole.class);
    when(nn1.getType()).thenReturn("NAMENODE");
    when(nn1.getName()).thenReturn(NN1);
    roles.add(nn1);
    ApiRole nn2 = mock(ApiRole.class);
    when(nn2.getType()).thenReturn("NAMENODE");
    when(nn2.getName()).thenReturn(NN2);
    roles.add(nn2);
    // The DataNode is there so the later verifyNoMoreInteractions fails if a non-NameNode role is
    // also updated.
    ApiRole dn1 = mock(ApiRole.class);
    when(dn1.getType()).thenReturn("DATANODE");
    when(dn1.getName()).thenReturn("dn1");
    roles.add(dn1);
    when(rolesResource.readRoles()).thenReturn(roles);
  }

  @Test
  public void testUpgrade() {
    HdfsCm5AutoUpgradeHandler upgrader = new HdfsCm5AutoUpgradeHandler();
    upgrader.upgrade(api);

    // Each NameNode is expected to receive a list holding just the QJ name with the service's
    // value; matching relies on ApiConfigList equality.
    ApiConfigList nnConfigs = new ApiConfigList();
    nnConfigs.add(
        new ApiConfig("dfs_namenode_quorum_journal_name", VAL));

    verify(rolesResource).readRoles();
    verify(rolesResource).updateRoleConfigRaw(NN1,
        "Migrated QJ name from service to NameNode level", nnConfigs);
    verify(rolesResource).updateRoleConfigRaw(NN2,
        "Migrated QJ name from service to NameNode level", nnConfigs);
    // Limits the roles resource to readRoles plus exactly the two NameNode updates.
    verifyNoMoreInteractions(rolesResource);

    // The service-level key is cleared by sending it with a null value.
    ApiServiceConfig newHdfsConfigs = new ApiServiceConfig();
    newHdfsConfigs.add(new ApiConfig(
        "dfs_namenode_quorum_journal_name", null));
    verify(servicesResource).updateServiceConfigRaw(HDFS,
        "Migrated QJ name from service to NameNode level", newHdfsConfigs);
  }
}
