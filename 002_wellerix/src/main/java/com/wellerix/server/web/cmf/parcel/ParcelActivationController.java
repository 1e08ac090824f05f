/*
 * Handles HTTP requests that activate or deactivate a parcel on a cluster, and requests that
 * preview the restart impact of such a change. Each handler opens its own CmfEntityManager, begins
 * a transaction, checks that the caller holds the parcel operator authority for the cluster, and
 * closes the manager in a finally block. Activation work goes to the injected ParcelManager, which
 * also receives the parcel relation validation setting read from the ScmParamTrackerStore.
 * Deactivation reuses the activation path with a null version. Failures are turned into error
 * responses instead of propagating as exceptions.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.parcel.ParcelException;
import com.wellerix.parcel.ParcelManager;
import com.wellerix.parcel.ParcelRestartInfo;
import com.wellerix.server.cmf.VersionChangeException;
import com.wellerix.server.cmf.VersionChangeIssues;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JsonResponse;
import com.google.common.annotations.VisibleForTesting;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Controller for activating and computing restart info for parcels
 */
@Controller
@RequestMapping("/*")
public class ParcelActivationController extends WebController {
  @Autowired
  ParcelManager parcelManager;

  /**
   * Queried on every activation call for the PARCEL_RELATION_VALIDATION value that is handed to
   * ParcelManager.activateParcel.
   */
  @Autowired
  ScmParamTrackerStore scmParamTrackerStore;

  /**
   * Activate a parcel.
   */
  @RequestMapping(value="clusters/{clusterId}/activateParcel", method=RequestMethod.POST)
  public ResponseEntity<JsonResponse<VersionChangeIssues>> activateParcel(
        @PathVariable("clusterId") long clusterId,
        @RequestParam(value = "product", required=true) String product,
        @RequestParam(value = "version", required=true) String version) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      // The cluster is resolved first and the authority is checked second, both inside the
      // transaction begun above.
      DbCluster cluster = validateCluster(em, clusterId);
      checkParcelAuth(cluster);
      try {
        parcelManager.activateParcel(em, cluster, product, version,
            scmParamTrackerStore.get(ScmParams.PARCEL_RELATION_VALIDATION));
      } catch(ParcelException e) {
        LOG.warn("Failed to activate parcel " + product + ":" + version + " for cluster " + cluster);
        // Rolling back and returning here means the commit below never runs, and the outer
        // RuntimeException handler is not reached for this failure.
        em.rollback();
        // A version conflict is returned with a VersionChangeIssues payload built from the cause,
        // which gives the client structured detail. Any other ParcelException gets a response
        // built from the exception alone.
        if (e.getCause() instanceof VersionChangeException) {
          VersionChangeException vce = (VersionChangeException)e.getCause();
          return buildResponseEntityWithException(new JsonResponse<VersionChangeIssues>(vce.getMessage(),
              new VersionChangeIssues(vce)));
        }
        return buildResponseEntityWithException(new JsonResponse<VersionChangeIssues>(e));
      }
      // Reached only when activateParcel returned without throwing.
      em.commit();
      return ResponseEntity.ok(new JsonResponse("OK"));
    } catch (RuntimeException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse<VersionChangeIssues>(e));
    } finally {
      em.close();
    }
  }

  /**
   * Deactivate a parcel.
   */
  @RequestMapping(value="clusters/{clusterId}/deactivateParcel", method=RequestMethod.POST)
  public ResponseEntity<JsonResponse<VersionChangeIssues>> deactivateParcel(
      @PathVariable long clusterId,
      @RequestParam(value = "product", required = true) String product) {
    // Deactivation is done with a null version parameter.
    return activateParcel(clusterId, product, null);
  }

  /**
   * Request a calculation of restart info for a parcel activation or
   * deactivation.
   */
  @RequestMapping("clusters/{clusterId}/computeParcelRestart")
  public ResponseEntity<JsonResponse<ParcelRestartInfo>> computeParcelRestartInfo(
        @PathVariable("clusterId") long clusterId,
        @RequestParam(value = "product", required=true) String product,
        @RequestParam(value = "version", required=true) String intendedVersion) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      // This transaction is read-only and rollback-only because computing restart info must not
      // persist anything, so there is no commit and no explicit rollback in this method.
      em.beginForRollbackAndReadonly();
      // The cluster is looked up directly instead of through validateCluster, so a missing id
      // becomes an error response that names the id.
      DbCluster cluster = em.findCluster(clusterId);

      if (cluster == null) {
        return buildResponseEntityWithException(new JsonResponse<ParcelRestartInfo>("No cluster found with id " + clusterId));
      }

      checkParcelAuth(cluster);

      return ResponseEntity.ok(new JsonResponse<ParcelRestartInfo>("OK",
          parcelManager.computeRestartInfo(em, cluster, product, intendedVersion)));
    } catch (RuntimeException e) {
      // Any runtime failure, including one from the authority check or the restart computation, is
      // returned as an error response; the manager is still closed by the finally block.
      return buildResponseEntityWithException(new JsonResponse<ParcelRestartInfo>(e));
    } finally {
      em.close();
    }
  }

  /**
   * Package-visible so tests can call or override it. Requires the AUTH_PARCEL_OPERATOR authority
   * on the given cluster, and the activation and restart-info handlers call it before doing any
   * parcel work.
   */
  @VisibleForTesting
  void checkParcelAuth(DbCluster cluster) {
    verifyUserAnyAuth(cluster, "AUTH_PARCEL_OPERATOR");
  }

}
