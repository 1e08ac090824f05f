package com.wellerix.server.common;

import com.wellerix.cmf.command.flow.CmdWork;
import com.wellerix.cmf.command.flow.work.SetConfigCmdWork;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.Enums;
import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.config.ParamParseException;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.mgmt.HostParams;
import com.wellerix.enterprise.MessageWithArgs;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Ordering;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;

import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helpers shared by the server's commands, handlers and controllers: ordering and grouping of
 * roles, services and hosts, and small conversions.
 */
public final class Util {
  private static final Logger LOG = LoggerFactory.getLogger(Util.class);

  /** Nanoseconds in a second, as a double so that elapsed nanoseconds divide into seconds. */
  public static final double SECOND_IN_NANOSECONDS = 1000000000.0;

  private static final Joiner COMMA_JOINER = Joiner.on(", ");

  /** By role name; a role not yet named (null) comes first. */
  private static final Comparator<DbRole> COMPARE_BY_NAME =
      Comparator.comparing(DbRole::getName, Comparator.nullsFirst(Comparator.<String>naturalOrder()));

  private static final Comparator<DbRoleConfigGroup> RCG_BY_ID =
      new Comparator<DbRoleConfigGroup>() {
        @Override
        public int compare(DbRoleConfigGroup a, DbRoleConfigGroup b) {
          return a.getId().compareTo(b.getId());
        }
      };

  private static final Comparator<DbRole> ROLE_BY_ID = new Comparator<DbRole>() {
    @Override
    public int compare(DbRole a, DbRole b) {
      return a.getId().compareTo(b.getId());
    }
  };

  private Util() {
  }

  /** The roles ordered by the name of their host, then by role name. */
  public static List<DbRole> sortRolesByHostNames(Iterable<? extends DbRole> roles) {
    List<DbRole> ret = Lists.newArrayList(roles);
    Collections.sort(ret, DbRole.COMPARE_BY_HOSTNAME);
    return ret;
  }

  /** The roles in a fixed order (by role name), so that picks by position are repeatable. */
  public static List<DbRole> getSortedRoles(Collection<DbRole> roles) {
    List<DbRole> ret = Lists.newArrayList(roles);
    Collections.sort(ret, COMPARE_BY_NAME);
    return ret;
  }

  /** The ids of the roles, in the order of the collection. */
  public static List<Long> convertRolesToIds(Collection<DbRole> roles) {
    List<Long> ids = Lists.newArrayListWithCapacity(roles.size());
    for (DbRole role : roles) {
      ids.add(role.getId());
    }
    return ids;
  }

  /**
   * Splits roles by where they belong: a role of a service in a cluster goes under its cluster
   * and service in {@code cdhEntities}; a role of a service with no cluster (e.g. the management
   * services) goes into {@code nonClusterRoles}. Both outputs must be mutable; the multimaps are
   * created here.
   */
  public static void partitionRoles(Collection<DbRole> roles,
      Map<DbCluster, Multimap<DbService, DbRole>> cdhEntities, Set<DbRole> nonClusterRoles) {
    for (DbRole role : roles) {
      DbService service = role.getService();
      DbCluster cluster = service.getCluster();
      if (cluster == null) {
        nonClusterRoles.add(role);
        continue;
      }
      Multimap<DbService, DbRole> serviceRoles = cdhEntities.get(cluster);
      if (serviceRoles == null) {
        serviceRoles = HashMultimap.create();
        cdhEntities.put(cluster, serviceRoles);
      }
      serviceRoles.put(service, role);
    }
  }

  /** The names of the services, in their order. */
  public static List<String> toServiceNames(Iterable<DbService> services) {
    List<String> names = Lists.newArrayList();
    for (DbService s : services) {
      names.add(s.getName());
    }
    return names;
  }

  /** The display names of the services joined with ", ", in their order. */
  public static String servicesToDisplayNames(Collection<DbService> services) {
    List<String> names = Lists.newArrayListWithCapacity(services.size());
    for (DbService s : services) {
      names.add(s.getDisplayName());
    }
    return COMMA_JOINER.join(names);
  }

  /** The display names of the roles (e.g. "NameNode (host1)") joined with ", ", in their order. */
  public static String toDisplayNames(Collection<DbRole> roles) {
    List<String> names = Lists.newArrayListWithCapacity(roles.size());
    for (DbRole r : roles) {
      names.add(r.getDisplayName());
    }
    return COMMA_JOINER.join(names);
  }

  /** A function that casts its input to the given class. */
  public static <T> Function<Object, T> newFunction(final Class<T> clazz) {
    return new Function<Object, T>() {
      @Override
      public T apply(Object input) {
        return clazz.cast(input);
      }
    };
  }

  /**
   * A live view of the entries of {@code map} whose values are of the given class, typed as
   * that class.
   */
  public static <K, T> Map<K, T> filterAndTransformMap(Map<K, ?> map, Class<T> clazz) {
    return Maps.transformValues(Maps.filterValues(map, Predicates.instanceOf(clazz)),
        newFunction(clazz));
  }

  /**
   * Whether {@code parent} is {@code child} or one of its ancestors, by path segments: "/foo"
   * is a parent of "/foo/bar" but "/fo" is not.
   */
  public static boolean isParent(String parent, String child) {
    if (parent.equals(child)) {
      return true;
    }
    String prefix = parent.endsWith("/") ? parent : parent + "/";
    return child.startsWith(prefix);
  }

  /** Whether the URL's scheme is https. */
  public static boolean isSSLEnabled(URL url) {
    return "https".equalsIgnoreCase(url.getProtocol());
  }

  /**
   * An HTTP client with the given timeouts (milliseconds). When {@code sslEnabled}, https on
   * {@code port} uses the server's trust settings from the {@link SslHelper}, if it has any.
   */
  public static HttpClient getHttpClient(SslHelper sslHelper, boolean sslEnabled, int port,
      int connectionTimeout, int readTimeout) {
    HttpParams params = new BasicHttpParams();
    HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
    HttpConnectionParams.setSoTimeout(params, readTimeout);
    DefaultHttpClient client = new DefaultHttpClient(params);
    if (sslEnabled && sslHelper != null) {
      SSLSocketFactory ssf = sslHelper.getSslSocketFactory();
      if (ssf != null) {
        client.getConnectionManager().getSchemeRegistry().register(
            new Scheme("https", port, ssf));
      }
    }
    return client;
  }

  /**
   * The translated message of {@code errorKey} with {@code errorArg}, or null when no key is
   * given.
   */
  public static String generateErrorMsg(String errorKey, String errorArg) {
    if (Strings.isNullOrEmpty(errorKey)) {
      return null;
    }
    return Strings.isNullOrEmpty(errorArg) ? I18n.t(errorKey) : I18n.t(errorKey, errorArg);
  }

  /**
   * Splits the hosts into batches of at most {@code batchSize}. The hosts of {@code dnHosts}
   * (may be null) that have an upgrade domain are grouped by domain first, in domain order; all
   * other hosts are grouped by rack, in rack order, hosts without a rack last. Within a group
   * hosts are in name order, and a batch never spans two groups.
   */
  public static List<List<DbHost>> groupHostsInBatchesByUpgradeDomainAndRack(
      Set<DbHost> hosts, int batchSize, Set<DbHost> dnHosts) {
    Comparator<String> keyOrder = Ordering.<String>natural().nullsLast();
    SortedMap<String, List<DbHost>> byDomain = Maps.newTreeMap(keyOrder);
    SortedMap<String, List<DbHost>> byRack = Maps.newTreeMap(keyOrder);
    for (DbHost host : hosts) {
      String domain = null;
      if (dnHosts != null && dnHosts.contains(host)) {
        try {
          domain = Strings.emptyToNull(HostParams.UPGRADE_DOMAIN.extract(host));
        } catch (ParamParseException e) {
          LOG.warn("Could not read the upgrade domain of host " + host.getName(), e);
        }
      }
      SortedMap<String, List<DbHost>> groups = domain != null ? byDomain : byRack;
      String key = domain != null ? domain : host.getRackId();
      List<DbHost> group = groups.get(key);
      if (group == null) {
        group = Lists.newArrayList();
        groups.put(key, group);
      }
      group.add(host);
    }
    List<List<DbHost>> batches = Lists.newArrayList();
    for (List<DbHost> group : Iterables.concat(byDomain.values(), byRack.values())) {
      Collections.sort(group, DbHost.COMPARE_BY_NAME);
      batches.addAll(Lists.partition(group, batchSize));
    }
    return batches;
  }

  public static <T> List<CmdWork> createBlanketSetConfigCmdWork(DbService service,
      String roleType, ParamSpec<T> ps, T value, MessageWithArgs message) {
    return createBlanketSetConfigCmdWork(service, roleType, ps, value, message, false);
  }

  /**
   * Works that set {@code value} on every role config group of the role type (ordered by id) and
   * drop the role-level overrides of the parameter on roles of that type, so that all its roles
   * take the value. With {@code ensureUniform}, groups that already hold the value get no work.
   */
  public static <T> List<CmdWork> createBlanketSetConfigCmdWork(DbService service,
      String roleType, ParamSpec<T> ps, T value, MessageWithArgs message,
      boolean ensureUniform) {
    List<CmdWork> works = Lists.newArrayList();
    List<DbRoleConfigGroup> rcgs = Lists.newArrayList(service.getRoleConfigGroups(roleType));
    Collections.sort(rcgs, RCG_BY_ID);
    for (DbRoleConfigGroup rcg : rcgs) {
      if (ensureUniform && hasValue(rcg, service, ps, value)) {
        continue;
      }
      works.add(SetConfigCmdWork.forRCG(rcg, ps, value, message));
    }
    List<DbRole> overridden = Lists.newArrayList();
    for (DbConfig config : service.getImmutableConfigs()) {
      if (config.getConfigScope() == Enums.ConfigScope.ROLE
          && ps.getTemplateName().equals(config.getAttr())
          && config.getRole() != null
          && roleType.equals(config.getRole().getRoleType())
          && !overridden.contains(config.getRole())) {
        overridden.add(config.getRole());
      }
    }
    Collections.sort(overridden, ROLE_BY_ID);
    for (DbRole role : overridden) {
      works.add(SetConfigCmdWork.forRole(role, ps, null, message));
    }
    return works;
  }

  private static <T> boolean hasValue(DbRoleConfigGroup rcg, DbService service,
      ParamSpec<T> ps, T value) {
    try {
      return Objects.equal(value,
          ps.extractFromStringMap(rcg.getConfigsMap(), service.getServiceVersion()));
    } catch (ParamParseException e) {
      // A value that doesn't parse is not the wanted one: it gets set.
      return false;
    }
  }
}
