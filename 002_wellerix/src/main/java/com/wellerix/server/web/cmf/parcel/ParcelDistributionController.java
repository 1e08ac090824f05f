/*
 * Exposes three POST endpoints that distribute, undistribute or cancel an operation on one product
 * version of a parcel for a cluster. All three follow the same sequence. Each opens a
 * CmfEntityManager and begins a transaction, then resolves the cluster and checks the
 * AUTH_PARCEL_OPERATOR authority through validateAndHasAuth. It then calls the matching method on
 * the ParcelManager obtained from the service data provider and commits. A RuntimeException or
 * ParcelException rolls the transaction back and is returned as an error response, and the manager
 * is closed in finally in every case.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.parcel.ParcelException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JsonResponse;

import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/*")
public class ParcelDistributionController extends WebController {

  /**
   * Distribute a parcel.
   */
  @RequestMapping(value = "clusters/{clusterId}/distributeParcels",
                  method = RequestMethod.POST)
  public ResponseEntity<JsonResponse> distributeParcels(
      @PathVariable long clusterId,
      @RequestParam(value="product", required=true) String product,
      @RequestParam(value="version", required=true) String version) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      // If the lookup or authority check throws a runtime exception, the catch below rolls back
      // the transaction begun just above.
      DbCluster cluster = validateAndHasAuth(clusterId, em,
          "AUTH_PARCEL_OPERATOR");
      getServiceDataProvider().getParcelManager().distribute(em, cluster,
                                                             product, version);
      // Commit is reached only when distribute returned normally.
      em.commit();
      return ResponseEntity.ok(new JsonResponse("OK"));
    } catch (RuntimeException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } catch (ParcelException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } finally {
      em.close();
    }
  }

  /**
   * Undistribute a parcel.
   */
  @RequestMapping(value = "clusters/{clusterId}/undistributeParcels",
                  method = RequestMethod.POST)
  public ResponseEntity<JsonResponse> undistributeParcels(
      @PathVariable long clusterId,
      @RequestParam(value="product", required=true) String product,
      @RequestParam(value="version", required=true) String version) {
    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      DbCluster cluster = validateAndHasAuth(clusterId, em,
          "AUTH_PARCEL_OPERATOR");
      // The flow is the same as in distributeParcels, and undistribute is the only step that
      // differs.
      getServiceDataProvider().getParcelManager().undistribute(em, cluster,
                                                               product, version);
      em.commit();
      return ResponseEntity.ok(new JsonResponse("OK"));
    } catch (RuntimeException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } catch (ParcelException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } finally {
      em.close();
    }
  }

  /**
   * Cancel a parcel operation.
   */
  @RequestMapping(value = "clusters/{clusterId}/cancelParcel", method = RequestMethod.POST)
  public ResponseEntity<JsonResponse> cancel(
      @PathVariable long clusterId,
      @RequestParam(value = "product", required = true) String product,
      @RequestParam(value = "version", required = true) String version) {

    final CmfEntityManager em = createCmfEntityManager();
    try {
      em.begin();
      DbCluster cluster = validateAndHasAuth(clusterId, em,
          "AUTH_PARCEL_OPERATOR");
      // Cancels the parcel operation for this product and version, with the same rollback handling
      // on failure.
      getServiceDataProvider().getParcelManager().cancel(em, cluster, product,
          version);
      em.commit();
      return ResponseEntity.ok(new JsonResponse("OK"));
    } catch (RuntimeException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } catch (ParcelException e) {
      em.rollback();
      return buildResponseEntityWithException(new JsonResponse(e));
    } finally {
      em.close();
    }
  }

}
