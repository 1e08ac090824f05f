package com.wellerix.cmf.persist;

import com.wellerix.cmf.model.CmDataUpgradeDiagnosticsEventDetails;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbDiagnosticsEvent;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRelease;
import com.wellerix.cmf.model.DbTestUtils;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.protocol.ParcelInfo;
import com.wellerix.enterprise.MessageWithArgs;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Instant;

/**
 * Builds persisted entities for the persistence tests.
 */
public class PersistTestUtils {

  private PersistTestUtils() {
  }

  /**
   * Activates the parcels, given as "PRODUCT-VERSION", on the cluster; a release that is not
   * stored yet is stored first. An activated parcel has been distributed: the cluster manages it
   * and each host of the cluster that has a heartbeat reports it in its parcel information.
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
      cluster.addManagedRelease(release);
      cluster.addActivatedRelease(release);
      for (DbHost host : cluster.getHosts()) {
        DbHostHeartbeat hb = host.getHeartbeat();
        if (hb == null) {
          continue;
        }
        if (hb.getHostStatus().getParcelInfo() == null) {
          hb.getHostStatus().setParcelInfo(Maps.<String, Map<String, ParcelInfo>>newHashMap());
        }
        Map<String, Map<String, ParcelInfo>> infos = hb.getHostStatus().getParcelInfo();
        if (!infos.containsKey(product)) {
          infos.put(product, Maps.<String, ParcelInfo>newHashMap());
        }
        infos.get(product).put(version,
            ParcelInfo.newBuilder().setName(product).setVersion(version).build());
      }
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
      event = DbDiagnosticsEvent.builder().eventName("CM_DATA_UPGRADE").eventType("START")
          .eventTime(time).detailsString("sample details").build();
    } else {
      event = DbDiagnosticsEvent.builder()
          .eventName(Enums.DiagnosticsEventType.CM_DATA_UPGRADE,
              Enums.DiagnosticsEventPhase.START)
          .eventTime(time)
          .detailsEvent(CmDataUpgradeDiagnosticsEventDetails.of(
              Enums.DiagnosticsEventPhase.START, "5.11", "5.14", "random-guid",
              MessageWithArgs.of("sample.message.id", "arg1")))
          .build();
    }
    em.persistEntity(event);
    return event;
  }
}
