package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ComponentInfo;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InspectorMerge {

  private static final Logger LOG = LoggerFactory.getLogger(InspectorMerge.class);

  /**
   * Which tests we ran.
   */
  public Inspection.Inspections inspections;

  /**
   * For 0-n hosts, we weren't able to start the subcommand at all, for whatever
   * reason.
   */
  public Map<String, String> failedHostsWithError = Maps.newLinkedHashMap();

  /**
   * Unexpected errors from gathering inspections and from running them on hosts.
   */
  public final List<String> otherErrors = Lists.newArrayList();

  /**
   * How many hosts actually reported results back.
   */
  public int successfulSubcommands;

  /**
   * How many hosts passed their DNS checks.
   */
  public int hostDnsChecksSuccesses;

  /**
   * Errors related to CM being reachable from the host, or to reverse DNS
   * lookups.
   */
  public final List<MessageWithArgs> hostDnsMessages = Lists.newArrayList();

  /**
   * Curious reports about CM's presence in /etc/hosts on the host.
   */
  public final List<MessageWithArgs> etcHostsMessages = Lists.newArrayList();
  
  /**
   * Messages from resolving every other host; filled by inspections not shown here.
   */
  public final List<MessageWithArgs> allHostsDnsMessages = Lists.newArrayList();

  /**
   * Single messages rather than per-host lists, set by the time inspection.
   */
  public MessageWithArgs timeInspectionMessage;
  public MessageWithArgs timeInspectionTimezoneMessage;

  public final List<MessageWithArgs> failedLocalhostSanityMessages = Lists.newArrayList();

  /**
   * For messages associated with a host.
   */
  public static class MessageWithArgsForHosts {
    public MessageWithArgs messageWithArgs;
    public Collection<String> hosts;
  }

  /* Turns a multimap from (message) -> [(host)] into a list of pairs. */
  public static List<MessageWithArgsForHosts> messageWithArgsForHostsFromMultimap(
      Multimap<MessageWithArgs, String> errs) {
    List<MessageWithArgsForHosts> out = Lists.newArrayList();
    // asMap keeps each message once with all of its hosts; the host collection is the multimap's
    // own view, not a copy.
    for (Map.Entry<MessageWithArgs, Collection<String>> e : errs.asMap().entrySet()) {
      MessageWithArgsForHosts m = new MessageWithArgsForHosts();
      m.messageWithArgs = e.getKey();
      m.hosts = e.getValue();
      out.add(m);
    }
    return out;
  }

  public final List<MessageWithArgsForHosts> userGroupErrors = Lists.newArrayList();
  
  public final List<MessageWithArgsForHosts> kernelVersionErrors = Lists.newArrayList();
  
  public final List<MessageWithArgs> extantInitdErrors = Lists.newArrayList();
  
  public final List<MessageWithArgsForHosts> thpErrors = Lists.newArrayList();

  public final List<MessageWithArgsForHosts> swappinessErrors = Lists.newArrayList();

  public final List<MessageWithArgsForHosts> jceStrengthErrors = Lists.newArrayList();

  public final List<MessageWithArgs> etcKrbConfErrors = Lists.newArrayList();

  public final List<MessageWithArgs> kdcConnectionErrors = Lists.newArrayList();
  
  public final List<MessageWithArgsForHosts> parcelPackageConflictErrors = Lists.newArrayList();

  /**
   * Hosts with a Python version that Hue does not support.
   */
  public final List<MessageWithArgsForHosts> huePyVersionErrors = Lists.newArrayList();
  
  public final List<MessageWithArgsForHosts> huePsycopg2VersionErrors = Lists.newArrayList();

  public static class CDHVersionWithHosts {
    public Enums.HostCDHVersion hostCDHVersion;
    public Collection<String> hosts;
  }
  
  /**
   * The version information on installed CDH packages.
   */
  public List<CDHVersionWithHosts> versionHostsByCDHVersion = Lists.newArrayList();

  public static class InspectorComponentInfo implements Comparable {

    public String name;
    public String cdhVersion;
    public String componentVersion;
    public String componentRelease;

    /**
     * Each field of the protocol object is converted with toString, so a null field there throws
     * here.
     */
    public static InspectorComponentInfo from(ComponentInfo x) {
      InspectorComponentInfo ret = new InspectorComponentInfo();
      ret.name = x.getName().toString();
      ret.cdhVersion = x.getCdhVersion().toString();
      ret.componentVersion = x.getComponentVersion().toString();
      ret.componentRelease = x.getComponentRelease().toString();
      return ret;
    }

    @Override
    public int compareTo(Object obj) {
      if (!(obj instanceof InspectorComponentInfo)) {
        // For a non-InspectorComponentInfo argument the order falls back to the hash codes, so it
        // is not consistent with equals and the subtraction can overflow for large hash codes.
        return this.hashCode() - obj.hashCode();
      }

      InspectorComponentInfo other = (InspectorComponentInfo) obj;
      // Orders by name, then component version, then release, then CDH version; a null field sorts
      // before any non-null value.
      return ComparisonChain.start()
          .compare(this.name, other.name, Ordering.natural().nullsFirst())
          .compare(this.componentVersion, other.componentVersion, Ordering.natural().nullsFirst())
          .compare(this.componentRelease, other.componentRelease, Ordering.natural().nullsFirst())
          .compare(this.cdhVersion, other.cdhVersion, Ordering.natural().nullsFirst())
          .result();
    }

    @Override
    public int hashCode() {
      // Uses the same four fields as equals, so equal instances hash alike.
      return Objects.hashCode(
          this.name, this.cdhVersion, this.componentVersion, this.componentRelease);
    }

    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof InspectorComponentInfo)) {
        return false;
      }

      InspectorComponentInfo other = (InspectorComponentInfo) obj;
      return Objects.equal(this.name, other.name) &&
          Objects.equal(this.cdhVersion, other.cdhVersion) &&
          Objects.equal(this.componentVersion, other.componentVersion) &&
          Objects.equal(this.componentRelease, other.componentRelease);
    }
  }

  public static class ComponentsWithHosts {
    public List<InspectorComponentInfo> componentInfo;
    public List<String> hosts;
  }

  public static class ComponentWithHosts {

    public ComponentWithHosts(InspectorComponentInfo component, List<String> hosts) {
      this.componentInfo = component;
      this.hosts = hosts;
    }

    public InspectorComponentInfo componentInfo;
    public List<String> hosts;

  }

  /**
   * Component versions, indexed by cluster and including only
   * components in the relevant cluster.
   */
  public Map<String, List<ComponentsWithHosts>> componentSetByCluster = Maps.newHashMap();

  /**
   * Component versions including only components that are not part of any
   * cluster.
   */
  public List<ComponentsWithHosts> componentSetNoCluster = Lists.newArrayList();

  /**
   * Results of analyzing the version skew for display in the CMF UI.
   */
  public List<AnnotatedMessageWithArgs> versionMessages = Lists.newArrayList();

  /**
   * Package-private so that instances come from gather or from deserialization.
   */
  InspectorMerge() {
  }

  /**
   * Reduces a set of results into their various summarized forms.
   */
  public static InspectorMerge gather(
      Inspection.Inspections inspections,
      Map<String, String> missingHostsWithError,
      Collection<DbHost> hosts,
      Collection<InspectorOutput> outputs) {

    InspectorMerge ret = new InspectorMerge();
    ret.inspections = inspections;
    // The caller's map is stored as given, replacing the empty default map.
    ret.failedHostsWithError = missingHostsWithError;
    // Counts every output passed in; hosts that never started the subcommand are carried only in
    // failedHostsWithError.
    ret.successfulSubcommands = outputs.size();

    // gather each subcommand result
    for (Inspection i : inspections.getInspections()) {
      // One failing inspection must not stop the rest, so its exception is turned into an
      // otherErrors entry and the loop continues.
      try {
        i.gather(hosts, outputs, ret);
      } catch (RuntimeException e) {
        // catch unexpected exceptions from inspectors.
        ret.otherErrors.add(i.toString() + "--" + e.toString());
        LOG.error("Unexpected error gathering inspector results.", e);
      }
    }
    
    // report any exceptions that occurred.
    for (InspectorOutput o : outputs) {
      // Exceptions thrown on the host while running are reported with the host name prefixed, e.g.
      // "host1:some error".
      for (String e : o.runExceptions) {
        ret.otherErrors.add(o.hostname + ":" + e);
      }
    }
    
    return ret;
  }
}
