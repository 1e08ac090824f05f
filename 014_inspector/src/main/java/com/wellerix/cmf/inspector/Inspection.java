/*
 * Defines the two-step contract each check follows. run fills one host's InspectorOutput from the
 * shared input, and gather combines the outputs of all hosts into one InspectorMerge. Named lists
 * group the inspections, and the Inspections enum lets the inspector choose one list by name.
 */
package com.wellerix.cmf.inspector;

import com.wellerix.cmf.model.DbHost;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.ListUtils;

/**
 * Represents an "inspection".
 */
public interface Inspection {

  public void run(InspectorInput input, InspectorOutput output);

  public void gather(Collection<DbHost> hosts, Collection<InspectorOutput> outputs, InspectorMerge merge);

  /**
   * Inspector runs these in list order on each host.
   */
  public static final List<Inspection> DEFAULT_INSPECTIONS = ImmutableList.of(new HostDnsInspection(),
      new TimeInspection(), new AllHostsDnsInspection(), new LocalhostSanityInspection(),
      new UsersAndGroupsInspection(), new KnownBadKernelInspection(), new EtcHostsInspection(),
      new VersionInspection(), new ParcelPackageConflictInspection(), new ExtantInitdInspection(),
      new TransparentHugePagesInspection(), new SwappinessInspection(), new HuePythonVersionInspection(),
      new HuePsycopg2VersionInspection());

  public static final List<Inspection> SECURITY_INSPECTIONS = ImmutableList.of(new JCEStrengthInspection(),
      new EtcKrbConfInspection(), new KdcConnectionInspection());

  public static final List<Inspection> KERBEROS_INSPECTIONS = ImmutableList.of(new EtcKrbConfInspection(),
      new KdcConnectionInspection());

  /**
   * The two lists are joined end to end; they share no inspection, so each one runs once.
   */
  public static final List<Inspection> ALL_INSPECTIONS = ListUtils.union(DEFAULT_INSPECTIONS, SECURITY_INSPECTIONS);

  /**
   * contains tells whether one selection covers another. ALL covers itself, DEFAULT and SECURITY,
   * but not KERBEROS, even though the KERBEROS inspection types also appear in SECURITY.
   */
  static enum Inspections {
    DEFAULT(DEFAULT_INSPECTIONS),
    SECURITY(SECURITY_INSPECTIONS),
    KERBEROS(KERBEROS_INSPECTIONS),
    ALL(ALL_INSPECTIONS, DEFAULT, SECURITY);

    private final List<Inspection> inspections;
    private final Set<Inspections> contained;

    private Inspections(List<Inspection> inspections, Inspections... contained) {
      this.inspections = inspections;
      this.contained = ImmutableSet.copyOf(contained);
    }

    public List<Inspection> getInspections() {
      return inspections;
    }

    public boolean contains(Inspections inspections) {
      return this.equals(inspections) || this.contained.contains(inspections);
    }
  }
}
