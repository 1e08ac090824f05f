package com.wellerix.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Humanize;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This class knows how to tabulate parcel usage across a hierarchy of objects: rack, host, role,
 * process. It is marked as JSON-serializable.
 */
public class ParcelUsageStatus {

  /**
   * Processes inside a role are ordered and deduplicated by name only, so two running processes
   * with the same name keep only the first one added.
   */
  public static class Process implements Comparable<Process> {
    @JsonProperty
    public String name;
    @JsonProperty
    // Sort the ProductVersions by product, then from high version to low.
    public SortedSet<ProductVersion> parcels = Sets.newTreeSet(new Comparator<ProductVersion>() {
      @Override
      public int compare(ProductVersion a, ProductVersion b) {
        return ComparisonChain.start()
            .compare(a.product, b.product)
            .compare(b.version, a.version) // reverse of version
            .result();
      }
    });

    Process() {
    }

    @Override
    public int compareTo(Process process) {
      return ComparisonChain.start()
          .compare(name, process.name)
          .result();
    }
  }

  /**
   * Roles are ordered by humanized role type, then by role id, so distinct roles of the same type
   * on one host are all kept.
   */
  public static class Role implements Comparable<Role> {
    @JsonProperty
    public String name;
    @JsonProperty
    public long roleId;
    @JsonProperty
    public long serviceId;

    @JsonProperty
    public SortedSet<Process> processes = Sets.newTreeSet();

    // Transient field, not exposed over JSON
    @JsonIgnore
    public String roleName;

    // Transient field, not exposed over JSON
    @JsonIgnore
    public String serviceName;

    Role() {
    }

    @Override
    public int compareTo(Role role) {
      return ComparisonChain.start()
          .compare(name, role.name)
          .compare(roleId, role.roleId)
          .result();
    }
  }

  /**
   * Hosts are ordered by display name; hosts that share a name in one rack collapse into a single
   * entry.
   */
  public static class Host implements Comparable<Host> {
    @JsonProperty
    public String name;
    @JsonProperty
    public long hostId;

    @JsonProperty
    public SortedSet<Role> roles = Sets.newTreeSet();

    // Transient field, not exposed over JSON
    @JsonIgnore
    public String hostIdentifier;

    Host() {
    }

    @Override
    public int compareTo(Host host) {
      return ComparisonChain.start()
          .compare(name, host.name)
          .result();
    }
  }

  public static class Rack implements Comparable<Rack> {
    @JsonProperty
    public String name;

    @JsonProperty
    public SortedSet<Host> hosts = Sets.newTreeSet();

    Rack() {
    }

    @Override
    public int compareTo(Rack rack) {
      return ComparisonChain.start()
          .compare(name, rack.name)
          .result();
    }
  }

  public static class Parcel implements Comparable<Parcel> {
    @JsonProperty
    public ProductVersion pv;

    @JsonProperty
    public String parcelDisplayName;

    @JsonProperty
    public String parcelDescription;

    // Number of running processes in the cluster that are using this parcel.
    @JsonProperty
    public int processCount = 0;

    @JsonProperty
    public boolean activated = false;

    Parcel() {
    }

    /**
     * Orders by product, then by version descending as strings, matching the ordering of
     * Process.parcels.
     */
    @Override
    public int compareTo(Parcel parcel) {
      return ComparisonChain.start()
          .compare(pv.product, parcel.pv.product)
          // Note that we sort the keys using the reverse compare of version, i.e., from
          // higher version to lower.
          .compare(parcel.pv.version, pv.version)
          .result();
    }
  }

  @JsonProperty
  public final SortedSet<Rack> racks;

  @JsonProperty
  public final SortedSet<Parcel> parcels;

  private ParcelUsageStatus(
      SortedSet<Rack> racks,
      SortedSet<Parcel> parcelSummary) {
    this.racks = racks;
    this.parcels = parcelSummary;
  }

  /**
   * Builds the rack -> host -> role -> process tree for one cluster. Only running processes are
   * included, but every role and host appears even when it has none.
   */
  public static ParcelUsageStatus of(DbCluster cluster) {
    Set<ProductVersion> activatedParcels =
        ProductVersion.toProductVersions(cluster.getActivatedReleases());

    // Organize hosts based on rack
    Multimap<String, DbHost> hostsByRack =
        HashMultimap.create();
    for (DbHost host : cluster.getHosts()) {
      // HashMultimap also accepts a null rack id as a key; the Rack name is then null, and
      // comparing it in the TreeSet would throw.
      hostsByRack.put(host.getRackId(), host);
    }

    // Counts one use per running process per parcel; for example, three processes on CDH-5.1 give
    // processCount 3.
    Multiset<ProductVersion> parcelUsages = HashMultiset.create();
    SortedSet<Rack> racks = Sets.newTreeSet();
    for (Map.Entry<String, Collection<DbHost>> rack : hostsByRack.asMap().entrySet()) {
      Rack jsonRack = new Rack();
      jsonRack.name = rack.getKey();
      for (DbHost host : rack.getValue()) {
        Host jsonHost = new Host();
        // The visible name can change, so the stable host id is also recorded in the transient
        // field.
        jsonHost.name = host.getName(); // admin host name can be changed, hence
        // set the transient field.
        jsonHost.hostIdentifier = host.getHostId();
        jsonHost.hostId = host.getId();
        for (DbRole role : host.getRoles()) {
          Role jsonRole = new Role();
          jsonRole.name = Humanize.humanizeRoleType(role.getRoleType());
          jsonRole.roleId = role.getId();
          // Set the transient fields.
          jsonRole.roleName = role.getName();
          jsonRole.serviceId = role.getService().getId();
          jsonRole.serviceName = role.getService().getName();
          for (DbProcess process : role.getImmutableProcesses()) {
            if (!process.isRunning()) {
              continue;
            }
            Process jsonProcess = new Process();
            jsonProcess.name = process.getName();

            // Extract the parcels out from the process.
            Set<ProductVersion> parcels = ParcelHelpers.getParcelsFromProcess(process);
            parcelUsages.addAll(parcels);
            jsonProcess.parcels.addAll(parcels);

            jsonRole.processes.add(jsonProcess);
          }
          jsonHost.roles.add(jsonRole);
        }
        jsonRack.hosts.add(jsonHost);
      }
      racks.add(jsonRack);
    }

    // Parcel Summary = used parcels + activated parcels.
    SortedSet<Parcel> parcels = Sets.newTreeSet();
    for (Multiset.Entry<ProductVersion> entry : parcelUsages.entrySet()) {
      Parcel jsonParcel = new Parcel();
      jsonParcel.pv = entry.getElement();
      jsonParcel.processCount = entry.getCount();
      jsonParcel.activated = activatedParcels.contains(entry.getElement());

      // displayName and description will be set after a second pass
      parcels.add(jsonParcel);
    }
    // Activated parcels that are not being used.
    Set<ProductVersion> activatedButNotUsed =
        Sets.difference(activatedParcels, parcelUsages.elementSet());
    for (ProductVersion notUsed : activatedButNotUsed) {
      Parcel jsonParcel = new Parcel();
      jsonParcel.pv = notUsed;
      jsonParcel.processCount = 0;
      jsonParcel.activated = true; // redundant, but we're going to fill out all info.
      parcels.add(jsonParcel);
    }

    // Second pass: set displayName and description
    for (Parcel p : parcels) {
      ProductVersionDetails pvd = ProductVersionDetails.toProductVersionDetails(p.pv);
      p.parcelDisplayName = pvd.getDisplayName();
      p.parcelDescription = pvd.getDescription();
    }

    return new ParcelUsageStatus(racks, parcels);
  }
}
