/*
 * Spring MVC controller for the SysSQL pages: it serves an index page, a canned JSON list of
 * example queries, a JSON list of the visible table schemas, and query execution. Only index and
 * query call checkEnabled, which throws when the ENABLE_SYSSQL parameter is off; examples and
 * schemas answer either way. The examples text is loaded once in initialize and kept in a field
 * shared by all requests. A query first reads all hosts in a read-only transaction to build the
 * sources, closes the entity manager, and only then runs the driver. Any exception from the driver
 * comes back as a JSON result carrying an error message.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.cmf.persist.CmfEntityManager;
import com.wellerix.cmf.service.ServiceDataProvider;
import com.wellerix.cmf.service.scm.ScmParamTrackerStore;
import com.wellerix.cmf.service.scm.ScmParams;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.server.cmf.clientprotocol.ClientProtocol;
import com.wellerix.server.web.cmf.syssql.SysSQLIndex;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.JamonModelAndView;
import com.wellerix.server.web.common.NonHtmlTextView;
import com.wellerix.syssql.SysSQLDriver;
import com.wellerix.syssql.SysSQLResult;
import com.wellerix.syssql.SysSQLSource;
import com.wellerix.syssql.SysSQLTable;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.IOException;
import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

@Controller
@RequestMapping("/*")
public class SysSQLController extends WebController {
  private static final Logger LOG = LoggerFactory.getLogger(SysSQLController.class);

  private final AgentSysSQLSourceFactory sysSqlSourceFactory =
      new AgentSysSQLSourceFactory();
  /**
   * Starts as an empty JSON array, so examples() still returns valid JSON before initialize runs
   * or after the resource fails to load.
   */
  private String examples = "[]";

  @Autowired
  private ScmParamTrackerStore scmParamTrackerStore;

  @Override
  public void initialize(EntityManagerFactory emf, ServiceDataProvider sdp,
                         ClientProtocol cp) {
    super.initialize(emf, sdp, cp);
    try {
      // The resource is looked up relative to this class's package; if it is missing or
      // unreadable, the error is logged and the empty array is put back.
      examples = Resources.toString(Resources.getResource(getClass(),
          "syssql_examples.json"), Charsets.UTF_8);
    } catch (Exception e) {
      LOG.error("Couldn't read examples.", e);
      examples = "[]";
    }
  }

  /**
   * SysSQL main page.
   */
  @RequestMapping("syssql/index")
  public ModelAndView index() {
    checkEnabled();
    return JamonModelAndView.of(new SysSQLIndex().makeRenderer());
  }

  private void checkEnabled() {
    // When the tracked parameter is false, the MessageException ends the request before any page
    // is built or any host is read.
    if (!scmParamTrackerStore.get(ScmParams.ENABLE_SYSSQL)) {
      throw new MessageException("SysSQL is disabled.");
    }
  }

  /**
   * Return a canned set of example queries.
   */
  @RequestMapping("syssql/examples")
  public View examples() throws IOException {
    return new NonHtmlTextView("application/json", examples);
  }

  /**
   * Serialized by JsonUtil, so its public field names name, columns and help become the JSON keys
   * the page sees.
   */
  private static class SchemaData {
    public String name;
    public List<String> columns;
    // a description
    public String help;
  }

  @RequestMapping("syssql/schemas")
  @ResponseBody
  public String schemas() {
    List<SchemaData> ret = Lists.newArrayList();
    for (SysSQLTable table : SysSQLTable.values()) {
      // Hidden tables are left out, so the schema list can be shorter than SysSQLTable.values().
      if (!table.isHidden()) {
        SchemaData d = new SchemaData();
        d.name = table.getName();
        d.columns = table.getColumnNames();
        // The help text key is built from the table name, so a table named "hosts" is looked up as
        // "message.syssql.help.hosts".
        d.help = I18n.t("message.syssql.help." + d.name);
        ret.add(d);
      }
    }
    return JsonUtil.valueAsString(ret);
  }

  /**
   * Execute a syssql query.
   */
  @RequestMapping("syssql/query")
  @ResponseBody
  public String query(
      @RequestParam(value = "query", required = true) String query,
      @RequestParam(value = "sourceTimeout", required = false) Integer sourceTimeoutSeconds,
      @RequestParam(value = "queryTimeout", required = false) Integer queryExecutionTimeout)
  {
    checkEnabled();
    // This entity manager is used only to list hosts; the finally block closes it even if building
    // the sources fails, and before the possibly long query starts.
    CmfEntityManager cmfEM = new CmfEntityManager(getEntityManagerFactory());
    List<SysSQLSource> sources = Lists.newArrayList();
    try {
      cmfEM.beginForRollbackAndReadonly();
      // The source timeout goes to the factory as well as to the driver, and may be null here.
      sources = sysSqlSourceFactory.create(cmfEM.findAllHosts(),
          sourceTimeoutSeconds);
    } finally {
      cmfEM.close();
    }
    try {
      SysSQLDriver driver = new SysSQLDriver(query, sources);
      // Each timeout is set only when the request supplies it; otherwise the driver keeps its own
      // value.
      if (sourceTimeoutSeconds != null) {
        driver.setSourceTimeoutSeconds(sourceTimeoutSeconds);
      }
      if (queryExecutionTimeout != null) {
        driver.setQueryExecutionTimeoutSeconds(queryExecutionTimeout);
      }
      SysSQLResult result = driver.execute();

      return JsonUtil2.valueAsString(result, false);
    } catch (Exception e) {
      // Report the failure as a result carrying the error message.
      SysSQLResult result = new SysSQLResult();
      LOG.error("SysSQL failed on query " + query, e);
      // The error text embeds the query, so a query "select x" that fails with "bad column" reads
      // "Exception while executing query 'select x': bad column".
      result.errors.add(
          String.format("Exception while executing query '%s': %s", query, e.getMessage()));
      return JsonUtil.valueAsString(result);
    }
  }
}
