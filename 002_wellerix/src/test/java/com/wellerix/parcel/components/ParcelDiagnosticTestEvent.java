/*
 * Builds comparable values from diagnostic events so that tests can check which parcel events were
 * recorded. Each value holds an event name and a ProductVersion. The name comes either from a type
 * and phase joined as TYPE_PHASE, or from a stored event's name with its parcel details.
 * checkDiagEvents reads stored events, converts them, and compares them with an expected multiset.
 */
package com.wellerix.parcel.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.Enums.DiagnosticsEventPhase;
import com.wellerix.cmf.model.Enums.DiagnosticsEventType;
import com.wellerix.cmf.model.ParcelManagerDiagnosticsEventDetails;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbDiagnosticsEventDao;
import com.wellerix.parcel.ProductVersion;
import com.google.common.base.Objects;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Multiset;

import java.util.List;

/** easy to compare thing for putting statements in tests */
public class ParcelDiagnosticTestEvent {
  String name;
  ProductVersion pv;

  public ParcelDiagnosticTestEvent(DiagnosticsEventPhase phase,
                                   DiagnosticsEventType type,
                                   ProductVersion pv) {
    // For example, type T and phase P give the name "T_P".
    this.name = type.name() + "_" + phase.name();
    this.pv = pv;
  }

  public ParcelDiagnosticTestEvent(String name, ParcelManagerDiagnosticsEventDetails details) {
    this.name = name;
    // Takes product and version from the stored details, so it matches an expected value only when
    // the stored name is in the same TYPE_PHASE form.
    this.pv = new ProductVersion(details.getProuct(), details.getVersion());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    ParcelDiagnosticTestEvent that = (ParcelDiagnosticTestEvent) o;
    // Guava's Objects.equal treats two nulls as equal, so a null ProductVersion on both sides
    // still matches.
    return Objects.equal(name, that.name) && Objects.equal(pv, that.pv);
  }

  @Override
  public int hashCode() {
    // Hashes the same two fields that equals compares, keeping HashMultiset lookups consistent.
    return Objects.hashCode(name, pv);
  }

  public static ParcelDiagnosticTestEvent of(DiagnosticsEventPhase phase,
                                             DiagnosticsEventType type,
                                             String product,
                                             String version) {
    return new ParcelDiagnosticTestEvent(phase, type, new ProductVersion(product, version));
  }

  public static ParcelDiagnosticTestEvent of(DiagnosticsEventPhase phase,
                                             DiagnosticsEventType type,
                                             ProductVersion pv) {
    return new ParcelDiagnosticTestEvent(phase, type, pv);
  }

  public static void checkDiagEvents(CmfEntityManager em,
                               Multiset<ParcelDiagnosticTestEvent> expected) {
    // Loads every stored diagnostics event, not only parcel ones; the overload below filters them.
    DbDiagnosticsEventDao diagnosticsEventDao =
        em.getDiagnosticsEventDao();
    List<DbDiagnosticsEvent> eventList =
        diagnosticsEventDao.findAll();
    checkDiagEvents(eventList, expected);
  }

  public static void checkDiagEvents(List<DbDiagnosticsEvent> eventList,
                               Multiset<ParcelDiagnosticTestEvent> expected) {
    Multiset<ParcelDiagnosticTestEvent> actual = HashMultiset.create();
    // Verify that the required diagnostic events have been added.
    for (DbDiagnosticsEvent e : eventList) {
      try {
        // The cast fails for events whose details are of another type; those events are left out
        // of the actual multiset.
        ParcelManagerDiagnosticsEventDetails details =
            (ParcelManagerDiagnosticsEventDetails) e.getDetailsInternal();
        actual.add(new ParcelDiagnosticTestEvent(e.getEventName(), details));
      } catch (Exception ignored) {
      }
    }

    // Skipped events do not count, so a test fails if it expects an event whose details could not
    // be read.
    assertEquals(expected.size(), actual.size());
    // containsAll checks each distinct actual event against expected; the size check above covers
    // the total count.
    assertTrue(expected.containsAll(actual));
  }
}
