/*
 * Fans a log search out to the host agents over asynchronous HTTP and blocks until every targeted
 * host has been accounted for. searchAgentLogs builds one base query from the filters. It resolves
 * the roles and their logs per host inside short read-only entity-manager sessions, and adds the
 * hosts whose own agent logs were requested. For each host it builds a GET URL with
 * makeAgentSearchUrl plus a token cookie, and submits it with an AgentResponseAsyncHandler that
 * writes into the shared collector. A CountDownLatch sized to the number of target hosts is handed
 * to every handler, and each path that sends nothing counts it down itself.
 */
package com.wellerix.server.cmf.log.components;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbHostHeartbeat;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.cmf.log.AgentLogFetcher;
import com.wellerix.server.cmf.log.AgentResponseAsyncHandler;
import com.wellerix.server.cmf.log.LogInfo;
import com.wellerix.server.cmf.log.LogSearchEventsCollectorWriteable;
import com.wellerix.server.cmf.log.LogSearcher;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.LogSearchFilters;
import com.wellerix.server.web.cmf.logs.LogLevel;
import com.wellerix.server.web.common.I18n;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Hex;
import org.asynchttpclient.AsyncHttpClient;
import org.asynchttpclient.Request;
import org.asynchttpclient.RequestBuilder;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * This class wraps an async HTTP client.
 */
@Component
public class AgentLogFetcherImpl implements AgentLogFetcher {
  private static final Logger LOG = LoggerFactory
      .getLogger(AgentLogFetcherImpl.class);

  private final AsyncHttpClient asyncHttpClient;
  private final ObjectMapper mapper;
  /**
   * Supplies both the service handler registry used to map roles to their logs and the entity
   * manager factory that every lookup opens a fresh manager from.
   */
  private final ServiceDataProvider serviceProvider;

  @Autowired
  public AgentLogFetcherImpl(AsyncHttpClient asyncHttpClient,
                             ObjectMapper mapper,
                             ServiceDataProvider serviceProvider) {
    // Nulls are rejected here, at construction, so a missing dependency fails when the bean is
    // created rather than during a search.
    this.asyncHttpClient = Preconditions.checkNotNull(asyncHttpClient);
    this.mapper = Preconditions.checkNotNull(mapper);
    this.serviceProvider = Preconditions.checkNotNull(serviceProvider);
  }

  /**
   * Appends "search_logs" straight onto agentHostUrl, so the agent URL has to end with its own
   * path separator. The parameters added here all start with '&', so baseQueryString is expected
   * to open the query. When the host only contributes agent logs, logs is null and just
   * add_agent_logs is appended.
   */
  @VisibleForTesting
  String makeAgentSearchUrl(String agentHostUrl,
                            String baseQueryString,
                            Set<LogInfo> logs,
                            boolean addAgentLogs)
  {
    StringBuilder mainSB = new StringBuilder();
    mainSB.append(agentHostUrl).append("search_logs");
    mainSB.append(baseQueryString);

    if (logs != null) {
      List<String> pathsList = Lists.newArrayList();
      List<String> typesList = Lists.newArrayList();
      List<String> roleIdsList = Lists.newArrayList();
      // The three lists are filled in the same iteration, so the i-th entry of each describes the
      // same log and the agent can pair them by position. For example, two logs give
      // log_paths=p1,p2&log_types=t1,t2&role_ids=5,7. searchAgentLogs never passes an empty set
      // here, because it skips those hosts first.
      for (LogInfo logInfo: logs) {
        pathsList.add(CmfPath.urlEncode(logInfo.getPath()));
        typesList.add(CmfPath.urlEncode(logInfo.getType().name()));
        roleIdsList.add(CmfPath.urlEncode(logInfo.getRoleId().toString()));
      }

      Joiner commaJoiner = Joiner.on(',');
      mainSB.append("&log_paths=");
      mainSB.append(commaJoiner.join(pathsList));

      mainSB.append("&log_types=");
      mainSB.append(commaJoiner.join(typesList));

      mainSB.append("&role_ids=");
      mainSB.append(commaJoiner.join(roleIdsList));
    }

    // Always present, as the literal "true" or "false".
    mainSB.append("&add_agent_logs=");
    mainSB.append(addAgentLogs);

    return mainSB.toString();
  }

  /**
   * Roles are generated based on the filter criteria. If role ids are given,
   * those roles are used (restricted to the hostname filter, if any);
   * otherwise the roles on the target hosts are filtered by role type and
   * service id.
   * 
   * @param cmfEM
   * @param roleTypesFilter
   * @param serviceIdFilter
   * @param hostNamesFilter
   * @param roleIdsFilter
   */
  @VisibleForTesting
  List<DbRole> generateRolesToSearch(CmfEntityManager cmfEM,
                                     Set<String>      roleTypesFilter,
                                     Set<Long>        serviceIdFilter,
                                     Set<String>      hostNamesFilter,
                                     Set<Long>        roleIdsFilter)
  {
    List<DbRole> toSearch = Lists.newArrayList();

    // If there are specific role ids being filtered, then we just use them.
    // Skip the rest of the filtering but make sure the hostname filter matches.
    
    if (!roleIdsFilter.isEmpty()) {
      // Ids that findRole cannot resolve return null and are dropped without a message; only the
      // hostname filter is applied to the roles that remain.
      for (Long roleId : roleIdsFilter) {
        try {
          DbRole role = cmfEM.findRole(roleId);
          if (role != null) {
            // An empty hostname filter means any host.
            if (hostNamesFilter.isEmpty()
                || hostNamesFilter.contains(role.getHost().getName()))
            {
              toSearch.add(role);
            }
          }
        } catch (NumberFormatException nfe) {
          LOG.warn("Invalid Role ID: " + roleId);
        }
      }
      
    } else {
      // Without role ids, the candidates are every role on the target hosts, which means all hosts
      // when no hostname filter is given.
      Set<DbHost> hosts = getAllTargetHosts(cmfEM, hostNamesFilter);
      for (DbHost host : hosts) {
        Set<DbRole> roles = host.getRoles();
        for (DbRole role : roles) {
          // The role type filter is not optional in this branch: an empty roleTypesFilter excludes
          // every role, while an empty service filter imposes no restriction.
          if (!roleTypesFilter.contains(role.getRoleType())) {
            continue;
          }
          if (!serviceIdFilter.isEmpty() &&
              !serviceIdFilter.contains(role.getService().getId())) {
            continue;
          }
          
          toSearch.add(role);
        }
      }
    }
    
    return toSearch;
  }

  /**
   * Returns the hosts named in the filter, or every host when the filter is empty. The result is a
   * HashSet, so duplicate rows collapse and it can be merged with the key set of the search
   * parameter map.
   */
  @VisibleForTesting
  Set<DbHost> getAllTargetHosts(CmfEntityManager cmfEM,
                                Set<String> hostNamesFilter)
  {
    // Find all applicable hosts based on the filtered hostnames.
    List<DbHost> hosts;
    if (hostNamesFilter.size() > 0) {
      List<String> hostNamesList = Lists.newArrayList(hostNamesFilter);
      hosts = cmfEM.findHostsByHostNames(hostNamesList);

    } else {
      hosts = cmfEM.findAllHosts();
    }
    
    return Sets.newHashSet(hosts);
  }

  /**
   * Create Search Parameters for Constructing HTTP requests
   */
  @VisibleForTesting
  Map<DbHost, Set<LogInfo>> createSearchParams(LogSearchFilters filters) {
    // Opens its own entity manager and a read-only transaction meant for rollback, so the role
    // lookups persist nothing. The finally closes the manager even when the query throws, and in
    // that case the exception propagates. A host can map to an empty log set when its matching
    // roles have no logs.
    CmfEntityManager cmfEM = createEntityManager();
    ServiceHandlerRegistry shr = serviceProvider.getServiceHandlerRegistry();

    Map<DbHost, Set<LogInfo>> searchParams = Maps.newHashMap();

    try {
      cmfEM.beginForRollbackAndReadonly();
      List<DbRole> toSearch = generateRolesToSearch(cmfEM, filters.getRoleTypes(),
          filters.getServiceIds(), filters.getHostnames(), filters.getRoleIds());
      
      searchParams = LogSearcher.getSearchParams(shr, toSearch);
      
    } finally {
      cmfEM.close();
    }

    return searchParams;
  }

  @VisibleForTesting
  Set<DbHost> getAgentLogHosts(LogSearchFilters filters) {
    Set<DbHost> hosts = Sets.newHashSet();

    // When agent logs are not requested, an empty set is returned without opening an entity
    // manager; otherwise the same hostname filter rules as getAllTargetHosts apply.
    if (filters.isIncludeAgentLogs()) {
      CmfEntityManager cmfEM = createEntityManager();
      try {
        cmfEM.beginForRollbackAndReadonly();
        hosts = getAllTargetHosts(cmfEM, filters.getHostnames());
        
      } finally {
        cmfEM.close();
      }
    }

    return hosts;
  }

  @VisibleForTesting
  CmfEntityManager createEntityManager() {
    // Each call opens a new manager from the shared factory, and the caller owns it and must close
    // it; tests can replace this method.
    return new CmfEntityManager(serviceProvider.getEntityManagerFactory());
  }
  
  /**
   * Search Agent Logs
   * 
   * @param filters Filter criteria for doing the log search
   * @param collector Where the results go
   */
  @Override
  public void searchAgentLogs(LogSearchFilters filters,
                              LogSearchEventsCollectorWriteable collector) {
    Preconditions.checkNotNull(filters);
    Preconditions.checkNotNull(collector);

    // The agent responses must arrive before the user's timeout; the latch
    // waits up to twice that long before giving up.
    final long searchDeadline = new Instant().getMillis() + (filters.getTimeout()*1000);
    // The timeout is in seconds and the latch allows twice that long. For example, a timeout of 30
    // gives a deadline of now plus 30000 ms and a latch wait of 60000 ms.
    final long countDownLatchMaxWait = filters.getTimeout()*1000*2;
    
    // The base query string (without the set of logs specified for that host) is
    // constructed.
    
    String baseQueryString = makeAgentQuery(
        filters.getStartTime(),
        filters.getEndTime(),
        filters.getLogLevel(),
        filters.getQuery(),
        filters.getNumResults());
    
    Map<DbHost, Set<LogInfo>> searchParams = createSearchParams(filters);
    Set<DbHost> agentLogHosts = getAgentLogHosts(filters);
    
    // The union means a host that has role logs and also wants agent logs gets one request
    // carrying both, with add_agent_logs=true.
    Set<DbHost> targetHosts = Sets.newHashSet(agentLogHosts);
    targetHosts.addAll(searchParams.keySet());

    // The count equals the number of distinct hosts, so along every branch below each host must
    // lead to exactly one countDown, either here or in its handler; otherwise await runs to its
    // full wait.
    CountDownLatch responseAvailable = new CountDownLatch(targetHosts.size());
   
    // Cleared after the first failed submission. Every remaining host is then reported through the
    // collector and counted down without a request being sent.
    boolean keepSendingAgentRequests = true;
    for (DbHost host : targetHosts) {
      // This is null for hosts that are only in agentLogHosts.
      Set<LogInfo> logs = searchParams.get(host);
      boolean addAgentLogs = agentLogHosts.contains(host);

      String hostname = host.getName();

      if (keepSendingAgentRequests) {
        // A null value for the "logs" can happen if only the agent logs are
        // searched on this host. But, a non-null, empty set happens if the
        // host has roles to search but no logs for them. In that case, skip
        // this host.
        if (logs != null && logs.isEmpty()) {
          LOG.warn("No logs for host {}, skipping host in log search.", host);
          responseAvailable.countDown();
          continue;
        }
        
        // Without a heartbeat carrying host status there is no agent URL or token, so the host is
        // counted down and skipped.
        DbHostHeartbeat hb = host.getHeartbeat();
        if (hb != null && hb.getHostStatus() != null) {
          String agentHostUrl = hb.getHostStatus().getAgentUrl();
          String agentUrl = makeAgentSearchUrl(agentHostUrl, baseQueryString, logs, addAgentLogs);

          RequestBuilder rb = new RequestBuilder("GET").setUrl(agentUrl);

          // The cookie carries the agent token as hex of the ByteBuffer's backing array, which
          // requires the token buffer to be array-backed.
          Request request = rb
              .addHeader("Cookie", "token=" +
                  Hex.encodeHexString(hb.getHostStatus().getAgentToken().array()))
              .build();
          
          try {
            // Once submitted, counting down for this host is left to the handler, which also
            // receives the deadline and the collector.
            asyncHttpClient.executeRequest(request,
                new AgentResponseAsyncHandler(collector, hostname, responseAvailable, searchDeadline, mapper));
          } catch (Exception e) { 
            // Count down here so the latch does not wait for a request that
            // was never sent.
            LOG.warn("Unable to continute submitting agent search requests due to timeout while waiting for a connection slot", e);
            collector.addErrorMessage(hostname, I18n.t("message.unableToReachHostDueToDelaysInSearchOtherHosts"));
            responseAvailable.countDown();
            keepSendingAgentRequests = false;
          }

          
        } else {
          LOG.warn("No heartbeat for host {}, cannot search logs", host);
          responseAvailable.countDown();
        }
      } else {
        collector.addErrorMessage(hostname, I18n.t("message.unableToReachHostDueToDelaysInSearchOtherHosts"));
        responseAvailable.countDown();
      }
    }

    try {
      // await returns false when the wait elapses. The method returns either way, so the collector
      // may hold partial results, and handlers still running can keep adding to it.
      if (!responseAvailable.await(countDownLatchMaxWait, TimeUnit.MILLISECONDS)) {
        LOG.warn("Log search thread timed out while waiting for agentagent responses, this should not have happened");
      }
    } 
    
    catch (InterruptedException e) 
    {
      // On interrupt the method returns with whatever the collector holds so far.
      LOG.warn("Log search request thread interrupted while waiting for results");
    }
  }

  
  /**
   * Converts the time range to epoch milliseconds, so startTime and endTime must be non-null. A
   * null log level is passed on as null.
   */
  String makeAgentQuery(DateTime startTime, DateTime endTime,
                        LogLevel logLevel, String query, Long numResults) {
    String logLevelStr = (logLevel != null) ? logLevel.toString() : null;
    return LogSearcher.makeAgentQuery(
        startTime.getMillis(), endTime.getMillis(),
        logLevelStr, query, numResults, null);
  }
}
