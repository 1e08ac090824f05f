/*
 * Spring controller that turns exactly one entity identifier into a redirect to that entity's
 * status or details page. Host, cluster, role and service identifiers are looked up in a read-only
 * transaction, and a missing entity raises MessageException. HBase table and Solr collection
 * names, given as "service:name", resolve a service of the matching type, with the name placed in
 * the URL hash. Impala query and YARN application ids map straight to details pages without any
 * lookup.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.server.web.common.TimeControlParameters;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import javax.servlet.http.HttpSession;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * This controller takes an entity identifier and redirects users to the
 * appropriate status page for that entity.
 */
@Controller
@RequestMapping({ "/*" })
public class RedirectController extends WebController {
  // Every identifier is optional at binding time; the rule that exactly one is given is enforced
  // below.
  @RequestMapping("redirect/statusPage")
  public ModelAndView redirectStatusPage(HttpSession session, TimeControlParameters tcParams,
      @RequestParam(required = false, value = "hostId") String hostId,
      @RequestParam(required = false, value = "clusterId") Long clusterId,
      @RequestParam(required = false, value = "roleName") String roleName,
      @RequestParam(required = false, value = "serviceName") String serviceName,
      @RequestParam(required = false, value = "impalaQueryId") String impalaQueryId,
      @RequestParam(required = false, value = "yarnApplicationId") String yarnApplicationId,
      @RequestParam(required = false, value = "hbaseTableName") String hbaseTableName,
      @RequestParam(required = false, value = "solrCollectionName") String solrCollectionName) throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Opened read-only for rollback since nothing is written; the finally block closes the
      // manager on both the redirect and the exception paths.
      cmfEM.beginForRollbackAndReadonly();
      // Counts the non-null identifiers. An empty string is still non-null and counts.
      int numParamsSet = 0;
      if (hostId != null)
        numParamsSet++;
      if (clusterId != null)
        numParamsSet++;
      if (roleName != null)
        numParamsSet++;
      if (serviceName != null)
        numParamsSet++;
      if (impalaQueryId != null)
        numParamsSet++;
      if (yarnApplicationId != null)
        numParamsSet++;
      if (hbaseTableName != null)
        numParamsSet++;
      if (solrCollectionName != null)
        numParamsSet++;
      // Passing hostId and clusterId gives a count of 2, and passing nothing gives 0; both throw
      // IllegalStateException before any lookup.
      Preconditions.checkState(numParamsSet == 1);
      String url = null;

      // Branches are tested in the same order as the count, and since exactly one value is set,
      // only one lookup runs.
      if (hostId != null) {
        DbHost host = cmfEM.findHostByHostId(hostId);
        if (host == null) {
          throw new MessageException("Host not found with id " + hostId);
        }
        url = CmfPath.to(CmfPath.Type.STATUS, host);
      } else if (clusterId != null) {
        DbCluster cluster = cmfEM.findCluster(clusterId);
        if (cluster == null) {
          throw new MessageException("Cluster not found with id " + clusterId);
        }
        url = CmfPath.to(CmfPath.Type.STATUS, cluster);
      } else if (roleName != null) {
        DbRole role = cmfEM.findRoleByName(roleName);
        if (role == null) {
          throw new MessageException("Role not found with name " + roleName);
        }
        url = CmfPath.to(CmfPath.Type.STATUS, role);
      } else if (serviceName != null) {
        // The split is at the first colon. "hdfs1:ns1" gives service "hdfs1" with nameservice
        // "ns1", and "a:b:c" gives service "a" with nameservice "b:c".
        if (serviceName.contains(":")) {
          String justService = serviceName.substring(0, serviceName.indexOf(':'));
          String nameservice = serviceName.substring(serviceName.indexOf(':') + 1);
          DbService service = findService(cmfEM, justService);
          url = CmfPath.to(CmfPath.Type.STATUS, service, nameservice);
        } else {
          DbService service = findService(cmfEM, serviceName);
          url = CmfPath.to(CmfPath.Type.STATUS, service);
        }
      } else if (impalaQueryId != null) {
        url = CmfPath.Impala.getDetailsPage(impalaQueryId);
      } else if (yarnApplicationId != null) {
        url = CmfPath.Yarn.getDetailsPage(yarnApplicationId);
      } else if (hbaseTableName != null) {
        // Limit 2 keeps later colons in the name, so "hb1:ns:t" gives service "hb1" and entity
        // "ns:t". A value with no colon gives one part and throws UnsupportedOperationException.
        String[] parts = hbaseTableName.split(":", 2);
        if (parts.length != 2) {
          throw new UnsupportedOperationException();
        }
        // The typed lookup rejects a service that exists but is not HBASE.
        DbService service = findService(cmfEM, parts[0], "HBASE");
        url = CmfPath.buildUrlWithHash(CmfPath.HBase.getSubpathUrl(service, "tables"), ImmutableMap.of("entityName", parts[1]));
      } else if (solrCollectionName != null) {
        String[] parts = solrCollectionName.split(":", 2);
        if (parts.length != 2) {
          throw new UnsupportedOperationException();
        }
        // Same pattern as the HBase branch, but the service must be SOLR and the page is its
        // collections subpath.
        DbService service = findService(cmfEM, parts[0], "SOLR");
        url = CmfPath.buildUrlWithHash(CmfPath.Solr.getSubpathUrl(service, "collections"),
            ImmutableMap.of("entityName", parts[1]));
      } else {
        throw new UnsupportedOperationException();
      }

      return redirectTo(url);
    } finally {
      cmfEM.close();
    }
  }

  // Shared by the service branches; a missing service name becomes a MessageException rather than
  // a null.
  private DbService findService(CmfEntityManager cmfEM, String serviceName) {
    DbService service = cmfEM.findServiceByName(serviceName);
    if (service == null)
      throw new MessageException("Service not found with name " + serviceName);
    return service;
  }
  
  // The name lookup runs first, so an unknown name fails there. An existing service fails here if
  // its type string is not exactly equal to the expected one.
  private DbService findService(CmfEntityManager cmfEM, String serviceName, String serviceType) {
    DbService service = findService(cmfEM, serviceName);
    if (!service.getServiceType().equals(serviceType))
      throw new MessageException("Service not found with name " + serviceName + ", type: " + serviceType);
    return service;
  }
}
