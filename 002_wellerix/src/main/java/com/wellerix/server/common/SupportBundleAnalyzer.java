/*
 * Loads a cluster description either from a support bundle zip or from a deployment JSON and hosts
 * JSON pair, builds one DbHost per distinct hostname, and derives the chosen cluster's service
 * types, release and whether Navigator roles exist. Both constructors fill a hostname-keyed map
 * through createOrGetHost and then call init, which needs deployment already set because it reads
 * the clusters and management service from it. The zip path masks a host suffix and listed strings
 * in the deployment text before parsing it. The file pair path also fills the per-host space and
 * filesystem maps that setHeartbeat reads later. writeToFile writes the deployment and hosts files
 * in the shape the file pair constructor reads back, printClusterImage writes a dot graph of roles
 * per host, and main picks between these from command-line options.
 */
package com.wellerix.server.common;

import com.wellerix.api.ApiObjectMapper;
import com.wellerix.api.model.ApiCluster;
import com.wellerix.api.model.ApiDeployment;
import com.wellerix.api.model.ApiHost;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiService;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.protocol.CDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.cmf.protocol.FilesystemInfo;
import com.wellerix.cmf.protocol.HostStats;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.Release;
import com.wellerix.server.cmf.cluster.TestClusterSetupUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import joptsimple.OptionParser;
import joptsimple.OptionSet;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * SupportBundleAnalyzer reads a support bundle zip file, or a deployment file and a hosts file,
 * and extracts the hosts, service types, CDH version and Navigator presence of a cluster.
 */
public class SupportBundleAnalyzer {

  /**
   * JSON keys shared by writeToFile and the file pair constructor, so the hosts file written by
   * one can be read by the other.
   */
  private static final String HOST_ID = "hostId";
  private static final String NAME = "name";
  private static final String IP_ADDRESS = "ipAddress";
  private static final String RACK_ID = "rackId";
  private static final String PHYSICAL_MEMORY_TOTAL = "physical_memory_total";
  private static final String NUM_CORES = "num_cores";
  private static final String HOSTS = "hosts";
  private static final String MOUNTPOINT_AVAILABLE_SPACE_BYTES = "mountpoint_available_space_bytes";
  private static final String FILESYSTEM_INFO = "filesystem_info";
  /**
   * Appended to an output or input prefix, e.g. prefix "dir/bundle" gives
   * "dir/bundle-deployment.json".
   */
  private static final String DEPLOYMENT_FILE_PREFIX = "-deployment.json";
  private static final String HOSTS_FILE_PREFIX = "-hosts.json";

  /**
   * Replaces the host suffix both in the deployment text and in DbHost ids and names, so names
   * from both sources still match after masking.
   */
  @VisibleForTesting
  static final String HOST_MASK = "mycompany.com";
  /**
   * Used only on the zip path, for each string passed in to be masked.
   */
  private static final String VALUE_MASK = "XXXX";

  @VisibleForTesting
  ApiDeployment deployment = null;
  /**
   * A view of the hostname-keyed map values, one DbHost per distinct masked hostname.
   */
  private Collection<DbHost> hosts;
  private List<String> serviceTypes;
  private Release cdhVersion;
  private boolean isNavigatorPresent = false;
  /**
   * An empty or blank value turns masking off in createOrGetHost; only the zip constructor sets
   * it, so the file pair path never masks.
   */
  private String hostSuffixToMask = "";

  /**
   * Source of DbHost ids; it grows on every createOrGetHost call, including calls that return an
   * existing host, so that host takes the id of its latest call (stats then status for one host
   * gives 0, then 1).
   */
  private long numHosts = 0;
  private ApiCluster requiredCluster = null;
  /**
   * Filled only by the file pair constructor and keyed by the hostId from the hosts file;
   * setHeartbeat reads both maps.
   */
  private Map<String, Map<String, Long>> hostAvailableSpace = Maps.newHashMap();  // host-id -> (mount point -> avail space)
  private Map<String, List<FilesystemInfo>> hostFilesystemInfos = Maps.newHashMap();  // host-id -> fsinfos

  /**
   * Create analyzer and run analysis.
   * @param zipFilePath Support bundle zip file.
   * @param clustername Cluster name to analyze.
   * @param hostSuffixToMask If non-empty, then masks this suffix with mycompany.com;
   *                         for example "mydomain.com" would be converted to "mycompany.com".
   */
  private SupportBundleAnalyzer(String zipFilePath, String clustername, String hostSuffixToMask,
      List<String> stringsToBeMasked) throws Exception {
    Map<String, DbHost> dbHostMap = Maps.newHashMap();     // Map from hostname -> DbHost

    ZipEntry entry = null;
    // The path is resolved as a classpath resource, or else as a filesystem path.
    InputStream fixture = openInput(zipFilePath);
    // Entries are read in order; each getZippedFileAsString call drains only the current entry.
    ZipInputStream zis = new ZipInputStream(fixture);
    this.hostSuffixToMask = hostSuffixToMask;

    try {
      ObjectMapper mapper = new ObjectMapper();

      while ((entry = zis.getNextEntry()) != null) {
        if (StringUtils.equals(entry.getName(), "cm_deployment.json")) {
          String data = getZippedFileAsString(zis);
          // The host suffix is masked first and the listed strings second; replaceAll treats each
          // one as a regex, so a "." in a pattern matches any character.
          String maskedData = maskFile(data, ImmutableList.of(hostSuffixToMask), HOST_MASK);
          maskedData = maskFile(maskedData, stringsToBeMasked, VALUE_MASK);
          // If the zip has no cm_deployment.json entry, deployment stays null and the host loop
          // below fails with a NullPointerException.
          deployment = new ApiObjectMapper().readValue(maskedData, ApiDeployment.class);

        } else if (StringUtils.endsWith(entry.getName(), "/host-statistics.json")) {
          String data = getZippedFileAsString(zis);
          Map<String, Object> userData = mapper.readValue(data, Map.class);
          DbHost host = createOrGetHost(entry.getName(), (String)userData.get(RACK_ID), dbHostMap);
          // Going through toString accepts the value whether Jackson parsed it as an Integer or a
          // Long.
          host.setTotalPhysMemBytes(new Long(userData.get(PHYSICAL_MEMORY_TOTAL).toString()));

        } else if (StringUtils.endsWith(entry.getName(), "/host-status.json")) {
          String data = getZippedFileAsString(zis);
          Map<String, Object> userData = mapper.readValue(data, Map.class);
          DbHost host = createOrGetHost(entry.getName(), (String)userData.get(RACK_ID), dbHostMap);
          // The cast needs num_cores to have been parsed as an Integer, so it must fit in an int.
          host.setNumCores(Long.valueOf((Integer) userData.get(NUM_CORES)));
        }
      }
    } finally {
      // Both streams are closed even when parsing an entry throws.
      zis.close();
      zis = null;
      fixture.close();
      fixture = null;
    }

    // Swaps each hostname-based id for the deployment's hostId. This matches because both sides
    // were masked with the same suffix; deployment hosts not in the bundle are skipped, and bundle
    // hosts not in the deployment keep their hostname as id.
    for (ApiHost host : deployment.getHosts()) {
      String hostname = host.getHostname();
      String hostId = host.getHostId();
      if(dbHostMap.containsKey(hostname)) {
        dbHostMap.get(hostname).setHostId(hostId);
      }
    }

    hosts = dbHostMap.values();
    init(clustername);
  }

  /**
   * Blank patterns are skipped, and the rest are applied in list order as regexes, e.g.
   * "a.mydomain.com" with pattern "mydomain.com" and HOST_MASK gives "a.mycompany.com".
   */
  private static String maskFile(String data,
      List<String> stringsToBeReplaced, String replacement) {
    String maskData = data;
    for (String pattern : stringsToBeReplaced) {
      if(pattern.trim().length() == 0) {
        continue;
      }
      maskData = maskData.replaceAll(pattern, replacement);
    }
    return maskData;
  }

  private InputStream openInput(String path) throws IOException {
    // A classpath resource with that path wins; otherwise the path is opened as a file and a
    // missing file throws.
    InputStream in = getClass().getResourceAsStream(path);
    return in != null ? in : new FileInputStream(path);
  }


  /**
   * Writes only the basic host fields, not mount point space or filesystem info; existing files
   * with the same names are overwritten.
   */
  public void writeToFile(String outFilePrefix) throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    ObjectNode rootNode = mapper.createObjectNode();
    ArrayNode allHostsNode = mapper.createArrayNode();
    for (DbHost host : hosts) {
      ObjectNode hostNode = mapper.createObjectNode();
      hostNode.put(HOST_ID, host.getHostId());
      hostNode.put(NAME, host.getName());
      hostNode.put(IP_ADDRESS, host.getIpAddress());
      hostNode.put(RACK_ID, host.getRackId());
      hostNode.put(PHYSICAL_MEMORY_TOTAL, host.getTotalPhysMemBytes());
      hostNode.put(NUM_CORES, host.getNumCores());
      allHostsNode.add(hostNode);
    }
    rootNode.put(HOSTS, allHostsNode);
    new ApiObjectMapper().writeValue(new File(outFilePrefix + DEPLOYMENT_FILE_PREFIX), deployment);
    new ApiObjectMapper().writeValue(new File(outFilePrefix + HOSTS_FILE_PREFIX), rootNode);
  }

  /**
   * Create analyzer from a deployment file and a hosts file.
   * @param deploymentFilePath Path of the deployment file.
   * @param hostsFilePath Path of the hosts file.
   * @param clustername Cluster name to analyze.
   */
  private SupportBundleAnalyzer(String deploymentFilePath, String hostsFilePath,
      String clustername) throws Exception {
    // Keyed by hostname; since no suffix is masked on this path, names are used exactly as given.
    Map<String, DbHost> dbHostMap = Maps.newHashMap();
    InputStream deploymentInputStream = null, hostsInputStream = null;
    try {
      deploymentInputStream = openInput(deploymentFilePath);
      deployment = new ApiObjectMapper().readValue(deploymentInputStream, ApiDeployment.class);

      hostsInputStream = openInput(hostsFilePath);
      Map<String,Object> hostsMap = new ApiObjectMapper().readValue(hostsInputStream, Map.class);
      // The "hosts" key must hold a list; if it is missing, the loop throws a
      // NullPointerException.
      List<Map<String, Object>> allHosts = (List<Map<String, Object>>) hostsMap.get(HOSTS);
      for(Map<String, Object> hostMap: allHosts) {
        String hostId = (String) hostMap.get(HOST_ID);
        String ipAddr = (String)hostMap.get(IP_ADDRESS);
        String hostname = (String)hostMap.get(NAME);
        String rackId = (String) hostMap.get(RACK_ID);

        // The hostId from the file is used as is, so the per-host maps below and setHeartbeat's
        // lookups share that key.
        DbHost host = createOrGetHost(hostId, ipAddr, hostname, rackId, dbHostMap);

        // Values pass through toString, so JSON numbers and numeric strings are both accepted;
        // num_cores must still fit in an int.
        host.setTotalPhysMemBytes(new Long(hostMap.get(PHYSICAL_MEMORY_TOTAL).toString()));
        host.setNumCores(Long.valueOf(new Integer(hostMap.get(NUM_CORES).toString())));

        // Optional for each host: a missing key is read as empty. Values are decimal
        // strings, e.g. "1073741824" -> 1073741824L.
        Map<String, String> givenAvailableSpaces = (Map<String, String>) hostMap.get(MOUNTPOINT_AVAILABLE_SPACE_BYTES);
        if (givenAvailableSpaces == null) { givenAvailableSpaces = Maps.newHashMap(); }
        Map<String, Long> availableSpace =  Maps.newHashMap();
        for(String key: givenAvailableSpaces.keySet()) {
          availableSpace.put(key, Long.valueOf(givenAvailableSpaces.get(key)));
        }
        hostAvailableSpace.put(hostId, availableSpace);

        List<Map<String, String>> givenFsis = (List<Map<String, String>>) hostMap.get(FILESYSTEM_INFO);
        if (givenFsis == null) { givenFsis = Lists.newArrayList(); }
        List<FilesystemInfo> filesystemInfos = Lists.newArrayList();
        for(Map<String, String> stringStringMap: givenFsis) {
          FilesystemInfo fsi = new FilesystemInfo();
          fsi.setName(stringStringMap.get(NAME));
          fsi.setMountPoint(stringStringMap.get("mount_point"));
          // Each filesystem entry needs total_space_bytes, or Long.valueOf throws; nodev is always
          // set to false.
          fsi.setTotalSpaceBytes(Long.valueOf(stringStringMap.get("total_space_bytes")));
          fsi.setNodev(false);
          filesystemInfos.add(fsi);
        }
        hostFilesystemInfos.put(hostId, filesystemInfos);
      }
    } finally {
      // Each stream is closed only if it was opened, so a failure opening the deployment file
      // doesn't touch the hosts stream.
      if(deploymentInputStream != null) {
        deploymentInputStream.close();
      }
      if(hostsInputStream != null) {
        hostsInputStream.close();
      }
    }

    hosts = dbHostMap.values();
    init(clustername);
  }

  /**
   * Set a heartbeat on the host with HostStats and HostStatus built from available host data.
   */
  public void setHeartbeat(DbHost host) {
    // Looks up the space and filesystem maps by the string hostId; for a zip-built analyzer those
    // maps are empty, so both values set are null.
    String hostId = host.getHostId();
    DbHostHeartbeat hb = new DbHostHeartbeat();
    // The heartbeat gets the numeric DbHost id from createOrGetHost, not the string hostId.
    hb.setHostId(host.getId());

    host.setHeartbeat(hb);
    host.getHeartbeat().setHostStats(new HostStats());
    host.getHeartbeat().setHostStatus(new HostStatus());

    host.getHeartbeat().getHostStats().setMountpointAvailableSpaceBytes(hostAvailableSpace.get(hostId));
    host.getHeartbeat().getHostStatus().setFilesystemInfo(hostFilesystemInfos.get(hostId));
    HostStatus hostStatus = host.getHeartbeat().getHostStatus();
    // Adds a single active ComponentInfo marked CDH5, whatever cdhVersion was parsed.
    hostStatus.setComponentInfo(Lists.<ComponentInfo>newArrayList());
    List<ComponentInfo> testInfoList = hostStatus.getComponentInfo();
    ComponentInfo testInfo1 = new ComponentInfo();
    testInfo1.setActive(true);
    testInfoList.add(testInfo1);

    // Setting the version after the add still takes effect, because the list holds this same
    // object.
    testInfo1.setCdhVersion(CDHVersion.CDH5);
  }

  /**
   * Create analyzer from a support bundle zip file.
   * @param zipFilePath Support bundle zip file.
   * @param clustername Cluster name to analyze.
   * @param hostSuffixToMask If non-empty, then masks this suffix with mycompany.com.
   *                         For example pass mydomain.com to convert to mycompany.com.
   */
  public static SupportBundleAnalyzer createAnalyzerUsingSupportBundleZipFile(String zipFilePath,
        String clustername, String hostSuffixToMask, List<String> stringsToBeMasked) throws Exception {
    // hostSuffixToMask and stringsToBeMasked only reach this path; blank entries leave the text
    // unchanged.
    return new SupportBundleAnalyzer(zipFilePath, clustername, hostSuffixToMask, stringsToBeMasked);
  }

  /**
   * Create analyzer from the given file prefix. Needs following two files
   *    - deployment file <prefix_name>-deployment.json
   *    - host stats file <prefix_name>-hosts.json
   * @param filePrefix Prefix of the deployment file path name.
   * @param clustername Cluster name to analyze.
   */
  public static SupportBundleAnalyzer createAnalyzerUsingDeploymentAndHostFilesPrefix(String filePrefix,
        String clustername) throws Exception {
    // e.g. prefix "dir/bundle" reads "dir/bundle-deployment.json" and "dir/bundle-hosts.json",
    // each resolved through openInput.
    return new SupportBundleAnalyzer(filePrefix + DEPLOYMENT_FILE_PREFIX, filePrefix + HOSTS_FILE_PREFIX, clustername);
  }

  public static SupportBundleAnalyzer createAnalyzerUsingDeploymentAndHostFile(String deploymentFilePath,
      String hostsFilePath, String clustername) throws Exception {
    return new SupportBundleAnalyzer(deploymentFilePath, hostsFilePath, clustername);
  }

  /**
   * Picks the first cluster whose name equals clustername exactly; if none matches, checkNotNull
   * throws a NullPointerException naming the cluster.
   */
  private void init(String clustername) {
    // Extract cluster
    for (ApiCluster apiCluster : deployment.getClusters()) {
      if (apiCluster.getName().equals(clustername)) {
        requiredCluster = apiCluster;
        break;
      }
    }
    Preconditions.checkNotNull(requiredCluster, "No cluster named %s in the deployment", clustername);

    // get service types
    serviceTypes = getExtractedServiceTypes(requiredCluster.getServices());

    // Parse cdh version
    String versionString = requiredCluster.getFullVersion();
    if (versionString == null) {
      // With no full version, the version constant's name minus its first three characters plus
      // ".0.0" is used, e.g. a constant named CDH5 gives "5.0.0".
      versionString = requiredCluster.getVersion().name().substring(3) + ".0.0";
    }
    cdhVersion = Release.parse("CDH", versionString);

    // Check if navigator present
    ApiService service = deployment.getManagementService();
    // The management service may be absent, in which case Navigator stays false; otherwise any
    // role of either Navigator type sets it.
    if(service != null) {
      for (ApiRole role : service.getRoles()) {
        if (MgmtServiceHandler.RoleNames.NAVIGATOR.name().equals(role.getType()) ||
            MgmtServiceHandler.RoleNames.NAVIGATORMETASERVER.name().equals(role.getType())) {
          isNavigatorPresent = true;
        }
      }
    }
  }

  public Collection<DbHost> getHosts() {
    return hosts;
  }

  public List<String> getServiceTypes() {
    return serviceTypes;
  }

  public Release getCdhVersion() {
    return cdhVersion;
  }

  public boolean isNavigatorPresent() {
    return isNavigatorPresent;
  }

  public ApiDeployment getDeployment() {
    return deployment;
  }

  private DbHost createOrGetHost(String path, String rackId, Map<String, DbHost> dbHostMap) {
    String[] components = path.split("/");
    String hostNameIp = components[components.length - 2];
    String ipAddr = hostNameIp.substring(hostNameIp.lastIndexOf('-')+1);
    String hostname = hostNameIp.substring(0, hostNameIp.lastIndexOf('-'));

    // A new host is known by its name until the deployment's host id replaces it.
    DbHost host = createOrGetHost(hostname, ipAddr, hostname, rackId, dbHostMap);
    return host;
  }

  /**
   * Masks by regex and then looks up by the masked hostname, so repeated entries for a host merge
   * into one DbHost; for an existing host the ipAddr and rackId arguments are ignored.
   */
  private DbHost createOrGetHost(String hostId, String ipAddr, String hostname, String rackId, Map<String, DbHost> dbHostMap) {
    DbHost host = null;
    if(hostSuffixToMask.trim().length() > 0) {
      // Use constant mycompany.com for host suffix
      hostId = hostId.replaceAll(hostSuffixToMask, HOST_MASK);
      hostname = hostname.replaceAll(hostSuffixToMask, HOST_MASK);
    }
    if(dbHostMap.containsKey(hostname)) {
      host = dbHostMap.get(hostname);
    } else {
      host = TestClusterSetupUtils.createHost(hostId, hostname, ipAddr, rackId);
      dbHostMap.put(hostname, host);
    }
    host.setId(numHosts);
    numHosts += 1;
    return host;
  }

  /**
   * Keeps the deployment's service order and any duplicate types, so the list size is the service
   * count.
   */
  private List<String> getExtractedServiceTypes(List<ApiService> services) {
    return Lists.newArrayList(Collections2.transform(services, new Function<ApiService, String>() {
      @Override
      public String apply(final ApiService input) {
        return input.getType();
      }
    }));
  }

  // Helper method for getting file as string
  private static String getZippedFileAsString(final ZipInputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      IOUtils.copy(in, out);
      return out.toString("UTF-8");
    } finally {
      out.close();
    }
  }

  /**
   * Print cluster image in dot format to the given file.
   * @param filename Output filename.
   * @throws IOException
   */
  public void printClusterImage(String filename) throws IOException {
    // DbHosts are keyed by their string hostId, which for the zip path is the deployment id set in
    // the constructor.
    Map<String, DbHost> hostIdHostMap = Maps.newHashMap();
    Map<String, List<ApiRole>> hostRoleMap = Maps.newHashMap();
    List<ApiService> services = requiredCluster.getServices();

    for(DbHost host: hosts) {
      hostIdHostMap.put(host.getHostId(), host);
    }

    // Groups every role of the chosen cluster by the host id in its hostRef.
    for(ApiService service: services) {
      for(ApiRole apiRole: service.getRoles()) {
        String hostId = apiRole.getHostRef().getHostId();
        if(hostRoleMap.containsKey(hostId)) {
          hostRoleMap.get(hostId).add(apiRole);
        } else {
          List<ApiRole> roles = Lists.newLinkedList();
          roles.add(apiRole);
          hostRoleMap.put(hostId, roles);
        }
      }
    }

    int suffixIdx = 0;
    String fileContent = "graph {\n";
    // HashMap key order decides the numbering, so the Host labels can differ between runs over the
    // same data.
    for(String hostId: hostRoleMap.keySet()) {
      List<ApiRole> apiRoles = hostRoleMap.get(hostId);
      fileContent += "  subgraph cluster_" + suffixIdx + " {\n";
      // Every role's host must be among the DbHosts, or this throws a NullPointerException; RAM is
      // in whole GiB, truncated, e.g. 135315628032 bytes gives 126.
      long ram = hostIdHostMap.get(hostId).getTotalPhysMemBytes()/(1L << 30);
      fileContent += "    label=\"Host" + suffixIdx  + " RAM=" + ram + "GB\";\n";
      String roles = "";
      for(ApiRole apiRole: apiRoles) {
        // e.g. "hdfs-DATANODE-abc" on host 0 gives "hdfs-DATANODE0; ", while a name without '-'
        // gives "name- ".
        String[] names = apiRole.getName().split("-");
        roles += names[0] + "-";
        if(names.length > 1) {
          roles += names[1] + suffixIdx + ";";
        }
        roles += " ";
      }
      fileContent += "    " + roles + "\n";
      fileContent += "  }\n";
      suffixIdx += 1;
    }
    fileContent += "}";

    // Overwrites the file; closing the BufferedWriter also closes the FileWriter.
    FileWriter fw = new FileWriter(filename);
    BufferedWriter bw = null;
    try {
      bw = new BufferedWriter(fw);
      bw.write(fileContent);
    } finally {
      if(bw != null) {
        bw.close();
      }
    }
  }

  /**
   * Exits the JVM with the given code, so callers in main never go on past a usage error.
   */
  private static void printUsage(int retValue) {
    System.err.println("Usage SupportBundleAnalyzer:");
    System.err.println("SupportBundleAnalyzer extractDeployment <output_prefix> <cluster_name> " +
                      "{-z <support_bundle_zip_file> | -c <cm_deployment_file> -s <host_status_file>} " +
                      "[-f <host_suffix_to_mask>] [-m <csv_containing_strings_to_mask>] [-d]\n" +
                      "-f option will mask <host_suffix_to_mask> with mycompany.com.\n" +
                      "-m option will mask all strings in <csv_containing_strings_to_mask> with XXXX.\n" +
                      "-d option will print cluster topology in dot file format.\n" +
                      "-h print usage.\n");
    System.exit(retValue);
  }

  /**
   * -d and -h are flags; every other option needs one string value.
   */
  private static OptionParser getOptionParser() {
    OptionParser parser = new OptionParser();
    parser.accepts("d");
    parser.accepts("h");
    parser.accepts("f").withRequiredArg().ofType(String.class);
    parser.accepts("m").withRequiredArg().ofType(String.class);
    parser.accepts("z").withRequiredArg().ofType(String.class);
    parser.accepts("c").withRequiredArg().ofType(String.class);
    parser.accepts("s").withRequiredArg().ofType(String.class);
    return parser;
  }

  public static void main(String[] args) throws Exception {
    OptionParser parser = getOptionParser();
    OptionSet options = parser.parse(args);

    // Needs three positional arguments: the command, the output prefix and the cluster name.
    if(options.nonOptionArguments().size() < 3) {
      printUsage(1);
    }
    if(options.has("h")) {
      printUsage(0);
    }

    String command = (String) options.nonOptionArguments().get(0);
    if(!command.equals("extractDeployment")) {
      printUsage(1);
    }

    String outfilesPathPrefix = (String) options.nonOptionArguments().get(1);
    String clustername = (String) options.nonOptionArguments().get(2);
    String zipFilePath = null;
    String cmDeploymentFilePath = null;
    String hostStatusFilePath = null;
    // -z can't be combined with -c or -s; with no -z, both -c and -s are expected.
    if(options.has("z") && (options.has("c") || options.has("s"))) {
      printUsage(1);
    }
    if(options.has("z")) {
      zipFilePath = (String) options.valueOf("z");
    } else {
      cmDeploymentFilePath = (String) options.valueOf("c");
      hostStatusFilePath = (String) options.valueOf("s");
    }
    // The -f and -m values are only passed on the zip path; the file pair path ignores them.
    String hostSuffixToMask = (options.has("f")) ? (String) options.valueOf("f") : "";
    List<String> stringsToBeMasked = ImmutableList.of();
    if(options.has("m")) {
      String csvString = (String) options.valueOf("m");
      // Splits on commas without trimming, e.g. "a,b" gives "a" and "b", and " b" would keep its
      // space.
      stringsToBeMasked = Arrays.asList(csvString.split(","));
    }

    SupportBundleAnalyzer analyzer;
    if(zipFilePath != null) {
      analyzer = SupportBundleAnalyzer.createAnalyzerUsingSupportBundleZipFile(zipFilePath, clustername, hostSuffixToMask, stringsToBeMasked);
    } else {
      analyzer = SupportBundleAnalyzer.createAnalyzerUsingDeploymentAndHostFile(cmDeploymentFilePath, hostStatusFilePath, clustername);
    }

    // With -d, only the dot file is written, not the deployment and hosts files.
    if(options.has("d")) {
      analyzer.printClusterImage(outfilesPathPrefix+"_cluster_image.dot");
    } else {
      analyzer.writeToFile(outfilesPathPrefix);
    }
  }
}
