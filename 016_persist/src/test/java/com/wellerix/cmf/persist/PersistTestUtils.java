package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.CmDataUpgradeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;

import java.util.List;

import org.joda.time.Instant;

/**
 * Builds persisted entities for the persistence tests.
 */
public class PersistTestUtils {

  private PersistTestUtils() {
  }

  /**
   * Activates the parcels, given as "PRODUCT-VERSION", on the cluster; a release that is not
   * stored yet is stored first.
   */
  public static void activateParcels(CmfEntityManager em, DbCluster cluster,
      List<String> parcels) {
    for (String parcel : parcels) {
      int dash = parcel.indexOf('-');
      String product = parcel.substring(0, dash);
      String version = parcel.substring(dash + 1);
      DbRelease release = em.findReleaseByProductVersion(product, version);
      if (release == null) {
        release = new DbRelease(product, version);
        em.persistRelease(release);
      }
      cluster.addActivatedRelease(release);
    }
  }

  /**
   * A stored host whose heartbeat reports the distribution.
   */
  public static DbHost makeHost(CmfEntityManager em, String name, String distro,
      String version) {
    DbHost host = new DbHost(name, name, null, null);
    em.persistHost(host);
    DbTestUtils.setDistroInHeartbeat(host, distro, version);
    return host;
  }

  /**
   * Stores a diagnostics event of the time: an old style (v1) event, or a v2 data upgrade event.
   */
  public static DbDiagnosticsEvent persistDiagnosticEvent(CmfEntityManager em, Instant time,
      boolean v1) {
    DbDiagnosticsEvent event;
    if (v1) {
      event = DbDiagnosticsEvent.builder().eventName("TEST_EVENT").eventType("START")
          .eventTime(time).detailsString("details").build();
    } else {
      event = DbDiagnosticsEvent.builder()
          .eventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
              Enums.DiagnosticsEventPhase.START)
          .eventTime(time)
          .detailsEvent(CmDataUpgradeDiagnosticsEventDetails.of(
              Enums.DiagnosticsEventPhase.START, "1.0.0", "2.0.0", "guid"))
          .build();
    }
    em.persistEntity(event);
    return event;
  }
}
