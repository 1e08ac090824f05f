package com.wellerix.server.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimaps;
import com.google.common.collect.SortedSetMultimap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lightweight cache holding information about hosts and their rack group data, so that
 * hosts can form torrent rack groups.
 */
public class HostRackGroupCache {

  private static final Logger LOG = LoggerFactory.getLogger(AgentProtocolImpl.class);

  /**
   * Used for the torrent port parse error, which can recur on every update of the same host; the
   * throttling window passed here is 30 minutes.
   */
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration
      .standardMinutes(30));

  @VisibleForTesting
  static class HostEntry implements Comparable<HostEntry> {
    String hostId;
    String hostAddress;
    long torrentPort;
    String rackId;
    long timestamp;

    @Override
    public int compareTo(HostEntry o) {
      return hostId.compareTo(o.hostId);
    }

    /**
     * A bad port setting never keeps a host out of its rack group: the error is logged and the
     * parameter's default port is used instead.
     */
    private long fetchHostFloodPort(DbHost host) {
      try {
        Map<String, String> configsMap = host.getConfigsMap();
        return HostParams.FLOOD_TORRENT_PORT.extractFromStringMapNoVersion(configsMap);
      } catch (ParamParseException e) {
        THROTTLED_LOG.error("Failed to extract torrent port for host: " + host.getHostId(), e);
        return HostParams.FLOOD_TORRENT_PORT.getDefaultValueNoVersion();
      }
    }

    /**
     * Refreshing the timestamp is what keeps the entry from expiring. Changing the fields is
     * harmless for set membership, because ordering uses only hostId and that stays the same for
     * an entry that is already cached.
     */
    public void update(DbHost host) {
      hostId = host.getHostId();
      hostAddress = host.getAddress();
      torrentPort = fetchHostFloodPort(host);
      rackId = host.getRackId();
      timestamp = Instant.now().getMillis();
    }
  }

  public static class HostState {
    /**
     * List of host:torrent-ports sorted in ascending host id order, in the host's rack group.
     */
    public final List<String> rackGroup;

    /**
     * This host's torrent port.
     */
    public final long torrentPort;

    /**
     * Position of this host in rack group.
     */
    public final int index;

    public HostState(long thisPort, int idx, List<String> list) {
      this.torrentPort = thisPort;
      this.index = idx;
      this.rackGroup = list;
    }

    @Override
    public String toString() {
      return String.format("{%s %s %s}", index, torrentPort, rackGroup.toString());
    }
  }

  // Map from hostId to HostEntry for easy lookup of this information.
  private final Map<String, HostEntry> hostData = new HashMap<String, HostEntry>();

  // Map from rack-id to set of host entries.
  @VisibleForTesting
  final SortedSetMultimap<String, HostEntry> racks =
    Multimaps.newSortedSetMultimap(
        Maps.<String, Collection<HostEntry>>newConcurrentMap(),
        new Supplier<SortedSet<HostEntry>>() {
          @Override public SortedSet<HostEntry> get() {
            return new ConcurrentSkipListSet<HostEntry>();
          }
        });

  /**
   * Entries not refreshed within this window are dropped the next time any host in the same rack
   * is updated.
   */
  static final Duration EXPIRATION_TIME = Duration.standardMinutes(30);

  /**
   * Updates rack information associated with the host and returns its state, identifying
   * the live hosts in its rack group with torrent port mapping.
   */
  synchronized HostState updateHost(DbHost host) {
    // An existing entry is reused so that the instance already held in the rack set is the one
    // being changed.
    HostEntry hostEnt = hostData.get(host.getHostId());
    String newRackId = host.getRackId();
    if (hostEnt != null) {
      // On a rack change the entry must leave the old rack's set while rackId still holds the old
      // value, which is before update() overwrites it.
      if (!hostEnt.rackId.equals(newRackId)) {
        racks.remove(hostEnt.rackId, hostEnt);
        LOG.info("[{}] Removed from rack group: {}", host, hostEnt.rackId);
      } else {
        // Null marks that the entry is already in the right rack set, so nothing needs to be
        // re-inserted below.
        newRackId = null;
      }
    } else {
      // This is a new host.
      hostEnt = new HostEntry();
    }

    // This must run after the removal above, which relies on the old rackId, and before the put
    // below, which files the entry under the new rackId.
    hostEnt.update(host);

    if (newRackId != null) {
      hostData.put(host.getHostId(), hostEnt);
      racks.put(newRackId, hostEnt);
      LOG.info("[{}] Added to rack group: {}", host, hostEnt.rackId);
    }

    // Example: now = 10,000,000 ms gives deadline = 10,000,000 - 1,800,000 = 8,200,000. Entries
    // stamped earlier than that are expired.
    long deadline = Instant.now().getMillis() - EXPIRATION_TIME.getMillis();

    // Look up all hosts that belong to this host's rack group.
    int x = 0;
    List<String> rackGroup = new ArrayList<String>();
    int index = 0;

    // The set is a ConcurrentSkipListSet, so removing entries while iterating over it does not
    // throw. The caller's own entry was stamped just above, so it is never expired in this pass.
    // Only this host's rack is swept.
    for (HostEntry ent : racks.get(hostEnt.rackId)) {
      if (ent.timestamp < deadline) {
        Preconditions.checkState(racks.remove(ent.rackId, ent));
        hostData.remove(ent.hostId);
        LOG.info("[{}] Expired from group: {}", ent.hostAddress, ent.rackId);
        continue;
      }
      if (ent.compareTo(hostEnt) == 0) {
        // The count covers live entries only, so index matches this host's position in rackGroup.
        index = x;
      }
      x++;
      // Each element has the form "address:port", listed in hostId order.
      rackGroup.add(ent.hostAddress + ":" + ent.torrentPort);
    }

    return new HostState(hostEnt.torrentPort, index, rackGroup);
  }
}
