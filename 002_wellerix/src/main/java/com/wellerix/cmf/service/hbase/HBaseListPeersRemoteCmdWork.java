package com.wellerix.cmf.service.hbase;

import com.wellerix.api.ApiClient;
import com.wellerix.api.dao.impl.replication.HBaseReplicationValidator;
import com.wellerix.cmf.command.flow.CmdWorkCtx;
import com.wellerix.cmf.command.flow.WorkOutput;
import com.wellerix.cmf.command.flow.WorkOutputType;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ReplicationUtils;
import com.wellerix.enterprise.config.ZipUtil;
import com.wellerix.server.web.cmf.AppContext;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class of remote command works which use the results of the `list_peers;` HBase shell remote
 * command ran on the source peer.
 *
 * The command's stdout is downloaded as a zip file and the first entry is read.
 *
 * This class provides a conversion from this raw output into HBase peers, and gives a callback to
 * HBaseListPeersRemoteCmdWork subclasses so that they can execute their logic based on the
 * obtained list of source HBase peers.
 */
public abstract class HBaseListPeersRemoteCmdWork extends HBaseRemoteCmdWork {

  private static final Logger LOG = LoggerFactory.getLogger(HBaseListPeersRemoteCmdWork.class);
  /**
   * HBase shell payload sent to the source peer; its stdout is parsed by LIST_PEERS_ROW_REGEXP.
   */
  public static final String LIST_PEERS_HBASE_PAYLOAD = "list_peers;";
  /**
   * Regexp to match the output rows of the list_peers HBase shell remote command.
   *
   * Group 1 is the peer id, which may not start with "SERIAL", "true" or "false"; group 3 is
   * the cluster key.
   */
  public static final Pattern LIST_PEERS_ROW_REGEXP =
      // PEER_ID
      Pattern.compile(
          "\\s+" +
          // Accept everything except if it starts with "SERIAL", "true" or "false"
          "(((?!SERIAL|true|false).)*)" +
          "\\s+" +
          // CLUSTER_KEY
          HBaseReplicationValidator.CLUSTER_KEY_REGEXP.pattern()
    );

  public HBaseListPeersRemoteCmdWork() {
  }

  public HBaseListPeersRemoteCmdWork(HBaseReplicationCmdArgs args) {
    super(args, LIST_PEERS_HBASE_PAYLOAD);
  }

  @Override
  public WorkOutput update(CmdWorkCtx ctx) {
    WorkOutput output = super.update(ctx);
    // Peers are parsed only on success; other outputs are passed back unchanged.
    if (output.getType() == WorkOutputType.SUCCESS) {
      File listPeersOutputZipped = downloadListPeersOutputZipped(ctx);
      Map<String, String> listPeersOutputUnzipped = ZipUtil.unzip(listPeersOutputZipped);
      String listPeersOutput = getListPeersOutput(listPeersOutputUnzipped);
      List<HBasePeer> hbasePeers = convertToHBasePeers(listPeersOutput);
      output = processResult(ctx, hbasePeers);
    }

    return output;
  }

  private File downloadListPeersOutputZipped(CmdWorkCtx ctx) {
    LOG.debug(
        "Downloading stdout from " + getPeerName() + " for commandId=" + ctx.getCommandId() +
            ", remoteCommandId=" + getRemoteCmdId());

    ApiClient client = getApiClient(ctx);
    Response response;
    // The entity is read before the client, which owns the connection, is closed.
    try (ApiClient closeableClient = client) {
      response =
          client.getRootV40().getCommandsResource().getStandardOutput(getRemoteCmdId());
      return response.readEntity(File.class);
    }
  }

  @VisibleForTesting
  ApiClient getApiClient(CmdWorkCtx ctx) {
    SslHelper sslHelper = AppContext.getBeanByClass(SslHelper.class);
    return ReplicationUtils.createApiClientForPeer(ctx.getCmfEM(), getPeerName(), sslHelper, true);
  }

  private String getPeerName() {
    return getCmdArgs().getSourcePeerName();
  }

  private String getListPeersOutput(Map<String, String> listPeersOutputUnzipped) {
    // Only the first zip entry is used; an empty zip makes next() throw NoSuchElementException.
    return listPeersOutputUnzipped.values().iterator().next();
  }

  private List<HBasePeer> convertToHBasePeers(String listPeersOutput) {
    LOG.debug(
        "Converting the result of the " + LIST_PEERS_HBASE_PAYLOAD + " HBase shell remote command:"
            + " " + listPeersOutput);
    Matcher matcher = LIST_PEERS_ROW_REGEXP.matcher(listPeersOutput);
    List<HBasePeer> hbasePeers = new ArrayList<>();
    // Each matched row adds one peer, in output order. If no row matches, the list is empty.
    while (matcher.find()) {
      String peerId = matcher.group(1);
      String clusterKey = matcher.group(3);
      hbasePeers.add(new HBasePeer(peerId, clusterKey));
    }
    LOG.debug("Conversion of the " + LIST_PEERS_HBASE_PAYLOAD + " HBase shell remote command's"
        + " result completed: " + hbasePeers);
    return hbasePeers;
  }

  /**
   * Based on the source peers' IDs and cluster keys, provides the result of the work
   * done by a HBaseListPeersRemoteCmdWork subclass.
   */
  protected abstract WorkOutput processResult(CmdWorkCtx ctx, List<HBasePeer> hbasePeers);

  /**
   * A peer given as a result to the list_peers; HBase remote command.
   */
  public static class HBasePeer implements Serializable {
    private final String id;
    private final String clusterKey;

    @VisibleForTesting
    HBasePeer(String id, String clusterKey) {
      this.id = id;
      this.clusterKey = clusterKey;
    }

    public String getId() {
      return id;
    }

    public String getClusterKey() {
      return clusterKey;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      HBasePeer hBasePeer = (HBasePeer) o;
      return Objects.equals(getId(), hBasePeer.getId()) &&
          Objects.equals(getClusterKey(), hBasePeer.getClusterKey());
    }

    @Override
    public int hashCode() {
      return Objects.hash(id, clusterKey);
    }

    @Override
    public String toString() {
      return MoreObjects.toStringHelper(this)
          .add("id", id)
          .add("clusterKey", clusterKey)
          .toString();
    }
  }
}
