/*
 * Builds one command work that switches a cluster's services to Kerberos. It looks up the
 * cluster's HDFS, HBase, Solr, ZooKeeper and Hue services and collects a SetConfigCmdWork for each
 * setting. It also collects a CreateRoleCmdWork for each missing ticket renewer.
 * configurePortsAndSasl adds the DataNode port and SASL settings, and addKtRenewers adds the
 * renewers. All collected works are wrapped in a single scatter step. configurePortsAndSasl is
 * public and static, so it can build the DataNode works without running this command.
 */
package com.wellerix.cmf.security;

import com.wellerix.cmf.cluster.AbstractClusterCmdWorkCommand;
import com.wellerix.cmf.cluster.ConfigureForKerberosCmdArgs;
import com.wellerix.cmf.command.CmdNoopException;
import com.wellerix.cmf.command.flow.CmdStep;
import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.SeqCmdWork;
import com.wellerix.cmf.command.flow.work.CreateRoleCmdWork;
import com.wellerix.cmf.command.flow.work.ScatterCmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.event.CommandEventCode;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.DependencyUtils;
import com.wellerix.cmf.service.SecurityParams;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.hbase.HbaseParams;
import com.wellerix.cmf.service.hdfs.HdfsParams;
import com.wellerix.cmf.service.hdfs.HdfsServiceHandler;
import com.wellerix.cmf.service.hue.HueServiceHandler;
import com.wellerix.cmf.service.solr.SolrParams;
import com.wellerix.cmf.service.zookeeper.ZooKeeperParams;
import com.wellerix.enterprise.I18nKey;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

/**
 * Sets the configurations that a cluster needs to run with Kerberos: Kerberos authentication and
 * authorization of HDFS, HBase, Solr and ZooKeeper, the DataNode ports (privileged ones, or SASL
 * data transfer protection when TLS is on and the ports are not privileged), a secure HDFS web UI,
 * and a Kerberos ticket renewer beside every Hue server.
 */
public class ConfigureForKerberosCommand
    extends AbstractClusterCmdWorkCommand<ConfigureForKerberosCmdArgs> {

  /**
   * getNumArgs reports how many arguments each message takes: CONFIGURE takes none and
   * ADD_KT_RENEWER takes one.
   */
  public static enum I18nKeys implements I18nKey {
    CONFIGURE("message.command.cluster.configureForKerberos.configure.name"),
    ADD_KT_RENEWER("message.command.cluster.configureForKerberos.addKtRenewer.name", 1);

    private final String key;
    private final int argc;

    I18nKeys(String key) {
      this(key, 0);
    }

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return key;
    }

    @Override
    public int getNumArgs() {
      return argc;
    }
  }

  public static final String COMMAND_NAME = "ConfigureForKerberos";

  /** Ports below this one need root to bind. */
  private static final long FIRST_UNPRIVILEGED_PORT = 1024;
  /**
   * The value written to the HDFS, HBase and Solr authentication parameters.
   */
  private static final String KERBEROS = "kerberos";

  public ConfigureForKerberosCommand(ServiceDataProvider sdp) {
    super(sdp);
  }

  @Override
  public String getName() {
    return COMMAND_NAME;
  }

  /** A step of EnableKerberos, which the API also runs by name. */
  @Override
  public boolean isInternal() {
    return true;
  }

  @Override
  public CommandEventCode getCommandEventCode() {
    return CommandEventCode.EV_CLUSTER_KERBEROS_ENABLED;
  }

  @Override
  protected String getMsgKeyInfix() {
    return "cluster.configureForKerberos";
  }

  @Override
  public MessageWithArgs checkAvailabilityImpl(DbCluster cluster) {
    // Returns no message for any cluster.
    return null;
  }

  @Override
  public CmdWork constructWork(DbCluster cluster, ConfigureForKerberosCmdArgs args)
      throws CmdNoopException {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    List<CmdWork> works = Lists.newArrayList();

    // Kept in a variable because the HDFS services are used three times: for the base settings,
    // for TLS detection and for the secure web UI.
    List<DbService> hdfsServices = em.findServicesInClusterByType(cluster, "HDFS");
    for (DbService hdfs : hdfsServices) {
      works.add(configure(hdfs, SecurityParams.SECURE_AUTHENTICATION, KERBEROS));
      works.add(configure(hdfs, SecurityParams.SECURE_AUTHORIZATION, true));
      works.add(configure(hdfs, SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ALGORITHM,
          "AES/CTR/NoPadding"));
    }
    for (DbService hbase : em.findServicesInClusterByType(cluster, "HBASE")) {
      works.add(configure(hbase, HbaseParams.HBASE_SECURE_AUTHENTICATION, KERBEROS));
      works.add(configure(hbase, HbaseParams.HBASE_SECURE_AUTHORIZATION, true));
      works.add(configure(hbase, HbaseParams.HBASE_THRIFTSERVER_SECURE_AUTHENTICATION,
          HbaseParams.HBASE_QOP_AUTH_CONF));
    }
    for (DbService solr : em.findServicesInClusterByType(cluster, "SOLR")) {
      works.add(configure(solr, SolrParams.SOLR_SECURE_AUTHENTICATION, KERBEROS));
    }
    for (DbService zk : em.findServicesInClusterByType(cluster, "ZOOKEEPER")) {
      works.add(configure(zk, ZooKeeperParams.ZOOKEEPER_ENABLE_SECURITY, true));
    }
    // The port, SASL and web UI settings are added only when the cluster has at least one HDFS
    // service. sslEnabled is true if any HDFS service has TLS on, so with two services and only
    // one using TLS, both still get SASL when the ports are unprivileged.
    if (!hdfsServices.isEmpty()) {
      boolean sslEnabled = false;
      for (DbService hdfs : hdfsServices) {
        sslEnabled |= DependencyUtils.isDfsSslEnabled(hdfs, sdp.getServiceHandlerRegistry());
      }
      configurePortsAndSasl(cluster, sdp, works, args.getDatanodeTransceiverPort(),
          args.getDatanodeWebPort(), sslEnabled);
      for (DbService hdfs : hdfsServices) {
        works.add(configure(hdfs, SecurityParams.SECURE_WEB_UI, true));
      }
    }
    for (DbService hue : em.findServicesInClusterByType(cluster, "HUE")) {
      addKtRenewers(hue, works);
    }
    // With no matching services the scatter is empty and the step still runs under the CONFIGURE
    // label.
    return SeqCmdWork.of(CmdStep.of(ScatterCmdWork.of(works),
        MessageWithArgs.of(I18nKeys.CONFIGURE)));
  }

  /**
   * Adds the works that give the DataNodes of the cluster's HDFS services the given ports and a
   * data directory only they can read. With TLS on and ports that need no root, the data transfer
   * is protected by SASL instead of the privileged ports.
   */
  public static void configurePortsAndSasl(DbCluster cluster, ServiceDataProvider sdp,
      List<CmdWork> works, long datanodeTransceiverPort, long datanodeWebPort,
      boolean sslEnabled) {
    CmfEntityManager em = CmfEntityManager.currentCmfEntityManager();
    // Both ports must be unprivileged. For example, with TLS on, ports 10004 and 10006 give
    // useSasl true, while 1004 and 10006 give false because one port is below 1024.
    boolean useSasl = sslEnabled && datanodeTransceiverPort >= FIRST_UNPRIVILEGED_PORT
        && datanodeWebPort >= FIRST_UNPRIVILEGED_PORT;
    for (DbService hdfs : em.findServicesInClusterByType(cluster, "HDFS")) {
      DbRoleConfigGroup dnGroup =
          hdfs.getBaseRoleConfigGroup(HdfsServiceHandler.RoleNames.DATANODE.name());
      // Without a DataNode base group the port settings are skipped, but the SASL settings below
      // are still added for that service.
      if (dnGroup != null) {
        works.add(SetConfigCmdWork.forRCG(dnGroup, HdfsParams.DATANODE_TRANSCEIVER_PORT,
            datanodeTransceiverPort, null));
        // A privileged web port serves plain HTTP; otherwise it is the HTTPS port.
        works.add(SetConfigCmdWork.forRCG(dnGroup,
            datanodeWebPort < FIRST_UNPRIVILEGED_PORT
                ? HdfsParams.DATANODE_WEB_PORT : HdfsParams.DATANODE_HTTPS_PORT,
            datanodeWebPort, null));
        // Sets the DataNode data directory mode to 700, which leaves access to the owner only.
        works.add(SetConfigCmdWork.forRCG(dnGroup, HdfsParams.DFS_DATANODE_DATA_DIR_PERM,
            "700", null));
      }
      // These settings go on the HDFS service itself, not on the DataNode group.
      if (useSasl) {
        works.add(configure(hdfs, HdfsParams.DFS_DATA_TRANSFER_PROTECTION,
            HdfsParams.DfsDataTransferProtection.PRIVACY));
        works.add(configure(hdfs, SecurityParams.DFS_ENCRYPT_DATA_TRANSFER_ENABLE, true));
        works.add(configure(hdfs, SecurityParams.RPC_PROTECTION, "privacy"));
      }
    }
  }

  /** A Kerberos ticket renewer on each host of a Hue server that has none. */
  private static void addKtRenewers(DbService hue, List<CmdWork> works) {
    String ktRenewer = HueServiceHandler.RoleNames.KT_RENEWER.name();
    // Starts with the hosts that already run a renewer. Set.add then returns false for any host
    // seen before, so a host with two Hue servers, or one that already has a renewer, gets no new
    // renewer.
    Set<DbHost> hosts = Sets.newHashSet();
    for (DbRole renewer : hue.getRolesWithType(ktRenewer)) {
      hosts.add(renewer.getHost());
    }
    for (DbRole server : hue.getRolesWithType(HueServiceHandler.RoleNames.HUE_SERVER.name())) {
      if (hosts.add(server.getHost())) {
        works.add(CreateRoleCmdWork.of(hue, server.getHost(), ktRenewer, null));
      }
    }
  }

  /**
   * The generic T ties the value's type to the parameter's type, so a mismatched value does not
   * compile.
   */
  private static <T> SetConfigCmdWork configure(DbService service,
      com.wellerix.cmf.service.config.ParamSpec<T> ps, T value) {
    return SetConfigCmdWork.forService(service, ps, value, null);
  }
}
