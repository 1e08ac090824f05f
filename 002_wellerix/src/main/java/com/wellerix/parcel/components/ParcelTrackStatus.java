package com.wellerix.parcel.components;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DatabaseTask;
import com.wellerix.parcel.ParcelError;
import com.wellerix.parcel.ParcelHelpers;
import com.wellerix.parcel.ParcelMgmtStatus;
import com.wellerix.parcel.ProductVersion;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class processes the output of ParcelManager.status() on a per parcel
 * basis and triggers diagnosis events that offer information about ongoing
 * parcel activity. These events are then available for monitoring / debugging
 * / etc.
 * 
 * @see {@link ParcelManagerImpl}
 * @see {@link ParcelMgmtStatus}
 */
@Component
public class ParcelTrackStatus {
  private static Logger LOG = LoggerFactory.getLogger(ParcelManagerImpl.class);

  private ParcelUpdateService pud;
  
  /**
   * Stores the information gleaned from ParcelMgmtStatus objects for
   * the previous time ParcelManager.status() call. This provides memory for
   * parcel status activity.
   * 
   * As status() is invoked only when a client requests it, and because we handle
   * all parcel status calls for any cluster that we know about in this single
   * method, we use this cache to smoothly track the status of these parcels.
   * 
   * Based on these data, we can log reasonable diagnosis events that don't
   * clutter diagnosis event reports.
   */
  private ConcurrentSkipListMap<ParcelKey, ParcelInfo> lastParcelInfo;
  
  /**
   * Queue for diagnosis events so SCM can record them at times that aren't bad
   * for SCM latency.
   */
  @VisibleForTesting
  protected LinkedBlockingQueue<DbDiagnosticsEvent> events;

  @Autowired
  public ParcelTrackStatus(ParcelUpdateService pud) {
    this.pud = pud;
    this.lastParcelInfo = new ConcurrentSkipListMap<>();
    this.events = new LinkedBlockingQueue<>();
  }

  /**
   * Compound key for ParcelTrackStatus.lastParcelInfo - stores cluster+parcel
   */
  private class ParcelKey implements Comparable {
    DbCluster cluster;
    ProductVersion pv;

    public ParcelKey(DbCluster cluster, ProductVersion pv) {
      this.cluster = cluster;
      this.pv = pv;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      ParcelKey parcelKey = (ParcelKey) o;
      return Objects.equal(cluster, parcelKey.cluster)
          && Objects.equal(pv, parcelKey.pv);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(cluster, pv);
    }

    @Override
    public int compareTo(Object o) {
      ParcelKey other = (ParcelKey) o;
      // Keys are ordered by cluster UUID first and then by parcel version, so both the cluster and
      // its UUID must be non-null. Keys that share a UUID but hold different DbCluster objects
      // compare as equal in the skip-list map, even though equals() would call them different.
      if (!this.cluster.getUuid().equals(other.cluster.getUuid())) {
        return this.cluster.getUuid().compareTo(other.cluster.getUuid());
      } else {
        return this.pv.compareTo(other.pv);
      }
    }
  }

  /**
   * Captures parcel-level distribution information such as errors and host2state
   */
  class ParcelInfo {
    Map<DbHost, ParcelMgmtStatus.Info.HostState> host2state;
    Map<DbHost, ParcelError> errors;
    ParcelMgmtStatus.Status status;
    
    // Last known time of a status change, such as DOWNLOADED->DISTRIBUTING
    Instant lastStateChange;
    
    // Last time this value was updated
    Instant touched;

    /**
     * Construct based on some info.
     */
    public ParcelInfo(ParcelMgmtStatus.Info info) {
      copyMgmtInfo(info);
      this.touched = getNow();
      // A new entry counts as having just changed state, so the 15-minute linger timer starts at
      // first sight.
      this.lastStateChange = this.touched;
    }

    /**
     * Copies ParcelMgmtStatus.Info data into summary-like data in this class.
     */
    private void copyMgmtInfo(ParcelMgmtStatus.Info info) {
      this.errors = ImmutableMap.copyOf(info.getErrors());
      this.host2state = ImmutableMap.copyOf(info.getHost2state());
      this.touched = getNow();
      // lastStateChange moves only when the status really differs. Refreshing with the same status
      // keeps the start of the current stint.
      if (this.status != info.getStatus()) {
        this.lastStateChange = this.touched;
      }
      this.status = info.getStatus();
    }

    /**
     * Compares acquired info against current parcel status state here.
     * 
     * Creates diagnosis events around significant events.
     */
    private void evaluate(ParcelMgmtStatus.Info info, String uuid) {
      // Errors not present in the previously stored info, as
      // message -> names of the affected hosts.
      Map<String, List<String>> newErrors;

      // With an unchanged status, only a transient status held for 15 minutes or more goes on to
      // error checks. A transition from transient to settled, or between two settled statuses,
      // falls through and gets evaluated right away.
      if (status == info.getStatus()) {
        // Only scrutinize if we're transient and undetermined duration.
        if (!status.isTransient()) {
          return;
        }
        // Measures how long the parcel has stayed in its current status. For example, a status
        // change at 10:00 seen again at 10:14 gives 14 standard minutes and returns early; seen at
        // 10:15 it goes on to check errors.
        Duration transientTime = new Duration(this.lastStateChange, getNow());
        if (transientTime.getStandardMinutes() < 15) {
          // Only scrutinize after we've lingered >= 15 minutes in a transient
          // state.
          return;
        }
      } else if (!status.isTransient() && info.getStatus().isTransient()) {
        // Status changed into a transient state; just record it.
        copyMgmtInfo(info);
        return;
      }

      newErrors = Maps.newHashMap();
      // Log distribution failures for every different error that we've seen
      for (Entry<DbHost, ParcelError> entry : info.getErrors().entrySet()) {
        // Errors are compared per host against the last stored snapshot. A host is reported again
        // only when its error is new or differs from before, which keeps repeated polls from
        // queuing duplicate events.
        ParcelError parcelError = this.errors.get(entry.getKey());
        String msg = entry.getValue().getMsg();
        if (parcelError == null || !parcelError.equals(entry.getValue())) {
          if (!newErrors.containsKey(msg)) {
            newErrors.put(msg, new ArrayList<String>());
          }
          // Hosts that share one error message are grouped together, so each distinct message
          // produces one failure event naming all of its hosts.
          newErrors.get(msg).add(entry.getKey().getName());
        }
      }

      // Log some diagnostics
      Enums.DiagnosticsEventType eventType = status == ParcelMgmtStatus.Status.DISTRIBUTING
          ? Enums.DiagnosticsEventType.PARCEL_DISTRIBUTE
          : Enums.DiagnosticsEventType.PARCEL_UNDISTRIBUTE;
      for (Entry<String, List<String>> entry : newErrors.entrySet()) {
        ParcelTrackStatus.this.events.offer(ParcelHelpers
            .createDiagnosticsFailureEvent(eventType, uuid, info.getParcel(),
                entry.getValue(), entry.getKey()));
      }

      if (info.getStatus() == ParcelMgmtStatus.Status.DISTRIBUTED
          && newErrors.isEmpty()) {
        ParcelTrackStatus.this.events.offer(DbDiagnosticsEvent.builder()
            .eventName(eventType, Enums.DiagnosticsEventPhase.SUCCESS)
            .detailsEvent(ParcelManagerDiagnosticsEventDetails.of(
                Enums.DiagnosticsEventPhase.SUCCESS, uuid,
                info.getParcel().product, info.getParcel().version,
                ImmutableList.of(), ImmutableList.of()))
            .build());
      }

      // Persist the events back to the database with CMFEM
      if (!ParcelTrackStatus.this.events.isEmpty()) {
        // The database write is passed to the single background worker, so status polling never
        // waits on persistence. Several queued tasks may drain the same shared queue, and a task
        // that finds it empty does nothing.
        ParcelTrackStatus.this.pud.offerTask(logEventsTask());
      }

      // The snapshot is refreshed only after events are built, because the comparisons above need
      // the old errors and status.
      copyMgmtInfo(info);
    }
  }

  /**
   * Empties ParcelTrackStatus.events and distributes them into the database.
   * 
   * Invoked by logEventsTask() for async handling.
   */
  private void logEvents(CmfEntityManager cmfEM) {
    DbDiagnosticsEvent event;
    // poll() never blocks, so this drains whatever is queued right now and returns. Events offered
    // during the loop may be persisted in this run or picked up by a later task.
    while ((event = ParcelTrackStatus.this.events.poll()) != null) {
      cmfEM.persistEntity(event);
    }
  }
  
  private DatabaseTask<Void> logEventsTask() {
    return new DatabaseTask<Void>() {
      @Override
      public Void run(CmfEntityManager cmfEM) {
        logEvents(cmfEM);
        return null;
      }
    };
  }
  
  /**
   * Returns the current time.
   */
  private Instant getNow() {
    return new Instant();
  }
  
  /**
   * Checks the status of all parcels currently known to the instance of
   * ParcelManager running in this SCM instance.
   * 
   * Triggers appropriate operations on ParcelTrackStatus.lastParcelInfo as well
   * as on ParcelTrackStatus.events.
   * 
   * The status given is the same status returned from a specific cluster.
   * 
   * @param cluster
   *          The cluster for which status is done.
   * @param status
   *          The blessed status recently returned by ParcelManager.status
   *          invoked on the given cluster.
   */
  public void update(DbCluster cluster, ParcelMgmtStatus status) {
    for (ProductVersion pv : status.getParcels()) {
      ParcelKey key = new ParcelKey(cluster, pv);
      ParcelInfo parcelInfo = this.lastParcelInfo.get(key);
      ParcelMgmtStatus.Info info = status.get(pv);

      // The first sighting only records a baseline. Comparisons and events begin with the second
      // update for the same cluster and parcel.
      if (parcelInfo == null) {
        // First time this parcel is seen for the cluster.
        // Populate it but don't do anything life cycle specific with it.
        this.lastParcelInfo.put(key, new ParcelInfo(info));
        continue;
      }

      parcelInfo.evaluate(info, cluster.getUuid());
    }
  }

  /**
   * Evict older entries from ParcelTrackStatus.
   * 
   * An entry is a ParcelKey Map.Entry.
   * 
   * As there is no manual removal for ParcelTrackStatus.lastParcelInfo, this
   * method deletes entries that have had no activity for two days or more as
   * well as entries whose cluster is no longer registered in SCM.
   */
  public int evictEntities(CmfEntityManager cmf, Instant now) {
    int removed = 0;

    Set<String> clusterUuids = Sets.newHashSet();
    for (DbCluster cluster : cmf.findAllClusters()) {
      clusterUuids.add(cluster.getUuid());
    }

    Iterator<Entry<ParcelKey, ParcelInfo>> pvEntries = lastParcelInfo
        .entrySet().iterator();
    while (pvEntries.hasNext()) {
      Entry<ParcelKey, ParcelInfo> entry = pvEntries.next();
      // Entries for clusters no longer registered are dropped no matter how recently they were
      // touched.
      if (!clusterUuids.contains(entry.getKey().cluster.getUuid())) {
        removed++;
        LOG.info("Expiring parcel status cache data for {} parcel: {}.",
            entry.getKey().cluster, entry.getKey().pv);
        pvEntries.remove();
        continue;
      }
      Duration age = new Duration(entry.getValue().touched, now);
      // getStandardDays() truncates, so an entry expires once it is idle for at least 48 hours. At
      // 47 hours it gives 1 and is kept.
      if (age.getStandardDays() > 1) {
        removed++;
        LOG.info("Expiring parcel status cache data for {} parcel: {}.",
            entry.getKey().cluster, entry.getKey().pv);
        pvEntries.remove();
      }
    }

    // The count covers both removal reasons, entries for clusters gone and entries that are stale.
    return removed;
  }
}
