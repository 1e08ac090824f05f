/*
 * Loads the built-in metric views from JSON classpath resources once, in the constructor, and then
 * serves them from immutable maps. Two index files map each entity type and version string to a
 * resource; populateViews resolves each version through MetricInfo.VERSIONS and hands each entry
 * to a handler. Every handler adds its views to one shared set builder, which the constructor also
 * uses to build the set of status view names. Lookups pick views by entity type and an effective
 * version taken from the service's type and version. The same view names are also turned into
 * localized display names.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.cmf.CdhVersionUtils;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.python.google.common.base.Preconditions;
import org.python.google.common.collect.Maps;

public class ViewFactory {
  public enum ViewType {
    STATUS,
    EXHAUSTIVE
  }

  /**
   * Suffix for status view names.
   */
  private static final String STATUS_VIEW_SUFFIX = "STATUS_VIEW";

  /**
   * Callback invoked by populateViews once for each (entity type, version, resource path) entry
   * found in an index file.
   */
  private static interface ViewResourceHandler {
    public void handleViewResource(String entityType, Long version, String resource) throws Exception;
  }

  /**
   * Reads one View per resource and indexes it by entity type, then by version. It also adds each
   * view to the shared builder.
   */
  private static class StatusPageViewResourceHandler implements ViewResourceHandler {
    public final ImmutableSet.Builder<View> allViewsBuilder;
    public final Map<String, Map<Long, View>> statusPageViews = Maps.newHashMap();

    StatusPageViewResourceHandler(ImmutableSet.Builder<View> allViewsBuilder) {
      Preconditions.checkNotNull(allViewsBuilder);
      this.allViewsBuilder = allViewsBuilder;
    }

    @Override
    public void handleViewResource(String entityType, Long version, String resource) throws Exception {
      Preconditions.checkNotNull(entityType);
      Preconditions.checkNotNull(version);
      Preconditions.checkNotNull(resource);

      InputStream is = getClass().getResourceAsStream(resource);
      View view = JsonUtil.valueFromString(View.class, CharStreams.toString(new InputStreamReader(is)));

      // The view's own name must match the expected pattern. For example, entity "hdfs" with
      // version 4 must contain a view named "HDFS_4_STATUS_VIEW", otherwise loading stops with an
      // exception.
      if (!StringUtils.equals(view.getName(), getStatusViewName(entityType, version))) {
        throw new UnsupportedOperationException("Bad view name " + view.getName());
      }

      // A later entry with the same entity type and version replaces the earlier view in this map.
      // The shared builder, however, still keeps both views.
      Map<Long, View> version2view = statusPageViews.get(entityType);
      if (version2view == null) {
        version2view = Maps.newHashMap();
        statusPageViews.put(entityType, version2view);
      }

      version2view.put(version, view);
      allViewsBuilder.add(view);
    }
  }

  /**
   * Unlike the status handler, each resource here holds a JSON array of views. The whole list is
   * stored under its entity type and version, and no name check is made.
   */
  private static class ExhaustiveViewsResourceHandler implements ViewResourceHandler {
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public final ImmutableSet.Builder<View> allViewsBuilder;
    public final Map<String, Map<Long, List<View>>> exhaustiveViews = Maps.newHashMap();

    ExhaustiveViewsResourceHandler(ImmutableSet.Builder<View> allViewsBuilder) {
      Preconditions.checkNotNull(allViewsBuilder);
      this.allViewsBuilder = allViewsBuilder;
    }

    @Override
    public void handleViewResource(String entityType, Long version, String resource) throws Exception {
      Preconditions.checkNotNull(entityType);
      Preconditions.checkNotNull(version);
      Preconditions.checkNotNull(resource);

      InputStream is = getClass().getResourceAsStream(resource);

      Map<Long, List<View>> version2views = exhaustiveViews.get(entityType);
      if (version2views == null) {
        version2views = Maps.newHashMap();
        exhaustiveViews.put(entityType, version2views);
      }

      List<View> views = OBJECT_MAPPER.readValue(
          CharStreams.toString(new InputStreamReader(is)), new TypeReference<List<View>>() { });
      version2views.put(version, views);
      allViewsBuilder.addAll(views);
    }
  }

  /**
   * Entity type, then version, then the ordered list of views read from that resource.
   */
  private final ImmutableMap<String, ImmutableMap<Long, ImmutableList<View>>> exhaustiveViews;
  private final ImmutableMap<String, ImmutableMap<Long, View>> statusPageViews;
  /**
   * Every loaded view: status views, the landing page view and exhaustive views, with duplicates
   * removed by the set.
   */
  private final ImmutableSet<View> prebuiltViews;
  /**
   * Names of the status page views only. These are used for version filtering and to decide which
   * names get a localized display name.
   */
  private final ImmutableSet<String> statusPageViewNames;
  private final View landingPageView;

  /**
   * The order of steps matters. The status view name set is built from allViewsBuilder while it
   * still holds only status views, before the landing page and exhaustive views are added to it.
   * Any missing resource or bad entry makes the constructor throw, so no partially loaded factory
   * is created.
   */
  @SuppressWarnings("rawtypes")
  public ViewFactory() throws Exception {
    ImmutableSet.Builder<View> allViewsBuilder = ImmutableSet.builder();
    StatusPageViewResourceHandler statusPageHandler = new StatusPageViewResourceHandler(allViewsBuilder);
    populateViews("status-page-views.json", statusPageHandler);

    // First, build the set of status page view names.
    ImmutableSet.Builder<String> statusPageViewNamesBuilder = ImmutableSet.builder();
    // Building an ImmutableSet.Builder does not empty it, so the same builder keeps collecting
    // views for the final prebuiltViews set.
    for (View statusPageView : allViewsBuilder.build()) {
      statusPageViewNamesBuilder.add(statusPageView.getName());
    }
    this.statusPageViewNames = statusPageViewNamesBuilder.build();

    ImmutableMap.Builder<String, ImmutableMap<Long, View>> statusPageViewsBuilder = ImmutableMap.builder();
    for (Map.Entry<String, Map<Long, View>> e : statusPageHandler.statusPageViews.entrySet()) {
      statusPageViewsBuilder.put(e.getKey(), ImmutableMap.copyOf(e.getValue()));
    }
    this.statusPageViews = statusPageViewsBuilder.build();

    // Add additional views

    this.landingPageView = getIndividualView("landing-page-view.json");
    allViewsBuilder.add(landingPageView);

    ExhaustiveViewsResourceHandler exhaustiveViewsHandler = new ExhaustiveViewsResourceHandler(allViewsBuilder);
    populateViews("exhaustive-views.json", exhaustiveViewsHandler);

    ImmutableMap.Builder<String, ImmutableMap<Long, ImmutableList<View>>> exhaustiveViewsBuilder = ImmutableMap.builder();
    for (Map.Entry<String, Map<Long, List<View>>> e1 : exhaustiveViewsHandler.exhaustiveViews.entrySet()) {
      ImmutableMap.Builder<Long, ImmutableList<View>> b = ImmutableMap.builder();

      for (Map.Entry<Long, List<View>> e2 : e1.getValue().entrySet()) {
        b.put(e2.getKey(), ImmutableList.copyOf(e2.getValue()));
      }

      exhaustiveViewsBuilder.put(e1.getKey(), b.build());
    }
    this.exhaustiveViews = exhaustiveViewsBuilder.build();

    // All done.
    this.prebuiltViews = allViewsBuilder.build();
  }

  /**
   * Reads a single View object, not a list, from the named classpath resource.
   */
  private View getIndividualView(String resource) throws Exception {
    InputStream is = getClass().getResourceAsStream(resource);
    ObjectMapper om = new ObjectMapper();
    View view = om.readValue(
        CharStreams.toString(new InputStreamReader(is)),
        new TypeReference<View>() { });

    return view;
  }

  @SuppressWarnings("rawtypes")
  private void populateViews(String resource, ViewResourceHandler resourceHandler) throws Exception {
    InputStream is = getClass().getResourceAsStream(resource);
    // The index file must be a JSON object mapping each entity type to an object that maps version
    // strings to view resource paths. It is read as a raw Map, hence the rawtypes suppression.
    Map<String, Map<String, String>> viewResources = JsonUtil.valueFromString(Map.class, CharStreams.toString(new InputStreamReader(is)));

    for (Map.Entry<String, Map<String, String>> e1 : viewResources.entrySet()) {
      String entityType = e1.getKey();

      Map<String, String> version2resource = e1.getValue();

      for (Map.Entry<String, String> e2 : version2resource.entrySet()) {
        String viewResource = e2.getValue();

        String versionString = e2.getKey();
        // Version strings must be keys of MetricInfo.VERSIONS; any other string aborts loading
        // with UnsupportedOperationException.
        Long version = MetricInfo.VERSIONS.get(versionString);
        if (version == null) {
          throw new UnsupportedOperationException("Unknown version "
              + versionString);
        }

        resourceHandler.handleViewResource(entityType, version, viewResource);
      }
    }
  }

  public View getStatusPageView(DbService service) {
    Preconditions.checkNotNull(service);

    // The version used as a key is the effective metrics version computed by CdhVersionUtils, not
    // the raw service version. If the type has views but none for that version, the map returns
    // null.
    long effectiveVersion = CdhVersionUtils.getEffectiveVersionForMetrics(
        service.getServiceType(), service.getServiceVersion());

    return statusPageViews.get(service.getServiceType()).get(effectiveVersion);
  }

  public View getLandingPageView() {
    return this.landingPageView;
  }

  public ImmutableList<View> getExhaustiveViews(DbService service) {
    Preconditions.checkNotNull(service);

    long effectiveVersion = CdhVersionUtils.getEffectiveVersionForMetrics(
        service.getServiceType(), service.getServiceVersion());

    return exhaustiveViews.get(service.getServiceType()).get(effectiveVersion);
  }

  public View getStatusPageView(DbRole role) {
    Preconditions.checkNotNull(role);

    // Role views are keyed by the role type. The version key, however, comes from the owning
    // service's type and version.
    long effectiveVersion = CdhVersionUtils.getEffectiveVersionForMetrics(
        role.getService().getServiceType(),
        role.getService().getServiceVersion());

    return statusPageViews.get(role.getRoleType()).get(effectiveVersion);
  }

  public ImmutableList<View> getExhaustiveViews(DbRole role) {
    Preconditions.checkNotNull(role);

    long effectiveVersion = CdhVersionUtils.getEffectiveVersionForMetrics(
        role.getService().getServiceType(),
        role.getService().getServiceVersion());

    return exhaustiveViews.get(role.getRoleType()).get(effectiveVersion);
  }

  public View getStatusPageView(DbHost host) {
    Preconditions.checkNotNull(host);
    // Hosts are not versioned here: every host gets the "HOST" entry stored under version -1. The
    // host argument is only checked for null.
    return statusPageViews.get("HOST").get(-1L);
  }

  public ImmutableList<View> getExhaustiveViews(DbHost host) {
    Preconditions.checkNotNull(host);
    return exhaustiveViews.get("HOST").get(-1L);
  }

  public ImmutableSet<View> getAllPreBuiltViews() {
    return prebuiltViews;
  }

  /**
   * For tests purposes only
   */
  @VisibleForTesting
  public ImmutableSet<String> getAllStatusPageViewNames() {
    return statusPageViewNames;
  }

  /**
   * Filters status page view names by the effective version
   *
   * @param effectiveVersion
   *
   * @return set of status page view names corresponding for the effective version
   */
  public Set<String> getStatusPageViewNamesByEffectiveVersion(long effectiveVersion) {
    Set<String> result = Sets.newHashSet();
    for (String statusPageViewName : statusPageViewNames) {
      // The "_3_" and "_4_" checks must come before the plain suffix check, because
      // "HDFS_3_STATUS_VIEW" also ends with "_STATUS_VIEW". That name is added for effective
      // version 3 or -3 but not for -1. Any other effective version yields an empty set.
      if (statusPageViewName.endsWith("_3_" + STATUS_VIEW_SUFFIX)) {
        if (effectiveVersion == 3 || effectiveVersion == -3) {
          result.add(statusPageViewName);
        }
      } else if (statusPageViewName.endsWith("_4_" + STATUS_VIEW_SUFFIX)) {
        if (effectiveVersion == 4) {
          result.add(statusPageViewName);
        }
      } else if (statusPageViewName.endsWith("_" + STATUS_VIEW_SUFFIX)) {
        if (effectiveVersion == -1) {
          result.add(statusPageViewName);
        }
      }
    }
    return result;
  }

  /**
   * Returns the name of the status view for the given entity and version.
   */
  private static String getStatusViewName(String entity, long version) {
    // Versions 3 and -3 share one name, and any version other than 3, -3, 4 or -1 returns null.
    if (version == 3 || version == -3) {
      return String.format("%s_3_%s", entity.toUpperCase(), STATUS_VIEW_SUFFIX);
    }
    if (version == 4) {
      return String.format("%s_4_%s", entity.toUpperCase(), STATUS_VIEW_SUFFIX);
    }
    if (version == -1) {
      return String.format("%s_%s", entity.toUpperCase(), STATUS_VIEW_SUFFIX);
    }
    return null;
  }

  /**
   * Returns the display name for a given status page view.
   */
  public String getDisplayNamesForStatusPageView(String viewName) {
    Preconditions.checkNotNull(viewName);

    // Only built-in status view names and the landing page name are localized. For example,
    // "HDFS_STATUS_VIEW" looks up the key "message.view.hdfs_status_view.name".
    if (statusPageViewNames.contains(viewName) || landingPageView.getName().equals(viewName)) {
      return I18n.t("message.view." + viewName.toLowerCase() + ".name");
    } else {
      // In case we got a view not in our list of built-in status views; just return what we got
      return viewName;
    }
  }

  /**
   * Convenience method for getting display names for multiple status page views.
   */
  public Map<String, String> getDisplayNamesForStatusPageViews(Collection<String> viewNames) {
    Preconditions.checkNotNull(viewNames);

    // A LinkedHashMap keeps the caller's iteration order, and a repeated name ends up as a single
    // entry.
    Map<String, String> name2displayName = Maps.newLinkedHashMap();
    for (String name : viewNames) {
      name2displayName.put(name, getDisplayNamesForStatusPageView(name));
    }

    return name2displayName;
  }
}
