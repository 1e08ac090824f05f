/*
 * Builds the absolute URL paths of the web UI's pages, all under PREFIX, from model entities, page
 * types and fixed resources. The core is to(Type, Object...): base() resolves an entity to its
 * base path, a Type suffix is appended, and for a service an extra argument becomes a role-type or
 * key parameter. The nested classes each fix one base path and then hand a subpath and a parameter
 * map to path, buildGetUrl or buildUrlWithHash, which URL-encode each value and keep the map's
 * iteration order. Apart from constants and the JSON mapper in Events, no state is shared, so the
 * calls need no order.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.command.CommandHandler;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.model.DbBase;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbExternalAccount;
import com.wellerix.cmf.model.DbExternalAccountCategory;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbHostTemplate;
import com.wellerix.cmf.model.DbProcess;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.security.EnableKerberosCommand;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.upgrade.ClusterUpgradeCommand;
import com.wellerix.cmon.CMONSchema;
import com.wellerix.filter.CompareType;
import com.wellerix.filter.Filter;
import com.wellerix.reports.UtilizationReportConfig;
import com.wellerix.server.cmf.log.LogSearcher.LogFileType;
import com.wellerix.server.web.cmf.config.CommonConfigOperation;
import com.wellerix.server.web.cmf.impala.ProfileFormat;
import com.wellerix.server.web.cmf.include.ConfigOverrideType;
import com.wellerix.server.web.cmf.menu.ClusterMenuBuilder;
import com.wellerix.server.web.cmf.menu.GlobalTopNavMenuBuilder;
import com.wellerix.server.web.cmf.menu.HomeMenuBuilder;
import com.wellerix.server.web.cmf.menu.RoleMenuBuilder;
import com.wellerix.server.web.cmf.menu.ServiceMenuBuilder;
import com.wellerix.server.web.cmf.menu.TopNavMenuBuilder;
import com.wellerix.server.web.cmon.AttemptSummaryModel;
import com.wellerix.server.web.cmon.JobSummaryModel;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.menu.LinkMenuItem;
import com.wellerix.server.web.common.menu.MenuItem;
import com.wellerix.server.web.headlamp.hdfs.FileSearchModel;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The catalogue of the web UI's URL paths, and the helpers that build them. Every path is
 * absolute and starts with the servlet prefix {@link #PREFIX}.
 */
public final class CmfPath {
  /**
   * Written to only when LogSearch.taskLogUrl finds an agent URL that does not parse.
   */
  private static final Logger LOG = LoggerFactory.getLogger(CmfPath.class);

  /** The servlet path the web UI is mounted under. */
  public static final String PREFIX = "/cmf";

  /**
   * Each base ends in '/', so an id appended to it yields a folder such as "/cmf/services/7/", and
   * base() and the nested classes add their subpaths straight after it.
   */
  private static final String SERVICES = PREFIX + "/services/";
  private static final String CLUSTERS = PREFIX + "/clusters/";
  /**
   * Shared by the pages of one host (an id follows, e.g. "/cmf/hardware/hosts/5/") and by the
   * pages of all hosts (a page name follows, e.g. "/cmf/hardware/hosts/config").
   */
  private static final String HOSTS = PREFIX + "/hardware/hosts/";
  /**
   * Singular: one command's pages sit under it, while Commands builds the all-commands pages under
   * "/cmf/commands/".
   */
  private static final String COMMAND = PREFIX + "/command/";

  /**
   * Base of the help and documentation short links; Help appends a key, and sometimes a version
   * part, to it.
   */
  private static final String TINY_URL = "http://tiny.wellerix.com/";
  public static final String CONTACT_SALES = TINY_URL + "contact-sales";

  /** The pages that stay reachable while the license is disabled: those that install one. */
  public static final Set<String> LICENSE_WHITELIST = ImmutableSet.of(
      "/license/settings", "/license/install", "/license/clouderaEula", "/license/restart");

  /**
   * Only static members, so the class is never instantiated.
   */
  private CmfPath() {
  }

  /**
   * The kinds of page an entity has. The suffix is appended to the entity's base path.
   */
  public enum Type {
    /**
     * For an entity, to() swaps this for the STATUS suffix; for a Resource, toResource serves it
     * like STATUS, returning the base without its trailing slash.
     */
    DEFAULT(""),
    /**
     * The empty suffix makes to() return the bare base with its trailing slash, e.g.
     * "/cmf/services/7/".
     */
    PREFIX(""),
    /**
     * For a DbService, to() adds the URL-encoded service name: service 7 named "hdfs1" gives
     * "/cmf/services/7/hdfs1/"; for other entities this is the same as PREFIX.
     */
    PREFIX_WITH_NAME(""),
    /**
     * Also what an entity's DEFAULT page resolves to in to().
     */
    STATUS("status"),
    /**
     * Appended to an entity's base: host 5 gives "/cmf/hardware/hosts/5/config".
     */
    CONFIG("config"),
    /**
     * For a service, to() ignores this suffix and uses "instances", the page listing its roles.
     */
    DETAILS("details"),
    COMMANDS("commands"),
    CHARTS("charts"),
    HISTORY("history"),
    QUERIES("queries"),
    APPLICATIONS("applications"),
    /**
     * A suffix may span several segments: service 7 gives "/cmf/services/7/monitor/activities".
     * toJobPage treats this type as a job's root page instead of using the suffix.
     */
    ACTIVITIES("monitor/activities"),
    BROWSE("browse"),
    TABLES("tables"),
    COLLECTIONS("solr/collections"),
    CACHING("hdfs/caching"),
    BEST_PRACTICES("bestPractices"),
    METRIC_DETAILS("flumeMetricsPage"),
    REPLICATION("replication"),
    /**
     * The same "do" segment the getCommandUrl methods of Service, Role, Host and Cluster use, with
     * the command as a parameter.
     */
    EXECUTE_COMMAND("do"),
    /**
     * Multi-segment suffixes like this one stay below the entity's base: service 7 gives
     * "/cmf/services/7/instances/do".
     */
    EXECUTE_INSTANCES_COMMAND("instances/do"),
    ADD("add"),
    /**
     * One of the ROLE_TYPE_PAGES, so a role type given as second argument to to() becomes a
     * "roleType" parameter.
     */
    ADD_INSTANCES("instances/add"),
    DELETE("delete"),
    DELETE_INSTANCES("instances/delete"),
    CLIENT_CONFIG("client-config"),
    CONFIG_REVISIONS("config/revisions"),
    CONFIG_REVISIONS_DIFF("config/revisions/diff"),
    CONFIG_GROUPS("groups"),
    /**
     * The suffix names a file-like resource, so the path ends in ".json" with no trailing slash.
     */
    HEALTH_CHECK_TABLE("healthCheck.json"),
    HEALTH_CHECK_DETAILS("checkDetails"),
    HEALTH_CHECK_TS_DESCRIPTORS("healthCheckTimeSeries"),
    HEALTH_STATUS_BAR("healthStatusBar"),
    SERVICE_STATUS_HEALTH_TABLE_POPUP("healthTablePopup"),
    ADVICE_POPUP("advice"),
    CREATE_TRIGGER("triggers/create"),
    SETENABLED_TRIGGER("triggers/setEnabled"),
    SETSUPPRESSED_TRIGGER("triggers/setSuppressed"),
    UPDATE_CHART_SELECTIONS("updateChartSelections"),
    PROGRESS_DATA("progress.json"),
    DOWNLOAD("download"),
    TASKS("tasks"),
    TASK_DISTRIBUTION("distribution"),
    COMPARE("compare"),
    KILL("kill"),
    SETTINGS("settings"),
    /**
     * With Resource.MASTER this gives "/cmf/license/settings", the page
     * License.buildLicensePageUrl also builds.
     */
    LICENSE("license/settings"),
    /**
     * With Resource.MASTER this gives "/cmf/serverlog", the same path getServerLogLink returns.
     */
    SERVER_LOG("serverlog"),
    COMPONENTS("components"),
    PROCESSES("processes"),
    RESOURCES("resources"),
    /**
     * ROLES, TEMPLATES and DISKS_OVERVIEW are mapped for Resource.HARDWARE in
     * pathsForHardwareHosts; ROLES and DISKS_OVERVIEW leave the hosts base for
     * "/cmf/hardware/roles" and "/cmf/hardware/disksOverview".
     */
    ROLES("roles"),
    TEMPLATES("templates"),
    DISKS_OVERVIEW("disksOverview");

    /**
     * Carries no leading '/', since every base it follows ends in one; empty for DEFAULT, PREFIX
     * and PREFIX_WITH_NAME.
     */
    private final String suffix;

    Type(String suffix) {
      this.suffix = suffix;
    }

    public String getSuffix() {
      return suffix;
    }
  }

  /** Places that are not an entity of the model. */
  public enum Resource {
    /** All hosts. */
    HARDWARE(HOSTS),
    /** All services. */
    SERVICES(CmfPath.SERVICES),
    /** The management server itself. */
    MASTER(PREFIX + "/"),
    /** All clusters. */
    CLUSTER(CLUSTERS);

    /**
     * Always ends in '/'; toResource cuts that last character for DEFAULT and STATUS so those
     * pages have no trailing slash.
     */
    private final String base;

    Resource(String base) {
      this.base = base;
    }
  }

  // ------------------------------------------------------------------ entity paths

  /** The pages of a service that may be narrowed to one role type. */
  private static final Set<Type> ROLE_TYPE_PAGES = ImmutableSet.of(
      Type.DEFAULT, Type.DETAILS, Type.ADD_INSTANCES, Type.DELETE_INSTANCES);

  /**
   * The path of page {@code type} of the entity in {@code args[0]}. Further arguments narrow it:
   * a role type or a key (e.g. a nameservice) for a service, a job for an activity page.
   */
  public static String to(Type type, Object... args) {
    // With no arguments there is no entity to build from; checkArgument then throws
    // IllegalArgumentException with the given message.
    Preconditions.checkArgument(args.length > 0, "no entity given");
    Object e = args[0];
    // Resources are handled apart, since they have no id and base() does not accept them.
    if (e instanceof Resource) {
      return toResource(type, (Resource) e);
    }
    // A JobSummaryModel second argument selects one job's page; the first argument must then be a
    // DbService, or the cast throws ClassCastException.
    if (args.length > 1 && args[1] instanceof JobSummaryModel) {
      return toJobPage(type, (DbService) e, ((JobSummaryModel) args[1]).getJobId());
    }
    // base() throws IllegalArgumentException for any type it doesn't know, including null, so an
    // unsupported entity never yields a path.
    String base = base(e);
    // An entity's default page is its status page.
    String suffix = type == Type.DEFAULT ? Type.STATUS.suffix : type.suffix;
    // A Long counts as a service id. to(DETAILS, service 7, "DATANODE") gives
    // "/cmf/services/7/instances?roleType=DATANODE"; to(CONFIG, service 7, "ns1") gives
    // "/cmf/services/7/config?key=ns1". A null second argument skips this branch.
    if ((e instanceof DbService || e instanceof Long) && args.length > 1 && args[1] != null) {
      // The pages listing roles take a role type; the others a key (e.g. a nameservice).
      String url = base + (type == Type.DETAILS ? "instances" : suffix);
      // Only DEFAULT, DETAILS, ADD_INSTANCES and DELETE_INSTANCES take "roleType": to(DEFAULT,
      // service 7, "X") gives "/cmf/services/7/status?roleType=X".
      String param = ROLE_TYPE_PAGES.contains(type) ? "roleType" : "key";
      return buildGetUrl(url, ImmutableMap.of(param, args[1].toString()));
    }
    // DETAILS of a service without narrowing: "/cmf/services/7/instances", with no trailing slash.
    if (type == Type.DETAILS && (e instanceof DbService || e instanceof Long)) {
      return base + "instances";
    }
    // The name is URL-encoded, so a name with a space or '/' stays one path segment.
    if (type == Type.PREFIX_WITH_NAME && e instanceof DbService) {
      return base + urlEncode(((DbService) e).getName()) + "/";
    }
    // Every other case is base plus suffix: cluster 3 with DEFAULT gives "/cmf/clusters/3/status";
    // role 42 of service 7 with CONFIG gives "/cmf/services/7/instances/42/config".
    return base + suffix;
  }

  private static String toResource(Type type, Resource r) {
    // Host-collection pages come from pathsForHardwareHosts, where some leave the
    // "/cmf/hardware/hosts/" base.
    if (r == Resource.HARDWARE) {
      return getPathForHardwareHosts(type);
    }
    // SERVICES with DEFAULT, STATUS or COMMANDS uses the fixed paths, e.g. "/cmf/services/status";
    // other types fall through to the generic rules below.
    if (r == Resource.SERVICES && pathsForServicesCollection.containsKey(type)) {
      return pathsForServicesCollection.get(type);
    }
    // MASTER gives "/cmf" and CLUSTER gives "/cmf/clusters", each without the trailing slash of
    // the base.
    if (type == Type.DEFAULT || type == Type.STATUS) {
      return r.base.substring(0, r.base.length() - 1);
    }
    // E.g. CLUSTER with CONFIG gives "/cmf/clusters/config"; MASTER with SETTINGS gives
    // "/cmf/settings".
    return r.base + type.suffix;
  }

  /** The base path, with a trailing slash, of an entity's pages. */
  private static String base(Object e) {
    // A role's pages nest under its service: role 42 of service 7 gives
    // "/cmf/services/7/instances/42/". The recursion needs the role's service to be set, or
    // base(null) throws.
    if (e instanceof DbRole) {
      DbRole role = (DbRole) e;
      return base(role.getService()) + "instances/" + role.getId() + "/";
    } else if (e instanceof DbService) {
      return SERVICES + ((DbService) e).getId() + "/";
    } else if (e instanceof Long) {
      return SERVICES + e + "/";
    } else if (e instanceof DbHost) {
      // Hosts are keyed by id under the shared hosts base: host 5 gives "/cmf/hardware/hosts/5/".
      return HOSTS + ((DbHost) e).getId() + "/";
    } else if (e instanceof DbCluster) {
      return CLUSTERS + ((DbCluster) e).getId() + "/";
    } else if (e instanceof DbRoleConfigGroup) {
      DbRoleConfigGroup group = (DbRoleConfigGroup) e;
      // A group's base nests under its service and uses the encoded group name: group "my group"
      // of service 7 gives "/cmf/services/7/group/my+group/".
      return base(group.getService()) + "group/" + urlEncode(group.getName()) + "/";
    } else if (e instanceof DbHostTemplate) {
      // Host templates are keyed by encoded name, not id, under the hosts base:
      // "/cmf/hardware/hosts/template/<name>/".
      return HOSTS + "template/" + urlEncode(((DbHostTemplate) e).getName()) + "/";
    } else if (e instanceof DbCommand) {
      return COMMAND + ((DbCommand) e).getId() + "/";
    } else if (e instanceof DbProcess) {
      return PREFIX + "/process/" + ((DbProcess) e).getId() + "/";
    } else if (e instanceof DbExternalAccount) {
      // External accounts are keyed by name under "/cmf/accounts/".
      return PREFIX + "/accounts/" + ((DbExternalAccount) e).getName() + "/";
    }
    // Reached for null as well, since instanceof is false for null; the message then reads "No
    // path for null".
    throw new IllegalArgumentException("No path for " + e);
  }

  /** Every page of a service, by type. */
  public static ImmutableMap<Type, String> mapTo(DbService service) {
    // Without a role type every path is left bare, since mapTo passes a null parameter map then.
    return mapTo(service, null);
  }

  /** Every page of a service, or of one role type of it, by type. */
  public static ImmutableMap<Type, String> mapTo(DbService service, String roleType) {
    // A null map makes buildGetUrl return each path unchanged; otherwise each gets
    // "?roleType=...".
    Map<String, ?> params = roleType == null ? null : ImmutableMap.of("roleType", roleType);
    ImmutableMap.Builder<Type, String> b = ImmutableMap.builder();
    // DEFAULT is put on its own because neither tab map has it; ImmutableMap.Builder.build throws
    // on a duplicate key, so a tab map that also held DEFAULT would fail here.
    b.put(Type.DEFAULT, buildGetUrl(to(Type.DEFAULT, service), params));
    // The tab maps keep their declared order, so the result lists DEFAULT, then the tabs. For
    // service 7 and "DATANODE": "/cmf/services/7/status?roleType=DATANODE",
    // "/cmf/services/7/instances?roleType=DATANODE", "/cmf/services/7/config?roleType=DATANODE".
    for (Type t : roleType == null ? tabsForService.keySet() : tabsForRoleType.keySet()) {
      b.put(t, buildGetUrl(to(t, service), params));
    }
    return b.build();
  }

  /**
   * Tabs of a service page: type to the tab's text. Lowercased, the text is also the suffix of
   * the tab's label key ("label.status").
   */
  public static final ImmutableMap<Type, String> tabsForService = ImmutableMap.of(
      Type.STATUS, "Status",
      Type.DETAILS, "Instances",
      Type.CONFIG, "Configuration",
      Type.COMMANDS, "Commands",
      Type.HISTORY, "Audits");

  /** Tabs of the page of one role type of a service. */
  public static final ImmutableMap<Type, String> tabsForRoleType = ImmutableMap.of(
      Type.DETAILS, "Instances",
      Type.CONFIG, "Configuration");

  /** Pages of a service that are not about one service (adding one). */
  public static final ImmutableMap<Type, String> pathsForService = ImmutableMap.of(
      Type.ADD, PREFIX + "/add-service-wizard/");

  /** Pages of all services. */
  public static final ImmutableMap<Type, String> pathsForServicesCollection = ImmutableMap.of(
      Type.DEFAULT, SERVICES + "status",
      Type.STATUS, SERVICES + "status",
      Type.COMMANDS, SERVICES + "commands");

  /** Pages of all hosts. */
  public static final ImmutableMap<Type, String> pathsForHardwareHosts =
      ImmutableMap.<Type, String>builder()
          .put(Type.DEFAULT, PREFIX + "/hardware/hosts")
          .put(Type.STATUS, PREFIX + "/hardware/hosts")
          .put(Type.CONFIG, HOSTS + "config")
          .put(Type.ROLES, PREFIX + "/hardware/roles")
          .put(Type.TEMPLATES, HOSTS + "templates")
          .put(Type.DISKS_OVERVIEW, PREFIX + "/hardware/disksOverview")
          .put(Type.COMMANDS, HOSTS + "commands")
          .put(Type.CHARTS, HOSTS + "charts")
          .put(Type.CONFIG_REVISIONS, HOSTS + "config/revisions")
          .put(Type.CONFIG_REVISIONS_DIFF, HOSTS + "config/revisions/diff")
          .build();

  /**
   * Fixed paths first; others fall back to the hosts base plus the suffix, e.g. HISTORY gives
   * "/cmf/hardware/hosts/history".
   */
  public static String getPathForHardwareHosts(Type type) {
    String path = pathsForHardwareHosts.get(type);
    return path != null ? path : HOSTS + type.suffix;
  }

  /** The tabs of the all-hosts page, type to label key. */
  public static ImmutableMap<Type, String> getTabsForHardwareHosts() {
    // Values here are label keys, unlike tabsForService whose values are tab texts;
    // ImmutableMap.of keeps this display order.
    return ImmutableMap.of(
        Type.STATUS, "label.status",
        Type.CONFIG, "label.configuration",
        Type.ROLES, "label.roles",
        Type.TEMPLATES, "label.templates");
  }

  /** The main tabs of a service page, type to the tab's text. */
  public static ImmutableMap<Type, String> getTabsForService(DbService service) {
    // The five common tabs come first; one type-specific tab is appended after them.
    ImmutableMap.Builder<Type, String> b = ImmutableMap.builder();
    b.putAll(tabsForService);
    // Only these three service types get an extra tab; a null type fails each equals check and
    // gets the common tabs only.
    if ("IMPALA".equals(service.getServiceType())) {
      b.put(Type.QUERIES, "Queries");
    } else if ("YARN".equals(service.getServiceType())) {
      b.put(Type.APPLICATIONS, "Applications");
    } else if ("MAPREDUCE".equals(service.getServiceType())) {
      b.put(Type.ACTIVITIES, "Activities");
    }
    return b.build();
  }

  /** The tabs of the application area, label key to url, in display order. */
  public static ImmutableMap<String, String> getAppTabs() {
    // ImmutableMap.of keeps the order written, which is the display order.
    return ImmutableMap.of(
        "home", PREFIX + "/home",
        "hosts", PREFIX + "/hardware/hosts",
        "diagnostics", PREFIX + "/events",
        "audits", PREFIX + "/history",
        "charts", PREFIX + "/views/search");
  }

  // ------------------------------------------------------------------ activities

  /** The view tabs of an activity: type to label suffix. */
  public static ImmutableMap<Type, String> getViewTabsForActivities(
      CMONSchema.ActivityType activityType) {
    // MR activities get four view tabs; any other type gets the details and child-activities tabs.
    if (activityType == CMONSchema.ActivityType.MR) {
      return ImmutableMap.of(
          Type.DETAILS, "details",
          Type.TASKS, "tasks",
          Type.TASK_DISTRIBUTION, "taskDistribution",
          Type.COMPARE, "compare");
    }
    return ImmutableMap.of(
        Type.DETAILS, "details",
        Type.ACTIVITIES, "childActivities");
  }

  /** The action tabs of an activity, such as killing it. */
  public static ImmutableMap<Type, String> getActionTabsForActivities(
      CMONSchema.ActivityType activityType) {
    // Only MR activities offer the kill action; other types get an empty map and so no action
    // tabs.
    if (activityType == CMONSchema.ActivityType.MR) {
      return ImmutableMap.of(Type.KILL, "kill");
    }
    return ImmutableMap.of();
  }

  /** The tabs of a task attempt page. */
  public static ImmutableMap<Type, String> getTabsForAttempts() {
    // Attempts have a single tab, which Attempt.getMenuItems turns into one menu item.
    return ImmutableMap.of(Type.DETAILS, "details");
  }

  /** Page {@code type} of one job of a service. */
  public static String toJobPage(Type type, DbService service, String jobId) {
    // A job's child activities are its own page.
    return base(service) + "activities/" + urlEncode(jobId) + "/"
        + (type == Type.ACTIVITIES ? "" : type.suffix);
  }

  /** Page {@code type} of one task attempt of a job. */
  public static String toAttemptPage(Type type, DbService service, String jobId,
      String attemptId) {
    // Both ids are encoded: service 7, job "job_1", attempt "a_1" and DETAILS give
    // "/cmf/services/7/activities/job_1/attempts/a_1/details".
    return base(service) + "activities/" + urlEncode(jobId) + "/attempts/"
        + urlEncode(attemptId) + "/" + type.suffix;
  }

  // ------------------------------------------------------------------ query strings

  /** URL-encodes one value with UTF-8 (form encoding: a space becomes '+'). */
  public static String urlEncode(String s) {
    // Every Java platform must support UTF-8, so the catch is not expected to run; it rethrows
    // unchecked so callers need no throws clause.
    try {
      return URLEncoder.encode(s, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /** "k1=v1&k2=v2" with each key and value encoded; empty for a null or empty map. */
  public static String buildQueryString(Map<String, ?> params) {
    // Null and empty maps both end as "", which buildGetUrl and buildUrlWithHash take as "no
    // query".
    if (params == null) {
      return "";
    }
    List<String> parts = Lists.newArrayList();
    // Parameters come out in the map's iteration order, which is why callers build LinkedHashMap
    // or ImmutableMap instances.
    for (Map.Entry<String, ?> e : params.entrySet()) {
      Object v = e.getValue();
      // Keys and values are both encoded; a null value gives "key=". Example: {"q": "a b", "x":
      // null} gives "q=a+b&x=".
      parts.add(urlEncode(e.getKey()) + "=" + (v == null ? "" : urlEncode(v.toString())));
    }
    return Joiner.on('&').join(parts);
  }

  /** Appends the parameters to the base, after '?' or, when it has a query already, '&'. */
  public static String buildGetUrl(String base, Map<String, ?> params) {
    // "/cmf/a" with {"y": 2} gives "/cmf/a?y=2"; "/cmf/a?x=1" gives "/cmf/a?x=1&y=2"; an empty or
    // null map leaves the base unchanged.
    String query = buildQueryString(params);
    if (query.isEmpty()) {
      return base;
    }
    return base + (base.contains("?") ? "&" : "?") + query;
  }

  /** Appends the parameters as the URL's '#' fragment. */
  public static String buildUrlWithHash(String base, Map<String, ?> params) {
    // The parameters go after '#', so they stay in the browser: "/cmf/events" with startTime 100
    // gives "/cmf/events#startTime=100".
    String query = buildQueryString(params);
    return query.isEmpty() ? base : base + "#" + query;
  }

  private static String path(String base, String subpath, Map<String, ?> params) {
    // A null subpath counts as empty, so path(base, null, null) returns base itself.
    return buildGetUrl(base + Strings.nullToEmpty(subpath), params);
  }

  /** The first-run page of a wizard, with the ids of the new services and their dependencies. */
  public static String passServiceIds(String subpath, Collection<Long> serviceIds,
      Collection<Long> dependencyIds) {
    // The lists are joined with ',', which urlEncode turns into "%2C": ids [3, 5] and [] give
    // "?serviceIds=3%2C5&dependencyIds=". A null id makes Guava's Joiner throw
    // NullPointerException.
    return buildGetUrl(subpath, ImmutableMap.of(
        "serviceIds", Joiner.on(',').join(serviceIds),
        "dependencyIds", Joiner.on(',').join(dependencyIds)));
  }

  /** The time-series API call for a tsquery, as the reports download it. */
  public static String buildTimeSeriesApiPath(String tsquery, Object timeAggregation,
      com.wellerix.reports.TimeRange timeRange) {
    // A LinkedHashMap keeps this parameter order and, unlike ImmutableMap, accepts null values.
    Map<String, Object> params = Maps.newLinkedHashMap();
    params.put("query", tsquery);
    // The range's start and end are sent as epoch milliseconds.
    params.put("from", timeRange.getStartDate().getMillis());
    params.put("to", timeRange.getEndDate().getMillis());
    // desiredRollup is sent only when an aggregation is given; it is written with its toString.
    if (timeAggregation != null) {
      params.put("desiredRollup", timeAggregation);
    }
    params.put("contentType", "text/csv");
    // The parameters go to ApiPath's builder rather than to buildGetUrl.
    return ApiPath.forV16().forTimeseries().withParameters(params).toUrl();
  }

  // ------------------------------------------------------------------ single pages

  public static String processLog(DbProcess process, String filename) {
    // The base path holds no query, so '?' is written directly: process 9 and "stderr.log" give
    // "/cmf/process/9/logs?filename=stderr.log".
    return base(process) + "logs?filename=" + urlEncode(filename);
  }

  public static String processConfiguration(DbProcess process, String filename) {
    return base(process) + "config?filename=" + urlEncode(filename);
  }

  /** The override page of one parameter of a role config group. */
  public static String singleConfigCascade(DbService service, String roleType, String groupName,
      ParamSpec<?> paramSpec, boolean wizardMode, String returnUrl,
      ConfigOverrideType overrideType) {
    // A LinkedHashMap is used because roleType, groupName and returnUrl may be null, which
    // ImmutableMap.of rejects; each null becomes "key=". wizardMode is written as "true" or
    // "false", overrideType with its toString.
    Map<String, Object> params = Maps.newLinkedHashMap();
    params.put("paramSpec", paramSpec.getTemplateName());
    params.put("roleType", roleType);
    params.put("groupName", groupName);
    params.put("wizardMode", wizardMode);
    params.put("returnUrl", returnUrl);
    params.put("overrideType", overrideType);
    // Service 7 gives "/cmf/services/7/config/override?paramSpec=...".
    return buildGetUrl(base(service) + "config/override", params);
  }

  /** The per-host override page of one host parameter. */
  public static String singleAllHostsConfigCascade(ParamSpec<?> paramSpec, boolean wizardMode,
      String returnUrl, ConfigOverrideType overrideType) {
    Map<String, Object> params = Maps.newLinkedHashMap();
    params.put("paramSpec", paramSpec.getTemplateName());
    params.put("wizardMode", wizardMode);
    params.put("returnUrl", returnUrl);
    params.put("overrideType", overrideType);
    // The all-hosts form of singleConfigCascade, with no role type or group.
    return buildGetUrl(HOSTS + "config/override", params);
  }

  public static String getSettingsLink() {
    return PREFIX + "/settings";
  }

  public static String getSettingsLink(Map<String, ?> parameters) {
    return buildGetUrl(getSettingsLink(), parameters);
  }

  public static String getAllAlertsLink() {
    // The all-config page filtered to ALL_HEALTH_ALERTS: "/cmf/config2?task=ALL_HEALTH_ALERTS".
    return GenericConfig.buildUrlForAllConfig(CommonConfigOperation.ALL_HEALTH_ALERTS);
  }

  public static String getAllAlertsLinkForCluster(DbCluster cluster) {
    // Cluster 3 gives "/cmf/clusters/3/config2?task=ALL_HEALTH_ALERTS".
    return GenericConfig.buildUrlForOperation(cluster, CommonConfigOperation.ALL_HEALTH_ALERTS);
  }

  public static String getUpgradeCMLink() {
    // The key gets the server's major version part appended; see Help.versionPart.
    return Help.generateTinyUrlWithMajor("cm-upgrade");
  }

  public static String getUserGuide() {
    // The unlicensed edition's guides; Help switches to the licensed ones when passed true.
    return Help.getUserGuideURL(false);
  }

  public static String getInstallGuide() {
    return Help.getInstallGuideURL(false);
  }

  public static String getUpgradeGuide() {
    return Help.getUpgradeGuideURL(false);
  }

  public static String getSupportLink() {
    // A plain short link with no version part.
    return Help.generateTinyUrl("support");
  }

  public static String getSupportLinkText() {
    return I18n.t("label.support");
  }

  public static String getEnterpriseSupportSettingsLink() {
    // Gives "/cmf/settings?group=support".
    return getSettingsLink(ImmutableMap.of("group", "support"));
  }

  public static String getPeersLink() {
    return PREFIX + "/peers";
  }

  public static String getLanguageLink() {
    return PREFIX + "/language";
  }

  public static String getKerberosLink() {
    return PREFIX + "/kerberos/wizard";
  }

  public static String getDebugLink() {
    return PREFIX + "/debug";
  }

  public static String getServerLogLink() {
    return PREFIX + "/serverlog";
  }

  public static String getLogoutLink() {
    // Lies at the server root rather than under PREFIX.
    return "/j_spring_security_logout";
  }

  public static String getPasswordLink() {
    return PREFIX + "/password";
  }

  public static String getReportsLink() {
    return PREFIX + "/reports";
  }

  public static String getParcelsLink() {
    // Gives "/cmf/parcel/status".
    return Parcel.buildGetUrl("status", null);
  }

  public static String getApiDocs() {
    // Static documentation pages sit outside PREFIX.
    return "/static/apidocs/index.html";
  }

  public static String getSwaggerApi() {
    return "/static/apidocs/ui/index.html";
  }

  public static String getDistributionDetailsUrl() {
    return Parcel.buildGetUrl("parcelDetails.json", null);
  }

  public static String getDistributionHostOverviewUrl() {
    return Parcel.buildGetUrl("hostOverview.json", null);
  }

  public static String getExternalAccountsUrl(DbExternalAccountCategory accountCategory) {
    // The category is written with its toString; ImmutableMap.of throws NullPointerException on a
    // null category.
    return buildGetUrl(PREFIX + "/accounts", ImmutableMap.of("category", accountCategory));
  }

  public static Link getExternalAccountsLink(DbExternalAccountCategory accountCategory) {
    // The link's text is the translated "label.externalAccounts"; its target is
    // getExternalAccountsUrl.
    return new Link(I18n.t("label.externalAccounts"), getExternalAccountsUrl(accountCategory));
  }

  public static String getAWSExternalAccountsUrl() {
    return getExternalAccountsUrl(DbExternalAccountCategory.AWS);
  }

  public static String getADLSExternalAccountsUrl() {
    return getExternalAccountsUrl(DbExternalAccountCategory.AZURE);
  }

  // ------------------------------------------------------------------ nested catalogues

  /** Pages of one service. */
  public static final class Service {
    private Service() {
    }

    /**
     * Inside a nested class, an unqualified buildGetUrl resolves only to that class's own
     * overloads, which hide the outer ones; so this call reaches the three-argument method below,
     * and nested classes reach the outer method as CmfPath.buildGetUrl.
     */
    public static String buildGetUrl(DbService service, String subpath) {
      return buildGetUrl(service, subpath, null);
    }

    public static String buildGetUrl(DbService service, String subpath, Map<String, ?> params) {
      // Service 7 with subpath "config2" gives "/cmf/services/7/config2".
      return path(base(service), subpath, params);
    }

    public static String getCommandUrl(DbService service, Object command) {
      // Service 7 and a command named "Restart" give "/cmf/services/7/do?command=Restart"; see
      // commandName for what a command may be.
      return buildGetUrl(service, "do", ImmutableMap.of("command", commandName(command)));
    }

    /** The service's configuration page, searched for {@code query}. */
    public static String getConfigPathWithQuery(DbService service, String query) {
      // The query goes in the "q" parameter; ImmutableMap.of throws NullPointerException on a null
      // query.
      return buildGetUrl(service, "config2", ImmutableMap.of("q", query));
    }

    /** The service's configuration page, with one parameter highlighted. */
    public static String getConfigPathWithHighlight(DbService service, String query,
        String key) {
      // Both the search text and the key to highlight travel as parameters, so neither may be
      // null.
      return buildGetUrl(service, "config2", ImmutableMap.of("q", query, "highlight", key));
    }

    /**
     * The page of one job. MAPREDUCE has per-activity pages; YARN jobs are filtered on the
     * applications page through the '#' fragment.
     */
    public static String getActivityUri(DbService service, String jobId, long startTime,
        long endTime) {
      // Both forms carry the time window as startTime and endTime query parameters.
      Map<String, Object> time = ImmutableMap.<String, Object>of(
          "startTime", startTime, "endTime", endTime);
      if ("YARN".equals(service.getServiceType())) {
        // For service 7, times 100 and 200 and "app_1":
        // "/cmf/services/7/applications?startTime=100&endTime=200#filters=application_id=app_1";
        // the job id goes into the fragment as given, without encoding.
        return CmfPath.buildGetUrl(to(Type.APPLICATIONS, service), time)
            + "#filters=application_id=" + jobId;
      }
      // Other types open the job's own page:
      // "/cmf/services/7/activities/job_1/?startTime=100&endTime=200".
      return CmfPath.buildGetUrl(toJobPage(Type.DEFAULT, service, jobId), time);
    }

    public static List<MenuItem> getTopLevelMenuItems(DbService service, ServiceHandler sh) {
      // A new builder per call; the menu comes entirely from ServiceMenuBuilder.
      return new ServiceMenuBuilder().getTopLevelMenuItems(service, sh);
    }

    public static String getTopLevelSelectedTabText(DbService service, Type selectedPathType,
        ServiceHandler sh) {
      return new ServiceMenuBuilder().getTopLevelSelectedTabText(service, selectedPathType, sh);
    }

    public static List<MenuItem> getMenuItems(DbService service, ServiceHandler sh) {
      // Returns the same items as getTopLevelMenuItems.
      return getTopLevelMenuItems(service, sh);
    }
  }

  /** Pages of one role. */
  public static final class Role {
    private Role() {
    }

    public static String buildGetUrl(DbRole role, String subpath) {
      // Resolves to Role's own three-argument overload, as in Service.
      return buildGetUrl(role, subpath, null);
    }

    public static String buildGetUrl(DbRole role, String subpath, Map<String, ?> params) {
      // Role 42 of service 7 with "config" gives "/cmf/services/7/instances/42/config".
      return path(base(role), subpath, params);
    }

    public static String getCommandUrl(DbRole role, Object command) {
      // Gives "/cmf/services/7/instances/42/do?command=<name>".
      return buildGetUrl(role, "do", ImmutableMap.of("command", commandName(command)));
    }

    public static List<MenuItem> getTopLevelMenuItems(DbRole role, RoleHandler rh) {
      return new RoleMenuBuilder().getTopLevelMenuItems(role, rh);
    }

    public static String getTopLevelSelectedTabText(DbRole role, Type selectedPathType) {
      return new RoleMenuBuilder().getTopLevelSelectedTabText(role, selectedPathType);
    }
  }

  /** Pages of one host. */
  public static final class Host {
    private Host() {
    }

    public static String buildGetUrl(DbHost host, String subpath) {
      return buildGetUrl(host, subpath, null);
    }

    public static String buildGetUrl(DbHost host, String subpath, Map<String, ?> params) {
      // Host 5 with "config" gives "/cmf/hardware/hosts/5/config".
      return path(base(host), subpath, params);
    }

    public static String getCommandUrl(DbHost host, Object command) {
      // Gives "/cmf/hardware/hosts/5/do?command=<name>".
      return buildGetUrl(host, "do", ImmutableMap.of("command", commandName(command)));
    }

    /** The agent's status page, proxied by the server. */
    public static String buildAgentStatusURL(Long hostId) {
      // Built from a bare host id rather than a DbHost: id 5 gives
      // "/cmf/hardware/hosts/5/agent_status/".
      return HOSTS + hostId + "/agent_status/";
    }

    /** The agent's own log, proxied by the server. */
    public static String buildAgentLogURL(Long hostId) {
      return HOSTS + hostId + "/agent_status/log";
    }
  }

  /** Pages of all hosts, relative to /cmf/hardware/. */
  public static final class Hosts {
    private Hosts() {
    }

    public static String absolute(String subpath) {
      // The subpath follows "/cmf/hardware/" directly: "roles" gives "/cmf/hardware/roles".
      return PREFIX + "/hardware/" + subpath;
    }

    public static String buildGetUrl(String subpath) {
      // Resolves to Hosts' own two-argument overload, which adds no parameters for null.
      return buildGetUrl(subpath, null);
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // Qualified as CmfPath.buildGetUrl, since the bare name would resolve to Hosts' own
      // overloads.
      return CmfPath.buildGetUrl(absolute(subpath), params);
    }
  }

  /** Pages of one cluster. */
  public static final class Cluster {
    private Cluster() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return buildGetUrl(cluster, subpath, null);
    }

    public static String buildGetUrl(DbCluster cluster, String subpath, Map<String, ?> params) {
      // Cluster 3 with "status" gives "/cmf/clusters/3/status".
      return path(base(cluster), subpath, params);
    }

    /** Pages that take the cluster's name in place of its id. */
    public static String buildGetUrlUsingName(DbCluster cluster, String subpath,
        Map<String, ?> params) {
      // Uses the encoded name instead of the id: "Cluster 1" with "hosts" gives
      // "/cmf/clusters/Cluster+1/hosts".
      return path(CLUSTERS + urlEncode(cluster.getName()) + "/", subpath, params);
    }

    /**
     * The upgrade opens its dialog and the Kerberos command its wizard; the other commands run
     * through the command page.
     */
    public static String getCommandUrl(DbCluster cluster, String command) {
      // The upgrade command gives "/cmf/clusters/3/upgradePopup" for cluster 3, with no command
      // parameter.
      if (ClusterUpgradeCommand.NAME.equals(command)) {
        return buildGetUrl(cluster, "upgradePopup");
      }
      // The Kerberos command gives "/cmf/clusters/3/kerberos/wizardRedirect".
      if (EnableKerberosCommand.COMMAND_NAME.equals(command)) {
        return buildGetUrl(cluster, "kerberos/wizardRedirect");
      }
      // Every other command gives "/cmf/clusters/3/do?command=<name>"; ImmutableMap.of rejects a
      // null command.
      return buildGetUrl(cluster, "do", ImmutableMap.of("command", command));
    }

    public static List<MenuItem> getTopLevelMenuItems(DbCluster cluster) {
      // The cluster menu is built with the NAV category.
      return new ClusterMenuBuilder(MenuBuilderCategory.NAV).getTopLevelMenuItems(cluster);
    }
  }

  private static final class MenuBuilderCategory {
    /**
     * The category name ClusterMenuBuilder receives for the navigation menu.
     */
    static final String NAV = "Nav Menu";
  }

  private static String commandName(Object command) {
    // A DbCommand or CommandHandler gives its name; anything else its toString, so a null command
    // throws NullPointerException.
    if (command instanceof DbCommand) {
      return ((DbCommand) command).getName();
    }
    if (command instanceof CommandHandler) {
      return ((CommandHandler) command).getName();
    }
    return command.toString();
  }

  /** Pages of one role config group, taken from the group's service. */
  public static final class RoleConfigGroup {
    private RoleConfigGroup() {
    }

    public static String buildGetUrl(String subpath, DbRoleConfigGroup group) {
      // A group's pages hang off its service's "groups/" folder, with the group's name as a
      // parameter: group "g1" of service 7 with "edit" gives
      // "/cmf/services/7/groups/edit?groupName=g1".
      return CmfPath.buildGetUrl(base(group.getService()) + "groups/" + subpath,
          ImmutableMap.of("groupName", group.getName()));
    }
  }

  /** Pages of any entity that has them. */
  public static final class Entity {
    private Entity() {
    }

    public static String buildGetUrl(DbBase entity, String subpath, Map<String, ?> params) {
      // Works for each DbBase type base() knows; others throw IllegalArgumentException.
      return path(base(entity), subpath, params);
    }
  }

  /** Pages of one command. */
  public static final class Command {
    private Command() {
    }

    public static String buildGetUrl(DbCommand command, String subpath, Map<String, ?> params) {
      // Command 12 with "details" gives "/cmf/command/12/details".
      return path(base(command), subpath, params);
    }

    /** A command page with the command id left as the {commandId} placeholder. */
    public static String buildGetUrlTemplate(String subpath) {
      // The placeholder is not encoded, so its braces stay literal for the caller to replace:
      // "details" gives "/cmf/command/{commandId}/details".
      return COMMAND + "{commandId}/" + subpath;
    }
  }

  /** Pages of all commands. */
  public static final class Commands {
    private Commands() {
    }

    public static String getFullUrl(String subpath) {
      // Plural "/cmf/commands/", unlike the single-command base.
      return PREFIX + "/commands/" + subpath;
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      return CmfPath.buildGetUrl(getFullUrl(subpath), params);
    }
  }

  /** Pages of a service's roles. */
  public static final class Instances {
    private Instances() {
    }

    public static String buildGetUrl(DbService service, String subpath, Map<String, ?> params) {
      // Service 7 with "add" gives "/cmf/services/7/instances/add".
      return path(base(service) + "instances/", subpath, params);
    }
  }

  /** Parcel pages. */
  public static final class Parcel {
    private Parcel() {
    }

    public static String buildGetUrl(String subpath) {
      return buildGetUrl(subpath, null);
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // "status" gives "/cmf/parcel/status".
      return CmfPath.buildGetUrl(PREFIX + "/parcel/" + subpath, params);
    }
  }

  /** Custom service descriptor pages. */
  public static final class Csd {
    private Csd() {
    }

    public static String buildGetUrl(String subpath) {
      return buildGetUrl(subpath, null);
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // "upload" gives "/cmf/csd/upload".
      return CmfPath.buildGetUrl(PREFIX + "/csd/" + subpath, params);
    }
  }

  /** License pages. */
  public static final class License {
    private License() {
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // The subpath follows "/cmf/license/".
      return CmfPath.buildGetUrl(PREFIX + "/license/" + subpath, params);
    }

    /** The license page, which returns to {@code returnUrl} once a license is installed. */
    public static String buildLicensePageUrl(String returnUrl) {
      // ImmutableMap.of rejects null values, so a null returnUrl gives the plain
      // "/cmf/license/settings".
      return buildGetUrl("settings",
          returnUrl == null ? null : ImmutableMap.of("returnUrl", returnUrl));
    }
  }

  /** Server settings pages. */
  public static final class Settings {
    private Settings() {
    }

    public static String absolute(String subpath) {
      // "hosts" gives "/cmf/settings/hosts".
      return PREFIX + "/settings/" + subpath;
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      return CmfPath.buildGetUrl(absolute(subpath), params);
    }
  }

  /** The home page's status and issue pages. */
  public static final class AggregateStatus {
    private AggregateStatus() {
    }

    public static String buildGetUrl(String subpath) {
      return buildGetUrl(subpath, null);
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // The subpath follows PREFIX and '/' directly.
      return CmfPath.buildGetUrl(PREFIX + "/" + subpath, params);
    }

    public static List<MenuItem> getMenuItems() {
      // Uses the same builder as CMHome.getMenuItems, so both give the same menu.
      return new HomeMenuBuilder().getMenuItems();
    }
  }

  /** The home page. */
  public static final class CMHome {
    private CMHome() {
    }

    public static List<MenuItem> getMenuItems() {
      return new HomeMenuBuilder().getMenuItems();
    }
  }

  public static final class LandingPage {
    private LandingPage() {
    }

    public static String buildGetUrl(String subpath) {
      // The subpath follows PREFIX and '/' directly, with no parameters.
      return PREFIX + "/" + subpath;
    }
  }

  /** The left navigation of the application pages. */
  public static final class TopNav {
    private TopNav() {
    }

    public static List<MenuItem> getMenuItems() {
      // A new builder per call; the items come from TopNavMenuBuilder.
      return new TopNavMenuBuilder().getMenuItems();
    }
  }

  /** The bar at the top of every page. */
  public static final class GlobalTopNav {
    private GlobalTopNav() {
    }

    public static List<MenuItem> getMenuItems(boolean loggedIn) {
      // The login state is handed to the builder, which decides the items for a user who is or is
      // not logged in.
      return new GlobalTopNavMenuBuilder().getTopLevelMenuItems(loggedIn);
    }
  }

  /** Actionable items (things needing the user's attention). */
  public static final class Actionables {
    private Actionables() {
    }

    public static String buildGetUrl(String subpath) {
      // "list" gives "/cmf/actionables/list".
      return PREFIX + "/actionables/" + subpath;
    }
  }

  /** Chart views (dashboards). */
  public static final class View {
    private View() {
    }

    public static String buildGetUrl(String subpath) {
      // "search" gives "/cmf/views/search".
      return PREFIX + "/views/" + subpath;
    }

    public static String buildViewPageUrl(String viewName) {
      // View "v1" gives "/cmf/views/view?viewName=v1".
      return CmfPath.buildGetUrl(buildGetUrl("view"), ImmutableMap.of("viewName", viewName));
    }

    public static String buildChartsSearchPageUrl(Map<String, ?> params) {
      // Parameters are appended as given; null or empty maps give the bare search page.
      return CmfPath.buildGetUrl(buildGetUrl("search"), params);
    }
  }

  /** Heat map pages of an entity. */
  public static final class Heatmap {
    private Heatmap() {
    }

    public static String buildGetUrl(DbBase entity, String subpath, Map<String, ?> params) {
      // Host 5 with "disks" gives "/cmf/hardware/hosts/5/heatmap/disks".
      return path(base(entity) + "heatmap/", subpath, params);
    }
  }

  /** Events search. */
  public static final class Events {
    private Events() {
    }

    /**
     * Sorting properties alphabetically gives each filter the same JSON key order, so equal
     * filters always produce the same URL; the mapper is shared by every call.
     */
    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);

    public static String getEventSearchUrl(long startTime, long endTime) {
      return getEventSearchUrl(startTime, endTime, null);
    }

    /** The events page; its parameters are in the '#' fragment, the filters as JSON. */
    public static String getEventSearchUrl(long startTime, long endTime, List<Filter> filters) {
      // A LinkedHashMap keeps the order startTime, endTime, filters in the fragment.
      Map<String, Object> params = Maps.newLinkedHashMap();
      params.put("startTime", startTime);
      params.put("endTime", endTime);
      // Null or empty filter lists leave the filters parameter out altogether.
      if (filters != null && !filters.isEmpty()) {
        try {
          params.put("filters", MAPPER.writeValueAsString(filters));
        } catch (JsonProcessingException e) {
          // A filter that can't be written as JSON turns into an unchecked
          // IllegalArgumentException.
          throw new IllegalArgumentException(e);
        }
      }
      // Gives "/cmf/events#startTime=100&endTime=200", plus "&filters=" and the encoded JSON when
      // filters are given.
      return buildUrlWithHash(PREFIX + "/events", params);
    }

    public static String buildTypeaheadUrl(Object attribute) {
      // The attribute's toString is appended without encoding.
      return PREFIX + "/events/typeahead/" + attribute;
    }

    /**
     * The events of one code from one service in the time window. The events page lists the
     * newest first, so the most recent such event leads.
     */
    public static String getMostRecentEventRedirectUrl(EventCode eventCode, String serviceName,
        Long startTime, Long endTime) {
      // Both filters use EQ: the service attribute against serviceName, the event code attribute
      // against the code's enum name.
      List<Filter> filters = ImmutableList.of(
          new Filter(EventAttribute.SERVICE.name(), CompareType.EQ, serviceName),
          new Filter(EventAttribute.EVENTCODE.name(), CompareType.EQ, eventCode.name()));
      // startTime and endTime are unboxed to long here, so neither may be null.
      return getEventSearchUrl(startTime, endTime, filters);
    }
  }

  /** Audit history. */
  public static final class Audits {
    private Audits() {
    }

    public static String buildGetFilterDefinitionUrl(String entityType, String serviceType) {
      // Only non-null arguments become parameters; with both null the result is
      // "/cmf/history/filters".
      Map<String, Object> params = Maps.newLinkedHashMap();
      if (serviceType != null) {
        params.put("serviceType", serviceType);
      }
      if (entityType != null) {
        params.put("entityType", entityType);
      }
      return CmfPath.buildGetUrl(PREFIX + "/history/filters", params);
    }
  }

  /** Log search and the agent's log files. */
  public static final class LogSearch {
    private LogSearch() {
    }

    /** The longest message that goes into a search query. */
    static final int MAX_QUERY_LENGTH = 108;

    /**
     * CONTEXT, DOWNLOAD and SEARCH are fixed paths for all processes; the role and file are named
     * by parameters.
     */
    private static final String CONTEXT = PREFIX + "/process/all/logs/context";
    private static final String DOWNLOAD = PREFIX + "/process/all/logs/download";
    private static final String SEARCH = PREFIX + "/process/all/logs/search";

    /** The status of the role's host, or null when no heartbeat has come. */
    private static HostStatus hostStatus(DbRole role) {
      // Null when there is no role, no host or no heartbeat, which the public methods below take
      // as "no link".
      if (role == null || role.getHost() == null) {
        return null;
      }
      DbHostHeartbeat hb = role.getHost().getHeartbeat();
      return hb == null ? null : hb.getHostStatus();
    }

    private static Map<String, Object> fileParams(DbRole role, String path) {
      // Callers first check hostStatus, which is null without a host, so role.getHost() is
      // non-null here. Parameters go in the order path, roleId, host.
      Map<String, Object> params = Maps.newLinkedHashMap();
      params.put("path", path);
      params.put("roleId", role.getId());
      params.put("host", role.getHost().getName());
      return params;
    }

    private static String logFile(DbRole role, RoleHandler rh) {
      // The log directory and file name joined with '/': "/var/log/x" and "role.log" give
      // "/var/log/x/role.log".
      return rh.getLogDirectory(role) + "/" + rh.getLogFileName(role);
    }

    /** The log of one task attempt, read through the agent; null when it can't be read. */
    public static String taskLogUrl(DbRole role, RoleHandler rh, String jobId,
        String attemptId, String fileName, LogFileType type) {
      // No heartbeat means no reachable agent, so no link.
      HostStatus status = hostStatus(role);
      if (status == null) {
        return null;
      }
      try {
        // The URL is parsed only to check it; the parsed value is not kept.
        new URL(status.getAgentUrl());
      } catch (MalformedURLException e) {
        LOG.warn("Bad agent URL {}", status.getAgentUrl());
        return null;
      }
      // An id holding '/' would add directories to the joined file path, so such ids get null.
      if (jobId.contains("/") || attemptId.contains("/")) {
        return null;
      }
      String base;
      // The log type picks the viewer: LOG4J the parsed view, TEXT the plain-text one; other types
      // give null.
      if (type == LogFileType.LOG4J) {
        base = PREFIX + "/jobs/all/attempts/all/logs";
      } else if (type == LogFileType.TEXT) {
        base = PREFIX + "/jobs/all/attempts/all/logs/plaintext";
      } else {
        return null;
      }
      // Log directory "/var/log/x", job "job_1", attempt "a_1" and "syslog" give
      // "/var/log/x/userlogs/job_1/attempt_1/syslog" with "a_1" in place of "attempt_1".
      String path = Joiner.on('/').join(rh.getLogDirectory(role), "userlogs", jobId, attemptId,
          fileName);
      // Gives e.g. "/cmf/jobs/all/attempts/all/logs?path=...&roleId=42&host=h1".
      return buildGetUrl(base, fileParams(role, path));
    }

    /** The role's log, shown from its end. */
    public static String logTailUrl(DbRole role, RoleHandler rh) {
      // Only the host's heartbeat is checked here before building the link.
      if (hostStatus(role) == null) {
        return null;
      }
      // The context view of the role's whole log file.
      return buildGetUrl(CONTEXT, fileParams(role, logFile(role, rh)));
    }

    /**
     * The role's log around a point in time, read through the agent at the port of its URL; null
     * for a role that writes no log file.
     */
    public static String logAtTimestampUrl(DbRole role, RoleHandler rh, Long timestamp) {
      HostStatus status = hostStatus(role);
      // All four are needed to name and read the file; a missing one gives null.
      if (status == null || rh.getLogDirectory(role) == null || rh.getLogFileName(role) == null
          || rh.getLogFileType() == null) {
        return null;
      }
      Map<String, Object> params = fileParams(role, logFile(role, rh));
      params.put("timestamp", timestamp);
      Matcher port = AGENT_PORT.matcher(Strings.nullToEmpty(status.getAgentUrl()));
      if (port.find()) {
        // Without a port in the agent URL the parameter is left out.
        params.put("port", port.group(1));
      }
      return buildGetUrl(CONTEXT, params);
    }

    /** The port in an agent URL such as "http://host:9000/". */
    private static final Pattern AGENT_PORT = Pattern.compile(":(\\d+)");

    /** The raw end of the role's log; null for a role whose logs can't be searched. */
    public static String roleLogTailUrl(DbRole role, RoleHandler rh) {
      // A null handler is accepted here and gives null, as do a missing heartbeat and a handler
      // whose logs can't be searched.
      if (rh == null || hostStatus(role) == null || !rh.supportsLogSearch()) {
        return null;
      }
      Map<String, Object> params = fileParams(role, logFile(role, rh));
      // Both flags are written as "true".
      params.put("onlyTail", true);
      params.put("asRaw", true);
      return buildGetUrl(DOWNLOAD, params);
    }

    /** A log search around an event, for its message cut to {@link #MAX_QUERY_LENGTH}. */
    public static String buildLogSearchUrlFromEvent(String timestamp, String message,
        String hostName, String level, String roleType, String serviceName) {
      Map<String, Object> params = Maps.newLinkedHashMap();
      params.put("timestamp", timestamp);
      // A longer message is cut to its first MAX_QUERY_LENGTH characters; a shorter one passes
      // unchanged.
      if (message != null) {
        params.put("query", message.length() > MAX_QUERY_LENGTH
            ? message.substring(0, MAX_QUERY_LENGTH) : message);
      }
      // Each optional field is sent only when non-null, so absent ones don't narrow the search.
      if (hostName != null) {
        params.put("hostNames", hostName);
      }
      if (level != null) {
        params.put("level", level);
      }
      if (roleType != null) {
        params.put("roletypes", roleType);
      }
      if (serviceName != null) {
        params.put("serviceName", serviceName);
      }
      // The parameters keep the order timestamp, query, hostNames, level, roletypes, serviceName.
      return buildGetUrl(SEARCH, params);
    }
  }

  /** Stack traces collected from a role. */
  public static final class Stacks {
    private Stacks() {
    }

    public static String viewLog(DbRole role, RoleHandler rh) {
      // Built from the role's id only: role 42 gives "/cmf/stacks/42/viewLog".
      return PREFIX + "/stacks/" + role.getId() + "/viewLog";
    }

    public static String downloadLogs(DbRole role, RoleHandler rh) {
      // Role 42 gives "/cmf/stacks/42/downloadLogs".
      return PREFIX + "/stacks/" + role.getId() + "/downloadLogs";
    }
  }

  /** The generic configuration pages and their metadata. */
  public static final class GenericConfig {
    private GenericConfig() {
    }

    /**
     * The dialog page all buildUrlForDialog variants open.
     */
    private static final String DIALOG = PREFIX + "/config2/dialog";

    private static Map<String, ?> task(CommonConfigOperation operation) {
      // A null operation gives a null map, so the page is left unfiltered.
      return operation == null ? null : ImmutableMap.of("task", operation.name());
    }

    private static String searchMetadata(String base, ParamSpec<?> ps) {
      // base must end in '/': service 7 gives
      // "/cmf/services/7/searchConfig/metadata.json?q=<template name>".
      return CmfPath.buildGetUrl(base + "searchConfig/metadata.json",
          ImmutableMap.of("q", ps.getTemplateName()));
    }

    /** The configuration page of an entity, filtered by an operation. */
    public static String buildUrlForOperation(DbBase entity, CommonConfigOperation operation) {
      // Service 7 with no operation gives "/cmf/services/7/config2".
      return CmfPath.buildGetUrl(base(entity) + "config2", task(operation));
    }

    public static String buildMetadataUrlForOperation(DbBase entity,
        CommonConfigOperation operation) {
      // The metadata counterpart of buildUrlForOperation for the same entity and operation.
      return CmfPath.buildGetUrl(base(entity) + "config2/metadata.json", task(operation));
    }

    /** The same parameters of the service's type in every cluster. */
    public static String buildAllClustersJsonForOperation(DbService service,
        CommonConfigOperation operation) {
      // Service 7 gives "/cmf/services/7/config2/allClusters.json", plus the task when given.
      return CmfPath.buildGetUrl(base(service) + "config2/allClusters.json", task(operation));
    }

    /** The configuration of every entity, filtered by an operation. */
    public static String buildUrlForAllConfig(CommonConfigOperation operation) {
      // Not tied to an entity: "/cmf/config2", plus "?task=<name>".
      return CmfPath.buildGetUrl(PREFIX + "/config2", task(operation));
    }

    public static String buildMetaDataUrlForAllConfig(CommonConfigOperation operation) {
      return CmfPath.buildGetUrl(PREFIX + "/config2/metadata.json", task(operation));
    }

    public static String buildMetaDataUrlForAllHosts(CommonConfigOperation operation) {
      return CmfPath.buildGetUrl(HOSTS + "config2/metadata.json", task(operation));
    }

    public static String buildMetaDataUrlForSettings(CommonConfigOperation operation) {
      return CmfPath.buildGetUrl(PREFIX + "/settings2/metadata.json", task(operation));
    }

    /** A configuration dialog that loads its parameters from {@code metadataUrl}. */
    public static String buildUrlForDialog(String metadataUrl) {
      // The metadata URL is encoded as one value, so its own '?' and '=' survive:
      // "/cmf/settings2/metadata.json?task=X" gives
      // "/cmf/config2/dialog?metadataUrl=%2Fcmf%2Fsettings2%2Fmetadata.json%3Ftask%3DX".
      return CmfPath.buildGetUrl(DIALOG, ImmutableMap.of("metadataUrl", metadataUrl));
    }

    /** A configuration dialog of the server settings of an operation. */
    public static String buildUrlForDialog(CommonConfigOperation operation) {
      // Combines buildMetaDataUrlForSettings with the dialog, so the dialog loads the server
      // settings of that operation.
      return buildUrlForDialog(buildMetaDataUrlForSettings(operation));
    }

    public static String buildUrlForDialogWithTitle(String metadataUrl, String title) {
      // ImmutableMap.of rejects nulls, so a title is required here; the single-argument form has
      // none.
      return CmfPath.buildGetUrl(DIALOG,
          ImmutableMap.of("metadataUrl", metadataUrl, "title", title));
    }

    /** A dialog with one parameter of an entity. */
    public static String buildUrlForDialogWithParamSpec(DbBase entity, ParamSpec<?> ps) {
      // The search for one parameter's template name, under the entity's base, is loaded in the
      // dialog.
      return buildUrlForDialog(searchMetadata(base(entity), ps));
    }

    public static String buildUrlForAllHostsDialogWithParamSpec(ParamSpec<?> ps) {
      // The same search under the all-hosts base "/cmf/hardware/hosts/config2/".
      return buildUrlForDialog(searchMetadata(HOSTS + "config2/", ps));
    }

    public static String buildUrlForSettingsDialogWithParamSpec(ParamSpec<?> ps) {
      // The same search under "/cmf/settings2/".
      return buildUrlForDialog(searchMetadata(PREFIX + "/settings2/", ps));
    }
  }

  /** Help and documentation links, through the tiny-url service. */
  public static final class Help {
    private Help() {
    }

    /**
     * These keys carry no version part.
     */
    public static final String SUPPORTED_OS = TINY_URL + "cm-supported-os";
    public static final String SUPPORTED_DB = TINY_URL + "cm-supported-db";
    public static final String SUPPORTED_JDK = TINY_URL + "cm-supported-jdk";
    public static final String SUPPORTED_PCM = TINY_URL + "cm-supported-pcm";

    /**
     * The key is appended as given, with no version part.
     */
    public static String generateTinyUrl(String key) {
      return TINY_URL + key;
    }

    /** A documentation key for the server's major version. */
    public static String generateTinyUrlWithMajor(String key) {
      // A version string such as "2.10.1" makes "cm-upgrade" become "cm-upgrade-2".
      return TINY_URL + key + "-" + versionPart(1);
    }

    /** A documentation key for the server's major and minor version. */
    public static String generateTinyUrlWithMajorMinor(String key) {
      // The same version gives "cm-release-notes-210": the first two parts, joined with no
      // separator.
      return TINY_URL + key + "-" + versionPart(2);
    }

    private static String versionPart(int parts) {
      String version = com.wellerix.cmf.VersionData.getVersion();
      // The version is split on '.' and '-', so "2.10.1-beta" yields the parts "2", "10", "1" and
      // "beta".
      String[] split = version.split("[.-]");
      // Asking for more parts than there are gives them all: version "7" gives "7" for two parts.
      return Joiner.on("").join(ImmutableList.copyOf(split).subList(0, Math.min(parts,
          split.length)));
    }

    /** The user guide; the licensed edition has its own. */
    public static String getUserGuideURL(boolean licensed) {
      // true picks the licensed edition's guide key; both get the major version part.
      return generateTinyUrlWithMajor(licensed ? "cm-ent-user-guide" : "cm-user-guide");
    }

    public static String getInstallGuideURL(boolean licensed) {
      return generateTinyUrlWithMajor(licensed ? "cm-ent-install-guide" : "cm-install-guide");
    }

    public static String getUpgradeGuideURL(boolean licensed) {
      return generateTinyUrlWithMajor(licensed ? "cm-ent-upgrade-guide" : "cm-upgrade-guide");
    }

    public static String getReleaseNotesLink() {
      return generateTinyUrlWithMajorMinor("cm-release-notes");
    }

    public static String getTLSSecurityGuideURL() {
      return generateTinyUrlWithMajor("cm-tls-security");
    }

    public static String getOpenSSLJKSHelpUrl(String topic) {
      // The topic follows '#' as given, without encoding.
      return generateTinyUrlWithMajor("cm-openssl-jks") + "#" + topic;
    }

    public static String getImpalaShellHelpUrl() {
      return generateTinyUrlWithMajor("impala-shell");
    }

    public static String getHiveJdbcHelpUrl() {
      return generateTinyUrlWithMajor("hive-jdbc");
    }

    public static String getApacheJdbcHelpUrl() {
      return generateTinyUrl("apache-hive-jdbc");
    }

    public static String getAboutURL() {
      // A page of the server itself, under PREFIX, not a short link.
      return PREFIX + "/help/about";
    }

    public static String getUserProfileURL() {
      return PREFIX + "/help/userProfile";
    }
  }

  /** Wizards mounted under their own path; each builds absolute paths for its steps. */
  public static class WizardPath {
    /**
     * The wizard's folder below PREFIX, without slashes.
     */
    private final String base;

    WizardPath(String base) {
      this.base = base;
    }

    public String absolute(String subpath) {
      // Base "express-wizard" with "installprogress" gives "/cmf/express-wizard/installprogress".
      return PREFIX + "/" + base + "/" + subpath;
    }

    public String absolute(String subpath, Map<String, ?> params) {
      // The parameters are appended by the outer buildGetUrl, since WizardPath has no overload of
      // that name.
      return buildGetUrl(absolute(subpath), params);
    }
  }

  /** The express (first install) wizard. */
  public static final class ExpressWizard {
    /**
     * One shared instance; it holds only the base string, so sharing it across threads has no
     * effect on the results.
     */
    private static final WizardPath W = new WizardPath("express-wizard");

    private ExpressWizard() {
    }

    public static String absolute(String subpath) {
      return W.absolute(subpath);
    }

    public static String absolute(String subpath, Map<String, ?> params) {
      return W.absolute(subpath, params);
    }

    public static String installProgress(Long requestId) {
      // Request 12 gives "/cmf/express-wizard/installprogress?id=12"; ImmutableMap.of rejects a
      // null id.
      return W.absolute("installprogress", ImmutableMap.of("id", requestId));
    }

    public static String firstRunProgress(DbCommand command) {
      return firstRunProgress(command.getId());
    }

    public static String firstRunProgress(Long commandId) {
      // Command 12 gives "/cmf/express-wizard/firstrunprogress?commandId=12".
      return W.absolute("firstrunprogress", ImmutableMap.of("commandId", commandId));
    }

    public static String servicesConfig(Collection<Long> serviceIds) {
      // Ids [3, 5] give "/cmf/express-wizard/reviewConfig?serviceIds=3%2C5".
      return W.absolute("reviewConfig", ImmutableMap.of("serviceIds",
          Joiner.on(',').join(serviceIds)));
    }
  }

  /** The wizard that adds services to a cluster. */
  public static final class AddServiceWizard {
    private static final WizardPath W = new WizardPath("add-service-wizard");

    private AddServiceWizard() {
    }

    public static String firstRunProgress(DbCommand command) {
      return firstRunProgress(command.getId());
    }

    public static String firstRunProgress(Long commandId) {
      // The same step as the express wizard's, under "/cmf/add-service-wizard/".
      return W.absolute("firstrunprogress", ImmutableMap.of("commandId", commandId));
    }

    public static String servicesConfig(Collection<Long> serviceIds,
        Collection<Long> dependencyIds, boolean expressWizard) {
      // Parameters in order serviceIds, dependencyIds, expressWizard; the flag is written "true"
      // or "false".
      return W.absolute("reviewConfig", ImmutableMap.of(
          "serviceIds", Joiner.on(',').join(serviceIds),
          "dependencyIds", Joiner.on(',').join(dependencyIds),
          "expressWizard", expressWizard));
    }
  }

  /** The wizard that adds hosts. */
  public static final class AddHostsWizard {
    private static final WizardPath W = new WizardPath("add-hosts-wizard");

    private AddHostsWizard() {
    }

    public static String absolute(String subpath) {
      return W.absolute(subpath);
    }

    public static String installProgress(Long requestId) {
      // Request 12 gives "/cmf/add-hosts-wizard/installprogress?id=12".
      return W.absolute("installprogress", ImmutableMap.of("id", requestId));
    }
  }

  public static final class AddCloudHostsWizard {
    private AddCloudHostsWizard() {
    }

    public static String absolute(String subpath) {
      // A new WizardPath per call; it holds only the base, so the result equals that of a shared
      // instance.
      return new WizardPath("add-cloud-hosts-wizard").absolute(subpath);
    }
  }

  public static final class CloudExpressWizard {
    private CloudExpressWizard() {
    }

    public static String absolute(String subpath) {
      return new WizardPath("cloud-express-wizard").absolute(subpath);
    }
  }

  public static final class UpgradeWizard {
    private UpgradeWizard() {
    }

    public static String absolute(String subpath) {
      return new WizardPath("upgrade-wizard").absolute(subpath);
    }
  }

  public static final class Support {
    private Support() {
    }

    public static String absolute(String subpath) {
      // "collect" gives "/cmf/support/collect".
      return new WizardPath("support").absolute(subpath);
    }

    public static String absolute(String subpath, Map<String, ?> params) {
      return new WizardPath("support").absolute(subpath, params);
    }
  }

  public static final class MultiUser {
    private MultiUser() {
    }

    public static String absolute(String subpath) {
      // The subpath follows PREFIX and '/' directly.
      return PREFIX + "/" + subpath;
    }
  }

  /** Steps of the per-service wizard pages. */
  public static final class Wizard {
    /**
     * A fixed step name, kept here for callers; no method below uses it.
     */
    public static final String QUIT = "quit-service";

    private Wizard() {
    }

    /** A step for one service; the ids of the services still to set up are comma separated. */
    private static String step(DbService service, String step, String remainingServiceIds) {
      // The ids list is one encoded value: service 7, "reviewConfig" and "8,9" give
      // "/cmf/services/7/reviewConfig?remainingServiceIds=8%2C9"; null leaves the parameter out.
      return buildGetUrl(base(service) + step, remainingServiceIds == null ? null
          : ImmutableMap.of("remainingServiceIds", remainingServiceIds));
    }

    public static String serviceConfig(DbService service, String remainingServiceIds) {
      return step(service, "reviewConfig", remainingServiceIds);
    }

    public static String serviceHosts(DbService service, String remainingServiceIds) {
      // The role-assignment step of the same per-service wizard.
      return step(service, "roleAssignments", remainingServiceIds);
    }
  }

  /**
   * A wizard on a cluster's pages. Without a cluster (the management and authentication services)
   * the path names cluster 0, which no cluster has, so the wizard finds none.
   */
  private static String clusterWizard(DbCluster cluster, String wizard, String subpath,
      Map<String, ?> params) {
    // Cluster 3, "add-service" and "step1" give "/cmf/clusters/3/add-service/step1"; a null
    // cluster gives "/cmf/clusters/0/add-service/step1".
    return path((cluster == null ? CLUSTERS + "0/" : base(cluster)) + wizard + "/", subpath, params);
  }

  /** A wizard on a service's pages. */
  private static String serviceWizard(DbService service, String wizard, String subpath,
      Map<String, ?> params) {
    // Service 7, "addRole" and "step1" give "/cmf/services/7/addRole/step1"; unlike clusterWizard
    // it needs a service.
    return path(base(service) + wizard + "/", subpath, params);
  }

  public static final class AddServiceWizard2 {
    private AddServiceWizard2() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return buildGetUrl(cluster, subpath, null);
    }

    public static String buildGetUrl(DbCluster cluster, String subpath, Map<String, ?> params) {
      // See clusterWizard for the path and for a null cluster.
      return clusterWizard(cluster, "add-service", subpath, params);
    }
  }

  public static final class ExpressAddServicesWizard {
    private ExpressAddServicesWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "express-add-services", subpath, null);
    }
  }

  public static final class AddKeyTrusteeWizard {
    private AddKeyTrusteeWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addKeytrustee", subpath, null);
    }
  }

  public static final class AddKeyTrusteeServerWizard {
    private AddKeyTrusteeServerWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addKeytrusteeServer", subpath, null);
    }
  }

  public static final class AddKTSClusterWizard {
    private AddKTSClusterWizard() {
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // No slash is added after "/cmf/addKtsCluster", so "/step1" gives "/cmf/addKtsCluster/step1"
      // and a null subpath the folder itself.
      return path(PREFIX + "/addKtsCluster", subpath, params);
    }
  }

  public static final class AddKMSWizard {
    private AddKMSWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addKMS", subpath, null);
    }
  }

  public static final class AddAtlasWizard {
    private AddAtlasWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addAtlas", subpath, null);
    }
  }

  public static final class AddAWSS3Wizard {
    private AddAWSS3Wizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addAWS_S3", subpath, null);
    }
  }

  public static final class AddAdlsWizard {
    private AddAdlsWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addADLS", subpath, null);
    }
  }

  public static final class AddQueueManagerWizard {
    private AddQueueManagerWizard() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      return clusterWizard(cluster, "addQueueManager", subpath, null);
    }
  }

  public static final class AddWorkloadAnalyticsWizard {
    private AddWorkloadAnalyticsWizard() {
    }

    public static String buildGetUrl(DbService service, String subpath) {
      // A service wizard: service 7 gives "/cmf/services/7/addWorkloadAnalytics/" plus the
      // subpath.
      return serviceWizard(service, "addWorkloadAnalytics", subpath, null);
    }
  }

  /** The wizard that adds roles, and its HA and nameservice variants. */
  public static final class AddRoleWizard2 {
    private AddRoleWizard2() {
    }

    public static String buildAddRoleUrl(DbService service, String subpath,
        Map<String, ?> params) {
      // Each of these wizards sits in its own folder under the service's base; see serviceWizard.
      return serviceWizard(service, "addRole", subpath, params);
    }

    public static String buildEnableHAUrl(DbService service, String subpath,
        Map<String, ?> params) {
      return serviceWizard(service, "enableHA", subpath, params);
    }

    public static String buildDisableHAUrl(DbService service, String subpath,
        Map<String, ?> params) {
      return serviceWizard(service, "disableHA", subpath, params);
    }

    public static String buildAddNameserviceUrl(DbService service, String subpath,
        Map<String, ?> params) {
      return serviceWizard(service, "addNameservice", subpath, params);
    }

    public static String buildDelNameserviceUrl(DbService service, String subpath,
        Map<String, ?> params) {
      return serviceWizard(service, "deleteNameservice", subpath, params);
    }
  }

  public static final class MigrateRolesWizard {
    private MigrateRolesWizard() {
    }

    public static String buildUrl(DbService service, String subpath, Map<String, ?> params) {
      // Service 7 gives "/cmf/services/7/migrate-roles/" plus the subpath and parameters.
      return serviceWizard(service, "migrate-roles", subpath, params);
    }
  }

  public static final class RollingRestart {
    private RollingRestart() {
    }

    public static String buildGetUrl(DbService service, String subpath) {
      // Service 7 gives "/cmf/services/7/rollingRestart/" plus the subpath.
      return serviceWizard(service, "rollingRestart", subpath, null);
    }
  }

  /** The path of a nameservice's pages, or the service's when it is null. */
  private static String nameservicePath(DbService service, String segment, String nameservice,
      String area) {
    // Starts from the service's base, so the result always ends in '/'.
    StringBuilder sb = new StringBuilder(base(service));
    // Both segment and nameservice are needed for the nameservice level; if either is null the
    // path stays at the service.
    if (segment != null && nameservice != null) {
      sb.append(segment).append('/').append(nameservice).append('/');
    }
    // Service 7, "nameservices", "ns1" and "quota" give "/cmf/services/7/nameservices/ns1/quota/";
    // a null nameservice gives "/cmf/services/7/quota/".
    if (area != null) {
      sb.append(area).append('/');
    }
    return sb.toString();
  }

  public static final class Nameservice {
    private Nameservice() {
    }

    public static String buildGetUrl(DbService service, String nameservice, String subpath,
        Map<String, ?> params) {
      // No area: service 7 and "ns1" give "/cmf/services/7/nameservices/ns1/" plus the subpath.
      return path(nameservicePath(service, "nameservices", nameservice, null), subpath, params);
    }
  }

  public static final class NameserviceWizard {
    private NameserviceWizard() {
    }

    public static String buildGetUrl(DbService service, String nameservice, String subpath) {
      // Here the nameservice is a parameter, not a path segment:
      // "/cmf/services/7/nameserviceWizard/step1?nameservice=ns1".
      return CmfPath.buildGetUrl(base(service) + "nameserviceWizard/" + subpath,
          nameservice == null ? null : ImmutableMap.of("nameservice", nameservice));
    }
  }

  public static final class HAWizard {
    private HAWizard() {
    }

    public static String buildGetUrl(DbService service, String nameservice, String subpath) {
      // Like NameserviceWizard, but under "haWizard/".
      return CmfPath.buildGetUrl(base(service) + "haWizard/" + subpath,
          nameservice == null ? null : ImmutableMap.of("nameservice", nameservice));
    }
  }

  public static final class Quota {
    private Quota() {
    }

    public static String buildGetUrl(DbService service, String nameservice, String subpath,
        Map<String, ?> params) {
      // The quota folder of the nameservice, or of the service when the nameservice is null.
      return path(nameservicePath(service, "nameservices", nameservice, "quota"), subpath,
          params);
    }

    public static String getFullListUrl(DbService service, String nameservice) {
      // An empty subpath with no parameters gives the folder itself, e.g.
      // "/cmf/services/7/nameservices/ns1/quota/".
      return buildGetUrl(service, nameservice, "", null);
    }
  }

  public static final class WatchedDir {
    private WatchedDir() {
    }

    public static String buildGetUrl(DbService service, String nameservice, String subpath,
        Map<String, ?> params) {
      // The watched-directory folder, built like Quota's.
      return path(nameservicePath(service, "nameservices", nameservice, "watcheddir"), subpath,
          params);
    }

    public static String getFullListUrl(DbService service, String nameservice) {
      return buildGetUrl(service, nameservice, "", null);
    }
  }

  public static final class Report {
    private Report() {
    }

    public static String buildGetUrl(DbService service, String segment, String nameservice,
        String subpath, Map<String, ?> params) {
      // The caller picks the segment; a null segment gives the service-level
      // "/cmf/services/7/reports/" plus the subpath.
      return path(nameservicePath(service, segment, nameservice, "reports"), subpath, params);
    }
  }

  /** The HDFS file browser and file search. */
  public static final class HDFS {
    private HDFS() {
    }

    public static String getBrowsePageUrl(DbService service, String nameservice, String path) {
      // The browse page is below the service, with the path as a parameter that a null path leaves
      // out.
      return CmfPath.buildGetUrl(base(service) + "browse",
          path == null ? null : ImmutableMap.of("path", path));
    }

    public static String getFullSearchUrl(DbService service, String nameservice) {
      // Service 7 and "ns1" give "/cmf/services/7/nameservices/ns1/hdfs/search", with no
      // parameters.
      return nameservicePath(service, "nameservices", nameservice, "hdfs") + "search";
    }

    public static String getReportPageUrl(DbService service, String nameservice,
        FileSearchModel.QueryId queryId, String path) {
      // A null path is sent as "" because ImmutableMap.of rejects nulls; queryId is written with
      // its toString.
      return CmfPath.buildGetUrl(
          nameservicePath(service, "nameservices", nameservice, "hdfs") + "report",
          ImmutableMap.of("queryId", queryId, "path", Strings.nullToEmpty(path)));
    }

    public static String getPathInfoUrl(DbService service, String nameservice, String path) {
      // A null path leaves the parameter out rather than sending it empty.
      return CmfPath.buildGetUrl(
          nameservicePath(service, "nameservices", nameservice, "hdfs") + "pathInfo",
          path == null ? null : ImmutableMap.of("path", path));
    }

    public static String getCachingJsonUrl(DbService service) {
      // Service 7 gives "/cmf/services/7/caching.json".
      return base(service) + "caching.json";
    }
  }

  public static final class HBase {
    private HBase() {
    }

    public static String getSubpathUrl(DbService service, String subpath) {
      // The subpath follows the service's base directly.
      return base(service) + subpath;
    }
  }

  public static final class Solr {
    private Solr() {
    }

    public static String getSubpathUrl(DbService service, String subpath) {
      // Service 7 with "collections" gives "/cmf/services/7/solr/collections".
      return base(service) + "solr/" + subpath;
    }
  }

  /** Impala queries. */
  public static final class Impala {
    private Impala() {
    }

    public static String getDetailsPage(String queryId) {
      // Query "q1" gives "/cmf/impala/queryDetails?queryId=q1".
      return CmfPath.buildGetUrl(PREFIX + "/impala/queryDetails",
          ImmutableMap.of("queryId", queryId));
    }

    public static String getDownloadProfileUrl(String queryId, ProfileFormat format) {
      // The format is written with its toString after the query id.
      return CmfPath.buildGetUrl(PREFIX + "/impala/downloadProfile",
          ImmutableMap.of("queryId", queryId, "format", format));
    }

    public static String getQuerySearchUrl(DbService service, long startTime, long endTime,
        String filter) {
      // Service 7, times 1 and 2 and filter "f" give
      // "/cmf/services/7/queries?startTime=1&endTime=2#filters=f"; the filter is encoded, and a
      // null one throws NullPointerException.
      return CmfPath.buildGetUrl(to(Type.QUERIES, service),
          ImmutableMap.of("startTime", startTime, "endTime", endTime)) + "#" + buildQueryString(
              ImmutableMap.of("filters", filter));
    }
  }

  /** YARN applications. */
  public static final class Yarn {
    private Yarn() {
    }

    public static String getDetailsPage(String applicationId) {
      // Application "app_1" gives "/cmf/yarn/applicationDetails?applicationId=app_1".
      return CmfPath.buildGetUrl(PREFIX + "/yarn/applicationDetails",
          ImmutableMap.of("applicationId", applicationId));
    }
  }

  /** Resource pools of a service. */
  public static final class Pools {
    private Pools() {
    }

    public static String buildGetUrl(DbService service, String subpath) {
      // Service 7 with "status" gives "/cmf/services/7/pools/status", with no parameters.
      return base(service) + "pools/" + subpath;
    }
  }

  /** Dynamic resource management of a cluster. */
  public static final class ResourceManagement {
    private ResourceManagement() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      // Cluster 3 with "status" gives "/cmf/clusters/3/rman/status".
      return base(cluster) + "rman/" + subpath;
    }

    public static List<MenuItem> getMenuItems(DbCluster cluster) {
      // Two items, in this order: the status and the configuration pages.
      return ImmutableList.<MenuItem>of(
          new LinkMenuItem(I18n.t("label.status"), buildGetUrl(cluster, "status")),
          new LinkMenuItem(I18n.t("label.configuration"), buildGetUrl(cluster, "configuration")));
    }
  }

  /** The cluster utilization report. */
  public static final class UtilizationReport {
    private UtilizationReport() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      // Cluster 3 with "overview" gives "/cmf/clusters/3/utilization/overview".
      return base(cluster) + "utilization/" + subpath;
    }

    /**
     * A report page for a configuration. The report's time range (a com.wellerix.reports
     * TimeRange) is not put in the URL: the page's date picker keeps it in its own "start" and
     * "end" parameters.
     */
    public static String buildGetUrl(DbCluster cluster, String subpath, Object timeRange,
        String configName) {
      // A null configName leaves the parameter out.
      return CmfPath.buildGetUrl(buildGetUrl(cluster, subpath),
          configName == null ? null : ImmutableMap.of("configName", configName));
    }

    /** The tabs of the report: the overview, and YARN and Impala where the cluster has them. */
    public static List<MenuItem> getMenuItems(DbCluster cluster, DbService yarnService,
        DbService impalaService, Object timeRange, UtilizationReportConfig selectedConfig) {
      // Without a selected configuration the tabs carry no configName.
      String configName = selectedConfig == null ? null : selectedConfig.getName();
      List<MenuItem> items = Lists.newArrayList();
      // The overview tab is always present and comes first.
      items.add(new LinkMenuItem(I18n.t("label.overview"),
          buildGetUrl(cluster, "overview", timeRange, configName)));
      // YARN and Impala tabs follow only when the cluster has that service.
      if (yarnService != null) {
        items.add(new LinkMenuItem(I18n.t("label.yarn"),
            buildGetUrl(cluster, "yarn", timeRange, configName)));
      }
      if (impalaService != null) {
        items.add(new LinkMenuItem(I18n.t("label.impala"),
            buildGetUrl(cluster, "impala", timeRange, configName)));
      }
      return items;
    }
  }

  /** Replication (backup and disaster recovery) pages. */
  public static final class BDR2 {
    private BDR2() {
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // "replications" gives "/cmf/bdr2/replications".
      return CmfPath.buildGetUrl(PREFIX + "/bdr2/" + subpath, params);
    }
  }

  public static final class ACLS {
    private ACLS() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      // The subpath follows the cluster's base directly.
      return base(cluster) + subpath;
    }
  }

  public static final class Credentials {
    private Credentials() {
    }

    public static String buildGetUrl(String subpath, Map<String, ?> params) {
      // Under "/cmf/cluster/credentials/", singular, not the clusters base.
      return CmfPath.buildGetUrl(PREFIX + "/cluster/credentials/" + subpath, params);
    }
  }

  /** Stale configuration of a cluster. */
  public static final class Staleness {
    private Staleness() {
    }

    public static String buildGetUrl(DbCluster cluster, String subpath) {
      // Cluster 3 with "info" gives "/cmf/clusters/3/staleness/info".
      return base(cluster) + "staleness/" + subpath;
    }

    public static String buildGetUrl(DbCluster cluster, String subpath, String serviceFilter,
        Map<String, ?> params) {
      // serviceName goes first; if params also hold "serviceName", putAll replaces its value but
      // keeps its first position. An empty merged map gives the bare path.
      Map<String, Object> all = Maps.newLinkedHashMap();
      if (serviceFilter != null) {
        all.put("serviceName", serviceFilter);
      }
      if (params != null) {
        all.putAll(params);
      }
      return CmfPath.buildGetUrl(buildGetUrl(cluster, subpath), all);
    }

    /** The same page, for a cluster known by its id. */
    public static String buildGetUrl(String subpath, Long clusterId, String serviceName) {
      // Cluster id 3 and "info" give "/cmf/clusters/3/staleness/info", with serviceName when
      // non-null.
      return CmfPath.buildGetUrl(CLUSTERS + clusterId + "/staleness/" + subpath,
          serviceName == null ? null : ImmutableMap.of("serviceName", serviceName));
    }

    /** The stale configuration of the management service. */
    public static String mgmtGetUrl() {
      // A fixed path, not under any cluster.
      return PREFIX + "/staleness/managementStalenessInfo";
    }
  }

  /** Activity monitoring of MapReduce services. */
  public static final class Monitor {
    private Monitor() {
    }

    public static String getActivitiesUrl(long serviceId) {
      // Service id 7 gives "/cmf/services/7/activities".
      return SERVICES + serviceId + "/activities";
    }

    public static String getActivitiesTreeUrl(long serviceId) {
      // Service id 7 gives "/cmf/services/7/monitor/contextTreeTable".
      return SERVICES + serviceId + "/monitor/contextTreeTable";
    }
  }

  /** The tabs of one activity. */
  public static final class Activity {
    private Activity() {
    }

    public static List<MenuItem> getMenuItems(DbService service, JobSummaryModel job) {
      List<MenuItem> items = Lists.newArrayList();
      // The job type must name an ActivityType constant exactly; Enum.valueOf throws
      // IllegalArgumentException otherwise, and NullPointerException for null.
      for (Map.Entry<Type, String> tab : getViewTabsForActivities(
          CMONSchema.ActivityType.valueOf(job.getJobType())).entrySet()) {
        // The label key is "label." plus the tab's value, e.g. "label.taskDistribution"; each link
        // comes from toJobPage.
        items.add(new LinkMenuItem(I18n.t("label." + tab.getValue()),
            toJobPage(tab.getKey(), service, job.getJobId())));
      }
      return items;
    }
  }

  /** The tabs of one task attempt. */
  public static final class Attempt {
    private Attempt() {
    }

    public static List<MenuItem> getMenuItems(DbService service, AttemptSummaryModel attempt) {
      List<MenuItem> items = Lists.newArrayList();
      // One item per attempt tab, each linked through toAttemptPage.
      for (Map.Entry<Type, String> tab : getTabsForAttempts().entrySet()) {
        items.add(new LinkMenuItem(I18n.t("label." + tab.getValue()),
            toAttemptPage(tab.getKey(), service, attempt.getJobId(), attempt.getAttemptId())));
      }
      return items;
    }
  }

  /** Health test triggers. */
  public static final class Triggers {
    private Triggers() {
    }

    public static String buildCreateForPlotUrl(String tsquery, Object context) {
      Map<String, Object> params = Maps.newLinkedHashMap();
      // Only non-null values are sent, so with both null the result is
      // "/cmf/triggers/createForPlot".
      if (tsquery != null) {
        params.put("tsquery", tsquery);
      }
      if (context != null) {
        params.put("context", context);
      }
      return buildGetUrl(PREFIX + "/triggers/createForPlot", params);
    }

    public static String buildEditTriggerUrl(Object triggerConfig, Object context,
        long startTime, long endTime) {
      Map<String, Object> params = Maps.newLinkedHashMap();
      // Every value is sent; a LinkedHashMap accepts nulls, which become "key=", and the trigger
      // and context are written with their toString.
      params.put("triggerJson", triggerConfig);
      params.put("context", context);
      params.put("startTime", startTime);
      params.put("endTime", endTime);
      return buildGetUrl(PREFIX + "/triggers/edit", params);
    }
  }
}
