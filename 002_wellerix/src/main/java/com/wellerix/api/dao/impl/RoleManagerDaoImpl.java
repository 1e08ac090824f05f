/*
 * Serves the role endpoints of the API by turning requests into operations on the stored role
 * model: creating and deleting roles, listing and reading them, reading and writing role
 * configuration, switching maintenance mode and config group, returning Kerberos principals, and
 * streaming logs from the agent on a role's host. Methods that change state run under @TxCommit
 * and open a config work unit through operationsManager before they modify anything. Read methods
 * run under @TxReadOnly. Reads fetch live status and health reports from the status provider and
 * hand them to modelFactory together with the stored role. Log downloads choose a host, check its
 * heartbeat, build an agent URL and return the stream read from it.
 */
package com.wellerix.api.dao.impl;

import com.wellerix.api.DataView;
import com.wellerix.api.dao.DAOFactory;
import com.wellerix.api.dao.RoleManagerDao;
import com.wellerix.api.fiql.FIQLParser;
import com.wellerix.api.fiql.FIQLParserException;
import com.wellerix.api.fiql.SearchComparator;
import com.wellerix.api.fiql.SearchConstraint;
import com.wellerix.api.fiql.SearchTree;
import com.wellerix.api.internal.ApiKerberosPrincipals;
import com.wellerix.api.model.ApiCommand;
import com.wellerix.api.model.ApiConfigList;
import com.wellerix.api.model.ApiRole;
import com.wellerix.api.model.ApiRoleConfigGroup;
import com.wellerix.api.model.ApiRoleList;
import com.wellerix.api.model.ApiRoleNameList;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.enterprise.UrlUtil;
import com.wellerix.server.common.ConnectionUtils;
import com.wellerix.server.web.cmf.LogController;
import com.wellerix.server.web.cmf.StacksController;
import com.wellerix.server.web.cmf.StatusProvider;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.joda.time.Instant;

/**
 * Implement CRUD operations in the RoleResource.
 */
public class RoleManagerDaoImpl extends ManagerDaoBase implements RoleManagerDao {

  /**
   * The factory goes to the base class. Fields used below, such as cmfEM, operationsManager,
   * modelFactory, serviceHandlerRegistry and sdp, are not declared in this class and come from the
   * base.
   */
  protected RoleManagerDaoImpl(DAOFactory daoFactory) {
    super(daoFactory);
  }

  /**
   * Roles are created one at a time in input order, all under a single config work unit. Each role
   * must carry a host reference, because its host id is read without a null check.
   */
  @TxCommit
  @Override
  public ApiRoleList createRoles(String clusterName,
                                 String serviceName,
                                 ApiRoleList roles) {
    ApiRoleList created = new ApiRoleList();
    String message = String.format("Added roles to service %s", serviceName);
    operationsManager.beginConfigWork(cmfEM, message, false);
    for (ApiRole role : roles.getRoles()) {
      DbHost h = findHost(role.getHostRef().getHostId());
      // A missing group reference becomes a null group name, and that null goes into both creation
      // calls unchanged.
      String groupName = role.getRoleConfigGroupRef() != null ? role.getRoleConfigGroupRef().getRoleConfigGroupName() : null;
      DbRole dbRole = null;
      // A role with a name is created under that name. A role without one goes through createRole,
      // which receives no name and so must produce the role's name itself.
      if (role.getName() != null) {
        dbRole = operationsManager.createNamedRole(cmfEM,
              role.getName(), serviceName, h.getHostId(), h.getName(),
              role.getType(), groupName, false);
      } else {
        dbRole = operationsManager.createRole(cmfEM, serviceName, h.getHostId(),
              role.getType(), groupName, false);
      }

      // Config is applied only after the role exists, because the role handler and its config spec
      // are looked up from the created dbRole.
      if (role.getConfig() != null) {
        RoleHandler handler = serviceHandlerRegistry.getRoleHandler(dbRole);
        updateConfigs(null, dbRole.getService(), dbRole, null, null, handler.getConfigSpec(), role.getConfig());
      }

      if (role.getTags() != null) {
        operationsManager.populateRoleTags(cmfEM, dbRole, role.getTags());
      }

      // Each created role is returned in the FULL view, so the returned list keeps the same order
      // as the request.
      created.getRoles().add(modelFactory.newRole(dbRole, DataView.FULL));
    }

    return created;
  }

  /**
   * The role is read in the FULL view before deletion, so the caller gets its last state. The
   * lookup also fails for a role outside the given cluster and service before anything is deleted.
   * The delete call itself receives only roleName.
   */
  @TxCommit
  @Override
  public ApiRole deleteRole(String clusterName,
                            String serviceName,
                            String roleName) {
    ApiRole r = getRole(clusterName, serviceName, roleName, DataView.FULL);
    operationsManager.beginConfigWork(cmfEM, "API delete roles autoconfigured", false);
    operationsManager.deleteRole(cmfEM, roleName);
    return r;
  }

  /**
   * Deletion is all or nothing at the validation step: if any requested name does not resolve
   * inside this service and cluster, the method throws before any role is deleted.
   */
  @TxCommit
  @Override 
  public ApiRoleList deleteRoles(String clusterName, 
      String serviceName, 
      ApiRoleNameList roleNames) {
    operationsManager.beginConfigWork(cmfEM, 
        String.format("API bulk delete roles in service"));

    final ApiRoleList ret = new ApiRoleList();

    // The purpose of this struct is to preserve the order information for when we construct the
    // ApiRoleList at the end.
    Map<String, Integer> nameToIndex = Maps.newHashMap();
    // Each name maps to its position in the request. If a name is repeated, the later position
    // overwrites the earlier one.
    for (int i = 0; i < roleNames.size(); i++) {
      String n = roleNames.get(i);
      nameToIndex.put(n, i);
    }

    // Keep only the roles that belong to the requested service and cluster.
    List<DbRole> roles = Lists.newArrayList();    
    // The lookup by names spans every service, so matches are narrowed here. The cluster may be
    // given either by its name or by its display name.
    for (DbRole r : cmfEM.findRolesByNames(roleNames.getRoleNames())) {
      DbService s = r.getService();
      if (s.getName().equals(serviceName) && (s.getCluster().getName().equals(clusterName) || s.getCluster().getDisplayName().equals(clusterName))) {
        roles.add(r);
      }
    }

    // Example: a request for [a, b, c] where only a and c match in this service. Removing a and c
    // from nameToIndex leaves only b, and the exception message lists b.
    if (roles.size() != roleNames.size()) {
      // the point of all this is to throw a nice exception listing the roles that couldn't be found...
      for (DbRole r : roles) {
        nameToIndex.remove(r.getName());
      }
      throw new NoSuchElementException(String.format("Could not find roles in cluster %s, service %s: %s", clusterName, serviceName, Joiner.on(", ").join(nameToIndex.keySet())));
    }

    // sort the roles in the order provided in the request
    Collections.sort(roles, new Comparator<DbRole>() {
      @Override
      public int compare(DbRole o1, DbRole o2) {
        return nameToIndex.get(o1.getName()).compareTo(nameToIndex.get(o2.getName()));
      }
    });

    // EXPORT snapshots are built before any deletion, while the roles can still be read. The
    // response therefore describes roles that no longer exist.
    for (DbRole r : roles) {
      ret.add(modelFactory.newRole(r, DataView.EXPORT));
    }

    // Deletion here goes by role id, unlike deleteRole above, which deletes by name.
    for (DbRole r : roles) {
      operationsManager.deleteRole(cmfEM, r.getId());
    }
    return ret;
  }
  
  @TxReadOnly
  @Override
  public ApiRoleList listRoles(String clusterName,
                               String serviceName,
                               String filter,
                               DataView dataView) {
    // The view is validated before any lookup, so a rejected view fails without touching the
    // database.
    checkDataView(dataView);
    DbService dbService = findService(clusterName, serviceName);
    Set<DbRole> dbRoles = dbService.getRoles();
    // The filter is parsed before any status work, so a bad query fails fast with
    // IllegalArgumentException.
    Predicate<DbRole> filterPredicate = getPredicatesFromFilter(filter);
    List<DbRole> filteredRoles = Lists.newArrayList();
    for (DbRole dbRole : Iterables.filter(dbRoles, filterPredicate)) {
      filteredRoles.add(dbRole);
    }

    ApiRoleList list = new ApiRoleList();
    // One status request covers every filtered role, instead of one request per role. Health
    // reports are included only when the chosen data view calls for them.
    StatusProvider.Request request = new StatusProvider.Request.Builder()
      .addRoles(filteredRoles)
      .setIncludeHealthReports(includeHealthReports(dataView))
      .build();
    StatusProvider.Response response =
      getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);

    // The status and health-report maps in the response are keyed by the same DbRole objects that
    // were put into the request.
    for (DbRole dbRole : filteredRoles) {
      ApiRole role = modelFactory.newRole(dbRole,
                                          response.getRoles().get(dbRole),
                                          response.getRoleReports().get(dbRole),
                                          dataView);
      list.getRoles().add(role);
    }

    return list;
  }

  /**
   * Every constraint in the parsed tree is ANDed onto a predicate that starts as always true. A
   * tree with no constraints therefore keeps every role. Example: the constraints hostname=h1 and
   * type=X keep only roles that are on host h1 and have type X. An unknown property or a
   * non-equality comparator throws IllegalArgumentException.
   */
  private Predicate<DbRole> getPredicatesFromFilter(String fiqlQuery) {
    SearchTree tree;
    try {
      // A parse failure is rethrown as IllegalArgumentException that quotes the query and keeps
      // the parser exception as its cause.
      tree = new FIQLParser().parse(fiqlQuery);
    } catch (FIQLParserException e) {
      throw new IllegalArgumentException("Invalid filter query syntax: '" +
                                         fiqlQuery + "'.", e);
    }

    Predicate<DbRole> predicate = Predicates.alwaysTrue();
    for (SearchConstraint constraint : tree.getConstraints()) {
      validateConstraint(constraint);

      if (constraint.getProperty().equals("hostId")) {
        predicate = Predicates.and(predicate, new HostIdPredicate(constraint.getValue()));
      } else if (constraint.getProperty().equals("hostname")) {
        predicate = Predicates.and(predicate, new HostnamePredicate(constraint.getValue()));
      } else if (constraint.getProperty().equals("type")) {
        predicate = Predicates.and(predicate, new RoleTypePredicate(constraint.getValue()));
      } else {
        throw new IllegalArgumentException("Invalid filter property: " +
                                           constraint.getProperty());
      }
    }

    return predicate;
  }

  /**
   * Only equality comparisons are supported. Preconditions.checkArgument raises
   * IllegalArgumentException carrying the formatted message for any other comparator.
   */
  private void validateConstraint(SearchConstraint constraint) {
    Preconditions.checkArgument(constraint.getComparator() == SearchComparator.EQUALS,
        String.format("Unsupported filter operation %s for property %s",
        constraint.getComparator(), constraint.getProperty()));
  }

  @TxReadOnly
  @Override
  public ApiRole getRole(String clusterName,
                         String serviceName,
                         String roleName,
                         DataView dataView) {
    checkDataView(dataView);
    // findRole resolves the role inside the given cluster and service. The status request then
    // carries just this one role.
    DbRole dbRole = findRole(clusterName, serviceName, roleName);
    StatusProvider.Request request = new StatusProvider.Request.Builder()
      .addRole(dbRole)
      .setIncludeHealthReports(includeHealthReports(dataView))
      .build();
    StatusProvider.Response response =
      getStatusProvider().getStatus(serviceHandlerRegistry, request, new Instant(), true);
    return modelFactory.newRole(dbRole,
                                response.getRoles().get(dbRole),
                                response.getRoleReports().get(dbRole),
                                dataView);
  }

  /**
   * The view is checked first, and the role handler supplies both the config spec and the
   * validation.
   */
  @TxReadOnly
  @Override
  public ApiConfigList getRoleConfig(String clusterName,
                                     String serviceName,
                                     String roleName,
                                     DataView dataView,
                                     boolean rawView) {
    checkDataView(dataView);

    DbRole dbRole = findRole(clusterName, serviceName, roleName);
    RoleHandler handler = serviceHandlerRegistry.getRoleHandler(dbRole);

    // Validation is only computed for the full view.
    ValidationCollection validation = null;
    // Validation of the model is costly enough to run only for FULL. Every other view passes null
    // validation to populateConfigList.
    if (dataView == DataView.FULL) {
      validation = handler.validateModel(serviceHandlerRegistry, dbRole);
    }
    ValidationContext context = ValidationContext.of(dbRole);

    // When rawView is true, a null spec is passed, so configs are listed as stored and not
    // interpreted against the handler's spec.
    return modelFactory.populateConfigList(new ApiConfigList(),
                                           context,
                                           dbRole.getConfigs(),
                                           rawView ? null : handler.getConfigSpec(), 
                                           validation,
                                           dataView,
                                           dbRole.getService().getServiceVersion(),
                                           Enums.ConfigScope.ROLE);
  }

  /**
   * Configs are written under a config work unit. When no message is supplied, a default one
   * naming the role is used.
   */
  @TxCommit
  @Override
  public ApiConfigList updateRoleConfig(String clusterName,
                                        String serviceName,
                                        String roleName,
                                        ApiConfigList config,
                                        String message,
                                        boolean rawUpdate) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    final RoleHandler handler = serviceHandlerRegistry.getRoleHandler(role);

    if (message == null) {
      message = String.format("Role '%s' config update from API.", roleName);
    }
    operationsManager.beginConfigWork(cmfEM, message, false);
    // With rawUpdate the spec is null, so values are written without going through the handler's
    // config spec.
    updateConfigs(null,
                  role.getService(),
                  role,
                  null, 
                  null, 
                  rawUpdate ? null : handler.getConfigSpec(), 
                  config);

    ValidationContext context = ValidationContext.of(role);
    // The response reads configs back from the role after the update. It uses no validation, and
    // the EXPORT view for raw updates or the SUMMARY view otherwise.
    return modelFactory.populateConfigList(new ApiConfigList(),
                                           context,
                                           role.getConfigs(),
                                           rawUpdate ? null : handler.getConfigSpec(), 
                                           null,
                                           rawUpdate ? DataView.EXPORT : DataView.SUMMARY,
                                           role.getService().getServiceVersion(),
                                           Enums.ConfigScope.ROLE);

  }

  /**
   * A process is chosen first, then the host heartbeat is checked, then an agent URL is built for
   * the requested kind of log. A missing role, process or file results in NoSuchElementException.
   */
  @TxReadOnly
  @Override
  public InputStream getLogFile(String clusterName,
                                String serviceName,
                                String roleName,
                                LogFile log) throws IOException {
    DbRole role = findRole(clusterName, serviceName, roleName);

    // Look for the running daemon, or the one that ran more recently.
    DbProcess daemon = null;
    DbProcess lastDaemon = null;
    // One-off processes are skipped. The first running daemon wins and ends the loop. Otherwise
    // the daemon with the latest creation instant is remembered.
    for (DbProcess proc : role.getImmutableProcesses()) {
      if (proc.isOneOff()) continue;

      // First check for running daemons.
      if (proc.isRunning()) {
        daemon = proc;
        break;
      }

      // No daemons are running at the moment.  Then use the older process
      // whose creation time is most recent.
      if (lastDaemon == null ||
          lastDaemon.getCreatedInstant()
              .compareTo(proc.getCreatedInstant()) < 0) {
        lastDaemon = proc;
      }
    }

    // Use the most recent daemon that has run if the role has no running
    // daemons.
    if (daemon == null) {
      daemon = lastDaemon;
    }

    // Reached only when the role has no non-one-off process at all.
    if (daemon == null) {
      throw new NoSuchElementException(String.format(
          "Could not find daemon process for role '%s'.", roleName));
    }

    // Check that the host is up.
    DbHostHeartbeat hb = daemon.getHost().getHeartbeat();
    // A missing heartbeat or host status is reported as HttpRetryException with status 503, which
    // tells the client to retry.
    if (hb == null || hb.getHostStatus() == null) {
      throw new HttpRetryException(String.format(
            "Host '%s' is not available, please retry later.",
            daemon.getHost().getHostId()),  
          HttpURLConnection.HTTP_UNAVAILABLE);
    }

    String logUrl;
    boolean isCompressed = false;
    // Whether the stream needs decompression depends on the kind of log. FULL and STACKS are
    // fetched gzip-compressed, while STDOUT and STDERR are read as plain text.
    switch (log) {
    case FULL:
      RoleHandler rh = serviceHandlerRegistry.getRoleHandler(role);
      if (!rh.supportsLogSearch()) {
        throw new IllegalArgumentException(String.format(
              "Full logs are not available for role '%s'.",
              roleName));
      }
      // The path is the handler's log directory joined with its log file name, and the download
      // URL points at the role's host.
      String path = rh.getLogDirectory(role) + "/" + rh.getLogFileName(role);
      logUrl = LogController.logDownloadUrl(role.getHost(), path, false, true);
      isCompressed = true;
      break;
    case STDOUT:
    case STDERR:
      // The file name comes from the enum constant, so STDOUT becomes "stdout.log" and STDERR
      // becomes "stderr.log", both read from the chosen daemon's process.
      logUrl = LogController.processLogDownloadUrl(
          daemon, log.toString().toLowerCase() + ".log");
      break;
    case STACKS:
      rh = serviceHandlerRegistry.getRoleHandler(role);
      if (!rh.supportsStacksCollection()) {
        throw new IllegalArgumentException(String.format(
              "Stacks logs are not available for role '%s'.",
              roleName));
      }
      logUrl = StacksController.stacksLogDownloadUrl(sdp, role);
      isCompressed = true;
      break;
    default:
      throw new IllegalArgumentException("Invalid log file.");
    }

    // Create the input stream for the URL.
    try {
      // The agent read uses the heartbeat fetched above. Compressed logs are wrapped in
      // GZIPInputStream so the caller receives plain bytes.
      InputStream is = ConnectionUtils.readAgentUrlWithTimeouts(new URL(logUrl),
          hb);
      return isCompressed? new GZIPInputStream(is) : is;
    } catch (FileNotFoundException fnfe) {
      throw new NoSuchElementException(String.format(
            "Requested log file not found for role '%s'.", roleName));
    } catch (IOException ioe) {
      throw new IOException(String.format(
            "Error reading log file '%s' for role '%s'.",
            log.toString().toLowerCase(), roleName));
    }
  }

  /**
   * The mode change is applied immediately, and the returned command is built as an already
   * completed synchronous command with success set to true.
   */
  @Override
  @TxCommit
  public ApiCommand enterMaintenanceMode(String clusterName, String serviceName,
      String roleName) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    operationsManager.enterMaintenanceMode(cmfEM, role);
    return modelFactory.newSynchronousCommand("Enter Maintenance Mode", true, null, null, role, null);
  }

  /**
   * Mirrors enterMaintenanceMode: the change is applied at once and reported as a finished
   * synchronous command.
   */
  @Override
  @TxCommit
  public ApiCommand exitMaintenanceMode(String clusterName,
      String serviceName, String roleName) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    operationsManager.exitMaintenanceMode(cmfEM, role);
    return modelFactory.newSynchronousCommand("Exit Maintenance Mode", true, null, null, role, null);
  }

  @Override
  @TxReadOnly
  public ApiRoleConfigGroup getRoleConfigGroup(String clusterName,
      String serviceName, String roleName) {
    // Returns the group the role currently belongs to, in the FULL view.
    DbRole role = findRole(clusterName, serviceName, roleName);
    DbRoleConfigGroup group = role.getRoleConfigGroup();
    return modelFactory.newRoleConfigGroup(clusterName, serviceName, group,
                                           DataView.FULL, false);
  }

  @Override
  @TxCommit
  public ApiRoleConfigGroup setRoleConfigGroup(String clusterName,
      String serviceName, String roleName, String newRCGName) {
    DbRole role = findRole(clusterName, serviceName, roleName);
    // The new group is looked up by name before the change, and the response is built from that
    // object.
    DbRoleConfigGroup newGroup = cmfEM.findRoleConfigGroupByName(newRCGName);
    // The change goes through a one-element list, so a single role is moved to the named group.
    operationsManager.changeRoleConfigGroup(cmfEM, Lists.newArrayList(role),
        newRCGName);
    return modelFactory.newRoleConfigGroup(clusterName, serviceName,
            newGroup, DataView.FULL, false);
  }

  @Override
  @TxReadOnly
  public ApiKerberosPrincipals getKerberosPrincipals(
      String clusterName, String serviceName, String roleName) {
    // Two checks run in order: first that the handler says the role needs credentials
    // (IllegalArgumentException if not), then that a merged keytab exists (IllegalStateException
    // if not).
    DbRole role = findRole(clusterName, serviceName, roleName);

    RoleHandler handler = serviceHandlerRegistry.getRoleHandler(role);
    Preconditions.checkArgument(handler.requiresCredentials(cmfEM, role),
        "Role '%s' does not require kerberos credentials.",
        role.getName());

    // The keytab returned is the role's merged keytab.
    Preconditions.checkState(role.getMergedKeytab() != null,
        "No keytab found for role '%s'.", role.getName());

    ApiKerberosPrincipals apiPrincipals = new ApiKerberosPrincipals();
    // Principals come from the handler, while the keytab is the role's merged keytab stored on the
    // role.
    apiPrincipals.setPrincipals(handler.getRequiredPrincipals(role, null));
    apiPrincipals.setKeytab(role.getMergedKeytab());
    return apiPrincipals;
  }

  /**
   * Matches a role when its host id equals the given value exactly. Host names are not compared
   * here.
   */
  private static class HostIdPredicate implements Predicate<DbRole> {
    private final String hostId;

    HostIdPredicate(String hostIdOrName) {
      this.hostId = hostIdOrName;
    }

    @Override
    public boolean apply(DbRole role) {
      return role.getHost().getHostId().equals(hostId);
    }
  }

  /**
   * Matches a role when its host name equals the given value exactly, with case significant.
   */
  private static class HostnamePredicate implements Predicate<DbRole> {
    private final String hostName;

    HostnamePredicate(String hostName) {
      this.hostName = hostName;
    }

    @Override
    public boolean apply(DbRole role) {
      return role.getHost().getName().equals(hostName);
    }
  }

  /**
   * Matches a role when its role type string equals the given value exactly.
   */
  private static class RoleTypePredicate implements Predicate<DbRole> {
    private final String type;

    RoleTypePredicate(String type) {
      this.type = type;
    }

    @Override
    public boolean apply(DbRole role) {
      return role.getRoleType().equals(type);
    }
  }

  /**
   * Unlike getLogFile, this checks the heartbeat of the role's own host and does not pick a
   * process.
   */
  @TxReadOnly
  @Override
  public InputStream getStacksLogsBundle(String clusterName,
                                String serviceName,
                                String roleName) throws IOException {
    DbRole role = findRole(clusterName, serviceName, roleName);
    // Check that the host is up.
    DbHostHeartbeat hb = role.getHost().getHeartbeat();
    if (hb == null || hb.getHostStatus() == null) {
      throw new HttpRetryException(String.format(
            "Host '%s' is not available, please retry later.",
            role.getHost().getHostId()),  
          HttpURLConnection.HTTP_UNAVAILABLE);
    }

    // A null result means no bundle can be downloaded for this role, and it is reported as
    // IllegalArgumentException.
    StacksController.StacksLogBundleDownloadData data = StacksController.stacksLogsBundleDownload(sdp, role);
    if (data == null) {
      throw new IllegalArgumentException(String.format(
            "Stacks logs bundle is not available for role '%s'.",
            roleName));
    }

    // Create the input stream for the URL.
    try {
      URL url = new URL(data.agentUrl);
      HttpURLConnection connection = (HttpURLConnection)
          ConnectionUtils.getAgentUrlConnection(url, hb,
          UrlUtil.DEFAULT_CONNECTION_TIMEOUT, UrlUtil.DEFAULT_READ_TIMEOUT,
          ImmutableMap.of());
      // A response other than 200 raises IOException. The catch below replaces it with a generic
      // message naming the role.
      if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
        throw new IOException(String.format("Failed to make connection: %d",
            connection.getResponseCode()));
      }
      // The raw connection stream is returned uncompressed and left open, so closing it is up to
      // the caller.
      InputStream is = connection.getInputStream();
      return is;
    } catch (IOException ioe) {
      throw new IOException(String.format(
            "Error reading stacks logs bundle for role '%s'.",
            roleName));
    }
  }
}
