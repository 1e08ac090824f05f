/*
 * Reviews the versions reported in host heartbeats across a set of hosts and appends findings to
 * the merged inspector output. gather makes one pass over the hosts and builds three groupings:
 * hosts by CDH version, hosts by cluster and exact component set, and hosts by individual
 * component. It then adds messages in a fixed order: CDH versions, component-set coherence, Java
 * (through inspectJava and inspectSingleJava), management daemons, then agents. Last, it copies
 * the groupings into the output's host-name lists. The only state shared between the helpers is
 * the InspectorMerge they all append to.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.inspector.InspectorMerge.CDHVersionWithHosts;
import com.wellerix.cmf.inspector.InspectorMerge.ComponentsWithHosts;
import com.wellerix.cmf.inspector.InspectorMerge.InspectorComponentInfo;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.Enums.HostCDHVersion;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.enterprise.I18nKey;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Generates information on the CDH versions found in the cluster, the java
 * versions found, and whether the server and agents are running the same
 * version (as reported by the agents).
 */
public class VersionInspection implements Inspection {

  /**
   * Message keys for this inspection. Each pairs a resource key with the number of arguments its
   * message takes, which matches the values passed to AnnotatedMessageWithArgs.of below; for
   * example, two for N_HOSTS_CONCERNING_CDH_VERSION (host count and version name).
   */
  public enum I18nKeys implements I18nKey {
    N_HOSTS_CONCERNING_CDH_VERSION("message.inspector.version.nHostsConcerningCdhVersion", 2),
    HOST_COUNTS_FOR_CDH5_AND_CDH6("message.inspector.version.hostCountsForCdh5AndCdh6", 2),
    MORE_THAN_ONE_VERSION_COMPONENT_SET("message.inspector.version.moreThanOneVersionComponentSet", 0),
    ONE_COMPONENT_SET("message.inspector.version.oneComponentSet", 0),
    COULD_NOT_DETERMINE_COMPONENTS("message.inspector.version.couldNotDetermineComponents", 0),
    AGENT_VERSIONS_MATCH_SERVER("message.inspector.version.agentVersionsMatchServer", 0),
    AGENT_VERSIONS_MISMATCH_SERVER("message.inspector.version.agentVersionsMismatchServer", 0),
    DAEMONS_VERSIONS_MATCH_SERVER("message.inspector.version.daemonsVersionsMatchServer", 0),
    DAEMONS_VERSIONS_MISMATCH_SERVER("message.inspector.version.daemonsVersionsMismatchServer", 0),
    JAVA_VERSIONS_INCONSISTENT("message.inspector.version.javaVersionsInconsistent", 0),
    JAVA_VERSIONS_CONSISTENT("message.inspector.version.javaVersionsConsistent", 0),
    UNSUPPORTED_JAVA_VERSION("message.inspector.version.unsupportedJavaVersion", 0),
    JAVA_NOT_INSTALLED("message.inspector.version.javaNotInstalled", 0),
    /**
     * Three arguments: the number of affected hosts, the java component name and the CDH version,
     * as supplied at the end of inspectJava.
     */
    JAVA_NOT_SUPPORTED_FOR_CDH("message.inspector.version.javaNotSupportedForCdh", 3);

    private String key;
    private int argc;

    I18nKeys(String key, int argc) {
      this.key = key;
      this.argc = argc;
    }

    @Override
    public String getKey() {
      return this.key;
    }

    public int getNumArgs() {
      return argc;
    }

  }

  /**
   * The per-host run adds nothing; in this class all results come from gather over the whole host
   * collection.
   */
  @Override
  public void run(InspectorInput input, InspectorOutput output) {

  }

  /**
   * Each of these versions that has at least one host produces its own concerning message. The
   * presence of any of them suppresses the GOOD CDH5/CDH6 count message.
   */
  private static final List<HostCDHVersion> BAD_HOST_CDH_VERSIONS = Lists.newArrayList(
          HostCDHVersion.MIXED,
          HostCDHVersion.NONE,
          HostCDHVersion.SUSPECT,
          HostCDHVersion.UNKNOWN);

  @Override
  public void gather(Collection<DbHost> hosts, Collection<InspectorOutput> ignored,
          InspectorMerge output) {
    // LinkedHashMultimap keeps insertion order and ignores repeated key-value pairs, so host lists
    // come out in input order without duplicates.
    Multimap<HostCDHVersion, DbHost> hostsByCdhVersion = LinkedHashMultimap.create();
    // The outer key may be null for hosts without a cluster. The inner multimap groups hosts by
    // their exact set of active components, so a cluster with more than one inner key has hosts
    // running different component sets.
    Map<DbCluster, Multimap<ImmutableSet<ComponentInfo>, DbHost>> byCluster = Maps.newHashMap();
    Multimap<ComponentInfo, DbHost> hostsByComponentInfo = LinkedHashMultimap.create();
    for (DbHost host : hosts) {
      DbHostHeartbeat heartbeat = host.getHeartbeat();
      // Hosts with no heartbeat or no host status are skipped entirely, so they count toward no
      // CDH version and no component grouping.
      if (heartbeat != null && heartbeat.getHostStatus() != null) {
        hostsByCdhVersion.put(heartbeat.getHostCDHVersion(), host);
        List<ComponentInfo> componentInfoList = heartbeat.getActiveComponentInfo();
        // With a null component list, the host is still counted by CDH version but appears in
        // neither component grouping.
        if (componentInfoList != null) {
          DbCluster cluster = host.getCluster();
          Multimap<ImmutableSet<ComponentInfo>, DbHost> componentsMultimap
                  = byCluster.get(cluster);
          if (componentsMultimap == null) {
            componentsMultimap = LinkedHashMultimap.create();
            byCluster.put(cluster, componentsMultimap);
          }
          // The ImmutableSet copy makes the key ignore order and collapse repeats, so hosts
          // reporting the same components in a different order share one group.
          componentsMultimap.put(ImmutableSet.copyOf(componentInfoList), host);

          for (ComponentInfo ci : componentInfoList) {
            hostsByComponentInfo.put(ci, host);
          }
        }
      }
    }

    boolean badVersions = false;
    // Example: with two MIXED hosts and one NONE host, this adds CONCERNING ("2", "MIXED") and
    // ("1", "NONE"), and the GOOD count message below is skipped.
    for (HostCDHVersion v : BAD_HOST_CDH_VERSIONS) {
      Collection<DbHost> h = hostsByCdhVersion.get(v);
      if (!h.isEmpty()) {
        output.versionMessages.add(AnnotatedMessageWithArgs.of(
                AnnotatedMessageWithArgs.Annotation.CONCERNING,
                I18nKeys.N_HOSTS_CONCERNING_CDH_VERSION,
                Integer.toString(h.size()), v.toString()));
        badVersions = true;
      }
    }
    if (!badVersions) {
      // Multimap.get returns an empty collection for an absent key, so a missing version counts as
      // zero rather than failing.
      int cdh5 = hostsByCdhVersion.get(HostCDHVersion.CDH5).size();
      int cdh6 = hostsByCdhVersion.get(HostCDHVersion.CDH6).size();
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.GOOD,
              I18nKeys.HOST_COUNTS_FOR_CDH5_AND_CDH6,
              Integer.toString(cdh5), Integer.toString(cdh6)));
    }

    boolean existIncoherentCluster = false;
    for (Map.Entry<DbCluster, Multimap<ImmutableSet<ComponentInfo>, DbHost>> entry : byCluster.entrySet()) {
      // Entries with a null cluster are excluded, so clusterless hosts with differing component
      // sets never trigger the concerning message.
      if (entry.getKey() != null && entry.getValue().asMap().size() > 1) {
        existIncoherentCluster = true;
        break;
      }
    }
    if (existIncoherentCluster) {
      output.versionMessages.add(
              AnnotatedMessageWithArgs.of(AnnotatedMessageWithArgs.Annotation.CONCERNING,
                      I18nKeys.MORE_THAN_ONE_VERSION_COMPONENT_SET));
    } else {
      // byCluster is empty only when no host had a heartbeat with a status and a non-null
      // component list; this case is still annotated GOOD.
      if (byCluster.isEmpty()) {
        output.versionMessages.add(
              AnnotatedMessageWithArgs.of(AnnotatedMessageWithArgs.Annotation.GOOD,
                      I18nKeys.COULD_NOT_DETERMINE_COMPONENTS));
      } else {
      output.versionMessages.add(
              AnnotatedMessageWithArgs.of(AnnotatedMessageWithArgs.Annotation.GOOD,
                      I18nKeys.ONE_COMPONENT_SET));
      }
    }

    // The Java check runs here, so its messages sit between the component-set message and the
    // daemon/agent messages.
    inspectJava(output, hostsByComponentInfo, hostsByCdhVersion);

    List<DbHost> hostsWithBadAgentVersion = Lists.newArrayList();
    List<DbHost> hostsWithBadMgmtVersion = Lists.newArrayList();
    // Each distinct component entry is compared with the server version. Hosts are collected only
    // so that the lists' emptiness can be tested below.
    for (Entry<ComponentInfo, Collection<DbHost>> e : hostsByComponentInfo.asMap().entrySet()) {
      if ("cm_agent".equals(e.getKey().getName())) {
        if (!isSameVersionAsServer(e.getKey().getComponentVersion())) {
          hostsWithBadAgentVersion.addAll(e.getValue());
        }
      } else if("cm_daemons".equals(e.getKey().getName())) {
        if (!isSameVersionAsServer(e.getKey().getComponentVersion())) {
          hostsWithBadMgmtVersion.addAll(e.getValue());
        }
      }
    }

    // Only emptiness matters; neither message carries host names or counts. The daemon message is
    // always added before the agent message.
    if (hostsWithBadMgmtVersion.isEmpty()) {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.GOOD,
              I18nKeys.DAEMONS_VERSIONS_MATCH_SERVER));
    } else {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.CONCERNING,
              I18nKeys.DAEMONS_VERSIONS_MISMATCH_SERVER));
    }

    if (hostsWithBadAgentVersion.isEmpty()) {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.GOOD,
              I18nKeys.AGENT_VERSIONS_MATCH_SERVER));
    } else {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.CONCERNING,
              I18nKeys.AGENT_VERSIONS_MISMATCH_SERVER));
    }

    // Convert the output into a more presentable form
    for (Entry<HostCDHVersion, Collection<DbHost>> e : hostsByCdhVersion.asMap().entrySet()) {
      // One entry per CDH version that has at least one host, with host names in insertion order.
      CDHVersionWithHosts v = new CDHVersionWithHosts();
      v.hosts = Lists.newArrayList();
      for (DbHost h : e.getValue()) {
        v.hosts.add(h.getName());
      }
      v.hostCDHVersion = e.getKey();
      output.versionHostsByCDHVersion.add(v);
    }

    for (Map.Entry<DbCluster, Multimap<ImmutableSet<ComponentInfo>, DbHost>> clusterEntry
            : byCluster.entrySet()) {
      DbCluster cluster = clusterEntry.getKey();
      // Hosts without a cluster go to componentSetNoCluster. All others are keyed by display name,
      // so clusters sharing a display name land in the same list.
      String clusterName = cluster == null ? null : cluster.getDisplayName();
      Map<ImmutableSet<ComponentInfo>, Collection<DbHost>> byComponentInfoSet
              = clusterEntry.getValue().asMap();
      for (Entry<ImmutableSet<ComponentInfo>, Collection<DbHost>> entry
              : byComponentInfoSet.entrySet()) {
        ComponentsWithHosts v = new ComponentsWithHosts();
        v.hosts = Lists.newArrayList();
        for (DbHost h : entry.getValue()) {
          v.hosts.add(h.getName());
        }
        v.componentInfo = Lists.newArrayList();
        for (ComponentInfo i : entry.getKey()) {
          // ImmutableSet iterates in the order of the first list it was copied from, so component
          // order follows that host's report.
          v.componentInfo.add(InspectorComponentInfo.from(i));
        }
        if (clusterName == null) {
          output.componentSetNoCluster.add(v);
        } else {
          List<ComponentsWithHosts> vList
                  = output.componentSetByCluster.get(clusterName);
          if (vList == null) {
            vList = Lists.newArrayList();
            output.componentSetByCluster.put(clusterName, vList);
          }
          vList.add(v);
        }
      }
    }
  }

  /**
   * Counts the distinct accepted java8 and java11 version strings and other java-prefixed
   * components, chooses one consistency message, then flags CDH5 hosts that have java11.
   */
  private void inspectJava(InspectorMerge output, Multimap<ComponentInfo, DbHost> byComponentInfo,
                           Multimap<HostCDHVersion, DbHost> byCdhVersion) {
    int noOfDistinctJava8s = 0;
    int noOfDistinctJava11s = 0;
    int otherJavas = 0;

    Set<DbHost> java8Hosts = Sets.newHashSet();
    Set<DbHost> java11Hosts = Sets.newHashSet();
    // Shared by both counters, so an identical version string reported under both java8 and java11
    // is counted only under whichever entry is seen first.
    Set<String> versionsFound = Sets.newHashSet();

    for (Entry<ComponentInfo, Collection<DbHost>> e : byComponentInfo.asMap().entrySet()) {
      if ("java8".equals(e.getKey().getName())) {
        String componentVersion = e.getKey().getComponentVersion();
        // A false result (the two marker strings) means the entry adds neither hosts nor a version
        // count. Versions flagged as unsupported still return true and are counted.
        if(inspectSingleJava(output, componentVersion)) {
          java8Hosts.addAll(e.getValue());
          if (!versionsFound.contains(componentVersion)) {
            noOfDistinctJava8s++;
            versionsFound.add(componentVersion);
          }
        }
      } else if ("java11".equals(e.getKey().getName())) {
        String componentVersion = e.getKey().getComponentVersion();
        if(inspectSingleJava(output, componentVersion)) {
          java11Hosts.addAll(e.getValue());
          if (!versionsFound.contains(componentVersion)) {
            noOfDistinctJava11s++;
            versionsFound.add(componentVersion);
          }
        }
      } else if (e.getKey().getName().startsWith("java")) {
        otherJavas++;
      }
    }

    // Example: every host reports java8 "1.8.0_45" and none reports java11, giving counts 1 and 0
    // and the consistent message. Two different java8 strings give a count of 2 and fall to the
    // inconsistent branch.
    if (noOfDistinctJava8s <= 1 && noOfDistinctJava11s <= 1) {  // At most once. We haven't found inconsistencies yet.

      if (noOfDistinctJava8s == 1 && noOfDistinctJava11s == 1) { // Both java8 and java11 here
        output.versionMessages.add(AnnotatedMessageWithArgs.of(
                AnnotatedMessageWithArgs.Annotation.CONCERNING,
                I18nKeys.JAVA_VERSIONS_INCONSISTENT));
      } else if (noOfDistinctJava8s == 1 || noOfDistinctJava11s == 1) {  // Either java8 or java11 here
        output.versionMessages.add(AnnotatedMessageWithArgs.of(
                AnnotatedMessageWithArgs.Annotation.GOOD,
                I18nKeys.JAVA_VERSIONS_CONSISTENT));
      } else {  // Java was not found or an unsupported java is in use
        // Both counts are zero in this branch, so otherJavas alone decides between the unsupported
        // and not-installed messages.
        if (otherJavas > 0 && noOfDistinctJava8s == 0 && noOfDistinctJava11s == 0) {   // We suspect a unsupported java is in use
          output.versionMessages.add(AnnotatedMessageWithArgs.of(
                  AnnotatedMessageWithArgs.Annotation.CONCERNING,
                  I18nKeys.UNSUPPORTED_JAVA_VERSION));
        } else if (otherJavas == 0 && noOfDistinctJava8s == 0 && noOfDistinctJava11s == 0) {  // No java is in use
          output.versionMessages.add(AnnotatedMessageWithArgs.of(
                  AnnotatedMessageWithArgs.Annotation.CONCERNING,
                  I18nKeys.JAVA_NOT_INSTALLED));
        }
      }
    } else {   // Mixed versions found
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.CONCERNING,
              I18nKeys.JAVA_VERSIONS_INCONSISTENT));
    }

    // Sets.intersection is a view computed on demand. It contains hosts with an accepted java11
    // entry whose heartbeat reported CDH5.
    Set<DbHost> cdh5Java11Hosts = Sets.intersection(java11Hosts,
            Sets.newHashSet(byCdhVersion.get(HostCDHVersion.CDH5)));
    if (!cdh5Java11Hosts.isEmpty()) {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.CONCERNING,
              I18nKeys.JAVA_NOT_SUPPORTED_FOR_CDH,
              Integer.toString(cdh5Java11Hosts.size()), "java11", HostCDHVersion.CDH5.toString()));
    }
  }

  /**
   * Returns false only for the NO_VERSION_FILE and NO_SCRIPT markers, and true otherwise. When the
   * parsed version is not 1.8 or 11.0, or the vendor check fails, it also adds an
   * UNSUPPORTED_JAVA_VERSION message, so several flagged entries add several messages.
   */
  private boolean inspectSingleJava(InspectorMerge output, String javaVersion) {
    if("NO_VERSION_FILE".equals(javaVersion)
            || "NO_SCRIPT".equals(javaVersion)) {
      return false;
    }

    // Possible output:
    // java version "1.8.0_45"
    // OpenJDK Runtime Environment (build 1.8.0_65-b17)
    // OpenJDK 64-Bit Server VM (build 25.65-b01, mixed mode)

    // java version "11.0.5" 2019-10-15 LTS
    // Java(TM) SE Runtime Environment 18.9 (build 11.0.5+10-LTS)
    // Java HotSpot(TM) 64-Bit Server VM 18.9 (build 11.0.5+10-LTS, mixed mode, sharing)

    // OpenJDK version "1.7.0" xx_xx
    // OpenJDK Runtime Environment (IcedTea 2.6.10) (fedora-#.fc19.x86_64 u76-b00)
    // OpenJDK 64-Bit Server VM (build 23.2-b09, mixed mode)
    //
    // we look only for 1.8 or 11.0
    Pattern versionPattern = Pattern.compile(
            ".*\"(\\d+)(\\.(\\d+))?(\\.(\\d+))?(_(\\d+))?.*"
    , Pattern.DOTALL);
    // matches() must cover the whole text, and DOTALL lets .* span lines. The greedy prefix binds
    // to the last double quote followed by a digit. Group 1 is the major number, group 3 the
    // minor, group 5 the patch and group 7 the update.
    Matcher versionMatcher = versionPattern.matcher(javaVersion);
    boolean badVersion = false;
    if(!versionMatcher.matches()) {
        badVersion = true;
    } else {
        String minor = versionMatcher.group(2);
        // Group 2 includes the dot, so the bare digits come from group 3. Example: "1.8.0_45"
        // gives group 1 "1" and group 3 "8", so major becomes "1.8"; "11.0.5" gives "11.0";
        // "1.7.0" gives "1.7", which is flagged.
        if(minor != null && !minor.isEmpty()) {
            minor = versionMatcher.group(3);
        } else {
            // A version with no minor part, such as "11", becomes "11.0" and is accepted.
            minor = "0";
        }
        String major = versionMatcher.group(1) + "." + minor;
        if(!("1.8".equals(major) || "11.0".equals(major))) {
            badVersion = true;
        }
    }
    // The vendor check is independent of the version check. The OpenJDK 1.7 sample passes here but
    // is already flagged for its version, while text containing libgcj, or lacking both OpenJDK
    // and HotSpot, is flagged whatever its version.
    if(javaVersion.contains("OpenJDK") || javaVersion.contains("openjdk")) {
      // OpenJDK is accepted
    } else if (javaVersion.contains("libgcj")) {
      badVersion = true;
    } else if (!javaVersion.contains("HotSpot")) {
      badVersion = true;
    }
    if(badVersion) {
      output.versionMessages.add(AnnotatedMessageWithArgs.of(
              AnnotatedMessageWithArgs.Annotation.CONCERNING,
              I18nKeys.UNSUPPORTED_JAVA_VERSION));
    }
    // True even when flagged, so the caller still records the hosts and the version count.
    return true;
  }

  /**
   * Whether the given component version equals the version reported by the
   * server.
   */
  private boolean isSameVersionAsServer(String componentVersion) {
    // Exact string equality, so any difference in format from the server's version string counts
    // as a mismatch.
    return componentVersion.equals(VersionData.getVersion());
  }

}
