/*
 * Stands in for many management agents in one JVM. Each AgentMock thread sends Avro heartbeat
 * requests that advertise fixed packages and a synthetic host profile, and that echo back the
 * processes, client configs and parcels named in the server's previous response. main parses
 * command-line options into CmdState and starts an embedded Jetty handler through which a named
 * host can be made to heartbeat at once. It then starts one thread per numbered host, or one per
 * host already in the server's descriptor, and can also build HMON/SMON fake agents that it
 * rebuilds when the descriptor fragment hash changes. The threads share only the two static
 * heartbeat counters, which main reads and resets once per interval.
 */
package com.wellerix.server.cmf;

import com.wellerix.cmf.BasicScmProxy;
import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.descriptors.AbstractDescriptorFragment;
import com.wellerix.cmf.descriptors.ConfigUtilities;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.protocol.AgentProtocol;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.CMStatusCode;
import com.wellerix.cmf.protocol.ClientConfigData;
import com.wellerix.cmf.protocol.ClientConfigStatus;
import com.wellerix.cmf.protocol.CloudStatus;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.ComponentInfoSource;
import com.wellerix.cmf.protocol.Distro;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HeartbeatRequest;
import com.wellerix.cmf.protocol.HeartbeatResponse;
import com.wellerix.cmf.protocol.HeartbeatStatus;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.protocol.ParcelDownload;
import com.wellerix.cmf.protocol.ParcelErr;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.cmf.protocol.ProcessStats;
import com.wellerix.cmf.protocol.ProcessStatus;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.firehose.FirehoseClient;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.ssl.AcceptAllCertificates;
import com.wellerix.parcel.ParcelIdentity;
import com.wellerix.server.cmf.fake.FakeAgent;
import com.wellerix.server.cmf.fake.FakeAgentsRunner;
import com.wellerix.server.cmf.fake.FakeHMONAgent;
import com.wellerix.server.cmf.fake.FakeSMONAgent;
import com.wellerix.server.cmf.fake.RoleInfo;
import com.wellerix.server.common.Util;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.google.common.html.HtmlEscapers;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avro.AvroRemoteException;
import org.apache.avro.ipc.HttpTransceiver;
import org.apache.avro.ipc.specific.SpecificRequestor;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.eclipse.jetty.server.NetworkConnector;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerWrapper;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.joda.time.Duration;

/**
 * Mock out agents.  Advertises CDH packages (in particular, Java) and reports
 * the processes sent by the server.
 */
public class AgentMock extends Thread {

  /**
   * Package names advertised by every mock, each given the same version, release and source in the
   * constructor. Three more fixed entries are appended there, so each mock advertises 20
   * components.
   */
  private static final List<String> COMPONENT_NAMES = ImmutableList.of(
      "hadoop-hdfs",
      "hadoop-0.20-mapreduce",
      "hadoop-mapreduce",
      "hadoop-yarn",
      "hbase",
      "hbase-solr",
      "hive",
      "hue",
      "impala",
      "livy",
      "keytrustee-server",
      "keytrustee-keyprovider",
      "oozie",
      "solr",
      "sqoop2",
      "tez",
      "zookeeper"
  );

  /**
   * Maps a parcel product name to the tags reported as that parcel's provides list in
   * getParcelInfo. A product not listed here gets an empty list, because Multimap.get returns an
   * empty collection for an absent key. Two connector products share one tag.
   */
  private static final Multimap<String, String> PARCEL_PROVIDES = ImmutableMultimap.<String, String>builder()
      .putAll("CDH", new String[] {"cdh", "impala", "sentry", "solr", "spark"})
      .put("KAFKA", "kafka")
      .put("ACCUMULO", "accumulo")
      .put("KUDU", "kudu")
      .putAll("GPLEXTRAS", new String[] {"cdh-plugin", "impala-plugin", "solr-plugin", "spark-plugin", "hadoop_lzo"})
      .put("SQOOP_NETEZZA_CONNECTOR", "sqoop-plugin")
      .put("SQOOP_TERADATA_CONNECTOR", "sqoop-plugin")
      .build();

  private final String serverHost; // Hostname of CM server, for example, localhost.
  private final int serverPort; // Port where agent protocol is running on CM server, eg 7182.
  private final boolean tls; // True if should use TLS connection, false otherwise
  private final String paddedHostName; // The hostname for this mock agent; not necessarily unique.
  private final String hostId; // The unique id to be used for this mock agent. This can be explicitly set, if hostname is already mapped in CM.
  private final List<ComponentInfo> componentInfos; // The (static) component info for this mock agent to advertise
  private final HostProfile profile; // The (static) host profile for this mock agent to advertise
  private final Distro distro; // The (static) host distro info for this mock agent to advertise
  /**
   * Drives the random part of simulated parcel download sizes and progress. Only this agent's
   * thread uses it.
   */
  private final Random rand = new Random();

  /**
   * Cleared by shutdown from another thread. It is volatile so the run loop sees the change
   * without holding the monitor.
   */
  private volatile boolean running = true;
  /**
   * Set by the eager heartbeat handler while it holds this object's monitor. When true, the next
   * pass of run skips its wait and heartbeats at once, and run clears it after sending.
   */
  private volatile boolean runNow = false;
  /**
   * Last server response, with its data copied from the previous response when the data hash was
   * unchanged. createHeartbeatRequest echoes processes, client configs and parcels from it; null
   * means no response has arrived yet.
   */
  private HeartbeatResponse lastResp;
  /**
   * Process status last sent for each process name. Entries are overwritten on each heartbeat and
   * never removed, so computeProcessParcelsInUse can compare a process's previous state with its
   * new one.
   */
  private Map<String, ProcessStatus> lastReqProcessStatus = Maps.newHashMap();
  /**
   * File names of parcels whose simulated download has completed. Only these appear in the parcel
   * info sent to the server.
   */
  private Set<String> availableParcels = Sets.newHashSet();
  /**
   * Simulated download per parcel file name. It is kept after completion, so a finished download
   * is still reported.
   */
  private Map<String, ParcelDownload> parcelDownloads = Maps.newHashMap();

  /**
   * Supplies the wait before each heartbeat, and sendHeartbeat resets it when the server sends new
   * data.
   */
  private HeartbeatIntervalIterator hbIntervalIterator;
  /**
   * Set only by the constructor that formats the host name, so agents built for existing server
   * hosts keep 0. It seeds the SMON region names.
   */
  private int hostNum;
  /**
   * Base URL of the local eager heartbeat server. The agent URL sent in each heartbeat appends
   * "/<host name>/" to it.
   */
  private String ehsUrl;

  /**
   * Each constant carries the short and long option names, whether it takes a value, help text and
   * a default, and its handleOption stores a parsed value into CmdState. CmdState's constructor
   * applies every default through the same method, so a default that cannot be parsed fails
   * whenever CmdState is created, even if the option is not given.
   */
  private enum CmdOption {
    HELP("?", "help", false, "Print help") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // CmdState's constructor never calls this. HELP is the first constant, so when it is given
        // main prints usage and exits with status 1 before any later option is handled.
        AgentMock.exitWithHelp(options);
      }
    }
    , HOSTNAME_FORMAT_STRING("f", "format", true, "Hostname format string", "host%05d") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // The format receives the integer host number, as in "host%05d" with 7 giving "host00007".
        cmdState.setHostFormat(value);
      }
    }
    , AGENT_COUNT("c", "count", true, "Number of mock agents to run", "50") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setAgentCount(Integer.parseInt(value));
      }
    }
    , HEARTBEAT_INTERVAL_SECONDS("i", "hearbeat_interval", true, "Heartbeat interval in seconds", "10") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // Given in seconds. Each agent's iterator multiplies it by 1000 for its wait, and main
        // sleeps this many seconds between status reports.
        cmdState.setHeartbeatInterval(Long.parseLong(value));
      }
    }
    , SERVER_HOST("h", "host", true, "Server host", "localhost") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setServerHost(value);
      }
    }
    , SERVER_PORT("p", "port", true, "Server port", "7182") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setServerPort(Integer.parseInt(value));
      }
    }
    , SERVER_HTTP_PORT("k", "httpPort", true, "Server HTTP port", "7180") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setServerHttpPort(Integer.parseInt(value));
      }
    }
    , CDH_VERSION("v", "version", true, "CDH version to advertise", "5") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // The constructor prefixes "CDH" to this number and calls CDHVersion.valueOf, which throws
        // IllegalArgumentException when no constant has that name.
        cmdState.setCdhVersion(Long.parseLong(value));
      }
    }
    , CDH_RELEASE("e", "release", true, "CDH release string to advertise in heartbeat",
        makeRelease(5L)) {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // Validated by CmdState.setCdhRelease, which throws IllegalArgumentException for text that
        // does not parse to the expected product.
        cmdState.setCdhRelease(value);
      }
    }
    , HOST_NUMBER_OFFSET("o", "offset", true, "Offset to add to host numbering", "1") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // main adds this to the loop index, so with the default of 1 the first host is numbered 1,
        // not 0.
        cmdState.setOffset(Integer.parseInt(value));
      }
    }
    , HOST_PROFILE("r", "profile", true, "Host profile to advertise (one of " +
        EnumSet.allOf(HostProfile.class) + ")", HostProfile.SMALL.name()) {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // Enum lookup is case-sensitive: only "SMALL" or "LARGE" is accepted, and anything else
        // throws IllegalArgumentException.
        cmdState.setProfile(HostProfile.valueOf(value));
      }
    }
    , DISTRO("d", "distro", true, "Host distro information, formatted as " +
        "<name>-<version>. Only if the name is \"ubuntu\" is the version used as id.",
        "redhat-7.0") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // Parsed by buildDistro, which places the part after the dash in either the id or the
        // version.
        cmdState.setDistro(buildDistro(value));
      }
    }
    , TLS("t", "tls", false, "Use TLS for connection and switch default port to 7183") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // TLS takes no value, so main passes "true" when the flag is present. For the null
        // default, Boolean.parseBoolean returns false.
        cmdState.setTls(Boolean.parseBoolean(value));
      }
    }
    , HMON("hmon", "hmon", false, "Start HMON Fake Agents as well", "false") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // As with TLS, giving the flag yields "true" through main's fallback value.
        cmdState.setHmon(Boolean.parseBoolean(value));
      }
    }
    , SMON("smon", "smon", false, "Start SMON Fake Agents as well", "false") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setSmon(Boolean.parseBoolean(value));
      }
    }
    , EXISTING("x", "existing", false, "Mock agents matching all hosts already in server (ignores -c)", "false") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // When true, main ignores the agent count and builds one mock per host in the server's
        // descriptor.
        cmdState.setExisting(Boolean.parseBoolean(value));
      }
    }
    , USERNAME("user", "username", true, "Username to login to remote server", "admin") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setUsername(value);
      }
    }
    , PASSWORD("pwd", "password", true, "Password to login to remote server", "admin") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        cmdState.setPassword(value);
      }
    }
    , LOCAL_HOST_ADDRESS("l", "localhost", true, "Local host address for" +
        " eager heartbeat requests", "localhost") {
      @Override
      void handleOption(CmdState cmdState, Options options, String value) {
        // Host part of the eager heartbeat server URL that each mock reports as its agent URL.
        cmdState.setLocalHostAddress(value);
      }
    };

    private final String opt;
    private final String optLong;
    private final boolean hasValue;
    private final String description;
    private final String defaultValue;

    /**
     * Leaves the default null. For TLS this means CmdState's constructor passes null, which parses
     * as false.
     */
    private CmdOption(String opt, String optLong, boolean hasValue, String description) {
      this.opt = opt;
      this.optLong = optLong;
      this.hasValue = hasValue;
      this.description = description;
      this.defaultValue = null;
    }

    private CmdOption(String opt, String optLong, boolean hasValue, String description, String defaultValue) {
      this.opt = opt;
      this.optLong = optLong;
      this.hasValue = hasValue;
      this.description = description;
      this.defaultValue = defaultValue;
    }

    public String getDescription() {
      return description;
    }

    public String getOpt() {
      return opt;
    }

    public String getOptLong() {
      return optLong;
    }

    public boolean hasValue() {
      return hasValue;
    }

    public String getDefaultValue() {
      return defaultValue;
    }

    /**
     * Receives options only so HELP can print usage; CmdState's constructor passes null for it.
     */
    abstract void handleOption(CmdState cmdState, Options options, String value);

  }

  /**
   * Mutable holder for parsed settings. Defaults are filled in first, and main then overwrites
   * only the options actually given.
   */
  private static class CmdState {
    private String hostFormat;
    private int agentCount;
    private String serverHost;
    private int serverPort;
    private int serverHttpPort;
    private boolean tls;
    private long cdhVersion;
    private String cdhRelease;
    private int offset;
    private long heartbeatInterval;
    private HostProfile profile;
    private Distro distro;
    private String username;
    private String password;
    private boolean hmon;
    private boolean smon;
    private boolean existing;
    private String localHostAddress;

    private CmdState() {
      for (CmdOption co : CmdOption.values()) {
        if (!co.equals(CmdOption.HELP)) {
          // HELP is skipped because its handler prints help and exits. Passing null options is
          // harmless for every other constant, since none of them reads it.
          co.handleOption(this, null, co.getDefaultValue());
        }
      }
    }

    private String getHostFormat() {
      return hostFormat;
    }

    private void setHostFormat(String hostFormat) {
      this.hostFormat = hostFormat;
    }

    private int getAgentCount() {
      return agentCount;
    }

    private void setAgentCount(int agentCount) {
      this.agentCount = agentCount;
    }

    private String getServerHost() {
      return serverHost;
    }

    private void setServerHost(String serverHost) {
      this.serverHost = serverHost;
    }

    private int getServerPort() {
      return serverPort;
    }

    private void setServerPort(int serverPort) {
      this.serverPort = serverPort;
    }

    private int getServerHttpPort() {
      return serverHttpPort;
    }

    private void setServerHttpPort(int serverHttpPort) {
      this.serverHttpPort = serverHttpPort;
    }

    private boolean isTls() {
      return tls;
    }

    private void setTls(boolean tls) {
      this.tls = tls;
    }

    private long getCdhVersion() {
      return cdhVersion;
    }

    private void setCdhVersion(long cdhVersion) {
      this.cdhVersion = cdhVersion;
    }

    private String getCdhRelease() {
      return cdhRelease;
    }

    private void setCdhRelease(String cdhRelease) throws IllegalArgumentException {
      // The field keeps its previous value on failure. An exception from Release.parse and the
      // product check's own IllegalArgumentException are both caught and rethrown as a new
      // IllegalArgumentException, with this example message and the original as cause.
      String exceptStr = "Release string must match 'CDH' followed by the version."
          + " Ex: 'CDH 5.3.0'";
      try {
        Release r = Release.parse(cdhRelease);
        if (!"CDH".equals(r.getProduct())) {
          throw new IllegalArgumentException(exceptStr);
        }
        this.cdhRelease = cdhRelease;
      } catch (Exception e) {
        throw new IllegalArgumentException(exceptStr, e);
      }

    }

    private int getOffset() {
      return offset;
    }

    private void setOffset(int offset) {
      this.offset = offset;
    }

    private long getHeartbeatInterval() {
      return heartbeatInterval;
    }

    private void setHeartbeatInterval(long heartbeatInterval) {
      this.heartbeatInterval = heartbeatInterval;
    }

    private HostProfile getProfile() {
      return profile;
    }

    private void setProfile(HostProfile profile) {
      this.profile = profile;
    }

    private Distro getDistro() {
      return distro;
    }

    private void setDistro(Distro distro) {
      this.distro = distro;
    }

    private String getUsername() {
      return username;
    }

    private void setUsername(String username) {
      this.username = username;
    }

    private String getPassword() {
      return password;
    }

    private void setPassword(String password) {
      this.password = password;
    }

    private boolean isHmon() {
      return hmon;
    }

    private void setHmon(boolean hmon) {
      this.hmon = hmon;
    }

    private boolean isSmon() {
      return smon;
    }

    private void setSmon(boolean smon) {
      this.smon = smon;
    }

    private boolean isExisting() {
      return existing;
    }

    private void setExisting(boolean existing) {
      this.existing = existing;
    }

    private String getLocalHostAddress() {
      return localHostAddress;
    }

    private void setLocalHostAddress(String localHostAddress) {
      this.localHostAddress = localHostAddress;
    }

    @Override
    public String toString() {
      // The password is printed as a mask. distro must be non-null here, which holds because
      // CmdState's constructor always sets it from the default.
      return "hostFormat=" + hostFormat + ", " +
          "\nagentCount=" + agentCount + ", " +
          "\nserverHost=" + serverHost + ", " +
          "\nserverPort=" + serverPort + ", " +
          "\nserverHttpPort=" + serverHttpPort + ", " +
          "\ntls=" + tls + ", " +
          "\ncdhVersion=" + cdhVersion + ", " +
          "\ncdhRelease=" + cdhRelease + ", " +
          "\noffset=" + offset + ", " +
          "\nheartbeatInterval=" + heartbeatInterval + ", " +
          "\nprofile=" + profile + ", " +
          "\ndistro=" + distro.getName() + " " + distro.getVersion() + " " + distro.getId() + ", " +
          "\nusername=" + username + ", " +
          "\npassword=" + "****" + ", " +
          "\nhmon=" + hmon + ", " +
          "\nsmon=" + smon + ", " +
          "\nexisting=" + existing + ", " +
          "\nlocalHostAddress=" + localHostAddress;
    }
  }

  /**
   * Exposes the inherited poll() as poll2 so getScmProxy can run one poll synchronously before the
   * background service starts.
   */
  @VisibleForTesting
  static class PollablePollingScmProxy extends PollingScmProxy {

    public PollablePollingScmProxy(BasicScmProxy scmProxy, Duration pollInterval) throws Exception {
      super(scmProxy, pollInterval);
    }

    @VisibleForTesting
    void poll2() {
      super.poll();
    }
  }

  /**
   * Selects the fixed core counts, memory and file systems that createHeartbeatRequest reports.
   */
  private enum HostProfile {
    SMALL,
    LARGE
  }

  @VisibleForTesting
  static interface FirehoseClientFactory {
    FirehoseClient createFirehoseClient(String hostName, int port)
      throws IOException;
  }

  /**
   * Static and non-final so another client factory can be swapped in. Only the SMON branch of
   * prepareHmonSmonUpdate uses it; the HMON branch constructs its FirehoseClient directly.
   */
  @VisibleForTesting
  static FirehoseClientFactory firehoseClientFactory =
      new FirehoseClientFactory() {
    @Override
    public FirehoseClient createFirehoseClient(String hostName, int port)
      throws IOException {
      return new FirehoseClient(hostName, port);
    }
  };

  /**
   * Create an AgentMock that will use the default server host, port and settings.
   */
  public AgentMock(int hostNum, String hostId, String ehsUrl) {
    // Builds the same agent main would build with no options, except that the caller supplies the
    // host id instead of the name-derived UUID. TLS is off and the host name comes from the
    // default format.
    this(CmdOption.SERVER_HOST.getDefaultValue(),
        Integer.parseInt(CmdOption.SERVER_PORT.getDefaultValue()),
        false,
        CmdOption.HOSTNAME_FORMAT_STRING.getDefaultValue(),
        hostNum,
        hostId,
        Long.parseLong(CmdOption.CDH_VERSION.getDefaultValue()),
        CmdOption.CDH_RELEASE.getDefaultValue(),
        Long.parseLong(CmdOption.HEARTBEAT_INTERVAL_SECONDS.getDefaultValue()),
        HostProfile.valueOf(CmdOption.HOST_PROFILE.getDefaultValue()),
        buildDistro(CmdOption.DISTRO.getDefaultValue()),
        ehsUrl);
  }

  /**
   * Derives the host id from the host number, so a given number yields the same id on every run.
   */
  private AgentMock(String serverHost,
                   int serverPort,
                   boolean tls,
                   String hostFormat,
                   int hostNum,
                   long cdhVersion,
                   String cdhRelease,
                   long heartbeatIntervalSeconds,
                   HostProfile profile,
                   Distro distro, String ehsUrl) throws UnsupportedEncodingException {

    // UUID.nameUUIDFromBytes gives a name-based version 3 UUID of the number's decimal text
    // encoded as UTF-8. The checked UnsupportedEncodingException from getBytes is why this
    // constructor declares it.
    this(serverHost,
        serverPort,
        tls,
        hostFormat,
        hostNum,
        UUID.nameUUIDFromBytes(String.valueOf(hostNum).getBytes("UTF-8")).toString(),
        cdhVersion,
        cdhRelease,
        heartbeatIntervalSeconds,
        profile,
        distro, ehsUrl
        );
  }

  private AgentMock(String serverHost,
                    int serverPort,
                    boolean tls,
                    String hostFormat,
                    int hostNum,
                    String hostId,
                    long cdhVersion,
                    String cdhRelease,
                    long heartbeatIntervalSeconds,
                    HostProfile profile,
                    Distro distro, String ehsUrl) {
    // String.format places the host number into the format; for example "host%05d" and 42 give
    // "host00042".
    this(serverHost, serverPort, tls, String.format(hostFormat, hostNum), hostId, cdhVersion,
        cdhRelease, heartbeatIntervalSeconds, profile, distro, ehsUrl);
    // Only this path records hostNum, and the assignment must follow the delegated call because
    // this(...) has to come first.
    this.hostNum = hostNum;
  }

  private AgentMock(String serverHost,
                   int serverPort,
                   boolean tls,
                   String paddedHostName,
                   String hostId,
                   long cdhVersion,
                   String cdhRelease,
                   long heartbeatIntervalSeconds,
                   HostProfile profile,
                   Distro distro, String ehsUrl) {
    this.serverHost = serverHost;
    this.serverPort = serverPort;
    this.tls = tls;
    this.paddedHostName = paddedHostName;
    this.hostId = hostId;
    // The interval arrives in seconds, and the iterator converts it to milliseconds.
    hbIntervalIterator = new HeartbeatIntervalIterator(heartbeatIntervalSeconds);
    this.profile = profile;
    this.distro = distro;
    this.ehsUrl = ehsUrl;

    // Every entry shares the configured version and release text, so all advertised packages
    // report the same release.
    List<ComponentInfo> components = Lists.newArrayList();
    for (String component : COMPONENT_NAMES) {
      ComponentInfo componentInfo = new ComponentInfo();
      componentInfo.setName(component);
      componentInfo.setCdhVersion(CDHVersion.valueOf("CDH" + cdhVersion));
      componentInfo.setCdhRelease(cdhRelease);
      // Release.parse runs once per component, so an unparsable release string makes the
      // constructor throw.
      componentInfo.setComponentVersion("2.6.0+cdh" +
          Release.parse(cdhRelease).getVersion().toString() +
          "+725");
      componentInfo.setComponentRelease(cdhRelease);
      componentInfo.setSource(ComponentInfoSource.PACKAGE);
      componentInfo.setActive(true);

      components.add(componentInfo);
    }

    // Fixed entries follow: a JDK, a messaging package with its own version strings, and the agent
    // itself, which reports the build version from VersionData.
    ComponentInfo jdkInfo = new ComponentInfo();
    jdkInfo.setName("java8");
    jdkInfo.setCdhVersion(CDHVersion.NOT_APPLICABLE);
    jdkInfo.setCdhRelease("NOT_APPLICABLE");
    jdkInfo.setSource(ComponentInfoSource.PACKAGE);
    jdkInfo.setActive(true);
    jdkInfo.setComponentRelease("Unavailable");
    jdkInfo.setComponentVersion("\"1.8.0_101\"");
    components.add(jdkInfo);

    ComponentInfo kafka = new ComponentInfo();
    kafka.setActive(true);
    kafka.setName("kafka");
    kafka.setComponentVersion("0.8.2.0+kafka1.4.0+127");
    kafka.setComponentRelease("1.kafka2.0.0.p0.429");
    kafka.setCdhVersion(CDHVersion.NOT_APPLICABLE);
    kafka.setCdhRelease("kafka 0.9.0+kafka2.0.0+82");
    kafka.setSource(ComponentInfoSource.PACKAGE);
    components.add(kafka);

    ComponentInfo agentInfo = new ComponentInfo();
    agentInfo.setName("cm_agent");
    agentInfo.setCdhVersion(CDHVersion.NOT_APPLICABLE);
    agentInfo.setCdhRelease("NOT_APPLICABLE");
    agentInfo.setComponentVersion(VersionData.getVersion());
    agentInfo.setComponentRelease("Mock Agent");
    agentInfo.setSource(ComponentInfoSource.PACKAGE);
    agentInfo.setActive(true);
    components.add(agentInfo);

    // The list is reused by every heartbeat this agent builds and is not changed after
    // construction.
    this.componentInfos = components;
  }

  public String getHostName() {
    return paddedHostName;
  }

  /**
   * The interrupt wakes run out of a pending wait with InterruptedException, which ends the thread
   * quietly. The flag stops the loop when the wait is skipped because runNow is set.
   */
  public void shutdown() {
    running = false;
    this.interrupt();
  }

  /**
   * Opens one Avro HTTP transceiver for the life of the thread, then loops. Each pass waits for
   * the next staggered interval, or skips the wait when an eager request set runNow, sends one
   * heartbeat, and counts it as full or optimized. Errors from an unreachable server are swallowed
   * so the agent keeps retrying; any other exception prints its stack trace and exits the whole
   * JVM with status 1.
   */
  @Override
  public void run() {
    HttpTransceiver client = null;
    try {
      String scheme = "http";
      if (tls) {
        scheme = "https";
      }
      
      // The empty file part makes the URL just scheme, host and port; TLS changes only the scheme.
      client = new HttpTransceiver(new URL(scheme, serverHost, serverPort, ""));
      AgentProtocol proxy = SpecificRequestor.getClient(AgentProtocol.class, client);

      while (running) {
        synchronized(this) {
          if (!runNow) {
            // wait(0) would block until notified, so the interval is clamped to at least 1 ms.
            // wait releases the monitor, which lets the eager heartbeat handler enter the same
            // lock and notify. Any notify ends the wait early.
            wait(Math.max(hbIntervalIterator.next().longValue(),1L));
          }

          try {
            // Sent while holding the monitor. An eager request that arrives mid-heartbeat
            // therefore blocks until this pass finishes, and the runNow flag it then sets survives
            // to the next pass.
            boolean isOptimized = sendHeartbeat(proxy);
            if (isOptimized)
              optimizedHBCount.incrementAndGet();
            else
              fullHBCount.incrementAndGet();

          } catch (AvroRemoteException e) {
            // Only connection refusal and socket errors count as a temporarily unreachable server;
            // the request is simply retried on the next interval.
            if (e.getCause() instanceof ConnectException || e.getCause() instanceof SocketException) {
              // Server not reachable right now. Ignore.
            } else {
              throw e;
            }
          }

          // Cleared after the heartbeat under the same monitor, so one eager request produces
          // exactly one immediate heartbeat.
          runNow = false;
        }
      }

    } catch (InterruptedException e) {
        // Silently exit
    } catch (Exception e) {
      // System.exit(1) also stops every other mock thread and main.
      e.printStackTrace();
      System.exit(1);
    }
    finally {
      // Close errors are ignored because the thread is ending anyway.
      try {
        if (client != null)
          client.close();
      } catch (IOException e) {
        // Ignore close failure
      }
    }
  }

  /**
   * Builds a request, sends it, and folds the response into lastResp; it returns true when the
   * status was omitted. The status is dropped when its SHA-1 equals the hash the server returned
   * for the last request. This works because HeartbeatStatus holds only stable fields, while the
   * random load figures travel in HostStats. When the server sends new data, its interval is
   * adopted unless it is the default, and the iterator restarts its ramp from zero.
   */
  public boolean sendHeartbeat(AgentProtocol proxy) throws AvroRemoteException, UnsupportedEncodingException {
    boolean isOptimized = false;
    HeartbeatRequest hr = createHeartbeatRequest();

    if (lastResp != null) {
      ByteBuffer lastHash = lastResp.getLastRequestHash();
      // ByteBuffer.equals compares the remaining bytes, so two 20-byte digests with equal content
      // match. The status is nulled only after createHeartbeatRequest has hashed it.
      if (hr.getStatusHash().equals(lastHash)) {
        hr.setStatus(null);
        isOptimized = true;
      }
    }
    HeartbeatResponse re = proxy.heartbeat(hr);

    // A null response, or one without data, leaves lastResp untouched, so the next request still
    // echoes the older response.
    if (re == null || re.getData() == null)
      return isOptimized;

    // Equal data hashes mean the server's data has not changed, so the previous response's data is
    // carried into this one and lastResp keeps usable data for createHeartbeatRequest.
    if (lastResp != null && re.getDataHash().equals(lastResp.getDataHash())) {
      if (re.getDataHash().equals(lastResp.getDataHash())) {
        Preconditions.checkState(re.getData() == null);
        re.setData(lastResp.getData());
      }
    } else {
      // The server value is in seconds. It replaces the local interval only when it differs from
      // the parameter's default, so the command-line interval stays in force while the server uses
      // its default.
      Long serverHbInterval = re.getData().getHeartbeatInterval();
      if (!serverHbInterval.equals(ScmParams.HEARTBEAT_INTERVAL.getDefaultValueNoVersion())) {
        hbIntervalIterator.setHbInterval(serverHbInterval);
      }

      // Setting the next interval to zero makes the following wait 0 to 499 ms. The iterator then
      // grows it by 250 ms per heartbeat back to the full interval, so changed server data is
      // answered quickly.
      hbIntervalIterator.heartbeatNow();
    }
    lastResp = re;
    return isOptimized;
  }

  /**
   * Hashes the Avro binary encoding of the status with SHA-1, giving a 20-byte buffer. SHA-1 is an
   * algorithm every JDK must provide, so the catch only wraps a checked exception.
   */
  private static ByteBuffer calculateHash(HeartbeatStatus status) {
    try {
      byte[] bytes = AvroUtil.specificToBinary(status);
      MessageDigest dig = MessageDigest.getInstance("SHA-1");
      return ByteBuffer.wrap(dig.digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Builds a full request from fixed host data, the profile's hardware figures and fresh random
   * load figures. Once a response exists, it adds processes, client configs and parcels echoed
   * from that response. The status hash is computed last, over everything placed in the status, so
   * every status field must be set before that final step.
   */
  private HeartbeatRequest createHeartbeatRequest() throws UnsupportedEncodingException {
    HeartbeatRequest hr = new HeartbeatRequest();
    hr.setStatus(new HeartbeatStatus());
    hr.setHostId(hostId);
    // Takes the protocol version from the schema's default for the version field, so it follows
    // the schema of the generated class.
    hr.setVersion(hr.getSchema().getField("version").defaultValue().getLongValue());
    hr.getStatus().setHost(new HostStatus());
    hr.getStatus().getHost().setHostName(paddedHostName);
    hr.getStatus().getHost().setIpAddress("127.0.0.1");
    hr.getStatus().getHost().setAgentUrl(ehsUrl + "/" + paddedHostName + "/");
    hr.getStatus().getHost().setAgentToken(ByteBuffer.wrap("DEFAULT".getBytes("UTF-8")));
    hr.getStatus().getHost().setDistroInfo(distro);
    hr.getStatus().getHost().setComponentInfo(componentInfos);
    // Start with empty parcel info.
    hr.getStatus().getHost().setParcelInfo(ImmutableMap.<String, Map<String, ParcelInfo>>of());
    hr.getStatus().getHost().setParcelErr(ImmutableMap.<String, Map<String, ParcelErr>>of());
    hr.getStatus().getHost().setParcelsDirectory("/opt/cloudera/parcels");
    hr.getStatus().getHost().setParcelsDirectoryOverridden(false);
    hr.getStatus().getHost().setCloudStatus(new CloudStatus());
    hr.getStatus().getHost().getCloudStatus().setPublicHostName("some-public-hostname.example");
    hr.getStatus().getHost().getCloudStatus().setPublicIpAddress("203.0.113.4");
    hr.getStatus().getHost().getCloudStatus().setCloudProvider("aws-ec2");
    hr.getStatus().getHost().setAgentSystemUser("root");
    hr.getStatus().getHost().setAgentSystemGroup("root");
    hr.getStatus().getHost().setEphemeralPortRange(ImmutableList.of(32768L, 60999L));

    List<FilesystemInfo> fsis = Lists.newArrayList();
    long numPhyCores;
    long numLogicalCores;
    Map<String, Long> mp_space = Maps.newHashMap();
    long physMemoryTotal;
    // Only the hardware figures differ by profile. Both profiles report two file systems, so the
    // HMON agent built from this request always sees two mount points.
    switch(profile) {
    case SMALL:
      numPhyCores = 4;
      numLogicalCores = 8;
      physMemoryTotal = 4L * 1024 * 1024 * 1024; // 4GiB
      // Available space is a fixed share of each total. Here 500 GiB times 5/10 leaves 250 GiB
      // free on "/", and 20 TiB times 6/10 leaves 12 TiB free on "/data"; multiplying before
      // dividing stays well inside a long.
      FilesystemInfo fs = new FilesystemInfo();
      fs.setName("/dev/sda1");
      fs.setTotalSpaceBytes(500L * 1024 * 1024 * 1024); // 500GiB
      fs.setMountPoint("/");
      fsis.add(fs);
      // Leave 50% open.
      mp_space.put(fs.getMountPoint(), (fs.getTotalSpaceBytes() * 5L) / 10L);

      fs = new FilesystemInfo();
      fs.setName("/dev/sda2");
      fs.setTotalSpaceBytes(20L * 1024 * 1024 * 1024 * 1024); // 20TiB
      fs.setMountPoint("/data");
      fsis.add(fs);
      // Leave 60% open.
      mp_space.put(fs.getMountPoint(), (fs.getTotalSpaceBytes() * 6L) / 10L);
      break;
    case LARGE:
      numPhyCores = 32;
      numLogicalCores = 64;
      physMemoryTotal = 32L * 1024 * 1024 * 1024; // 32GiB
      // LARGE swaps the mount points: the 10 TiB "/data" reports 6 TiB free, and the 20 TiB "/"
      // reports 12 TiB free.
      fs = new FilesystemInfo();
      fs.setName("/dev/sda1");
      fs.setTotalSpaceBytes(10L * 1024 * 1024 * 1024 * 1024); // 10TiB
      fs.setMountPoint("/data");
      fsis.add(fs);
      // Leave 60% open.
      mp_space.put(fs.getMountPoint(), (fs.getTotalSpaceBytes() * 6L) / 10L);

      fs = new FilesystemInfo();
      fs.setName("/dev/sda2");
      fs.setTotalSpaceBytes(20L * 1024 * 1024 * 1024 * 1024); // 20TiB
      fs.setMountPoint("/");
      fsis.add(fs);
      // Leave 60% open.
      mp_space.put(fs.getMountPoint(), (fs.getTotalSpaceBytes() * 6L) / 10L);
      break;
      default:
        // Reached only if a constant is added to HostProfile without a matching case here.
        throw new IllegalStateException("Unrecognized host profile");
    }

    hr.getStatus().getHost().setNumPhysicalCores(numPhyCores);
    hr.getStatus().getHost().setNumCores(numLogicalCores);
    hr.getStatus().getHost().setFilesystemInfo(fsis);
    hr.setHostStats(new HostStats());
    // One random value in [0,1) scales every stat, so they move together. With 0.4 and 4 GiB, the
    // load averages are 0.4, 0.8 and 1.2, physical memory used is 0.8 GiB, and virtual memory used
    // is 1.6 GiB of 8 GiB.
    double random = Math.random();
    hr.getHostStats().setLoadAvg(Lists.newArrayList(
        (float) random,
        (float) (2 * random),
        (float) (3 * random)));
    hr.getHostStats().setPhysicalMemoryTotal(physMemoryTotal);
    // Use at most half the memory.
    hr.getHostStats().setPhysicalMemoryUsed((long) (physMemoryTotal * random * 0.5));
    hr.getHostStats().setVirtualMemoryTotal(physMemoryTotal * 2);
    hr.getHostStats().setVirtualMemoryUsed((long) (physMemoryTotal * random));
    hr.getHostStats().setMountpointAvailableSpaceBytes(mp_space);
    hr.getHostStats().setParcelDownloads(ImmutableList.<ParcelDownload>of());

    // These lists start empty and are filled only from the last response, so the first heartbeat
    // reports no processes or client configs.
    hr.getStatus().setProcesses(Lists.<ProcessStatus>newArrayList());
    hr.getStatus().setClientConfigs(Lists.<ClientConfigStatus>newArrayList());
    hr.setProcessStats(Lists.<ProcessStats>newArrayList());

    // Without a previous response the last-response hash is an empty buffer; otherwise it echoes
    // the data hash of the response being answered.
    if (lastResp != null) {
      hr.setLastResponseHash(lastResp.getDataHash());

      // One status is built per process the server last sent. The pid is the process id narrowed
      // to int, and a one-off process is reported EXITED even when its running flag is set,
      // because that check comes first.
      if (lastResp.getData().getProcesses() != null) {
        for (com.wellerix.cmf.protocol.Process p : lastResp.getData().getProcesses()) {
          ProcessStats stats = new ProcessStats();
          stats.setId(p.getId());
          hr.getProcessStats().add(stats);

          ProcessStatus ps = new ProcessStatus();
          ps.setName(p.getName());
          ps.setPid(p.getId().intValue());
          if (p.getOneOff()) {
            ps.setStatus(ProcessState.EXITED.name());
          } else if (p.getRunning()) {
            ps.setStatus(ProcessState.RUNNING.name());
          } else {
            ps.setStatus(ProcessState.STOPPED.name());
          }
          ps.setRunGeneration(p.getRunGeneration());

          // Each tail carries the 1024-character filler, so every process adds about 2 KiB of text
          // to the request.
          ps.setStdoutTail(LONG_DUMMY_LOG_TEXT);
          ps.setStderrTail(LONG_DUMMY_LOG_TEXT);
          ps.setCmStatusCode(CMStatusCode.STATUS_NONE.name());
          ps.setExitCode(0);
          // Must run before the put below, so the lookup sees the status from the previous
          // heartbeat rather than this one.
          ps.setParcelsInUse(computeProcessParcelsInUse(p.getName(), ps.getStatus()));
          hr.getStatus().getProcesses().add(ps);
          lastReqProcessStatus.put(p.getName(), ps);
        }
      }

      // Each client config is reported as deployed, with exit code 0 at the server's generation
      // and the response's active parcels as the parcels in use.
      if (lastResp.getData().getClientConfigs() != null) {
        for (ClientConfigData ccd : lastResp.getData().getClientConfigs()) {
          ClientConfigStatus ccs = new ClientConfigStatus();
          ccs.setAltName(ccd.getAltName());
          ccs.setExitCode(0);
          ccs.setGeneration(ccd.getGeneration());
          ccs.setParcelsInUse(lastResp.getData().getActiveParcels());
          ccs.setPath(ccd.getPath());
          ccs.setStderrTail(LONG_DUMMY_LOG_TEXT);
          ccs.setStdoutTail(LONG_DUMMY_LOG_TEXT);
          hr.getStatus().getClientConfigs().add(ccs);
        }
      }

      // Parcel downloads are simulated only when the server manages parcels and lists at least
      // one. Otherwise parcel info stays empty and the download list stays empty.
      boolean serverManagesParcels = lastResp.getData().getServerManagesParcels();
      if (serverManagesParcels && !lastResp.getData().getServerManagedParcels().isEmpty()) {
        updateParcelStatus(lastResp.getData().getServerManagedParcels(), hr);
      }
      hr.getStatus().getHost().setActiveParcels(lastResp.getData().getActiveParcels());
    } else {
      hr.setLastResponseHash(ByteBuffer.allocate(0));
    }

    hr.setStatusHash(calculateHash(hr.getStatus()));
    return hr;
  }

  /**
   * Picks the parcels a process reports as in use. A process seen for the first time, or one
   * moving from STOPPED to RUNNING, takes the response's current active parcels; any other process
   * keeps what it reported last time. For example, a running process keeps its old parcels after
   * new ones are activated, until it is stopped and started again. It is called only while
   * lastResp is set.
   */
  private Map<String, String> computeProcessParcelsInUse(String processName,
      String newStatus) {
    ProcessStatus lastProcessStatus = lastReqProcessStatus.get(processName);

    if (lastProcessStatus == null) {
      return lastResp.getData().getActiveParcels();
    } else if (lastProcessStatus.getStatus().equals("STOPPED") &&
               newStatus.equals("RUNNING")) {
      return lastResp.getData().getActiveParcels();
    } else {
      return lastProcessStatus.getParcelsInUse();
    }
  }

  /**
   * Advances the simulated download of each server-managed parcel by one step per heartbeat. It
   * then drops available parcels the server no longer lists, and writes the downloads and the info
   * of available parcels into the request.
   */
  private void updateParcelStatus(List<String> serverManagedParcels,
      HeartbeatRequest hr) {
    Map<String, String> managedFilename2Url = getFilename2Url(serverManagedParcels);

    // Advance downloads of server parcels that are not yet available
    for (String parcel : Sets.difference(managedFilename2Url.keySet(), availableParcels)) {
      // A parcel goes through three stages across heartbeats: it is created at zero bytes, grown
      // on each heartbeat, and moved into availableParcels on the first heartbeat that finds it
      // complete. For a 1.5 GiB file each step adds about 307 MiB plus up to 4 MiB, so the total
      // is normally reached after five steps and the parcel becomes available on the seventh
      // heartbeat that lists it.
      if (parcelDownloads.containsKey(parcel)) {
        ParcelDownload dl = parcelDownloads.get(parcel);
        if (dl.getTotalBytes().equals(dl.getDownloadedBytes())) {
          // Download complete.
          availableParcels.add(parcel);
          dl.setEndTime(System.currentTimeMillis());
          dl.setActive(false);
        } else {
          // Add a fifth of the total plus up to 4MiB (capped at total).
          long newBytes = (dl.getTotalBytes() / 5L) + rand.nextInt(4 * 1024 * 1024);
          // Math.min caps the count at the total, so the equality check above can succeed.
          long downloaded = Math.min(dl.getTotalBytes(), dl.getDownloadedBytes() + newBytes);
          dl.setDownloadedBytes(downloaded);
        }
      } else {
        // Create download for missing parcel
        ParcelDownload dl = makeDownloading(managedFilename2Url.get(parcel));
        parcelDownloads.put(parcel, dl);
      }
    }

    // Remove any parcels that server has removed.
    for (String parcel : Sets.difference(availableParcels, managedFilename2Url.keySet()).immutableCopy()) {
      // A copy is iterated because Sets.difference is a live view of availableParcels; removing
      // from the set while walking the view itself would throw ConcurrentModificationException.
      availableParcels.remove(parcel);
      parcelDownloads.remove(parcel);
    }

    // update heartbeat with current info
    hr.getHostStats().setParcelDownloads(Lists.<ParcelDownload>newArrayList(parcelDownloads.values()));
    // The reported info covers only completed parcels; downloads in progress appear only in the
    // host stats list.
    hr.getStatus().getHost().setParcelInfo(getParcelInfo());
  }

  private ParcelDownload makeDownloading(String url) {
    int oneGibi = 1024*1024*1024;

    // The int sum cannot overflow: the largest value is 1073741824 + 1073741823 = 2147483647,
    // exactly Integer.MAX_VALUE. The total is therefore between 1 GiB and just under 2 GiB.
    return ParcelDownload.newBuilder()
        .setUrl(url)
        .setState("downloading")
        .setActive(true)
        .setTotalBytes(oneGibi + rand.nextInt(oneGibi)) // 1-2GiB
        .setDownloadedBytes(0L)
        .setStartTime(System.currentTimeMillis())
        .setEndTime(null)
        .build();
  }

  private Map<String, String> getFilename2Url(
      List<String> serverManagedParcels) {
    Map<String, String> filename2url = Maps.newHashMap();
    for (String url : serverManagedParcels) {
      ParcelIdentity pid = ParcelIdentity.url(url);

      // Each URL is keyed by the file name ParcelIdentity takes from it; if two URLs share a file
      // name, the later one in the list wins.
      filename2url.put(pid.getFileName(), url);
    }
    return filename2url;
  }

  /**
   * Groups completed parcels by product and then by version. Every entry has empty groups, users,
   * packages, scripts and components, and asks for the active symlink.
   */
  private Map<String, Map<String, ParcelInfo>> getParcelInfo() {
    Map<String, Map<String, ParcelInfo>> parcelInfo = Maps.newHashMap();

    for (String parcel : availableParcels) {
      ParcelIdentity pid = ParcelIdentity.filename(parcel);
      if (!parcelInfo.containsKey(pid.getProduct())) {
        parcelInfo.put(pid.getProduct(), Maps.<String, ParcelInfo>newHashMap());
      }

      ParcelInfo info = ParcelInfo.newBuilder()
          .setName(pid.getProduct())
          .setVersion(pid.getVersion())
          .setGroups(Lists.<String>newArrayList())
          .setUsers(Maps.<String, Map<String, String>>newHashMap())
          .setPackages(Lists.<Map<String, String>>newArrayList())
          .setScripts(Maps.<String, String>newHashMap())
          .setSetActiveSymlink(true)
          .setComponents(Lists.<String>newArrayList())
          .setProvides(ImmutableList.copyOf(PARCEL_PROVIDES.get(pid.getProduct())))
          .build();

      parcelInfo.get(pid.getProduct()).put(pid.getVersion(), info);
    }

    return parcelInfo;
  }

  private static Distro buildDistro(String val) {
    // Splits at each dash. "redhat-7.0" gives name "redhat", version "7.0" and id "";
    // "ubuntu-trusty" gives id "trusty" and an empty version. Text after a second dash is dropped,
    // and a value with no dash, or with nothing after it, throws ArrayIndexOutOfBoundsException.
    String[] distroStr = val.split("-");
    String name = distroStr[0];
    String version = "";
    String id = "";
    if ("ubuntu".equals(name)) {
      id = distroStr[1];
    } else {
      version = distroStr[1];
    }
    return Distro.newBuilder()
        .setId(id)
        .setName(name)
        .setVersion(version)
        .build();
  }

  /**
   * Steps run in a fixed order. Options are parsed first. The eager heartbeat server starts next,
   * so its port can go into every agent URL. Then the agents are started, and only afterwards does
   * the server learn them by host name; an eager request that arrives before setAgentMocks gets a
   * 400 response. The method then loops forever, printing heartbeat counts once per interval.
   */
  public static void main(String[] args) throws Exception {
    Options options = new Options();
    for (CmdOption c: CmdOption.values()) {
      options.addOption(c.getOpt(), c.getOptLong(), c.hasValue(), c.getDescription());
    }
    CommandLineParser parser = new GnuParser();
    CommandLine cmd;
    cmd = parser.parse(options, args);
    CmdState cmdState = new CmdState();

    for (CmdOption co: CmdOption.values()) {
      if (cmd.hasOption(co.getOpt())) {
        // A flag without a value falls back to "true", which is how TLS, HMON, SMON and EXISTING
        // become true. Options are applied in enum order.
        co.handleOption(cmdState, options, cmd.getOptionValue(co.getOpt(), "true"));
      }
    }

    System.out.println("=== Mock Agent Configuration ===");
    System.out.println(cmdState.toString());

    long start = System.nanoTime();

    PollingScmProxy.DescriptorAndFragmentHashes descriptorAndFragmentHashes = null;
    PollablePollingScmProxy scmProxy = null;
    EagerHearbeatServer ehs = new EagerHearbeatServer();
    // The thread pool is sized to the agent count plus five. It uses the count option even in
    // existing mode, where the number of hosts comes from the server.
    int ehsPort = ehs.begin(cmdState.getAgentCount() + 5);
    System.out.println("EagerHeartbeatServer running on port " + ehsPort);

    ArrayList<AgentMock> cmAgents;
    if (!cmdState.isExisting()) {
      cmAgents = Lists.newArrayListWithExpectedSize(cmdState.getAgentCount());
      for (int i = 0; i < cmdState.getAgentCount(); i++) {
        // Host numbers start at the offset. With the defaults (offset 1, count 50) the hosts are
        // host00001 to host00050, each with an id derived from its number.
        AgentMock mock = new AgentMock(cmdState.getServerHost(),
            cmdState.getServerPort(),
            cmdState.isTls(),
            cmdState.getHostFormat(),
            i + cmdState.getOffset(),
            cmdState.getCdhVersion(),
            cmdState.getCdhRelease(),
            cmdState.getHeartbeatInterval(),
            cmdState.getProfile(), cmdState.getDistro(), getUrl(cmdState
                .getLocalHostAddress(), ehsPort));
        // Non-daemon threads keep the JVM alive, and the main loop never returns, so the process
        // ends only through System.exit or an external stop.
        mock.setDaemon(false);
        mock.setName("AgentMock-" + i);
        mock.start();
        cmAgents.add(mock);
      }
    } else {
      System.out.println("Mocking existing hosts from server");
      scmProxy = getScmProxy(cmdState.getServerHost(),
          cmdState.getServerHttpPort(),
          cmdState.getUsername(),
          cmdState.getPassword());
      descriptorAndFragmentHashes = scmProxy.getDescriptorAndFragmentHashes();

      SortedMap<String, ReadOnlyHostDescriptor> existingHosts = descriptorAndFragmentHashes.descriptorPlus.getHosts();
      cmAgents = Lists.newArrayListWithExpectedSize(existingHosts.size());

      System.out.println("Found " + existingHosts.size() + " hosts to mock");
      for (ReadOnlyHostDescriptor existingHost : existingHosts.values()) {
        // Uses the existing host's name and id, so these heartbeats match hosts the descriptor
        // already lists. hostNum stays 0 on this path.
        AgentMock mock = new AgentMock(cmdState.getServerHost(),
            cmdState.getServerPort(),
            cmdState.isTls(),
            existingHost.getName(),
            existingHost.getHostId(),
            cmdState.getCdhVersion(),
            cmdState.getCdhRelease(),
            cmdState.getHeartbeatInterval(),
            cmdState.getProfile(), cmdState.getDistro(), getUrl(cmdState
                .getLocalHostAddress(), ehsPort));
        mock.setDaemon(false);
        mock.setName(existingHost.getName());
        mock.start();

        cmAgents.add(mock);
      }
    }

    ehs.setAgentMocks(cmAgents);

    FakeAgentsRunner runner = null;
    if (cmdState.isHmon() || cmdState.isSmon()) {
      // Existing mode has already fetched the descriptor; otherwise it is fetched here, and only
      // when monitoring fakes are requested.
      if (scmProxy == null) {
        scmProxy = getScmProxy(cmdState.getServerHost(),
            cmdState.getServerHttpPort(),
            cmdState.getUsername(),
            cmdState.getPassword());
        descriptorAndFragmentHashes = scmProxy.getDescriptorAndFragmentHashes();
      }

      runner = updateHmonSmon(descriptorAndFragmentHashes.descriptorPlus,
          cmdState.isHmon(),
          cmdState.isSmon(),
          cmAgents);
    }

    // Never ends. Each pass sleeps for the heartbeat interval, given in seconds.
    while (true) {
      Thread.sleep(cmdState.getHeartbeatInterval() * 1000);

      // Show status again
      long now = System.nanoTime();
      // getAndSet(0) reads and resets each counter atomically, so every heartbeat from the agent
      // threads lands in exactly one report. The printed pair is full/optimized.
      int lastfullCount = fullHBCount.getAndSet(0);
      int lastOptimizedCount = optimizedHBCount.getAndSet(0);
      System.out.println(String.format(
          "[%s] Over last %f seconds did %d/%d heartbeats. ",
          (new Date()).toString(),
          (now - start) / Util.SECOND_IN_NANOSECONDS,
          lastfullCount,
          lastOptimizedCount));
      if (runner != null) {
        int lastMonCount = runner.getAndResetMessagesSent();
        System.out.println(String.format(
            "Over last %f seconds sent %d monitoring agent messages. ",
            (now - start) / Util.SECOND_IN_NANOSECONDS,
            lastMonCount));
      }
      start = now;

      // If we're updating hmon/smon, check whether the SCM descriptor
      // fragment hash has changed. If it has, re-build fake agent runner.
      if (cmdState.isHmon() || cmdState.isSmon()) {
        PollingScmProxy.DescriptorAndFragmentHashes newDescriptorAndHashes = scmProxy.getDescriptorAndFragmentHashes();

        String scmDescriptorFragmentHash = newDescriptorAndHashes.fragmentHashes.get(
            AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR);
        // Only the SCM_DESCRIPTOR fragment hash is compared. When it changes, the old runner is
        // shut down, a new one is built and started from the fresh descriptor, and the stored
        // hashes are replaced so the next pass compares against them.
        if (!scmDescriptorFragmentHash.equals(descriptorAndFragmentHashes.fragmentHashes.get(
            AbstractDescriptorFragment.FragmentName.SCM_DESCRIPTOR))) {
          runner.shutdown();
          System.out.println("Descriptor hash changed.  Re-building hmon/smon runners.");

          descriptorAndFragmentHashes = newDescriptorAndHashes;
          runner = updateHmonSmon(newDescriptorAndHashes.descriptorPlus,
              cmdState.isHmon(),
              cmdState.isSmon(),
              cmAgents);
        }
      }
    }
  }

  private static String getUrl(String ehsServerHost, int ehsPort) {
    return "http://" + ehsServerHost + ":" + ehsPort;
  }

  /**
   * Connects to the server's HTTP API with the given login, passing a one-minute duration to the
   * basic proxy and using a one-minute poll interval. It runs one poll synchronously so the
   * descriptor is available at once, exits the JVM if that poll produced nothing, and only then
   * starts background polling.
   */
  private static PollablePollingScmProxy getScmProxy(String serverHost,
      int serverHttpPort,
      String username,
      String password) throws Exception {
    PollablePollingScmProxy scmProxy = null;
    String scmServerUrl = "http://" + serverHost + ":" + serverHttpPort;
    BasicScmProxy basicScmProxy =
        new BasicScmProxy(scmServerUrl,
            username,
            password,
            Duration.standardMinutes(1),
            new AcceptAllCertificates());

    scmProxy = new PollablePollingScmProxy(basicScmProxy, Duration.standardMinutes(1));
    scmProxy.poll2();

    if (scmProxy.getDescriptorAndFragmentHashes() == null) {
      System.err.println("Failed to get descriptor from CM. Exiting.");
      System.exit(1);
    }

    scmProxy.startService();

    return scmProxy;
  }

  /*
   * Helper method that returns a fake agent runner with the HMON and SMON
   * fake agents for the given mock agents.
   */
  @VisibleForTesting
  static FakeAgentsRunner prepareHmonSmonUpdate(ReadOnlyScmDescriptorPlus descriptorPlus,
      boolean hmon,
      boolean smon,
      ArrayList<AgentMock> cmAgents)
      throws NoSuchAlgorithmException, KeyManagementException, IOException {
    // The cast requires the descriptor's base to be an ScmDescriptor; anything else throws
    // ClassCastException.
    ScmDescriptor descriptor = (ScmDescriptor) descriptorPlus.getBase();
    ImmutableList.Builder<FakeAgent> fakeAgents = ImmutableList.<FakeAgent>builder();
    if (hmon) {
      InetSocketAddress hmonAddr = ConfigUtilities.getHMONAddress(descriptorPlus);
      if (hmonAddr == null) {
        throw new IllegalArgumentException("Cannot find HMON address -" +
            " make sure the role exists");
      }
      // One HMON client is shared by every fake HMON agent.
      FirehoseClient client = new FirehoseClient(hmonAddr.getHostName(), hmonAddr.getPort());

      for (AgentMock cmAgent : cmAgents) {
        // Heartbeat to get file systems.
        HeartbeatRequest hr = cmAgent.createHeartbeatRequest();

        // The mount-point count comes from a freshly built heartbeat request, and it is two for
        // both profiles.
        FakeHMONAgent hmonAgent = new FakeHMONAgent(client,
            cmAgent.hostId,
            cmAgent.getHostName(),
            hr.getHostStats().getMountpointAvailableSpaceBytes().size(),
            1,
            Duration.standardSeconds(60));
        fakeAgents.add(hmonAgent);
      }
    }

    if (smon) {
      InetSocketAddress smonAddr = ConfigUtilities.getSMONAddress(descriptorPlus);
      if (smonAddr == null) {
        throw new IllegalArgumentException("Cannot find SMON address -" +
            " make sure the role exists");
      }

      FirehoseClient client =
        firehoseClientFactory.createFirehoseClient(smonAddr.getHostName(), smonAddr.getPort());

      // Every host in the descriptor gets an entry up front, so a host with no roles still gets an
      // empty list.
      Map<String, List<RoleInfo>> roleinfosByHostId =
          Maps.newHashMapWithExpectedSize(descriptor.getHosts().size());
      Map<String, String> hostnamesByHostId =
          Maps.newHashMapWithExpectedSize(descriptor.getHosts().size());
      for (ReadOnlyHostDescriptor h : descriptor.getHosts().values()) {
        // All hosts have at least an agent.
        List<RoleInfo> ris = Lists.newArrayList();
        roleinfosByHostId.put(h.getHostId(), ris);
        hostnamesByHostId.put(h.getHostId(), h.getName());
      }

      for (ReadOnlyServiceDescriptor service : descriptor.getServices().values()) {
        for (ReadOnlyRoleDescriptor role : service.getRoles().values()) {
          String hostId = role.getHostId();
          RoleInfo ri = new RoleInfo(role.getName(),
              role.getRoleType(),
              service.getName(),
              service.getServiceVersion(),
              service.getServiceType());
          roleinfosByHostId.get(hostId).add(ri);
        }
      }

      // Add roles to agents
      for (AgentMock cmAgent : cmAgents) {
        List<RoleInfo> roleInfos = Lists.newArrayList();
        // Mocks whose host id the descriptor does not contain get an empty role list.
        if (roleinfosByHostId.containsKey(cmAgent.hostId)) {
          roleInfos = roleinfosByHostId.get(cmAgent.hostId);
        }

        // Regions are named from hostNum, so numbered mocks get distinct names, while
        // existing-host mocks all share "0-0" to "0-99".
        FakeSMONAgent smonAgent = new FakeSMONAgent(client,
            cmAgent.hostId,
            cmAgent.getHostName(),
            roleInfos,
            makeRegions(cmAgent.hostNum, 100),
            Duration.standardSeconds(60));
        fakeAgents.add(smonAgent);
      }
    }

    return new FakeAgentsRunner(fakeAgents.build());
  }

  private static FakeAgentsRunner updateHmonSmon(ReadOnlyScmDescriptorPlus descriptor,
                                                 boolean hmon,
                                                 boolean smon,
                                                 ArrayList<AgentMock> cmAgents)
      throws NoSuchAlgorithmException, KeyManagementException, IOException {
    // Builds and starts the runner together, so callers receive a running one; main shuts it down
    // before building a replacement.
    FakeAgentsRunner runner = prepareHmonSmonUpdate(descriptor, hmon, smon, cmAgents);
    runner.start();
    return runner;
  }

  /**
   * For example, offset 7 and count 3 give "7-0", "7-1" and "7-2".
   */
  private static List<String> makeRegions(int offset, int count) {
    ArrayList<String> ret = Lists.newArrayListWithCapacity(count);
    for (int i = 0; i < count; i++) {
      ret.add(offset + "-" + i);
    }
    return ret;
  }

  private static String makeRelease(long cdhVersion) {
    // With 5 this gives "cdh 5.0.0", the default release option.
    return "cdh " + cdhVersion + ".0.0";
  }

  private static void exitWithHelp(Options options) {
    HelpFormatter hf = new HelpFormatter();
    hf.printHelp("AgentMock", options);

    // Exits with status 1 even when help was asked for on purpose.
    System.exit(1);
  }

  /**
   * Infinite iterator of sleep times in milliseconds. Each value is the current interval plus
   * jitter from -500 to +499 ms, clamped at zero, after which the current interval grows by 250 ms
   * up to the target. With a 10-second target and no reset, values fall between 9500 and 10499 ms;
   * after heartbeatNow they start near zero and take 40 steps to climb back to 10000.
   */
  private static class HeartbeatIntervalIterator implements Iterator<Long> {
    /**
     * Target interval in milliseconds.
     */
    private long hbInterval;
    /**
     * Interval used by the next call to next; ramps from a reset value up to hbInterval.
     */
    private long currentHbInterval;
    private final Random rand = new Random();

    public HeartbeatIntervalIterator(long hbInterval) {
      setHbInterval(hbInterval);
    }

    /**
     * Takes seconds and stores milliseconds. It also resets the current interval to the full
     * target, so a new interval takes effect on the next wait.
     */
    public void setHbInterval(long hbInterval) {
      this.hbInterval = hbInterval * 1000;
      this.currentHbInterval = this.hbInterval;
    }

    public void heartbeatNow() {
      currentHbInterval = 0;
    }

    @Override
    public boolean hasNext() {
      return true;
    }

    @Override
    public Long next() {
      // Stagger heartbeats - increase time between heartbeats by 250ms up to
      // the max hb interval, with up to 500ms of jitter either way, so the
      // requests don't all hit at once.
      final long hb = currentHbInterval;
      currentHbInterval = Math.min(currentHbInterval + 250L, hbInterval);

      // rand.nextInt(1000) gives 0 to 999, so the jitter spans -500 to +499 ms around hb.
      long hbSleep = hb - 500 + rand.nextInt(1000);
      return Math.max(hbSleep, 0);
    }

    /**
     * Nothing can be removed from this generated sequence, so remove does nothing.
     */
    @Override
    public void remove() {
    }
  }

  /**
   * Jetty handler on a random local port. A request for "/<host>/heartbeat" triggers an immediate
   * heartbeat from the matching mock by setting its runNow and notifying its thread. Any other
   * action, for a known or unknown host, still gets a 200 HTML reply that echoes the escaped host
   * and action.
   */
  private static class EagerHearbeatServer extends HandlerWrapper {
    /**
     * Keyed by host name. It is filled once by setAgentMocks after the agents start and read by
     * Jetty request threads; when two mocks share a name, only the later one is reachable.
     */
    private final Map<String, AgentMock> agentMockMap = Maps.newHashMap();
    private volatile org.eclipse.jetty.server.Server server;

    public EagerHearbeatServer() {
      super();
    }

    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
        HttpServletResponse response) throws IOException, ServletException {

      final String requestUri = request.getRequestURI();
      // "/host00001/heartbeat" splits into "", "host00001" and "heartbeat" because of the leading
      // slash, so parts 1 and 2 are the host and the action. "/host00001/" splits into only two
      // parts and gets a 400 response.
      final String[] splits = requestUri.split("/");

      if (splits.length < 3) {
        System.out.println("Invalid URI requested: " + requestUri);
        response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        return;
      }

      final String requestedHost = splits[1];
      final String requestedAction = splits[2];
      if (requestedAction.equals("heartbeat")) {
        AgentMock agentMock = agentMockMap.get(requestedHost);
        if (agentMock == null) {
          System.out.println("No AgentMock found for requested host: " + requestedHost);
          response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
          return;
        }

        System.out.println(String.format("[%s] Handling request for eager " +
            "heartbeat for host %s", (new Date()).toString(), requestedHost));
        // The mock's monitor must be held both to call notifyAll and so the flag is set between
        // heartbeats rather than during one. If the mock is mid-heartbeat, this blocks until it
        // finishes.
        synchronized(agentMock) {
          agentMock.runNow = true;
          agentMock.notifyAll();
        }
      }

      // Host and action are both HTML-escaped before being written back.
      response.setContentType("text/html;charset=utf-8");
      response.setStatus(HttpServletResponse.SC_OK);
      response.getWriter().println(String.format(
          "<h1>Mock agent got %s request for host %s</h1>",
          HtmlEscapers.htmlEscaper().escape(requestedAction),
          HtmlEscapers.htmlEscaper().escape(requestedHost)));
    }

    public void setAgentMocks(ArrayList<AgentMock> agentMocks) {
      for (AgentMock agentMock : agentMocks) {
        agentMockMap.put(agentMock.getHostName(), agentMock);
      }
    }

    /**
     * Port 0 lets the operating system pick a free port. The actual port is read back from the
     * first connector after start, and that is the only connector added.
     */
    public int begin(int threadPoolSize) throws Exception {
      QueuedThreadPool tp = new QueuedThreadPool(threadPoolSize);
      server = new Server(tp);
      server.setHandler(this);

      ServerConnector connector = new ServerConnector(server);
      connector.setPort(0); // Random Available Port
      server.addConnector(connector);

      server.start();
      if (server.getConnectors().length == 0) {
        throw new IllegalStateException("Unable to open port for eager heartbeats");
      }
      return ((NetworkConnector) server.getConnectors()[0]).getLocalPort();
    }
  }

  /**
   * Shared by all agent threads. Each heartbeat increments exactly one of the two counters, and
   * main resets both every interval.
   */
  static final AtomicInteger fullHBCount = new AtomicInteger(0);

  static final AtomicInteger optimizedHBCount = new AtomicInteger(0);

  /**
   * 1024 'A' characters, used as the stdout and stderr tails for every process and client config.
   */
  private static final String LONG_DUMMY_LOG_TEXT;
  static {
    char[] txt = new char[1024];
    Arrays.fill(txt, 'A');
    LONG_DUMMY_LOG_TEXT = new String(txt);
  }
}
