package com.wellerix.server.web.cmf.view;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.aggregator.AggregateSummary;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.charts.Plot;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Provides the "binding" routines that take a static {@link View} and bind any context
 * parameters contained in the TSQuery expressions to create a new {@code View} that is ready
 * for display on the page.
 */
public class ViewBinder {
  /**
   * Returns the corresponding cluster ID for a service's cluster or null if a cluster is not
   * available.
   */
  private String getClusterId(DbService service) {
    // A service with no cluster yields null, so callers leave $CLUSTERID out of the context.
    if (service.getCluster() == null) {
      return null;
    } else {
      return service.getCluster().getId().toString();
    }
  }

  /**
   * Returns the corresponding cluster ID for a host's cluster or null if a cluster is not
   * available.
   */
  private String getClusterId(DbHost host) {
    if (host.getCluster() == null) {
      return null;
    } else {
      return host.getCluster().getId().toString();
    }
  }

  /**
   * Returns the context map for the given service name and key string.
   */
  public Map<String, String> getContext(DbService service, String key) {
    String clusterId = getClusterId(service);
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    String name = service.getName();
    // For example, service "hdfs1" with key "nn" gives $SERVICENAME "hdfs1:nn". A null or empty
    // key leaves the plain service name.
    if (StringUtils.isNotEmpty(key)) {
      name += ":" + key;
    }
    b.put("$SERVICENAME", name);
    if (clusterId != null) {
      b.put("$CLUSTERID", clusterId);
    }
    return b.build();
  }

  /**
   * Returns the context map for the given service and queue name.
   */
  public Map<String, String> getQueueContext(DbService service, String queueName) {
    // The queue context reuses the service context with no key and adds $QUEUENAME. A null
    // queueName makes build() throw.
    return ImmutableMap.<String, String>builder().putAll(getContext(service, null))
            .put("$QUEUENAME", queueName).build();
  }

  /**
   * Returns the context map for the given role.
   */
  public Map<String, String> getContext(DbRole role) {
    // $SERVICENAME and $ROLENAME come first, then the host entries. The host map does not repeat
    // either key, so build() never sees a duplicate.
    return ImmutableMap.<String, String>builder()
            .put("$SERVICENAME", role.getService().getName())
            .put("$ROLENAME", role.getName())
            .putAll(getContext(role.getHost()))
            .build();
  }

  /**
   * Returns the context map for the given host.
   */
  public Map<String, String> getContext(DbHost host) {
    String clusterId = getClusterId(host);
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put("$HOSTID", host.getHostId());
    b.put("$HOSTNAME", host.getName());
    if (clusterId != null) {
      b.put("$CLUSTERID", clusterId);
    }

    return b.build();
  }

  /**
   * Returns the context map for the given cluster.
   */
  public Map<String, String> getContext(DbCluster cluster) {
    // String.valueOf turns a null id into the text "null" instead of throwing.
    String clusterId = String.valueOf(cluster.getId());
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put("$CLUSTERID", clusterId);
    b.put("$CLUSTERNAME", cluster.getName());

    return b.build();
  }

  /**
   * Returns the context map for the given cluster.
   */
  public Map<String, String> getContext(AggregateSummary.ClusterSummary cluster) {
    String clusterName = String.valueOf(cluster.getName());
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put("$CLUSTERNAME", clusterName);

    return b.build();
  }

  /**
   * Returns the set of required tsquery parameters for the host status views.
   */
  public Set<String> getHostStatusViewContextParamters() {
    return ImmutableSet.of("$HOSTID", "$HOSTNAME",
        "$CLUSTERID");
  }

  public Set<String> getHomeViewContextParameters() {
    return ImmutableSet.of();
  }

  /**
   * Returns the set of required tsquery parameters for the cluster status views.
   */
  public Set<String> getClusterStatusViewContextParamters() {
    return ImmutableSet.of("$CLUSTERID");
  }

  /**
   * Returns a context map that's bound to the given monitoring entity name.
   */
  public Map<String, String> getEntityNameContext(String entityName) {
    Preconditions.checkNotNull(entityName);
    ImmutableMap.Builder<String, String> b = ImmutableMap.builder();
    b.put("$ENTITYNAME", entityName);
    return b.build();
  }

  /**
   * Returns a {@link View} that is "bound" to the given {@link DbCluster} context, such that any
   * instances of context variables in the TSQuery expression are replaced.
   */
  public View bind(View view, DbCluster cluster) {
    Preconditions.checkNotNull(view);
    Preconditions.checkNotNull(cluster);
    return bind(view, getContext(cluster));
  }

  /**
   * Returns a {@link View} that is "bound" to the given {@link DbService} context, such that any
   * instances of context variables in the TSQuery expression are replaced.
   */
  public View bind(View view, DbService service, String key) {
    Preconditions.checkNotNull(view);
    Preconditions.checkNotNull(service);
    return bind(view, getContext(service, key));
  }

  /**
   * Returns a {@link View} that is "bound" to the given {@link DbRole} context, such that any
   * instances of context variables in the TSQuery expression are replaced.
   */
  public View bind(View view, DbRole role) {
    Preconditions.checkNotNull(view);
    Preconditions.checkNotNull(role);
    return bind(view, getContext(role));
  }

  /**
   * Returns a {@link View} that is "bound" to the given {@link DbHost} context, such that any
   * instances of context variables in the TSQuery expression are replaced.
   */
  public View bind(View view, DbHost host) {
    Preconditions.checkNotNull(view);
    Preconditions.checkNotNull(host);
    return bind(view, getContext(host));
  }

  /**
   * Returns a {@link View} that is "bound" to the given context, such that any instances of
   * context variables in the TSQuery expression are replaced.
   */
  @VisibleForTesting
  public View bind(View view, Map<String, String> context) {
    // Binds a copy and leaves the input view unchanged. Every plot in the copy is rewritten in
    // place.
    Preconditions.checkNotNull(view);
    Preconditions.checkNotNull(context);
    View bound = view.copy();

    for (ViewPlot vp : bound.getViewPlots()) {
      bind(vp.getPlot(), context);
    }

    return bound;
  }

  /**
   * Updates the given {@link Plot}'s TSQuery expression bound to the given context, such that
   * any instances of context variables in the TSQuery expression are replaced.
   * This updates the plot in place.
   */
  public void bind(Plot plot, Map<String, String> context) {
    Preconditions.checkNotNull(plot);
    Preconditions.checkNotNull(context);
    String query = plot.getTsquery();
    plot.setTsquery(bind(query, context));
  }

  /**
   * Returns the given {@code tsquery} expression bound to the given context, such that any
   * instances of context variables in the TSQuery expression are replaced. Embeds TSQuery params
   * in quotes.
   */
  public String bind(String tsquery, Map<String, String> context) {
    Preconditions.checkNotNull(tsquery);
    Preconditions.checkNotNull(context);
    String ret = tsquery;

    // This must run first. Replacement is plain substring matching, so a shorter key such as
    // $SERVICENAME would otherwise rewrite the front of "$SERVICE_NAME_PATTERN" and leave
    // "_PATTERN" behind.
    if (context.containsKey("$SERVICE_NAME_PATTERN")) {
      // Replace $SERVICE_NAME_PATTERN before the other context parameters.
      ret = ret.replace("$SERVICE_NAME_PATTERN",
          String.format("\"%s\"", context.get("$SERVICE_NAME_PATTERN")));
    }

    // Then bind the remaining context parameters.
    for (Map.Entry<String, String> e : context.entrySet()) {
      // Each value is wrapped in double quotes; quotes inside a value are not escaped. Keys are
      // applied in map order, so a key that is a prefix of another key can match inside it.
      // Unknown variables are left as they are.
      ret = ret.replace(e.getKey(), String.format("\"%s\"", e.getValue()));
    }

    return ret;
  }

  /**
   * Similar to {@link #bind(String, java.util.Map)}, but is used to substitute well-known
   * tsquery bindings with dummy values. This is intended to be used as a tsquery pre-processor
   * when the bind context cannot be resolved.
   */
  public static String dummyBind(String expression) {
    // Unlike bind, the well-known names below get dummy_value without quotes. Only
    // $SERVICE_NAME_PATTERN is quoted, and it must be replaced before the loop can strip off its
    // prefix.
    Preconditions.checkNotNull(expression);
    String ret = expression;

    // Bind the $SERVICE_NAME_PATTERN parameter first, surrounded by quotes.
    ret = ret.replace("$SERVICE_NAME_PATTERN", "\"dummy_value\"");

    // Replace well-known params with a dummy value.
    for (String param : Constants.ALL_TSQUERY_PARAM_NAMES) {
      ret = ret.replace(param, "dummy_value");
    }

    return ret;
  }
}
