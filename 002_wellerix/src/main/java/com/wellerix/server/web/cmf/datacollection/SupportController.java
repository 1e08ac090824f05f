/*
 * Spring controller for the support pages that build diagnostic bundles. sendDiagnosticData reads
 * configuration and entities in a read-only transaction and renders the collection page; a cluster
 * or service ID narrows which clusters, hosts, services and role types are offered. The two POST
 * handlers share getCollectHostStatCmdArgs to turn request parameters into command arguments, then
 * check cluster access when a cluster name is given. They start a global command and return its id
 * as JSON. On any RuntimeException they roll back and return the exception message instead.
 * RoleTypeInfo pairs a display name with the "serviceType/roleType" string that the role-type
 * filter matches against.
 */
package com.wellerix.server.web.cmf.datacollection;

import com.wellerix.cmf.LicenseData;
import com.wellerix.cmf.command.datacollection.GlobalCollectHostStatCmdArgs;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbConfigContainerConfigProvider;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.scm.ScmHandler;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.server.web.cmf.MessageException;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeRange;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

import org.apache.commons.lang.BooleanUtils;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

// CHECKSTYLE:OFF
@Controller
@RequestMapping("support/*")
public class SupportController extends WebController {

  // CHECKSTYLE:ON
  private static final Logger LOG = LoggerFactory
      .getLogger(SupportController.class);

  /**
   * One of two values for dataSelectionMethod; any value other than the range constant is
   * normalised to this one.
   */
  private static final String DATA_SELECTION_METHOD_BY_SIZE = "size";

  private static final String DATA_SELECTION_METHOD_BY_RANGE = "range";

  /**
   * Helper class to store a Role Type. The <code>roleType</code> is user
   * friendly. The <code>internalValue</code> is the value stored in DB
   */
  public static class RoleTypeInfo implements Comparable<RoleTypeInfo> {
    /**
     * Display name shown to the user; it plays no part in equality or ordering.
     */
    public String roleType;

    /**
     * The "serviceType/roleType" key; equality, hashing and ordering all use it alone.
     */
    public String internalValue;

    /**
     * @param internalServiceType as saved in the DB
     * @param internalRoleType as saved in the DB
     */
    public RoleTypeInfo(String internalServiceType, String internalRoleType) {
      // When the humanized role type already begins with the humanized service type, the role type
      // is used alone, so the service name is not shown twice. Otherwise the two are joined with a
      // space.
      String humanizedServiceType = Humanize.humanizeServiceType(internalServiceType);
      String humanizedRoleType = Humanize.humanizeRoleType(internalRoleType);
      if (humanizedRoleType.startsWith(humanizedServiceType)) {
        this.roleType = humanizedRoleType;
      } else {
        this.roleType = humanizedServiceType + " " + humanizedRoleType;
      }

      this.internalValue = internalFormat(internalServiceType, internalRoleType);
    }

    /**
     * @param internalServiceType
     * @param internalRoleType
     * @return a common format for encoding a Role Type
     */
    public static String internalFormat(String internalServiceType,
        String internalRoleType) {
      // For example, service type "svc" and role type "role" give "svc/role". The roleType filter
      // in getCollectHostStatCmdArgs compares against strings built this same way.
      return internalServiceType + "/" + internalRoleType;
    }

    @Override
    public int hashCode() {
      // Kept consistent with equals: both depend only on internalValue.
      return Objects.hashCode(internalValue);
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof RoleTypeInfo) {
        return Objects.equal(internalValue, ((RoleTypeInfo) obj).internalValue);
      } else {
        return false;
      }
    }

    @Override
    public int compareTo(RoleTypeInfo o) {
      // The TreeSet in sendDiagnosticData uses this ordering. Role types are therefore listed by
      // internal string, and entries with the same internalValue collapse into one.
      return internalValue.compareTo(o.internalValue);
    }

  }

  /**
   * GET page for building a bundle. With a clusterId, the choices are limited to that cluster;
   * otherwise, with a serviceId, to that service; with neither, everything is offered. A clusterId
   * wins when both are given.
   */
  @RequestMapping("send-diagnostic-data")
  public ModelAndView sendDiagnosticData(HttpSession session,
      @RequestParam(value = "clusterId", required = false) Long clusterId,
      @RequestParam(value = "serviceId", required = false) Long serviceId,
      @RequestParam(value = "fromTime", required = false) Long fromTime,
      @RequestParam(value = "toTime", required = false) Long toTime,
      @RequestParam(value = "dataSelectionMethod", required = false) String dataSelectionMethod,
      @RequestParam(value = "comments", required = false) String comments,
      @RequestParam(value = "showComments", required = false, defaultValue = "true") boolean showComments
      ) {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Read-only transaction that will be rolled back: this handler only reads, and the finally
      // block closes the manager on every path.
      cmfEM.beginForRollbackAndReadonly();
      DbConfigContainerConfigProvider provider = cmfEM.getScmConfigProvider();

      String systemIdentifier = ScmHandler.getScmConfigValue(
          ScmParams.SYSTEM_IDENTIFIER, provider);
      boolean phoneHome = ScmHandler.getScmConfigValue(ScmParams.PHONE_HOME,
          provider);

      // Default bundle size: 100 MB per host, at least 100 MB and at most 10 GB.
      int defaultSizeMB = Math.min(Math.max(100, 100 *
          cmfEM.findAllHostIds()
          .size()), 10 * 1024);

      // Worked numbers for the default size above: 0 hosts gives max(100, 0) = 100 MB, 5 hosts
      // give 500 MB, and 200 hosts give 20000, capped at 10240 MB.
      List<DbCluster> clusters;
      List<DbHost> hosts;
      List<DbService> services;
      // A TreeSet, so the offered role types come out sorted and de-duplicated through
      // RoleTypeInfo.compareTo.
      Set<RoleTypeInfo> roleTypes = Sets.newTreeSet();
      boolean allowAllClusters;
      boolean allowAllServices;
      boolean showFilterOptions;

      // If a cluster is given, limit the offered entities to that cluster
      if (clusterId != null) {
        // The cluster is validated first, then the user must hold AUTH_SEND_DIAG_BUNDLE on it
        // before any of its hosts or services are listed.
        DbCluster cluster = validateCluster(cmfEM, clusterId);
        verifyUserAnyAuth(cluster, "AUTH_SEND_DIAG_BUNDLE");

        clusters = ImmutableList.of(cluster);
        hosts = Humanize.sortHosts(cmfEM.findHostsInCluster(cluster));
        services = Humanize.sortServices(cmfEM.findServicesInCluster(cluster));

        allowAllClusters = false;
        // Only this one cluster can be chosen, but every service in it is allowed. roleTypes stays
        // empty on this path.
        allowAllServices = true;
        showFilterOptions = false;

      } else if (serviceId != null) {
        // If a service is given, limit the offered entities to that service

        DbService service = validateService(cmfEM, serviceId);

        // A service with no cluster gets no cluster or host choices, and allowAllClusters is set
        // to true. In this case no cluster authorization check is made here.
        if (service.getCluster() != null) {
          verifyUserAnyAuth(service.getCluster(),
              "AUTH_SEND_DIAG_BUNDLE");

          clusters = ImmutableList.of(service.getCluster());
          hosts = Humanize.sortHosts(cmfEM.findHostsInCluster(service
              .getCluster()));
          allowAllClusters = false;
        } else {
          clusters = ImmutableList.of();
          hosts = ImmutableList.of();
          allowAllClusters = true;
        }

        allowAllServices = false;
        showFilterOptions = true;

        services = ImmutableList.of(service);
        // Role types come from the service's role config groups, not from its roles, so a group
        // with no roles still appears.
        for (DbRoleConfigGroup g : service.getRoleConfigGroups()) {
          roleTypes.add(new RoleTypeInfo(service.getServiceType(),
              g.getRoleType()));
        }

      } else {
        // Otherwise allow the user to choose everything.

        clusters = Humanize
            .sortClusters((Collection<DbCluster>) cmfEM.findAllClusters());
        hosts = Humanize.sortHosts(cmfEM.findAllHosts());
        services = Humanize.sortServices(cmfEM.findAllServices());

        // One entry per role; many roles of the same type collapse into a single RoleTypeInfo in
        // the TreeSet.
        for (DbRole role : cmfEM.findAllRoles()) {
          roleTypes.add(new RoleTypeInfo(role.getService().getServiceType(),
              role.getRoleType()));
        }

        allowAllClusters = true;
        allowAllServices = true;
        showFilterOptions = false;
      }

      final TimeRange timeRange;
      // Both ends are needed to use the URL range; if either is missing, the range stored in the
      // session's time controls is used.
      if (null != fromTime && null != toTime) {
        // Create a timerange from the fromTime and toTime URL
        // parameters
        timeRange = new TimeRange(fromTime, toTime);
      } else {
        // In case the URL parameters are not set, use the time range
        // currently held by the time controls
        TimeControlModel tc = new TimeControlModel(session,
            TimeControlModel.Mode.READONLY);
        timeRange = tc.getTimeRange();
      }

      // Normalises to exactly one of the two constants, so null or unknown input becomes "size".
      dataSelectionMethod =
          DATA_SELECTION_METHOD_BY_RANGE.equals(dataSelectionMethod)
              ? DATA_SELECTION_METHOD_BY_RANGE
              : DATA_SELECTION_METHOD_BY_SIZE;

      if (comments != null) { // sanitize comments
        // Removes every character outside letters, digits, space, comma, period, underscore and
        // hyphen. For example, "disk full! (node-3)" becomes "disk full node-3". A null value
        // becomes an empty string.
        comments = comments.replaceAll("[^A-Za-z0-9 ,._-]+", "");
      } else {
        comments = "";
      }

      // The arguments are positional, so their order must match makeRenderer's parameter order
      // exactly.
      return JamonModelAndView.of(new SendDiagnosticData()
          .makeRenderer(getServiceHandlerRegistry(),
              systemIdentifier,
              phoneHome,
              dataSelectionMethod,
              timeRange,
              defaultSizeMB,
              allowAllClusters,
              allowAllServices,
              clusters,
              services,
              roleTypes,
              hosts,
              comments,
              showComments,
              showFilterOptions));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * Starts the real collection command. phoneHome defaults to true when the parameter is absent,
   * and toTime is mandatory.
   */
  @RequestMapping(value = "send-diagnostic-data/do",
                  method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Long> dispatchCollectHostStatistics(
      @RequestParam(value = "phoneHome", required = false,
      defaultValue = "true") Boolean phoneHome,
      @RequestParam(value = "bundleSizeMB", required = false) Long bundleSizeMB,
      @RequestParam(value = "collectMetricsData", required = false, defaultValue = "false") Boolean collectMetricsData,
      @RequestParam(value = "fromTime", required = false) Long fromTimestamp,
      @RequestParam(value = "toTime", required = true) Long toTimestamp,
      @RequestParam(value = "ticketNumber", required = false,
          defaultValue = "") String ticketNumber,
      @RequestParam(value = "comments", required = false,
          defaultValue = "") String comments,

      @RequestParam(value = "clusterName", required = false) String clusterName,

      @RequestParam(value = "service", required = false)
      List<String> services,
      @RequestParam(value = "host", required = false) List<String> hosts,

      @RequestParam(value = "roleType", required = false)
      List<String> roleTypes) {

    CmfEntityManager cmfEM = createCmfEntityManager();

    cmfEM.begin();
    try {

      // The arguments are built before the cluster check. If the role filters match nothing, the
      // exception thrown there ends the request before any command starts.
      final GlobalCollectHostStatCmdArgs args =
          getCollectHostStatCmdArgs(cmfEM, phoneHome, bundleSizeMB,
              fromTimestamp, toTimestamp, ticketNumber, comments, clusterName, collectMetricsData,
              services, hosts, roleTypes);

      // Verify cluster access, if specified
      final String clName = Strings.nullToEmpty(clusterName).trim();
      // A blank or whitespace-only cluster name skips the authorization check.
      if (!clName.isEmpty()) {
        DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName);
        verifyUserAnyAuth(cluster, "AUTH_SEND_DIAG_BUNDLE");
      }

      DbCommand cmd = opsManager.executeGlobalCmd(cmfEM,
          "global-collect-host-statistics", args);
      // Commits only after the command is created, so the command record and its arguments are
      // persisted together.
      cmfEM.commit();
      return new JsonResponse<Long>("OK", cmd.getId());
    }
    catch (RuntimeException e) {
      // Any RuntimeException, including a failed authorization or validation, rolls back. The
      // client then gets the exception message with a null id instead of "OK".
      cmfEM.rollback();
      return new JsonResponse<Long>(e.getMessage(), null);
    }
    finally {
      cmfEM.close();
    }
  }

  // Estimate what these args would produce if they were to be collected.
  @RequestMapping(value = "estimate-diagnostic-data",
                  method = RequestMethod.POST)
  public @ResponseBody JsonResponse<Long> estimateCollectHostStatistics(
      @RequestParam(value = "bundleSizeMB", required = false) Long bundleSizeMB, // accepted but not used
      @RequestParam(value = "collectMetricsData", required = false, defaultValue = "false") Boolean collectMetricsData,
      @RequestParam(value = "fromTime", required = false) Long fromTimestamp,
      @RequestParam(value = "toTime", required = true) Long toTimestamp,
      @RequestParam(value = "ticketNumber", required = false,
          defaultValue = "") String ticketNumber,
      @RequestParam(value = "comments", required = false,
          defaultValue = "") String comments,

      @RequestParam(value = "clusterName", required = false) String clusterName,

      @RequestParam(value = "service", required = false)
      List<String> services,
      @RequestParam(value = "host", required = false) List<String> hosts,

      @RequestParam(value = "roleType", required = false)
      List<String> roleTypes) {

    CmfEntityManager cmfEM = createCmfEntityManager();

    cmfEM.begin();
    // An estimate never phones home, whatever the client sends.
    boolean phoneHome = false;
    try {
      // A fixed size value is passed here; the bundleSizeMB request parameter plays no part.
      final GlobalCollectHostStatCmdArgs args =
          getCollectHostStatCmdArgs(cmfEM, phoneHome, 10L << 30,
              fromTimestamp, toTimestamp, ticketNumber, comments, clusterName, collectMetricsData,
              services, hosts, roleTypes);

      // Verify cluster access, if specified
      final String clName = Strings.nullToEmpty(clusterName).trim();
      if (!clName.isEmpty()) {
        DbCluster cluster = validateClusterByNameOrId(cmfEM, clusterName);
        verifyUserAnyAuth(cluster, "AUTH_SEND_DIAG_BUNDLE");
      }

      // Same arguments and checks as dispatchCollectHostStatistics, but a different global command
      // name, so the command only estimates what would be collected.
      DbCommand cmd = opsManager.executeGlobalCmd(cmfEM,
          "global-estimate-host-statistics", args);
      cmfEM.commit();
      return new JsonResponse<Long>("OK", cmd.getId());
    }
    catch (RuntimeException e) {
      cmfEM.rollback();
      return new JsonResponse<Long>(e.getMessage(), null);
    }
    finally {
      cmfEM.close();
    }
  }


  /**
   * Builds the command arguments shared by both POST handlers. Its only database reads are the
   * host count, used when no size is given, and the role list, read only when a filter is set.
   */
  private GlobalCollectHostStatCmdArgs getCollectHostStatCmdArgs(CmfEntityManager cmfEM,
      Boolean phoneHome,
      Long bundleSizeMB,
      Long fromTimestamp,
      Long toTimestamp,
      String ticketNumber,
      String comments,
      String clusterName,
      Boolean collectMetricsData,
      List<String> services,
      List<String> hosts,
      List<String> roleTypes) {

    // The current license UUID is sent as the license key in every command.
    final String licenseKey = LicenseData.getLicense().getUUID().toString();


    final GlobalCollectHostStatCmdArgs args = new GlobalCollectHostStatCmdArgs();
    args.setLicenseKey(licenseKey);
    // Without a size, the page's default is used: 100 MB per host, at least 100 MB and at most
    // 10 GB.
    args.setBundleSizeBytes((bundleSizeMB != null ? bundleSizeMB :
        Math.min(Math.max(100, 100 * cmfEM.findAllHostIds().size()), 10 * 1024)) * 1024 * 1024);
    // A start time is optional, and estimation is switched on only when one is given; the end time
    // is always set.
    if (fromTimestamp != null) {
      args.setStartTime(new Instant(fromTimestamp));
      args.setEnableEstimation(true);
    }
    args.setEndTime(new Instant(toTimestamp));
    args.setTicketNumber(ticketNumber);
    args.setComments(comments);
    args.setPhoneHome(phoneHome);
    args.setClusterName(clusterName);
    // Null counts as false here.
    args.setEnableMonitorMetricsCollection(BooleanUtils.isTrue(collectMetricsData));
    List<String> roleNames = Lists.newArrayList();
    args.setRoles(roleNames);

    // Null lists become empty sets, and empty strings are removed, so a blank form field does not
    // act as a restriction. Duplicates collapse in the set.
    Set<String> servicesSet = Sets.newHashSet(services == null ? ImmutableList.<String>of() : services);
    servicesSet.remove("");
    Set<String> roleTypesSet = Sets.newHashSet(roleTypes == null ? ImmutableList.<String>of() : roleTypes);
    roleTypesSet.remove("");
    Set<String> hostsSet = Sets.newHashSet(hosts == null ? ImmutableList.<String>of() : hosts);
    hostsSet.remove("");

    // Keep only the roles matching the host, service and role type restrictions
    if (!servicesSet.isEmpty() || !roleTypesSet.isEmpty() || !hostsSet.isEmpty()) {
      List<DbRole> roles = cmfEM.findAllRoles();
      for (DbRole role : roles) {
        // A role is kept only if it passes all three filters: host ID, service name and the
        // "serviceType/roleType" key. An empty filter passes everything.
        if (filterOut(hostsSet, role.getHost().getHostId())) {
          continue;
        }
        if (filterOut(servicesSet, role.getService().getName())) {
          continue;
        }
        if (filterOut(roleTypesSet, RoleTypeInfo.internalFormat(role.getService().getServiceType(),
                role.getRoleType()))) {
          continue;
        }
        roleNames.add(role.getName());
      }

      // Restrictions were given but no role matched them all, for example a chosen host that runs
      // no role of the chosen service. Rather than building a command with an empty role list,
      // this throws a MessageException.
      if (roleNames.isEmpty()) {
        throw new MessageException(I18n.t("message.sendDiagnostics.restrictionsTooTight"));
      }
    }
    return args;
  }

  /**
   * Checks an item against a set of allowed values.
   *
   * @param keepers If empty, assume passed object is ok.
   * @param item Item to check if in there.
   * @return True if it should be filtered out of the list.
   */
  private static boolean filterOut(Set<String> keepers, String item) {
    // An empty set means no restriction, so every item is kept; otherwise the item is filtered out
    // unless it is in the set.
    if (keepers.isEmpty()) {
      return false;
    }
    return !keepers.contains(item);
  }
}
