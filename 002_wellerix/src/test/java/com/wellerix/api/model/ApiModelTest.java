/*
 * Checks that the API model types survive a round trip through JSON, using the API's own mapper,
 * and through XML, using JAXB. testClusterRoundTrip nests a role inside a service inside a cluster
 * and passes it to checkJsonXML, then passes a list wrapping that cluster. checkJsonXML compares
 * each copy read back with the original using equals. A second test checks that a peer's toString
 * shows its name but not its password.
 */
package com.wellerix.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.api.ApiObjectMapper;
import com.google.common.collect.ImmutableList;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

public class ApiModelTest {

  /**
   * Writes the object as JSON with the API's mapper and as XML with JAXB, reads each back and
   * checks that the copies equal the original.
   */
  public static <T> void checkJsonXML(T obj) throws Exception {
    ApiObjectMapper mapper = new ApiObjectMapper();
    String json = mapper.writeValueAsString(obj);
    // The serialized text is the failure message, so a mismatch shows what was actually written.
    assertEquals(json, obj, mapper.readValue(json, obj.getClass()));

    // The context is built from the object's runtime class, so the JAXB annotations on that model
    // type drive both marshalling and unmarshalling.
    JAXBContext ctx = JAXBContext.newInstance(obj.getClass());
    StringWriter xml = new StringWriter();
    ctx.createMarshaller().marshal(obj, xml);
    assertEquals(xml.toString(), obj,
        ctx.createUnmarshaller().unmarshal(new StringReader(xml.toString())));
  }

  @Test
  public void testClusterRoundTrip() throws Exception {
    ApiRole role = new ApiRole();
    role.setName("hdfs1-NAMENODE-1");
    role.setType("NAMENODE");
    role.setHostRef(new ApiHostRef("host1"));
    role.setServiceRef(new ApiServiceRef("c1", "hdfs1"));
    role.setRoleState(ApiRoleState.STARTED);
    role.setMaintenanceMode(false);
    role.setConfig(new ApiConfigList(ImmutableList.of(new ApiConfig("dfs_name_dir_list", "/nn"))));

    ApiService service = new ApiService();
    service.setName("hdfs1");
    service.setType("HDFS");
    service.setServiceState(ApiServiceState.STARTED);
    service.setRoles(ImmutableList.of(role));
    service.setClusterRef(new ApiClusterRef("c1", "Cluster 1"));

    ApiCluster cluster = new ApiCluster();
    cluster.setName("c1");
    cluster.setDisplayName("Cluster 1");
    cluster.setVersion(ApiClusterVersion.CDH7);
    cluster.setServices(ImmutableList.of(service));
    checkJsonXML(cluster);

    // A list wrapper keeps its values in an "items" array.
    ApiClusterList list = new ApiClusterList(ImmutableList.of(cluster));
    String json = new ApiObjectMapper().writeValueAsString(list);
    // Checking how the string starts pins the wrapper's field name and shows the items are
    // objects, which equality after the round trip alone would not show.
    assertTrue(json, json.startsWith("{\"items\":[{"));
    checkJsonXML(list);
  }

  @Test
  public void testPeerStringHidesPassword() {
    ApiCmPeer peer = new ApiCmPeer();
    peer.setName("peer1");
    peer.setPassword("s3cret-pw");
    assertTrue(peer.toString().contains("peer1"));
    assertTrue(!peer.toString().contains("s3cret-pw"));
  }
}
