package com.wellerix.cmf.inspector;

import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public class InspectorOutput {

  public String timeZone;
  public long nowMillis;

  /**
   * Only the hostname is copied from the input; every other field is filled in by the inspections'
   * run methods.
   */
  public void initializeFromInput(InspectorInput input) {
    this.hostname = input.thisHost.hostname;
  }

  /**
   * The hosts might have trouble resolving a name or two of other hosts in the
   * cluster.
   */
  public final List<MessageWithArgs> hostDnsErrors = Lists.newArrayList();

  /**
   * Collected per host and merged into InspectorMerge by the DNS inspection.
   */
  public final Set<Long> allHostDnsSuccesses = Sets.newHashSet();

  public final List<MessageWithArgs> allHostDnsErrors = Lists.newArrayList();

  /**
   * Duration statistics over allHostsDnsCount lookups; all three stay 0 when no lookup ran.
   */
  public long allHostsDnsMaxDurationMillis = 0;
  public long allHostsDnsAvgDurationMillis = 0;
  public long allHostsDnsCount = 0;

  /**
   * localhost address as returned by getByName("localhost").
   */
  public String localhostIp;

  /**
   * Error if getByName("localhost") failed.
   */
  public String localHostIpError;

  /**
   * The collected listing of users for the host.
   */
  public String userData;

  /**
   * The output from listing groups.
   */
  public String groupData;

  /**
   * User id the agent runs under, as reported by the host.
   */
  public long agentUserId;

  /**
   * Value returned by `uname -r` or null if it failed.
   */
  public String kernelVersion;

  /**
   * Null if `uname -r` exited with status 0.
   */
  public String kernelVersionException;

  /**
   * How we were unable to read /etc/hosts.
   */
  public String etcHostsError;

  /**
  * List of errors that happened in /etc/hosts.
  */
  public final List<MessageWithArgs> etcHostsMessages = Lists.newArrayList();
  
  public final List<MessageWithArgs> extantInitdErrors = Lists.newArrayList();

  /**
   * Maximum allowed AES key length, or 0 if the algorithm is not available.
   */
  public int jceStrength;

  /**
  * List of errors that happened in /etc/krb5.conf.
  */
  public final List<MessageWithArgs> etcKrbConfMessages = Lists.newArrayList();

  public final List<MessageWithArgs> kdcConnectionMessages = Lists.newArrayList();

  /**
   * The host's contents of /etc/redhat-release
   */
  public String rhelRelease;

  /**
   * TransparentHugePages path that exists on this host.
   */
  public String transparentHugePagesPath;

  /**
   * Whether transparent huge pages is enabled.
   */
  public String transparentHugePagesEnabled;

  /**
   * Whether transparent huge pages "defrag" is enabled.
   */
  public String transparentHugePagesDefrag;

  /**
   * Some ways running transparentHugePages test can fail.
   */
  public String transparentHugePagesException;

  /**
   * What vm.swappiness is on the machine.
   */
  public String swappiness;

  public String swappinessException;

  /**
   * Whether the python version is supported.
   */
  public boolean pythonVersionOk;

  public String pythonVersionException;

  /**
   * Python version as a dotted string. e.g. "2.3.6"
   */
  public String pythonVersionString;

  /**
   * Whether the psycopg2 module is usable.
   */
  public boolean psycopg2VersionOk = false;

  /**
   * psycopg2 version if found.
   */
  public String psycopg2Version;

  public String psycopg2VersionException;

  /**
   * Things that caused the Runnable to throw.
   */
  public List<String> runExceptions = Lists.newArrayList();

  /**
   * Host that generated this result. Must correspond to a DbHost.
   */
  public String hostname;

}
