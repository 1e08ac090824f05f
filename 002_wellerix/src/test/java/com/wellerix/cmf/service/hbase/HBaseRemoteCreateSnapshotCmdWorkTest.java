/*
 * Checks that the remote create-snapshot work builds an HBase snapshot export task, and that the
 * task passes its command arguments on to the snapshots API resource when run. A chain of Mockito
 * mocks stands in for the API client: root resource, then clusters, then services, then snapshots.
 * The chain is keyed by the source cluster and service names. The task gets the mock client before
 * it executes. Argument captors then read back what reached createHBaseSnapshotFromRemote.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.model.ApiHBaseSnapshot;
import com.wellerix.api.v42.impl.ClustersResourceV42Impl;
import com.wellerix.api.v42.impl.RootResourceV42Impl;
import com.wellerix.api.v43.impl.ClustersResourceV43Impl;
import com.wellerix.api.v43.impl.RootResourceV43Impl;
import com.wellerix.api.v42.impl.ServicesResourceV42Impl;
import com.wellerix.api.v42.impl.SnapshotsResourceV42Impl;
import com.wellerix.cmf.service.RemoteCmdWork;
import com.wellerix.server.cmf.MockBaseTest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

public class HBaseRemoteCreateSnapshotCmdWorkTest extends MockBaseTest {

  @Test
  public void testBasic() throws JsonParseException, JsonMappingException, IOException {

    // Every field gets a distinct "77" value, so a swap between two arguments shows up as a
    // mismatch in the assertions below.
    HBaseRemoteCreateSnapshotCmdArgs args = new HBaseRemoteCreateSnapshotCmdArgs();
    args.setTableName("table77");
    args.setCloudName("cloudName77");
    args.setStorageLocation("s3a://storageLocation77");
    args.setExternalName("externalName77");
    args.setSchedulerPoolName("schedulerPool77");
    args.setNumMappers(77);
    args.setSourcePeerName("source-peer-77");
    // These names are set on args and also serve as the keys the mocks match on. If the task
    // looked up any other name, the unstubbed mock call would return null instead of the next
    // resource.
    final String clusterName = "Cluster 77";
    final String serviceName = "HBASE-77";
    args.setSourceClusterName(clusterName);
    args.setSourceServiceName(serviceName);
    HBaseRemoteCreateSnapshotCmdWork work = new HBaseRemoteCreateSnapshotCmdWork(args);
    // Only args is supplied and every other parameter is null, so the task type must be chosen
    // from args alone.
    RemoteCmdWork.ExportTask xTask =
        work.getExportTask(null, null, null, null, null, args, null, null, false);

    Assert.assertTrue(xTask instanceof HBaseRemoteCreateSnapshotCmdWork.HBaseCreateSnapshotExportTask);

    HBaseRemoteCreateSnapshotCmdWork.HBaseCreateSnapshotExportTask hbaseCreateSnapshotExportTask =
        (HBaseRemoteCreateSnapshotCmdWork.HBaseCreateSnapshotExportTask) xTask;

    ApiClient mockClient = Mockito.mock(ApiClient.class);
    // The root and clusters mocks are built from the V43 implementation classes but typed as V42,
    // and the client is stubbed only through getRootV42.
    RootResourceV42Impl mockRootResource = Mockito.mock(RootResourceV43Impl.class);
    Mockito.doReturn(mockRootResource).when(mockClient).getRootV42();
    ClustersResourceV42Impl mockClustersResource = Mockito.mock(ClustersResourceV43Impl.class);
    Mockito.doReturn(mockClustersResource).when(mockRootResource).getClustersResource();
    ServicesResourceV42Impl mockServicesResource = Mockito.mock(ServicesResourceV42Impl.class);
    Mockito.when(mockClustersResource.getServicesResource(clusterName))
        .thenReturn(mockServicesResource);
    SnapshotsResourceV42Impl snapshotsResource = Mockito.mock(SnapshotsResourceV42Impl.class);
    Mockito.when(mockServicesResource.getSnapshotsResource(serviceName))
        .thenReturn(snapshotsResource);
    // Installing the mock client before executeRemoteCommand is what routes the call into the
    // stubbed resource chain.
    hbaseCreateSnapshotExportTask.setApiClientForTesting(mockClient);
    hbaseCreateSnapshotExportTask.executeRemoteCommand(args, null, null, null, null);
    ArgumentCaptor<String> externalNameArg = ArgumentCaptor.forClass(String.class);
    ArgumentCaptor<String> schedulerPoolNameArg = ArgumentCaptor.forClass(String.class);
    ArgumentCaptor<Integer> numMappersArg = ArgumentCaptor.forClass(Integer.class);
    ArgumentCaptor<ApiHBaseSnapshot> apiHbaseSnapshotArg =
        ArgumentCaptor.forClass(ApiHBaseSnapshot.class);
    // verify with no count requires exactly one call, and the captors hold that call's arguments.
    Mockito.verify(snapshotsResource)
        .createHBaseSnapshotFromRemote(externalNameArg.capture(), schedulerPoolNameArg.capture(),
            numMappersArg.capture(), apiHbaseSnapshotArg.capture());

    Assert.assertEquals(args.getExternalName(), externalNameArg.getValue());
    Assert.assertEquals(args.getSchedulerPoolName(), schedulerPoolNameArg.getValue());
    Assert.assertEquals(args.getNumMappers(), numMappersArg.getValue());
    // The snapshot name is expected to be the cloud name, not the table or external name.
    Assert.assertEquals(args.getCloudName(), apiHbaseSnapshotArg.getValue().getSnapshotName());
    Assert.assertEquals(args.getTableName(), apiHbaseSnapshotArg.getValue().getTableName());
    Assert.assertEquals(args.getStorageLocation(),
        apiHbaseSnapshotArg.getValue().getStorageLocation());
    Assert.assertEquals(ApiHBaseSnapshot.Storage.REMOTE_S3,
        apiHbaseSnapshotArg.getValue().getStorage());
  }
}
