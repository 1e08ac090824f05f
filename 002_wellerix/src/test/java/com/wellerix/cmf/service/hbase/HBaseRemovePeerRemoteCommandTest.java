/*
 * Checks that the remove-peer command builds HBase remote work whose payload is one remove_peer
 * shell statement, quoting the peer id from the replication arguments.
 */
package com.wellerix.cmf.service.hbase;

import com.wellerix.api.dao.impl.replication.HBaseReplicationArgsBuilder;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceDataProvider;

import org.junit.Assert;
import org.junit.Test;
import org.mockito.Mockito;

public class HBaseRemovePeerRemoteCommandTest {

  @Test
  public void testRemovePeer() {
    final ServiceDataProvider sdp = Mockito.mock(ServiceDataProvider.class);
    final DbService dbService = Mockito.mock(DbService.class);
    HBaseReplicationCmdArgs cmdArgs = HBaseReplicationArgsBuilder.builder()
        .hbasePeerId("peer_id_1234")
        .toCmdArgs();

    // act
    HBaseRemovePeerRemoteCommand cmd = new HBaseRemovePeerRemoteCommand(sdp);
    // The service provider and service are unstubbed mocks, so the payload has to come from
    // cmdArgs alone.
    HBaseRemoteCmdWork cmdWork = (HBaseRemoteCmdWork) cmd.constructWork(dbService, cmdArgs);

    // verify
    Assert.assertEquals("remove_peer 'peer_id_1234';", cmdWork.getHbasePayload());
  }

}
