/*
 * Serves administrator-only debug endpoints that expose and sometimes change the server's state.
 * They cover ad-hoc JPA and SQL queries, database statistics, thread stacks, caches,
 * management-service events, health-check and metric catalogs, Impala profile decoding and replay,
 * and clock shifting for license tests. Most handlers follow one pattern: open an entity manager,
 * begin a transaction, build a JAMon renderer or plain-text view, then commit or roll back and
 * close in finally. Four servlet helpers are built once in the constructor, and handlers delegate
 * to their doGet/doPost. Some endpoints refuse to run outside dev mode. Others change process-wide
 * state such as the Joda clock offset, the heartbeat store or the ehcache contents.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.Environment;
import com.wellerix.cmf.VersionData;
import com.wellerix.cmf.command.BasicCmdArgs;
import com.wellerix.cmf.command.CommandCompletionTracer;
import com.wellerix.cmf.crypto.LicenseLoader;
import com.wellerix.cmf.crypto.LicenseLoaderImpl;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventDescriptor;
import com.wellerix.cmf.event.EventSchema;
import com.wellerix.cmf.event.query.EventQuery;
import com.wellerix.cmf.event.query.EventStoreQueryAPI;
import com.wellerix.cmf.event.query.QueryBuilder;
import com.wellerix.cmf.model.DbCluster;
import com.wellerix.cmf.model.DbCommand;
import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbRoleConfigGroup;
import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.model.HeartbeatStore;
import com.wellerix.cmf.persist.CMEventCoalescer;
import com.wellerix.cmf.persist.CliUtil;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.persist.DbReadLatency;
import com.wellerix.cmf.persist.DbUserSettingDao;
import com.wellerix.cmf.protocol.HostStatus;
import com.wellerix.cmf.service.DummyRoleHandler;
import com.wellerix.cmf.service.MonitoringParams;
import com.wellerix.cmf.service.PortGatherer;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.cmf.service.config.ConfigDoc;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.cmf.service.config.ParamUnits;
import com.wellerix.cmf.service.hdfs.DistCpLogFetcher;
import com.wellerix.cmf.service.mgmt.MgmtServiceHandler;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.ImpalaHumanize;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MgmtServiceLocator;
import com.wellerix.cmon.MgmtServiceLocatorException;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.firehose.FilterHandlerFactory;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.ImpalaQueryAttributeGetter;
import com.wellerix.cmon.firehose.ImpalaQueryFilterHandlerFactory;
import com.wellerix.cmon.firehose.ImpalaQueryLogReplayer;
import com.wellerix.cmon.firehose.WorkDetailsManager;
import com.wellerix.cmon.firehose.WorkItemUtils;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.kaiser.yarn.YarnTestDescriptors;
import com.wellerix.enterprise.EhCacheDumpServlet;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.dbutil.DbUtil;
import com.wellerix.enterprise.debug.JmxJsonServlet;
import com.wellerix.enterprise.debug.LoggerServlet;
import com.wellerix.enterprise.debug.PoorMansProfileServlet;
import com.wellerix.enterprise.debug.ThreadUtil;
import com.wellerix.enterprise.distcp.avro.InputPath;
import com.wellerix.enterprise.distcp.avro.PathType;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaHumanizer;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.rules.AnalysisRule;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.wellerix.server.cmf.TrialManager;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.cmf.actionables.Actionable;
import com.wellerix.server.cmf.actionables.MessageLevel;
import com.wellerix.server.cmf.actionables.ValidationMessageAggregator;
import com.wellerix.server.cmf.cluster.AutoConfigComparator;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.cmf.charts.Plot;
import com.wellerix.server.web.cmf.debug.AcceptChangesTableDemo;
import com.wellerix.server.web.cmf.debug.AcceptChangesTableDummyData;
import com.wellerix.server.web.cmf.debug.AgentCpuUsageDebug;
import com.wellerix.server.web.cmf.debug.AlertsDebug;
import com.wellerix.server.web.cmf.debug.CommandCompletion;
import com.wellerix.server.web.cmf.debug.Commands;
import com.wellerix.server.web.cmf.debug.DbInfo;
import com.wellerix.server.web.cmf.debug.DebugIndex;
import com.wellerix.server.web.cmf.debug.DumpTraceBuffer;
import com.wellerix.server.web.cmf.debug.EventsDebug;
import com.wellerix.server.web.cmf.debug.ImpalaProfileDecoder;
import com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngester;
import com.wellerix.server.web.cmf.debug.ImpalaProfileLogIngesterIngestResults;
import com.wellerix.server.web.cmf.debug.JAMonDebug;
import com.wellerix.server.web.cmf.debug.ParcelProgressDemo;
import com.wellerix.server.web.cmf.debug.ProgressDemo;
import com.wellerix.server.web.cmf.debug.ScmCommandMap;
import com.wellerix.server.web.cmf.debug.ScmPorts;
import com.wellerix.server.web.cmf.debug.SingleEventDebug;
import com.wellerix.server.web.cmf.debug.UrlMappings;
import com.wellerix.server.web.cmf.debug.UserSettingsDebug;
import com.wellerix.server.web.cmf.impala.ImpalaHostCache;
import com.wellerix.server.web.cmf.impala.ImpalaQueryDetailsPage;
import com.wellerix.server.web.cmf.search.components.SearchRepositoryManager;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.cmf.view.ViewMenuHelper;
import com.wellerix.server.web.cmf.view.ViewPage;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.wellerix.server.web.common.TraceCollectionInterceptor;
import com.wellerix.server.web.kaiser.ActionItem;
import com.wellerix.server.web.kaiser.ActionItemFactory;
import com.wellerix.server.web.kaiser.HealthAdvice;
import com.wellerix.server.web.kaiser.components.HealthAdviceManager;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.RangeMap;
import com.google.common.collect.Sets;
import com.google.common.io.Files;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;
import com.jamonapi.http.JAMonServletFilter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.ehcache.CacheManager;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.hibernate.Session;
import org.hibernate.stat.Statistics;
import org.jamon.Renderer;
import org.joda.time.DateTimeUtils;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.Period;
import org.joda.time.format.PeriodFormatter;
import org.joda.time.format.PeriodFormatterBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Debug pages that can be used by administrators to inspect certain aspects
 * of the in-memory application state.
 */
@Controller
@RequestMapping("/*")
@PreAuthorize("hasRole('ROLE_ADMIN')")
public class DebugController extends WebController {

  private static final Logger LOG = LoggerFactory.getLogger(DebugController.class);

  /**
   * These servlet helpers are created by the controller, not registered with the servlet
   * container, so the handlers below call their doGet and doPost directly with the incoming
   * request and response.
   */
  private final JmxJsonServlet jmxServlet;
  private final LoggerServlet loggerServlet;
  private final EhCacheDumpServlet ehCacheServlet;
  private final PoorMansProfileServlet poorMansProfiler;
  /**
   * The license-test endpoints cast this to LicenseLoaderImpl, so they only work when that
   * implementation is the injected bean; any other implementation makes the cast throw
   * ClassCastException.
   */
  @Autowired private LicenseLoader licenseLoader;

  // Make `txnManager` accessible by the unit-test so that we can get user
  // setting properly in the unit-test.
  @Autowired
  @VisibleForTesting
  UserSettingTransactionManager txnManager;

  /**
   * Only dirtySearchRepo uses this.
   */
  @Autowired private SearchRepositoryManager searchRepositoryManager;

  public DebugController() {
    this.jmxServlet = new JmxJsonServlet();
    this.jmxServlet.init();
    this.loggerServlet = new LoggerServlet();
    this.ehCacheServlet = new EhCacheDumpServlet();
    this.poorMansProfiler = new PoorMansProfileServlet();
  }

  @Autowired private TrialManager trialMgr;
  /**
   * Passed into every HealthCheck built by healthChecks so each check can look up its advice and
   * configuration options.
   */
  @Autowired HealthAdviceManager healthAdviceManager;
  /**
   * Used only by cmHealth, which reads its reporter registry as JSON.
   */
  @Autowired private ServiceDataProvider sdp;

  @RequestMapping("debug")
  public ModelAndView debugIndex(HttpSession session) {
    // Passes the session's tracing flag so the index can show whether trace buffering is on. demos
    // also falls back to this page when its type parameter matches no demo.
    return JamonModelAndView.of(new DebugIndex().makeRenderer(
        TraceCollectionInterceptor.getTracingState(session)));
  }

  @RequestMapping("debug/query")
  public ModelAndView query(
      @RequestParam(value = "query", required = false) String queryString,
      @RequestParam(value = "type", required = false) String type,
      @RequestParam(value = "qtype", required = false) String qType)
      throws Exception {

    // Runs arbitrary native SQL or JPQL, including updates, so the endpoint is refused unless the
    // server is in dev mode, on top of the admin role check.
    if (!Environment.getDevMode()) {
      throw new MessageException("Only available in dev mode.");
    }

    // One transaction wraps execution and rendering. It is committed on success and rolled back in
    // the catch, so an update only persists when the whole request succeeds.
    EntityManager em = createEntityManager();
    EntityTransaction etx = null;

    try {
      etx = em.getTransaction();
      etx.begin();

      // Raw List because its element type depends on the branch: a single message string for
      // updates, wrapped rows for native selects, and entities or projections for JPQL selects.
      List results;
      if (queryString != null) {
        if (type.equals("sql")) {
          Query q = em.createNativeQuery(queryString);
          // Only the exact qtype "update" runs executeUpdate. Any other value, including a missing
          // one, is treated as a select. The row count comes back as a one-element list so the
          // renderer can treat it like a result set.
          if ("update".equals(qType)) {
            results = Lists.newArrayList(
                "Affected " + q.executeUpdate() + " rows.");
          } else {
            // A native select returns an Object[] per row when several columns are selected and a
            // bare value when one column is. The loop wraps both into lists so every rendered row
            // has the same shape. For example, SELECT id, name gives [[1, "a"], ...] and SELECT id
            // gives [[1], ...].
            results = em.createNativeQuery(queryString).getResultList();
            List<Object> tmp = Lists.newArrayList();
            for (Object r : results) {
              if (r.getClass().isArray()) {
                tmp.add(Lists.newArrayList((Object[])r));
              } else {
                tmp.add(Lists.newArrayList(r));
              }
            }
            results = tmp;
          }
        } else if (type.equals("persistence")) {
          Query query = em.createQuery(queryString);
          if ("update".equals(qType)) {
            results = Lists.newArrayList(
                "Affected " + query.executeUpdate() + " rows.");
          } else {
            // JPQL results go to the renderer unchanged, so entity rows are shown with their own
            // toString.
            results = query.getResultList();
          }
        } else {
          // Any type other than "sql" or "persistence" aborts here. The catch below rolls back and
          // rethrows.
          throw new RuntimeException("Unknown type: " + type);
        }
      } else {
        // With no query string nothing runs. This is the first visit to the page, which then shows
        // an empty result with the default form values below.
        results = Collections.emptyList();
      }

      // Defaults used in view rendering
      if (queryString == null) queryString = "SELECT h FROM DbHost h ORDER BY NAME";
      // These defaults are applied only after execution. On a first visit they prefill the form
      // with a host listing query and the persistence/select options, but that query is not run
      // until the form is submitted.
      if (type == null) type = "persistence";
      if (qType == null) qType = "select";

      // The renderer is built before commit. If the commit throws, the catch rolls back any
      // still-active transaction, and the caller gets the exception instead of the page.
      ModelAndView mv = JamonModelAndView.of(
          new QueryResults().makeRenderer(queryString, type, qType, results));
      etx.commit();
      return mv;

    } catch (Exception ex) {
      // etx is still null if getTransaction itself failed. The isActive check avoids rolling back
      // a transaction that has already ended.
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      if (em != null) {
        em.close();
      }
    }
  }

  // Throws an exception, either with a cause or without a stack trace.
  @RequestMapping("debug/exception")
  @VisibleForTesting
  public ModelAndView exception(@RequestParam(value = "frame", required = false,
      defaultValue = "true") boolean frame) throws IOException {
    // The default, frame=true, throws an exception with a nested cause, so the error page can be
    // checked for how it renders a cause chain.
    if (frame) {
      throw new RuntimeException("Hi there!",
          new RuntimeException("I'm a cause"));
    } else {
      // Overriding fillInStackTrace to return without recording frames gives an exception with an
      // empty stack trace. The checkState on the next line confirms this before throwing, to
      // exercise error handling of stackless exceptions.
      RuntimeException e = new RuntimeException() {
        @Override
        public synchronized Throwable fillInStackTrace() {
          return this;
        }
      };
      Preconditions.checkState(e.getStackTrace().length == 0);
      throw e;
    }
  }

  @RequestMapping("debug/dbinfo")
  public ModelAndView dbinfo() throws Exception {
    // Gathers read latency, a row count per mapped entity, Hibernate statistics, entity manager
    // factory properties and the event coalescer's counters in one transaction, then hands them
    // all to a single DbInfo renderer.
    EntityManager em = createEntityManager();
    EntityTransaction etx = null;
    try {
      etx = em.getTransaction();
      etx.begin();

      DbReadLatency dbReadLatency = new DbReadLatency(em);
      List<String[]> dbstats = Lists.newArrayList();
      // Get database read latency in the form of Durations
      Duration readLatency = dbReadLatency.getDbReadLatencyMetric();
      // Prints seconds followed by "s " and milliseconds followed by "ms". Zero values are printed
      // too because printZeroIfSupported applies to the fields after it. A 1,250 ms latency
      // becomes a Period of 1 second and 250 millis, printed "1s 250ms". 40 ms prints "0s 40ms".
      PeriodFormatter durationPrintFormat = new PeriodFormatterBuilder().
          appendSeconds().printZeroIfSupported().
          appendSeparator("s ").appendMillis().appendSuffix("ms").toFormatter();
      dbstats.add(new String[]{"DBReadLatency",
          durationPrintFormat.print(new Period(readLatency))});
      List<String[]> counts = Lists.newArrayList();
      // A TreeSet so the counts table comes out sorted by fully qualified class name.
      Set<String> entityClasses = Sets.newTreeSet();

      for(Class<?> clazz : DbUtil.getClassToTableMap(
          getEntityManagerFactory()).keySet()) {
        entityClasses.add(clazz.getName());
      }

      for (String className : entityClasses) {
        // One COUNT query per mapped entity, using the class's fully qualified name as the JPQL
        // entity name. The page's cost therefore grows with the number of entities and the size of
        // their tables.
        TypedQuery<Long> query = em.createQuery("SELECT COUNT(*) FROM " + className,
            Long.class);
        Long count = query.getSingleResult();
        counts.add(new String[]{className, count.toString()});
      }
      // getHibernateSession throws IllegalStateException unless the JPA provider's delegate is a
      // Hibernate Session, so this page depends on Hibernate being the provider.
      Statistics stats = getHibernateSession(em).getSessionFactory().getStatistics();
      Map<String, Object> emfProperties = getEntityManagerFactory().getProperties();
      // Read from the process-wide coalescer singleton, not from the database, so these counters
      // reflect this server process only.
      Map<String, Map<String, Long>> coalescedCounters =
          CMEventCoalescer.getInstance().getCoalescedCounters();
      ModelAndView view = JamonModelAndView.of(new DbInfo().makeRenderer(dbstats,
          counts, stats, emfProperties, coalescedCounters));
      etx.commit();
      return view;
    } catch (Exception ex) {
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      em.close();
    }
  }

  @RequestMapping("debug/dblatencyinfo")
  public ModelAndView dbLatencyInfo() throws Exception {
    // Takes the same latency measurement as dbinfo but returns only a single plain-text line, for
    // example "DBReadLatency: 0s 40ms", with no entity counts or statistics.
    EntityManager em = createEntityManager();
    EntityTransaction etx = null;
    try {
      etx = em.getTransaction();
      etx.begin();

      DbReadLatency dbReadLatency = new DbReadLatency(em);
      // Get database read latency in the form of Durations
      Duration readLatency = dbReadLatency.getDbReadLatencyMetric();
      PeriodFormatter durationPrintFormat = new PeriodFormatterBuilder().
          appendSeconds().printZeroIfSupported().
          appendSeparator("s ").appendMillis().appendSuffix("ms").toFormatter();

      String str = "DBReadLatency: " + durationPrintFormat.print(new Period(readLatency));
      return new ModelAndView(new NonHtmlTextView("text/plain", str));
    } catch (Exception ex) {
      if (etx != null && etx.isActive()) {
        etx.rollback();
      }
      throw ex;
    } finally {
      em.close();
    }
  }


  /**
   * Little helper to get the Hibernate session from a Hibernate EntityManager.
   */
  private static Session getHibernateSession(
      EntityManager entityManager) {
    // getDelegate returns the provider's own session object. Under Hibernate this is a Session;
    // any other provider's type is named in the exception message.
    if (entityManager.getDelegate() instanceof Session) {
      return (Session)entityManager.getDelegate();
    } else {
      throw new IllegalStateException("entityManager not a Session, but of type: "
          + entityManager.getDelegate().getClass());
    }
  }

  @RequestMapping("debug/stacks")
  public ModelAndView stacks() throws Exception {
    // Dumps every thread's stack as plain text, headed by the long version string, so the dump
    // identifies the build it came from.
    return new ModelAndView(new NonHtmlTextView("text/plain",
        ThreadUtil.printStacks("Cloudera Manager " + VersionData.getLongVersion())));
  }

  @RequestMapping(value = "debug/clearHeartbeats", method = RequestMethod.POST)
  public ModelAndView clearHeartbeats() throws Exception {
    // Empties the process-wide heartbeat store. agentCpuUsage reads that same store, so afterwards
    // it shows only heartbeats stored after this call. POST only, so a plain link or page load
    // cannot trigger it.
    HeartbeatStore.getInstance().clear();
    return new ModelAndView(new NonHtmlTextView("text/plain", "Cleared heartbeats."));
  }

  @RequestMapping(value = "debug/clearDbCaches", method = RequestMethod.POST)
  public ModelAndView clearDbCaches() throws Exception {
    // Clears every cache held by the singleton ehcache CacheManager. Caches kept by other
    // CacheManager instances are not touched.
    CacheManager.getInstance().clearAll();
    return new ModelAndView(new NonHtmlTextView("text/plain", "Cleared ehCaches."));
  }

  @RequestMapping("debug/commands")
  public ModelAndView commands() throws Exception {
    // Opened with beginForRollbackAndReadonly and only closed here. No commit is issued. findAll
    // loads every stored command, so the page grows with command history.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      return JamonModelAndView.of(new Commands().makeRenderer(
          cmfEM.getCommandDao().findAll()));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("debug/aggregations")
  public ModelAndView aggregations() throws Exception {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Returns the actionables that ValidationMessageAggregator finds across the model as
      // pretty-printed JSON. aggregateCounts below reports only their totals per MessageLevel.
      List<Actionable> rows = new ValidationMessageAggregator().getActionables(
          cmfEM, shr);
      return new ModelAndView(new NonHtmlTextView("text/plain",
          JsonUtil.valueAsString(rows, true)));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("debug/aggregations/count")
  public ModelAndView aggregateCounts() throws Exception {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // Same aggregation as the aggregations endpoint, reduced to a count per MessageLevel and
      // printed as JSON.
      Map<MessageLevel, Integer> counts = new ValidationMessageAggregator().getAggregateActionableCounts(cmfEM, shr);
      return new ModelAndView(new NonHtmlTextView("text/plain",
          JsonUtil.valueAsString(counts, true)));
    } finally {
      cmfEM.close();
    }
  }

  /**
   * @return All url mappings.
   */
  @RequestMapping("debug/urlMappings")
  public ModelAndView urlMappings() {
    // A TreeMap, so the page lists handlers sorted by URL pattern.
    Map<String,Object> handlers = Maps.newTreeMap();
    // Scans every RequestMappingHandlerMapping bean in the application context, so handlers from
    // all such mapping beans are listed together.
    for (Map.Entry<String, RequestMappingHandlerMapping> m :
        AppContext.getApplicationContext().getBeansOfType(RequestMappingHandlerMapping.class).entrySet()) {
      for (Map.Entry<RequestMappingInfo, HandlerMethod> hmEntry :
           m.getValue().getHandlerMethods().entrySet()) {
        // getOnlyElement throws IllegalArgumentException if a mapping declares anything other than
        // exactly one pattern. When two mappings share a pattern, the later one replaces the
        // earlier. The value reads like "class com.wellerix.server.web.cmf.DebugController#stacks"
        // because Class.toString prefixes "class ".
        handlers.put(Iterables.getOnlyElement(hmEntry.getKey().getPatternsCondition().getPatterns()),
            hmEntry.getValue().getBeanType().toString() + "#" +
            hmEntry.getValue().getMethod().getName());
      }
    }
    return JamonModelAndView.of(new UrlMappings().makeRenderer(handlers));
  }

  @RequestMapping("debug/demos")
  public ModelAndView demos(HttpSession session,
      @RequestParam(value = "type", required = true) String type) {
    // Stays null when type names no demo, which sends the request back to the debug index.
    Renderer r = null;

    if ("userSettings".equals(type)) {
      r = getUserSettingsPage();

     } else if ("globalSettings".equals(type)) {
      r = getGlobalSettingsPage();

    } else if ("logWithContext".equals(type)) {
      // Both demos read fixed static test fixtures, so they show the same sample log lines every
      // time.
      String logEventUrl = "/static/cms/tests/LogWithContext1.json";
      String downloadUrl = "/static/cms/tests/LogWithContext1Download.txt";
      r = new LogWithContext().makeRenderer(logEventUrl, downloadUrl);

    } else if ("acceptChangesTable".equals(type)) {
      // The accept-changes demo renders dummy data built by an AutoConfigComparator. It needs a
      // ConfigWidgetManager with its own entity manager so the widgets can be drawn.
      ConfigWidgetManager cwm =
          new ConfigWidgetManager(createCmfEntityManager(), getServiceHandlerRegistry());
      AutoConfigComparator cmp = new AutoConfigComparator(getServiceHandlerRegistry());
      r = new AcceptChangesTableDemo()
        .makeRenderer(AcceptChangesTableDummyData.makeDummyACC(cmp),
            cwm);
    }else if ("progress".equals(type)){
      r = new ProgressDemo().makeRenderer();
    }else if ("parcelProgress".equals(type)){
      r = new ParcelProgressDemo().makeRenderer();
    }

    if (r != null) {
      return JamonModelAndView.of(r);
    } else {
      return debugIndex(session);
    }
  }

  private Renderer getUserSettingsPage() {
    // Differs from getGlobalSettingsPage only in the boolean passed to runInRollbackTransaction
    // and to the renderer. Both receive the same value, so the page's mode matches the settings
    // that were read. dao.getAll supplies the name-to-value map shown.
    Map<String, String> userSettings = txnManager.runInRollbackTransaction(true,
        new UserSettingTransactionManager.CallableWithDao<Map<String, String>>() {
      @Override public Map<String, String> call(DbUserSettingDao dao) {
        return dao.getAll();
      }
    });
    return new UserSettingsDebug().makeRenderer(true, userSettings);
  }

  private Renderer getGlobalSettingsPage() {
    Map<String, String> userSettings = txnManager.runInRollbackTransaction(false,
        new UserSettingTransactionManager.CallableWithDao<Map<String, String>>() {
      @Override public Map<String, String> call(DbUserSettingDao dao) {
        return dao.getAll();
      }
    });
    return new UserSettingsDebug().makeRenderer(false, userSettings);
  }

  /**
   * Gets or sets the trace buffering state of the session. If the "value"
   * parameter is provided, the tracing state is set. If left absent, the
   * current tracing state is returned.
   */
  @RequestMapping("debug/trace")
  @ResponseBody
  public String trace(
      HttpSession session,
      @RequestParam(value = "value", required = false) Boolean value) {
    // A null value means the caller is only asking for the state. Spring turns "true" or "false"
    // into the Boolean, so unboxing it in the next branch cannot meet null.
    if (value != null) {
      // user has specified value, so set it
      Boolean shouldTrace = value;
      if (shouldTrace) {
        TraceCollectionInterceptor.enableTracing(session);
      } else {
        TraceCollectionInterceptor.disableTracing(session);
      }
      // Echoes the requested value rather than re-reading the session, so the reply is "true" or
      // "false" exactly as set.
      return value.toString();

    } else {
      // retrieve and return the tracing state of the session
      return Boolean.toString(TraceCollectionInterceptor.getTracingState(session));
    }
  }

  @RequestMapping("debug/dumpTraceBuffer")
  public ModelAndView dumpTraceBuffer(HttpSession session) {
    // getAndClearTraces empties the session's buffer, so a reload shows only traces collected
    // since the previous dump.
    Collection<String> traces = TraceCollectionInterceptor.getAndClearTraces(session);
    boolean tracingState = TraceCollectionInterceptor.getTracingState(session);
    return JamonModelAndView.of(
        new DumpTraceBuffer().makeRenderer(tracingState, traces));
  }

  @RequestMapping(value = "debug/jmx", method = RequestMethod.GET)
  public void jmx(HttpServletRequest request, HttpServletResponse response) {
    // Only GET is mapped. Other methods are rejected by Spring before reaching the JMX servlet.
    jmxServlet.doGet(request, response);
  }

  @RequestMapping(value = "debug/logLevel")
  public void logLevel(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {
    // The mapping has no method restriction, so the dispatch is done here. GET and POST go to the
    // logger servlet, and any other method raises UnsupportedOperationException naming that
    // method.
    if ("GET".equals(request.getMethod())) {
      loggerServlet.doGet(request, response);
    } else if (request.getMethod().equals("POST")) {
      loggerServlet.doPost(request, response);
    } else {
      throw new UnsupportedOperationException(request.getMethod());
    }
  }

  @RequestMapping(value ="debug/poorManProfiler")
  public void poorManProfile(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    // Same GET/POST dispatch as logLevel, here for the stack-sampling profiler servlet.
    if ("GET".equals(request.getMethod())) {
      poorMansProfiler.doGet(request, response);
    } else if (request.getMethod().equals("POST")) {
      poorMansProfiler.doPost(request, response);
    } else {
      throw new UnsupportedOperationException(request.getMethod());
    }
  }

  @RequestMapping(value ="debug/ehCacheDump", method = RequestMethod.GET)
  public void ehCacheDump(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    ehCacheServlet.doGet(request, response);
  }

  @RequestMapping(value = "debug/alerts")
  public ModelAndView getAlerts(HttpSession session)
      throws IOException, MgmtServiceLocatorException {
    // Builds a query for events whose ALERT attribute equals the string "true", so only alert
    // events are fetched from the management service.
    EventQuery query = new QueryBuilder(
        EventAttribute.ALERT,
        Boolean.toString(true),
        QueryBuilder.Operator.OR).build();
    List<Event> events = getEvents(query);
    return JamonModelAndView.of(new AlertsDebug().makeRenderer(events));
  }

  private List<Event> getEvents(EventQuery query)
      throws IOException, MgmtServiceLocatorException {

      // A new locator is built on every call. Failures to locate the event store or run the query
      // reach the caller as IOException or MgmtServiceLocatorException, and no retry is made.
      MgmtServiceLocator mgmtServiceLocator = new MgmtServiceLocator(
          getEntityManagerFactory(), getServiceHandlerRegistry());
      EventStoreQueryAPI proxy = mgmtServiceLocator.getEventStoreQueryProxy();
      return proxy.doQuery(query).getEvents();
  }

  /**
   * Display all events sent to the mgmt server.
   */
  @RequestMapping(value = "debug/events")
  public ModelAndView getEvents(HttpSession session)
      throws IOException, MgmtServiceLocatorException {
    // Uses the predefined all-events query, so the page size grows with everything the event store
    // returns for it.
    List<Event> events = getEvents(EventQuery.GET_ALL_QUERY);
    return JamonModelAndView.of(new EventsDebug().makeRenderer(events));
  }

  @RequestMapping(value = "debug/oldestEvent")
  public ModelAndView getOldestEvent(HttpSession session)
      throws IOException, MgmtServiceLocatorException {
    List<Event> events = getEvents(EventQuery.GET_OLDEST_QUERY);
    // Only the first returned event is shown. An empty result becomes null, which SingleEventDebug
    // receives as "no event".
    Event oldestEvent = events.isEmpty() ? null : events.get(0);
    return JamonModelAndView.of(new SingleEventDebug().makeRenderer(oldestEvent));
  }

  @RequestMapping(value = "debug/newestEvent")
  public ModelAndView getNewestEvent(HttpSession session)
      throws IOException, MgmtServiceLocatorException {
    List<Event> events = getEvents(EventQuery.GET_NEWEST_QUERY);
    Event newestEvent = events.isEmpty() ? null : events.get(0);
    return JamonModelAndView.of(new SingleEventDebug().makeRenderer(newestEvent));
  }

  @RequestMapping("debug/import")
  public ModelAndView importUpload() throws Exception {
    // Shows the import upload form with the client protocol's usage strings as help text.
    return JamonModelAndView.of(new Import().makeRenderer(
        getClientProtocol().getUsageStrings(),
        null,
        true));
  }

  /**
   * A method to export a database to a CLI format.
   */
  @RequestMapping("debug/exportCLI")
  @PreAuthorize("hasRole('ROLE_ADMIN')")
  @Deprecated
  public ModelAndView export() throws Exception {
    // Exports the whole model through CliUtil as plain text. The method-level PreAuthorize repeats
    // the class-level admin rule.
    NonHtmlTextView view = new NonHtmlTextView("text/plain",
        CliUtil.exportCLI(getEntityManagerFactory()));
    return new ModelAndView(view);
  }

  @ResponseBody
  @RequestMapping("debug/whoami")
  public String whoAmI() {
    // Prints the principal of the current authentication. The class-level PreAuthorize has already
    // required an authenticated admin, so an authentication is present here.
    return SecurityContextHolder.getContext().getAuthentication().
        getPrincipal().toString();
  }

  @ResponseBody
  @RequestMapping("debug/heartbeatHandlerInfoCache")
  public String heartbeatHandlerInfoCache() {
    // This field is inherited, not declared in this class. When it is null the endpoint answers
    // with a fixed message instead of a report.
    if (heartbeatHandlerInfoCache == null) {
      return "No Heartbeat Handler Info Cache.";
    } else {
      // reportState writes through a PrintWriter, so it is captured in a StringWriter to return
      // the report as the response body.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      heartbeatHandlerInfoCache.reportState(pw);
      return sw.toString();
    }
  }

  @RequestMapping("debug/agentCpuUsage")
  public ModelAndView agentCpuUsage() throws Exception {
    // Reads every host heartbeat from the process-wide HeartbeatStore, the same store
    // clearHeartbeats empties.
    return JamonModelAndView.of(new AgentCpuUsageDebug()
        .makeRenderer(HeartbeatStore.getInstance().getAllHostHeartbeats()));
  }

  @RequestMapping("debug/JAMon")
  public ModelAndView jamonReport() {
    // getMonitors can return null when JAMon holds no monitors. It is then replaced with an empty
    // list so sorting and the split below still work.
    Monitor[] rootMonitors = MonitorFactory.getRootMonitor().getMonitors();
    List<Monitor> monitors;

    if (rootMonitors == null) {
      monitors = Lists.newArrayList();
    } else {
      // Arrays.asList gives a fixed-size list backed by the monitor array. Sorting it in place is
      // allowed, and it reorders that array.
      monitors = Arrays.asList(rootMonitors);
    }

    // sort them by label
    Collections.sort(monitors, new Comparator<Monitor>() {
      @Override public int compare(Monitor monitor1, Monitor monitor2) {
        return monitor1.getLabel().compareTo(monitor2.getLabel());
      }
    });

    List<Monitor> progMonitors = Lists.newArrayList();
    List<Monitor> httpMonitors = Lists.newArrayList();

    for (Monitor mon : monitors) {
      if (mon == null) {
        continue;
      } else if (mon.getLabel().startsWith(JAMonServletFilter.class.getCanonicalName())) {
        httpMonitors.add(mon);
      } else if (mon.getLabel().contains("fdsapi")) {
        // Monitors labelled "fdsapi" are not displayed.
      } else {
        progMonitors.add(mon);
      }
    }

    return JamonModelAndView.of(new JAMonDebug().makeRenderer(progMonitors, httpMonitors));
  }

  @RequestMapping("debug/scmCommandMap")
  public ModelAndView scmCommandMap(
      @RequestParam(value = "version", required = false) String version) {
    // Without a version parameter the map is built for Release.NULL. Otherwise the string is
    // parsed, and a malformed version fails inside Release.parse.
    Release release = Release.NULL;
    if (version != null) {
      release = Release.parse(version);
    }
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    return JamonModelAndView.of(new ScmCommandMap().makeRenderer(shr, release));
  }

  @RequestMapping("debug/scmPorts")
  public ModelAndView scmPorts() {
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    // Collects the ports declared by every registered service handler for the ports table.
    PortGatherer gatherer = new PortGatherer(shr);
    return JamonModelAndView.of(new ScmPorts().makeRenderer(
        gatherer.gather()));
  }

  @RequestMapping("debug/distcp/logs")
  public NonHtmlTextView distcpLogs(
      @RequestParam(value = "commandId", required = true) long commandId,
      @RequestParam(value = "log", required = true) String log,
      @RequestParam(value = "offset", required = false) Integer offset,
      @RequestParam(value = "limit", required = false) Integer limit) {
    // Opened with beginForRollbackAndReadonly, and the finally block always rolls back before
    // closing, so nothing this request touches is kept.
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      DbCommand cmd = cmfEM.findCommand(commandId);
      // An unknown command id fails fast with IllegalArgumentException before any log is read.
      if (cmd == null) {
        throw new IllegalArgumentException("No command with given id.");
      }
      // Missing paging parameters default to the first 10 entries, that is offset 0 and limit 10.
      if (offset == null) offset = 0;
      if (limit == null) limit = 10;
      DistCpLogFetcher fetcher = new DistCpLogFetcher(getServiceDataProvider(), cmd);
      List<?> results;
      // Only "listing" and "status" are accepted. Any other log name is rejected below before
      // anything is read.
      if ("listing".equals(log)) {
        LOG.trace("Reading DistCp listing for offset [" + offset + "] and limit [" + limit + "].");
        results = fetcher.readListing(offset, limit);
        LOG.trace("DistCp listing read successfully.");
      } else if ("status".equals(log)) {
        LOG.trace("Reading DistCp status for offset [" + offset + "] and limit [" + limit + "].");
        results = fetcher.readStatus(offset, limit);
        LOG.trace("DistCp status read successfully.");
      } else {
        throw new IllegalArgumentException("Invalid log file.");
      }
      // The reply is four header lines followed by one line per entry. For example, a successful
      // command with two status entries gives service, "cmd success: true", "log: status", "count:
      // 2" and then the two entries.
      StringBuilder sb = new StringBuilder()
          .append("service: ").append(cmd.getService().getName()).append("\n")
          .append("cmd success: ").append(cmd.isSuccess()).append("\n")
          .append("log: ").append(log).append("\n")
          .append("count: ").append(results.size()).append("\n");
      for (Object o : results) {
        sb.append(o).append("\n");
      }
      return new NonHtmlTextView("text/plain", sb.toString());
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    } finally {
      cmfEM.rollback();
      cmfEM.close();
    }
  }

  /**
   * Returns fixed log location values and a LOG4J type so role-scoped action items can be built
   * for the dummy role without a real role handler or host.
   */
  private static class CustomDummyRoleHandler extends DummyRoleHandler {
    @Override
    public String getLogDirectory(DbRole role) {
      return "/foo/bar";
    }

    @Override
    public String getLogFileName(DbRole role) {
      return "baz";
    }

    @Override public LogSearcher.LogFileType getLogFileType() {
      return LogSearcher.LogFileType.LOG4J;
    }
  }

  /**
   * One JSON row per health test descriptor. The getters define the serialized properties, and a
   * null field is left out because healthChecks sets NON_NULL inclusion.
   */
  private static class HealthCheck {

    /**
     * Shared dummy entities, wired together in the static block with ids of 0, so
     * ActionItemFactory can build host, role and service action items without touching the
     * database.
     */
    private static final DbHost dummyHost =
        new DbHost("id", "name", "1.1.1.1", "/default");
    private static final DbRole dummyRole =
        new DbRole("name", "type");
    private static final DbService dummyService =
        new DbService("name", "type");
    private static final DbRoleConfigGroup dummyRoleConfigGroup =
        new DbRoleConfigGroup("type", "name");
    private static final RoleHandler dummyRoleHandler = new CustomDummyRoleHandler();

    private static final DbHostHeartbeat dummyHeartbeat = new DbHostHeartbeat();
    private static final HostStatus dummyStatus = new HostStatus();
    static {
      dummyHost.setId(0L);
      dummyRole.setId(0L);
      dummyService.setId(0L);

      dummyRole.setService(dummyService);
      dummyRole.setHost(dummyHost);
      dummyRole.setRoleConfigGroup(dummyRoleConfigGroup);
      dummyRoleConfigGroup.setService(dummyService);

      // The heartbeat time is taken once at class load, so it reflects when HealthCheck was first
      // used, not each request.
      dummyHeartbeat.setLastSeen(Instant.now());
      dummyHost.setHeartbeat(dummyHeartbeat);
      dummyHeartbeat.setHostStatus(dummyStatus);
      dummyStatus.setAgentUrl("http://1.1.1.1:9000/agent");
    }

    private final String description;
    private final String shortDescription;
    private final String uniqueName;
    private final String advice;
    private final List<String> actions;
    private final Map<String, Map<String, String>> configs;

    public String getAdvice() {
      return advice;
    }

    public Map<String, Map<String, String>> getConfigs() {
      return configs;
    }

    public List<String> getActions() {
      return actions;
    }

    public String getDescription() {
      return description;
    }

    public String getShortDescription() {
      return shortDescription;
    }

    public String getUniqueName() {
      return uniqueName;
    }

    /**
     * Each include flag excludes its section only when it is exactly Boolean.FALSE. A missing
     * request parameter (null) or TRUE includes it.
     */
    HealthCheck(HealthTestDescriptor d, Boolean includeAdvice, Boolean includeActions,
                Boolean includeConfigs, HealthAdviceManager healthAdviceManager) {
      description = I18n.t(d.getDescriptionKey());
      shortDescription = I18n.t(d.getShortDescriptionKey());
      uniqueName = d.getUniqueName();

      HealthAdvice healthAdvice = null;
      // When advice is excluded, healthAdvice stays null. Non-alarm checks then get an empty
      // parameter list, so their actions and configs are built from no parameters even when those
      // sections are requested.
      if (Boolean.FALSE.equals(includeAdvice)) {
        advice = null;
      } else {
        healthAdvice = healthAdviceManager.getAdvice(d);
        advice = healthAdvice.getAdvice();
      }

      ImmutableList<ParamSpec<?>> params = ImmutableList.of();
      // Alarm descriptors always get the single alarms parameter spec for their subject scope,
      // whether or not advice is included.
      if (d.isAlarm()) {
        params = ImmutableList.<ParamSpec<?>>of(
            MonitoringParams.createAlarmsParamSpec(d.getSubjectScope()));
      } else if (healthAdvice != null) {
        params = healthAdvice.getConfigurationOptions();
      }

      if (Boolean.FALSE.equals(includeActions)) {
        actions = null;
      } else {
        List<ActionItem> actionItems = null;
        // The dummy entity used matches the descriptor's subject scope: the host for host checks,
        // the role with its dummy handler for role checks, and the service for service checks.
        if (d.getSubjectScope().isHostSubjectType()) {
          actionItems = ActionItemFactory.createItemsForHost(dummyHost, params);
        } else if (d.getSubjectScope().isRoleSubjectType()) {
          actionItems = ActionItemFactory.createItemsForRole(
              dummyRole, dummyRoleHandler, params, 1L);
        } else if (d.getSubjectScope().isServiceSubjectType()) {
          actionItems = ActionItemFactory.createItemsForService(dummyService, params);
        }
        // Action names are translated and then sorted alphabetically, so the output order does not
        // depend on factory order.
        actions = Lists.newArrayList();
        for (ActionItem i : actionItems) {
          actions.add(I18n.t(i.getName()));
        }
        Collections.sort(actions);
      }

      if (Boolean.FALSE.equals(includeConfigs)) {
        configs = null;
      } else {
        // A TreeMap keyed by display name. Two parameters with the same display name leave only
        // the later one.
        configs = Maps.newTreeMap();
        for (ParamSpec<?> ps : params) {
          Map<String,String> details = Maps.newTreeMap();
          details.put("template name", ps.getTemplateName());
          details.put("display name", ps.getDisplayName());
          details.put("description", ps.getDescription());
          // Prefer the non-versioned default; otherwise show the versioned ones.
          Object nonVersionedDefault = ps.getDefaultValueNoVersion();
          RangeMap<Release, ?> versionedDefaults = ps.getDefaultValues();
          // A non-versioned default wins. Otherwise the versioned RangeMap is printed with its
          // toString. With neither, the "default value" key is left out.
          if (nonVersionedDefault != null) {
            details.put("default value", nonVersionedDefault.toString());
          } else if (!versionedDefaults.asMapOfRanges().isEmpty()) {
            details.put("default value", versionedDefaults.toString());
          }

          ParamUnits unit = ps.getUnit();
          // A null unit and ParamUnits.NONE are both reported as "no unit", so every config entry
          // has a unit key.
          if (unit != null && !unit.equals(ParamUnits.NONE)) {
            details.put("unit", unit.toString());
          } else {
            details.put("unit", "no unit");
          }
          configs.put(ps.getDisplayName(), details);
        }
      }
    }
  }

  @RequestMapping("debug/healthChecks")
  public NonHtmlTextView healthChecks(
      @RequestParam(value = "advice", required = false) Boolean advice,
      @RequestParam(value = "actions", required = false) Boolean actions,
      @RequestParam(value = "configs", required = false) Boolean configs)
      throws Exception {
    // Two sorted levels: humanized subject type, then humanized check name, then the HealthCheck.
    // This keeps the JSON output ordered by name.
    SortedMap<String, SortedMap<String, HealthCheck>> map = Maps.newTreeMap();
    for (HealthTestDescriptor d : AllTestDescriptors.getAll()) {
      SubjectType subjectType = d.getSubjectScope();

      String prettySubjectType;
      if (subjectType.isHostSubjectType()) {
        prettySubjectType = Humanize.humanizeHostType();
      } else if (subjectType.isRoleSubjectType()) {
        String roleType = subjectType.getAssociatedRoleType();
        // Role types "AGENT" and "SERVER" get explicit labels instead of the generic humanized
        // role name. The same two overrides are repeated below for the check-name prefix.
        if ("AGENT".equals(roleType)) {
          prettySubjectType = "Flume Agent";
        } else if ("SERVER".equals(roleType)) {
          prettySubjectType = "ZooKeeper Server";
        } else {
          prettySubjectType = Humanize.humanizeRoleType(roleType);
        }
      } else if (subjectType.isServiceSubjectType()) {
        prettySubjectType = Humanize.humanizeServiceType(subjectType
            .getAssociatedServiceType());
      } else {
        // A subject scope that is none of host, role or service aborts the whole dump.
        throw new UnsupportedOperationException();
      }

      SortedMap<String, HealthCheck> checks = map.get(prettySubjectType);
      if (checks == null) {
        checks = Maps.newTreeMap();
        map.put(prettySubjectType, checks);
      }
      // Since the type of the subject is a part of the name, there is no point
      // in the short description repeating the subject type
      String prettyUniqueName = I18n.t(d.getShortDescriptionKey());
      // The YARN ResourceManagers health descriptor gets a fixed name in place of its translated
      // short description.
      if (d.equals(YarnTestDescriptors.YARN_RESOURCEMANAGERS_HEALTH)) {
        prettyUniqueName = "ResourceManager Health (HA)";
      }
      // Each name is prefixed with its subject. A host check "X" becomes "Host X". A role check
      // gets the role label. A service check gets the service label only when the name does not
      // already start with it, so "Foo Health" under service "Foo" stays as is and "Canary"
      // becomes "Foo Canary".
      if (subjectType.isHostSubjectType()) {
        prettyUniqueName = "Host " + prettyUniqueName;
      } else if (subjectType.isRoleSubjectType()) {
        String roleType = subjectType.getAssociatedRoleType();
        String prettyRoleType = Humanize.humanizeRoleType(roleType);
        if ("AGENT".equals(roleType)) {
          prettyRoleType = "Flume Agent";
        } else if ("SERVER".equals(roleType)) {
          prettyRoleType = "ZooKeeper Server";
        }
        prettyUniqueName = prettyRoleType + " " + prettyUniqueName;
      } else if (subjectType.isServiceSubjectType()) {
        String prettyServiceType = Humanize.humanizeServiceType(
            subjectType.getAssociatedServiceType());
        if (!prettyUniqueName.startsWith(prettyServiceType)) {
          prettyUniqueName = prettyServiceType + " " + prettyUniqueName;
        }
      } else {
        throw new UnsupportedOperationException();
      }

      // Two descriptors with the same final name under the same subject type leave only the later
      // one in the map.
      checks.put(
          prettyUniqueName,
          new HealthCheck(d, advice, actions, configs, healthAdviceManager));
    }

    // Sorted properties, indentation and NON_NULL inclusion make the output stable and drop every
    // section the request excluded.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.getSerializationConfig().setSerializationInclusion(
        JsonSerialize.Inclusion.NON_NULL);

    // The version line comes first so a saved dump records which build produced it.
    String s = VersionData.getLongVersion() + "\n";
    s +=  mapper.writeValueAsString(map);
    return new NonHtmlTextView("text/plain", s);
  }

  /**
   * Produces a non-html view of the {@link com.wellerix.cmf.event.EventSchema},
   * organizing the data the same way as the UI filtering.
   */
  @RequestMapping("debug/eventSchema")
  public static NonHtmlTextView eventSchema() throws Exception {
    // Static because it reads only static catalogs, EventCode.BY_CATEGORY and EventSchema.SCHEMA,
    // and needs no controller state.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.getSerializationConfig().setSerializationInclusion(
        JsonSerialize.Inclusion.NON_NULL);

    Map<EventCategory, Map<EventCode, EventDescriptor>> schema = Maps.newHashMap();
    for (Map.Entry<EventCategory, List<EventCode>> e :
         EventCode.BY_CATEGORY.entrySet()) {
      // Codes grouped under a null category are skipped entirely.
      if (e.getKey() == null) {
        continue;
      }
      Map<EventCode, EventDescriptor> forCategory = Maps.newHashMap();
      schema.put(e.getKey(), forCategory);
      for (EventCode code : e.getValue()) {
        // Each code maps to its descriptor from the global schema, grouped by category as the UI
        // filters group them.
        forCategory.put(code, EventSchema.SCHEMA.get(code));
      }
    }

    String s = VersionData.getLongVersion() + "\n";
    s += mapper.writeValueAsString(schema);
    return new NonHtmlTextView("text/plain", s);
  }

  @RequestMapping("debug/monitoredMetrics")
  public NonHtmlTextView monitoredMetrics(
      @RequestParam(value = "entity", required = false) String entity,
      @RequestParam(value = "hidden", required = false) Boolean hidden)
      throws Exception {
    return new NonHtmlTextView("text/plain",
        getMonitoredMetricsImpl(entity, hidden));
  }

  /**
   * Implementation for dumping metric counts and values to a string.
   */
  @VisibleForTesting
  static String getMonitoredMetricsImpl(
      String entity,
      Boolean hidden) throws IOException {
    // Shared by the endpoint above and by tests. Output is sorted, indented JSON with null
    // properties omitted.
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);
    mapper.getSerializationConfig().setSerializationInclusion(
        JsonSerialize.Inclusion.NON_NULL);

    Predicate<MetricInfo> predicate;
    // Cross-entity aggregates are always excluded. Hidden metrics are included only when hidden is
    // exactly TRUE, so a missing parameter hides them.
    if (Boolean.TRUE.equals(hidden)) {
      predicate = new Predicate<MetricInfo>() {
        @Override public boolean apply(MetricInfo metric) {
          return !metric.isCrossEntityAggregate();
        }
      };
    } else {
      predicate = new Predicate<MetricInfo>() {
        @Override public boolean apply(MetricInfo metric) {
          return !metric.isCrossEntityAggregate() &&
                 !metric.isHidden();
        }
      };
    }
    MetricMapsContainerFactory containerFactory =
        new MetricMapsContainerFactory(MetricMapsContainerFactory.RANGES);
    String ret;
    if (entity != null) {
      // dump metrics for one entity
      MetricMapsContainer<?, ?> entityMetrics = containerFactory.create(entity, predicate);
      // create returns null for an entity name it does not know. This becomes a one-line message
      // instead of an error.
      if (entityMetrics == null) {
        ret = "Unknown entity: " + entity + "\n";
      } else {
        Map<String,Object> forPrinting = Maps.newTreeMap();
        forPrinting.put("METRIC COUNTS", entityMetrics.getCounts());
        forPrinting.put("METRIC VALUES", entityMetrics.getValues());
        ret = mapper.writeValueAsString(forPrinting);
      }
    } else {
      // Without an entity, counts and values are gathered for all entities with the same filter.
      MetricMapsContainer<?, ?> metrics = containerFactory.create(predicate);
      Map<String,Object> forPrinting = Maps.newTreeMap();
      forPrinting.put("METRIC COUNTS", metrics.getCounts());
      forPrinting.put("METRIC VALUES", metrics.getValues());
      ret = mapper.writeValueAsString(forPrinting);
    }
    return ret;
  }

  @RequestMapping("debug/metricSchema")
  public NonHtmlTextView getMetricSchema() {
    // Returns the current metric schema together with its hash as plain text.
    return new NonHtmlTextView(
        "text/plain",
        MetricSchema.getCurrentMetricsAndHash(true));
  }

  @RequestMapping(value = "debug/avro")
  @ResponseBody
  public InputPath debugAvroSerializedObject() {
    // A fixed sample InputPath, with a source path holding a character outside ASCII, so the
    // Avro-generated object's JSON output and encoding can be checked through @ResponseBody.
    InputPath ret = new InputPath();
    ret.setLength(13L);
    ret.setSourcePath("x\u2717");
    ret.setType(PathType.DIRECTORY);
    return ret;
  }

  @RequestMapping(value = "debug/sleep")
  @ResponseBody
  public String sleep(
      @RequestParam(value = "seconds", required = true) long seconds)
      throws InterruptedException {
    // Blocks the request thread for seconds × 1000 ms. For example, seconds=3 sleeps 3,000 ms
    // before replying.
    Thread.sleep(seconds * 1000);
    return "Now awake.";
  }

  @RequestMapping("debug/impalaProfileDecoder")
  public ModelAndView impalaProfileDecoder() throws Exception {
    return JamonModelAndView.of(new ImpalaProfileDecoder().makeRenderer());
  }

  @RequestMapping(value = "debug/impalaProfileDecoder/text", method = RequestMethod.POST)
  public ModelAndView impalaProfileDecoderText(
      @RequestParam(value = "profile", required = true) String profile) throws Exception {
    // The profile parameter is Base64 text. After decoding it is parsed into a Thrift profile with
    // placeholder service and host ids, turned into a tree and pretty-printed as plain text.
    TRuntimeProfileTree thriftProfile =
        new ImpalaRuntimeProfile(
            Base64.decodeBase64(profile), "service-name", "frontend-host-id").
            generateThriftProfile();
    ImpalaRuntimeProfileTree tree =
        ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftProfile);
    return new ModelAndView(new NonHtmlTextView(
        "text/plain",
        tree.getPrettyProfile(new ImpalaHumanize())));
  }

  @RequestMapping(value = "debug/impalaProfileDecoder/page", method = RequestMethod.POST)
  public ModelAndView impalaProfileDecoderPage(
      @RequestParam(value = "profile", required = true) String profile) throws Exception {

    Map<String, Object> convertedThriftProfiles = Maps.newHashMap();

    // The analysis rules and predefined filter predicates feed the WorkDetailsManager, which later
    // computes the query's synthetic attributes. The filter handler factory is built only to
    // supply attribute metadata.
    ImmutableList<AnalysisRule<ImpalaRuntimeProfileTree>> analysisRules =
        WorkItemUtils.generateAnalysisRulesForIMPALA();
    WorkDetailsManager<ImpalaRuntimeProfileTree> runtimeProfileManager =
        new WorkDetailsManager<ImpalaRuntimeProfileTree>(
            analysisRules, ImpalaQueryFilterHandlerFactory.getPredefinedFilterPredicates());
    FilterHandlerFactory<ImpalaQuery> filterHandlerFactory =
        ImpalaQueryFilterHandlerFactory.buildImpalaQueryFilterHandlerFactory(
            runtimeProfileManager, Constants.DEFAULT_IMPALA_QUERY_STATES,
            Constants.DEFAULT_IMPALA_QUERY_TYPES, new ImpalaQueryAttributeGetter(),
            Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
            Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The in-memory cluster and service stand in for persisted entities. The cluster reports id
      // 1 and the service reports the lowest supported CDH release, so the details page renders
      // without a real Impala service.
      final DbCluster dummyCluster =
          new DbCluster("dummy cluster", CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE) {
            @Override public Long getId() { return 1L; }
          };
      final DbService dummyService = new DbService(dummyCluster, "impala dummy service", "IMPALA") {
        @Override public Release getServiceVersion() {
          return CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE;
        }
      };

      ImpalaRuntimeProfile runtimeProfile =
          new ImpalaRuntimeProfile(
              Base64.decodeBase64(profile), "service-name", "frontend-host-id");
      TRuntimeProfileTree thriftProfile = runtimeProfile.generateThriftProfile();
      ImpalaRuntimeProfileTree tree =
          ImpalaRuntimeProfileUtils.convertThriftProfileToTree(thriftProfile);
      ImpalaQuery query = ImpalaQuery.fromProfile(runtimeProfile);
      ServiceHandler sh = getServiceHandler(dummyService);
      ImpalaHumanizer humanizer = new ImpalaHumanize();
      // Runs the analysis rules over the profile tree and attaches the results to the query as
      // synthetic attributes shown on the page.
      query.setSyntheticAttributes(runtimeProfileManager.process(tree));
      Map<String, AvroFilterMetadata> attributeMetadata = Maps.newHashMap();
      // Filter metadata keyed by filter name. A repeated name keeps only the later entry.
      for (AvroFilterMetadata metadata :
            filterHandlerFactory.generateFilterDetails().getFilters()) {
        attributeMetadata.put(metadata.getName(), metadata);
      }

      // Built while the entity manager is open, because ImpalaHostCache.create reads hosts through
      // it using the query's front-end host id.
      ImpalaHostCache hostCache =
          ImpalaHostCache.create(cmfEM, query.getFrontEndHostId(), tree);

      ImpalaQueryDetailsPage page = new ImpalaQueryDetailsPage();
      return JamonModelAndView.of(page.makeRenderer(dummyService, sh, query, tree, hostCache,
          attributeMetadata, humanizer));
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("debug/impalaProfileLogIngester")
  public ModelAndView impalaProfileLogIngester() throws Exception {
    return JamonModelAndView.of(new ImpalaProfileLogIngester().makeRenderer());
  }

  @RequestMapping(value = "debug/impalaProfileLogIngester/ingestFile", method = RequestMethod.POST)
  public ModelAndView impalaProfileLogIngesterIngestFile(
      @RequestParam(value = "file", required = true) MultipartFile file)
          throws Exception {
    // Replays uploaded logs into the Service Monitor, so it is refused outside dev mode. The
    // directory handler it calls checks dev mode again.
    if (!Environment.getDevMode()) {
      throw new MessageException("Only available in dev mode.");
    }

    File temp = Files.createTempDir();
    try {
      // Keep only the last path component so the upload stays inside temp.
      File target = new File(temp, new File(file.getOriginalFilename()).getName());
      FileUtils.writeByteArrayToFile(target, file.getBytes());
      // The temp directory holds only the uploaded file, so ingestion sees just that file. The
      // finally block deletes the directory after ingestion returns or fails.
      return impalaProfileLogIngesterIngestDirectory(temp.getAbsolutePath());
    } finally {
      FileUtils.deleteDirectory(temp);
    }
  }

  @RequestMapping(value = "debug/impalaProfileLogIngester/ingestDirectory", method = RequestMethod.POST)
  public ModelAndView impalaProfileLogIngesterIngestDirectory(
      @RequestParam(value = "directory", required = true) String directory)
          throws Exception {
    if (!Environment.getDevMode()) {
      throw new MessageException("Only available in dev mode.");
    }

    // Both values stay null unless found below. The checkNotNull calls after the transaction then
    // turn a missing Service Monitor listener or Impala service into a NullPointerException.
    MgmtServiceHandler.FirehoseListenInfo listenInfo = null;
    DbService service = null;

    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      cmfEM.beginForRollbackAndReadonly();
      final MgmtServiceHandler mgmtHandler = getServiceHandlerRegistry().getMgmtHandler();
      for (MgmtServiceHandler.FirehoseListenInfo info :
               mgmtHandler.lookupFirehoseListenInfo(cmfEM)) {
        // Takes the first firehose listener whose role type is "SERVICEMONITOR" and ignores the
        // rest.
        if (info.roleType.equals("SERVICEMONITOR")) {
          listenInfo = info;
          break;
        }
      }

      List<DbService> impalaServices = cmfEM.findServicesByType("IMPALA");
      if (!impalaServices.isEmpty()) {
        // With several Impala services, the last one in the returned list receives the replayed
        // queries.
        service = Iterables.getLast(impalaServices);
      }
    } finally {
      cmfEM.close();
    }

    Preconditions.checkNotNull(listenInfo);
    Preconditions.checkNotNull(service);

    // A fresh random id tags every replayed query and is reused as the coordinator_host_id filter.
    // The search link below therefore finds only queries from this ingestion.
    final String ingestID = UUID.randomUUID().toString();
    ImpalaQueryLogReplayer player =
        new ImpalaQueryLogReplayer(
            directory, listenInfo.host, listenInfo.port, service.getName(), ingestID);
    ImpalaQueryLogReplayer.Results results = player.play();

    String querySearchURL = null;
    // A search link is built only when the replay reports both a first start time and a last end
    // time. Otherwise querySearchURL stays null.
    if (results.startTimeOfFirstQuery != null &&
        results.endTimeOfLastQuery != null) {
      querySearchURL =
          CmfPath.Impala.getQuerySearchUrl(
              service,
              results.startTimeOfFirstQuery,
              results.endTimeOfLastQuery,
              "coordinator_host_id = " + ingestID);
    }

    return JamonModelAndView.of(
        new ImpalaProfileLogIngesterIngestResults()
            .makeRenderer(results, ingestID, querySearchURL));
  }

  @RequestMapping("debug/jsConfig")
  public ModelAndView jsConfig() {
    // Kept as a debug path that redirects to the regular jsConfig page.
    return redirectTo("/cmf/jsConfig");
  }

  @RequestMapping(value = "debug/reinitializeTranslations", method = RequestMethod.POST)
  @ResponseBody
  public String reinitializeTranslations() {
    // Ensure that the next call to I18n.t will reload the translations.
    I18n.resetInitialization();
    // Only clears the initialization state. Translations are actually reloaded on the next I18n.t
    // call, not here.
    return "OK";
  }

  @RequestMapping(value = "debug/dirtySearchRepo", method = RequestMethod.POST)
  @ResponseBody
  public String dirtySearchRepo() {
    // Marks the search repository dirty. POST only, so a page load cannot trigger it.
    searchRepositoryManager.dirty();
    return "OK";
  }

  @RequestMapping(value = "debug/testMultiRenderer")
  public ModelAndView testMultiRenderer(HttpSession session, TimeControlParameters tcParams,
      @RequestParam(value = "filter", required = false, defaultValue = "devices")
        String filter) {
    ViewPage page = new ViewPage();
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    // Shows the time range selector so the three sample plots can be viewed over different
    // windows.
    timeControlModel.setShowRange(true);
    page.setTimeControlModel(timeControlModel);

    // Create a plot that shows a bar graph and a line corresponding to average
    // cluster-wide CPU utilization.
    Plot.MetricDetail me1 = new Plot.MetricDetail.Builder()
        .setMetricName("stats(cpu_percent_across_hosts, avg)")
        .setChartType(Plot.ChartType.BAR)
        // Make the bar a different color from the line.
        .setColors(ImmutableList.of("#ffaaaa"))
        .build();
    // The line chart type applies to the whole plot, and me1 overrides the average CPU series to
    // draw as bars with its own color, so two renderers appear in one chart.
    Plot plot1 = new Plot.Builder()
        .setTsquery("select stats(cpu_percent_across_hosts, avg), cpu_percent")
        .setTitle("Plot 1 - Multiple renderers")
        .setChartType(Plot.ChartType.LINE)
        .setMetricDetails(ImmutableList.of(me1))
        .build();

    // Add a threshold to the average cluster CPU utilization chart.
    Plot.MetricDetail me2 = new Plot.MetricDetail.Builder()
        .setMetricName("80")
        .setChartType(Plot.ChartType.LINE)
        .setColors(ImmutableList.of("#ff0000", "#ff0000"))
        .build();
    // The metric name "80" matches the scalar 80 selected in this tsquery, so me2 pins the color
    // of that constant line, which then sits against the 0–100 y-range as a threshold.
    Plot plot2 = new Plot.Builder()
        .setTsquery("select stats(cpu_percent_across_hosts, avg), 80 where "
                + "category=CLUSTER and clusterId=1")
        .setTitle("Plot 1 - Scalar expression color")
        .setChartType(Plot.ChartType.LINE)
        .setYmax(100.0)
        .setYmin(0.0)
        .setMetricDetails(ImmutableList.of(me2))
        .build();

    // Create a multi-chart graph where the color is set for the metric.
    Plot.MetricDetail me3 = new Plot.MetricDetail.Builder()
        .setMetricName("cpu_percent")
        .setChartType(Plot.ChartType.LINE)
        .setColors(ImmutableList.of("#00ff00"))
        .build();
    // The facetting value asks for one chart per series, and me3 gives all of them the same fixed
    // color.
    Plot plot3 = new Plot.Builder()
        .setTsquery("select cpu_percent")
        .setTitle("Plot 1 - Multiple charts, metric color")
        .setChartType(Plot.ChartType.LINE)
        .setYmax(100.0)
        .setYmin(0.0)
        .setFacetting("__no_facetting__")
        .setMetricDetails(ImmutableList.of(me3))
        .build();

    // Render the charts inside a View.
    View view = new View.Builder()
        .setPlots(ImmutableList.of(plot1, plot2, plot3))
        .setName("Multiple Renderer Test Plots")
        .build();

    return JamonModelAndView.of(page.makeRenderer(view,
        ViewMenuHelper.getActionsMenuForViewPage(view)));
  }

  @RequestMapping("debug/configuration")
  public NonHtmlTextView configuration() throws Exception {
    ObjectMapper mapper = new ObjectMapper();
    // Only indentation is set here. Unlike the other JSON dumps, properties are not sorted and
    // nulls are not dropped.
    mapper.configure(SerializationConfig.Feature.INDENT_OUTPUT, true);

    // Documents the configuration across every major and minor CDH version returned by
    // getMajorAndMinorCdhVersions, with DiffType.NONE so no version comparison is made.
    ConfigDoc configDoc = new ConfigDoc(
        getServiceHandlerRegistry(),
        false,
        ConfigDoc.getMajorAndMinorCdhVersions(),
        null,
        ConfigDoc.DiffType.NONE,
        null,
        null,
        false,
        false,
        ImmutableSet.of());
    String jsonDoc = mapper.writeValueAsString(configDoc);
    return new NonHtmlTextView("text/plain", jsonDoc);
  }

  @RequestMapping("debug/commandTracingReport")
  public ModelAndView query(
      @RequestParam(value = "name", required = false) String commandName,
      @RequestParam(value = "hideNavBar", required = false, defaultValue="true") boolean hideNavBar,
      @RequestParam(value = "id", required = false) String commandId)
      throws Exception {

    // At least one of name or id must be given. The CommandCompletionTracer receives both, and
    // either may be null.
    if (commandName == null && commandId == null) {
      throw new MessageException("name or id parameters required");
    }

    CmfEntityManager cmfEM = createCmfEntityManager();
    ServiceHandlerRegistry shr = getServiceHandlerRegistry();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The tracer is built inside a transaction opened with beginForRollbackAndReadonly, and the
      // entity manager is closed without a commit.
      CommandCompletionTracer tracer =
          new CommandCompletionTracer(commandName, commandId, cmfEM, shr);

      ModelAndView mv = JamonModelAndView.of(
          new CommandCompletion().makeRenderer(tracer, hideNavBar));
      return mv;
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping("debug/cmHealth")
  public NonHtmlTextView cmHealth() throws Exception {
    // Returns the reporter registry's metrics as JSON text, read from the injected
    // ServiceDataProvider.
    return new NonHtmlTextView("text/plain", sdp.getReporterRegistry().getMetricsJson());
  }

  @RequestMapping("debug/reconcileProcessesStatus")
  public ModelAndView reconcileProcessesStatus() throws Exception {
    CmfEntityManager cmfEM = createCmfEntityManager();
    try {
      // Uses a normal begin, not the read-only variant, because submitting the global command
      // writes to the database. The commit must happen before redirecting to the new command's
      // details page.
      cmfEM.begin();
      LOG.info("Starting forced role status reconciliation from debug page");
      DbCommand cmd =
          opsManager.executeGlobalCmd(cmfEM, "ReconcileRoleStatus", BasicCmdArgs.of());
      cmfEM.commit();
      return redirectTo(CmfPath.Command.buildGetUrl(cmd, "details", null));
    } catch (RuntimeException e) {
      cmfEM.rollback();
      LOG.error("Error in submitting the Process reconciliation command", e);
      throw new MessageException("Error in submitting the Process reconciliation command");
    } finally {
      cmfEM.close();
    }
  }

  @RequestMapping(value = "debug/license-test/advanceTime", method = RequestMethod.POST)
  public ModelAndView advanceTime(@RequestParam(value = "days", required = false,
      defaultValue = "10000") int days) {
    // Offset current time by the given number of days.
    final long OneDayInMillis = 1000 * 60 * 60 * 24L;
    // Shifts the process-wide Joda clock by days × 86,400,000 ms. The default of 10,000 days is
    // 864,000,000,000 ms. OneDayInMillis is a long, so the product is computed in long and cannot
    // overflow int. License expiry is then rechecked against the shifted time.
    DateTimeUtils.setCurrentMillisOffset(days * OneDayInMillis);
    ((LicenseLoaderImpl)licenseLoader).checkLicenseExpiration();

    return redirectTo("/cmf/home");
  }

  @RequestMapping(value = "debug/license-test/restoreTime", method = RequestMethod.POST)
  public ModelAndView restoreTime() {
    // Returns the Joda clock to system time and reloads licenses from those installed, undoing
    // advanceTime. The redirect then shows the home page under the restored license state.
    DateTimeUtils.setCurrentMillisSystem();
    ((LicenseLoaderImpl)licenseLoader).initFromInstalledLicenses();

    return redirectTo("/cmf/home");
  }
}
