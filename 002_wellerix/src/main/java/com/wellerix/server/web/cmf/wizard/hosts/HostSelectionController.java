package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.service.HostUtils;
import com.wellerix.server.cmf.node.NodeParser;
import com.wellerix.server.cmf.node.NodeScanner;
import com.wellerix.server.cmf.node.NodeScannerService;
import com.wellerix.server.web.cmf.HostJSONGenerator;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.StatusProvider;
import com.wellerix.server.web.cmon.BaseCmonController;
import com.wellerix.server.web.common.CurrentUser;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletResponse;

import org.joda.time.Instant;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Web controller for the Add Hosts wizard.
 */
@Controller
@PreAuthorize("hasRole('AUTH_CREATE_CLUSTER')")
public class HostSelectionController extends BaseCmonController {

  /**
   * Obtain the sorted list of NodeScanners for a given scan request.
   *
   */
  protected List<NodeScanner> getSortedScans(int requestId) {
    // Returns null when the request id is unknown to the scanner service, and the caller must
    // handle that case.
    NodeScannerService nss = NodeScannerService.getSingleton();
    NodeScannerService.Request scanRequest = nss.getRequest(requestId);
    if (scanRequest == null) {
      return null;
    }
    // Only finished scans are included, so a request that is still running yields a partial list.
    List<NodeScanner> scans = scanRequest.getFinishedScans();
    // The finished scans are copied into a new list before sorting, so the request's own list is
    // not reordered.
    List<NodeScanner> sortedScans = Lists.newArrayList(scans);
    Collections.sort(sortedScans, new NodeScanner.NodeComparator());
    return sortedScans;
  }

  /**
   * Start a host network scan and return a unique request id to be used for the status and result when done.
   *
   */
  @RequestMapping(value="add-hosts-wizard/scanhosts.json",
         method = RequestMethod.POST)
  public void wizardScanHosts(HttpServletResponse response,
      // The list of hostnames, ranges or networks encoded as defined by Node Parser
      @RequestParam(value="hostnames", required=true) String hostnames,
      @RequestParam(value="sshPort", required=true) int sshPort,
      @RequestParam(value="existing", required=false, defaultValue="false") boolean existing)
          throws IOException {

    //If existing is on, grab the hosts from the database and append them
    //onto hostnames.
    if (existing) {
      //Create an EntityManager to get all the hosts
      CmfEntityManager em = new CmfEntityManager(getEntityManagerFactory());
      // Every existing host name gets a leading space, so the names stay separated from the user's
      // input and from each other.
      StringBuilder sb = new StringBuilder();

      try {
      // The transaction is read-only and is rolled back; the finally block closes the manager even
      // if the lookup throws.
      em.beginForRollbackAndReadonly();

      //Grab all the hosts and put them on the end of hostnames
      List<DbHost> existingHosts = em.findAllHosts();
      for (DbHost host : existingHosts) {
        sb.append(" " + host.getName());
      }
      hostnames = hostnames + sb.toString();

      } finally {
        em.close();
      }

    }

    // Starting to scan the hosts
    NodeScannerService nss = NodeScannerService.getSingleton();
    NodeScannerService.Request req;
    try {
      // Parse errors in the host expression become a MessageException whose text is shown to the
      // user.
      req = nss.submit(hostnames, sshPort);
    } catch (NodeParser.NodeParserException e) {
      throw new MessageException(e.getMessage());
    }

    // The client polls with scanRequestId and uses totalCount to show progress.
    Map<String, Object> result = ImmutableMap.<String, Object> of(
      "scanRequestId", req.getId(),
      "totalCount", req.getNumTotalScans());

    writeJackson2JsonToHttpResponse(result, response);
  }

  /**
   * Stop a host scan.
   *
   * The scan request id specifies which host scan should be stopped.
   */
  @RequestMapping(value="add-hosts-wizard/aborthostscan.json",
         method = RequestMethod.POST)
  public void wizardAbortHostScan(HttpServletResponse response,
      @RequestParam(value="id", required=true) int requestId)
          throws IOException {
    NodeScannerService nss = NodeScannerService.getSingleton();
    NodeScannerService.Request scanRequest = nss.getRequest(requestId);
    // An unknown or expired id is ignored, and the response is still an empty JSON object.
    if (scanRequest != null) {
      scanRequest.abort();
    }
    writeJsonStringToHttpResponse("{}", response);
  }

  /**
   * Retrieve the result of scanning a set of hosts in JSON.
   *
   * The scan request id specifies which host scan should be reported on. It may
   * or may not be completed.
   */
  @RequestMapping(value="add-hosts-wizard/hostscanresults.json", method = RequestMethod.GET)
  public void wizardHostScanResultsExistingInJSON(
      @RequestParam(value="id", required=true) int requestId,
      HttpServletResponse response)
          throws IOException {

    // Create an EntityManager to see which of the hosts are already being managed.
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());

    try {
      cmfEM.beginForRollbackAndReadonly();

      List<NodeScanner> sortedScans = getSortedScans(requestId);
      if (sortedScans == null) {
        // Request state lives only in the singleton service, so the id is lost after a restart and
        // this error is raised.
        throw new MessageException("Scan request " + requestId + " not found. Perhaps the server was restarted?");
      } else {
        // Get all the managed hosts
        Set<String> existingHostnames = Sets.newHashSet();
        List<DbHost> existingHosts = cmfEM.findAllHosts();
        for (DbHost host : existingHosts) {
          existingHostnames.add(host.getName());
        }

        List<HostScanResult> result = Lists.newArrayListWithCapacity(sortedScans.size());
        for (NodeScanner scan : sortedScans) {
          // Build a Jackson 2 annotated HostScanResult for each scan
          boolean existing = existingHostnames.contains(scan.getHostname());
          result.add(new HostScanResult(scan, existing));
        }
        writeJackson2JsonToHttpResponse(result, response);
      }

    } finally {
      cmfEM.close();
    }
  }

  /**
   * Return the existing hosts that are eligible to join the cluster.
   */
  @RequestMapping(value = "add-hosts-wizard/hostexisting.json",
         method = RequestMethod.GET)
  public void wizardExistingHostsNotInCluster(
      @RequestParam(value = "clusterId", required = false) Long clusterId,
      HttpServletResponse response)
          throws IOException {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();

      DbCluster cluster = null;
      List<DbHost> allEligibleHosts = cmfEM.findEligibleHostsForNewCluster();

      if (clusterId != null) {
        // A cluster is looked up only when clusterId is given; without it, every host eligible for
        // a new cluster is returned.
        cluster = validateCluster(cmfEM, clusterId);
      }
      if (cluster != null) {
        allEligibleHosts = Lists.newArrayList(
            HostUtils.filterEligibleMembersForCluster(allEligibleHosts, cluster));
      }

      // Users without global ROLE_ADMIN authority do not see hosts that carry management roles.
      if (!CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
        // Hide hosts with management roles from non-admins
        allEligibleHosts = HostUtils.filterOutMgmtRoles(allEligibleHosts);
      }

      StatusProvider provider = new StatusProvider(getMgmtServiceLocator(), getFirehoseRequestPool());
      Map<DbHost, HostStatus> hostStatus = provider.getHostsStatus(
          getServiceHandlerRegistry(), allEligibleHosts, new Instant(), true);

      String json = new HostJSONGenerator().generateJSON(hostStatus);
      writeJsonStringToHttpResponse(json, response);
    } finally {
      cmfEM.close();
    }
  }
}
