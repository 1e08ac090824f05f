package com.wellerix.server.web.cmf.history;

import com.wellerix.cmf.security.components.SslHelper;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.filter.Filter;
import com.wellerix.filter.FilterDefinition;
import com.wellerix.reports.ReportFormat;
import com.wellerix.server.cmf.UserSettingTransactionManager;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.GlobalHistorySearch;
import com.wellerix.server.web.cmf.UserSettingsEnum;
import com.wellerix.server.web.cmf.WebController;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.JsonResponse;
import com.wellerix.server.web.common.RecentQueriesHelper;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.TimeControlParameters;
import com.fasterxml.jackson.databind.SequenceWriter;
import com.fasterxml.jackson.dataformat.csv.CsvMapper;
import com.fasterxml.jackson.dataformat.csv.CsvSchema;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.type.TypeReference;
import org.joda.time.Instant;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * The audit history: the global history page, the history events that the history pages query
 * (as JSON, or as a CSV download), the filters they offer and the user's recent filters.
 */
@Controller
@RequestMapping("/*")
@PreAuthorize("hasRole('AUTH_AUDITS')")
public class HistoryController extends WebController {

  private static final String DEFAULT_HISTORY_LIMIT_STR = "40";

  private static final String AUDIT_SEARCH_LIST_FILTERS =
      UserSettingsEnum.AUDIT_SEARCH_LIST_FILTERS.toString();

  /** The columns of the CSV download, with a header line. */
  final CsvSchema schema = CsvSchema.builder()
      .addColumn("timestamp")
      .addColumn("service")
      .addColumn("username")
      .addColumn("impersonator")
      .addColumn("command")
      .addColumn("resource")
      .addColumn("ipAddress")
      .addColumn("allowed")
      .addColumn("operationText")
      .setUseHeader(true)
      .build();

  HistoryDao historyDao;

  @Autowired(required = false)
  private SslHelper sslHelper;

  @Autowired
  UserSettingTransactionManager txnManager;

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp, ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    historyDao = new HistoryDao(emf, sdp);
  }

  /** The global history page; the top navigation bar links it as the audits page. */
  @RequestMapping(value = {"history", "audits"}, params = "!filters")
  public ModelAndView historyPage(HttpSession session, TimeControlParameters tcParams) {
    TimeControlModel timeControlModel = new TimeControlModel(session,
        TimeControlModel.Mode.INTERACTIVE, tcParams);
    timeControlModel.setShowMarker(false);
    timeControlModel.setShowRange(true);
    return JamonModelAndView.of(new GlobalHistorySearch().makeRenderer(timeControlModel,
        Lists.<Filter>newArrayList()));
  }

  /** The filters offered on the history page of the entity and service type (either optional). */
  @RequestMapping("history/filters")
  @ResponseBody
  public JsonResponse<Set<FilterDefinition>> historyFilters(
      @RequestParam(value = "entityType", required = false) String entityType,
      @RequestParam(value = "serviceType", required = false) String serviceType) {
    return new JsonResponse<Set<FilterDefinition>>(JsonResponse.OK,
        historyDao.historyFilters(entityType, serviceType));
  }

  /**
   * Writes the history events between the start and end time that match the filters (a JSON
   * list), newest first, from the offset on and at most limit of them: as a JSON list of the
   * events, or as CSV for the CSV format. useApiPropertyNames: see HistoryDao.
   */
  @RequestMapping(value = "history", params = "filters")
  public void history(
      @RequestParam(value = "filters", defaultValue = "[]") String rawFilters,
      @RequestParam(value = "startTime", required = true) Long startTime,
      @RequestParam(value = "endTime", required = true) Long endTime,
      @RequestParam(value = "offset", defaultValue = "0") Integer offset,
      @RequestParam(value = "limit", defaultValue = DEFAULT_HISTORY_LIMIT_STR) Integer limit,
      @RequestParam(value = "format", defaultValue = "DEFAULT") ReportFormat format,
      @RequestParam(value = "useApiPropertyNames", defaultValue = "false")
          boolean useApiPropertyNames,
      HttpServletResponse response) throws IOException {
    List<Filter> filters = JsonUtil.valueFromString(
        new TypeReference<List<Filter>>() {}, rawFilters);
    List<HistoryEvent> events = Lists.newArrayList();
    HistoryEventIterator iterator = historyDao.findHistoryEvents(filters, startTime, endTime,
        offset, limit, useApiPropertyNames, sslHelper);
    try {
      while (iterator.hasNext()) {
        events.add(iterator.next());
      }
    } finally {
      iterator.close();
    }

    switch (format) {
      case CSV:
        writeCsvStringToHttpResponse(toCsv(events), "history.csv", response);
        break;
      default:
        writeJsonStringToHttpResponse(JsonUtil.valueAsString(events), response);
        break;
    }
  }

  /** The events in the columns of the schema; times as UTC instants. */
  private String toCsv(List<HistoryEvent> events) throws IOException {
    StringWriter out = new StringWriter();
    SequenceWriter writer = new CsvMapper().writer(schema).writeValues(out);
    try {
      for (HistoryEvent event : events) {
        Map<String, Object> row = Maps.newHashMap();
        row.put("timestamp", new Instant(event.getTimestamp()).toString());
        row.put("service", event.getService());
        row.put("username", event.getUsername());
        row.put("impersonator", event.getImpersonator());
        row.put("command", event.getCommand());
        row.put("resource", event.getResource());
        row.put("ipAddress", event.getIpAddress());
        row.put("allowed", event.getAllowed());
        row.put("operationText", event.getOperationText());
        writer.write(row);
      }
    } finally {
      writer.close();
    }
    return out.toString();
  }

  @RequestMapping("history/recentFilters")
  @ResponseBody
  public List<String> getRecentFilters() {
    return new RecentQueriesHelper(txnManager).get(AUDIT_SEARCH_LIST_FILTERS);
  }

  @RequestMapping(value = "history/updateRecentFilters", method = RequestMethod.POST)
  @ResponseBody
  public void updateRecentFilters(
      @RequestParam(value = "filters", defaultValue = "") String filters) {
    // An empty filter string is not kept; the list keeps the 10 most recent.
    if (StringUtils.isEmpty(filters)) {
      return;
    }
    new RecentQueriesHelper(txnManager).update(AUDIT_SEARCH_LIST_FILTERS, filters, 10);
  }
}
