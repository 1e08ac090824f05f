/*
 * Writes the HTML body of the database-info page from the values the DbInfo proxy collected. The
 * sections are: latency metrics and table row counts as two-column tables, a fixed set of
 * Hibernate Statistics counters, the entity-manager-factory properties whose keys mention
 * hibernate, and nested coalescer counters. The constructor copies the arguments out of the
 * ImplData after inherited defaults are applied. DebugBaseImpl then calls child_render_3 to place
 * this body inside the shared debug page. Every dynamic value passes through Jamon's HTML escaping
 * before it reaches the writer.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.common.include.TitleBar;

import java.util.List;
import java.util.Map;

import org.hibernate.stat.Statistics;

public class DbInfoImpl
  extends com.wellerix.server.web.cmf.debug.DebugBaseImpl
  implements com.wellerix.server.web.cmf.debug.DbInfo.Intf
{


  /**
   * Applies the inherited defaults, such as selectedAppTab becoming "debug", and adds none of its
   * own. It returns the same object so it can be used inside the super call.
   */
  protected static DbInfo.ImplData __jamon_setOptionalArguments(DbInfo.ImplData p_implData)
  {
    com.wellerix.server.web.cmf.debug.DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public DbInfoImpl(org.jamon.TemplateManager p_templateManager, DbInfo.ImplData p_implData)
  {
    // The defaults are applied inside the super argument, so they are in place before any parent
    // constructor reads the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // Only references are copied. The lists and maps remain the caller's objects, so changes the
    // caller makes to them before rendering ends show up in the output.
    dbstats = p_implData.getDbstats();
    counts = p_implData.getCounts();
    stats = p_implData.getStats();
    emfProperties = p_implData.getEmfProperties();
    coalescedCounters = p_implData.getCoalescedCounters();
  }
  /**
   * Rows of dbstats and counts are read as [label, value]. Each row needs at least two elements or
   * indexing throws ArrayIndexOutOfBoundsException, and elements past the second are ignored.
   */
  private final List<String[]> dbstats;
  private final List<String[]> counts;
  /**
   * May be null, which the body handles with a notice. The other four have no null check, so a
   * null list or map throws NullPointerException when its section is reached, after the earlier
   * sections were already written.
   */
  private final Statistics stats;
  private final Map<String,Object> emfProperties;
  private final Map<String,Map<String,Long>> coalescedCounters;

  /**
   * Sections are written in a fixed order: latency, table counts, statistics, properties,
   * coalescing. Row order inside each follows the iteration order of the list or map passed in; a
   * HashMap, for example, gives no fixed order.
   */
  @Override
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>DB Latency Stats</h2>\n<table class=\"table table-striped\">\n    <tr>\n        <th>Metric</th>\n        <th class=\"width1of1\">Value</th>\n    </tr>\n    ");
    // Example: the row {"avg read ms", "3"} becomes one table row with cells avg read ms and 3. An
    // empty list leaves only the header row.
    for (String[] row : dbstats) {
      jamonWriter.write("\n    <tr>\n        <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( row[0] ), jamonWriter);
      jamonWriter.write("</td><td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( row[1] ), jamonWriter);
      jamonWriter.write("</td>\n    </tr>\n    ");
    }
    jamonWriter.write("\n</table>\n\n<h2>Table Counts</h2>\n<table class=\"table table-striped\">\n    <tr>\n        <th>Table</th>\n        <th class=\"width1of1\">Row Count</th>\n    </tr>\n    ");
    for (String[] row : counts) {
      jamonWriter.write("\n    <tr>\n        <td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( row[0] ), jamonWriter);
      jamonWriter.write("</td><td>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( row[1] ), jamonWriter);
      jamonWriter.write("</td>\n    </tr>\n    ");
    }
    jamonWriter.write("\n</table>\n\n<h2>DB Stats</h2>\n");
    // Null stats produce only the italic notice in place of the whole counter table.
    if(stats != null) {
        jamonWriter.write("\n<table class=\"table table-striped\">\n    <tr><th>Key</th><th class=\"width1of1\">Count</th></tr>\n    <tr><td>connect count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getConnectCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>flush count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getFlushCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>optimistic failure count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getOptimisticFailureCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>session open count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getSessionOpenCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>session close count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getSessionCloseCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>transaction count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getTransactionCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>entities loaded</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getEntityLoadCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>entities updated</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getEntityUpdateCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>entities inserted</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getEntityInsertCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>entities deleted</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getEntityDeleteCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>entities fetched</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getEntityFetchCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>collections loaded</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getCollectionLoadCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>collections updated</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getCollectionUpdateCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>collections removed</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getCollectionRemoveCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>collections recreated</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getCollectionRecreateCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>collections fetched</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getCollectionFetchCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>queries executed to database</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getQueryExecutionCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>max query time</td><td>");
        // Max query time comes from getQueryExecutionMaxTime, which returns a duration rather than
        // a count, although it sits under the Count column.
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getQueryExecutionMaxTime() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>query cache puts</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getQueryCachePutCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>query cache hits</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getQueryCacheHitCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>query cache misses</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getQueryCacheMissCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>2nd level cache hit count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getSecondLevelCacheHitCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>2nd level cache miss count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getSecondLevelCacheMissCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n    <tr><td>2nd level cache put count</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( stats.getSecondLevelCachePutCount() ), jamonWriter);
        jamonWriter.write("</td></tr>\n</table>\n");
    } else {
      jamonWriter.write("\n<i>Hibernate stats are not available.</i>\n");
    }
    
    jamonWriter.write("\n\n<h2>Hibernate Properties</h2>\n <table class=\"table table-striped\">\n     <tr><th>Key</th><th class=\"width1of1\">Value</th></tr>\n     ");
    // Keys are filtered by a case-sensitive substring test. For example, hibernate.connection.url
    // is shown, while javax.persistence.jdbc.url or a key spelled Hibernate.x is skipped entirely.
    for (java.util.Map.Entry<String, Object> e : emfProperties.entrySet()) {
      jamonWriter.write("\n     ");
      if((e.getKey().contains("hibernate"))) {
        jamonWriter.write("\n     <tr>\n         <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getKey() ), jamonWriter);
        jamonWriter.write("</td>\n         ");
        // values of password-related keys are masked
        if((e.getKey().contains("password"))) {
          jamonWriter.write("\n         <td>*****</td>\n         ");
        } else {
          jamonWriter.write("\n         <td>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( e.getValue() ), jamonWriter);
          jamonWriter.write("</td>\n         ");
        }
        jamonWriter.write("\n     </tr>\n     ");
      }
      jamonWriter.write("\n     ");
    }
    jamonWriter.write("\n </table>\n\n<h2>Coalescing Statistics</h2>\n <table class=\"table table-striped table-responsive\" width=\"50%\">\n     <tr><th>Key</th><th class=\"width1of1\">Value</th></tr>\n     ");
    // The outer key names a coalescer type and becomes a header pair, and each inner entry adds a
    // name and its Long value. Example: {"type1": {"hits": 4, "misses": 1}} writes the header
    // type1 and then rows hits 4 and misses 1. An empty inner map writes only the header.
    for (java.util.Map.Entry<String, Map<String, Long>> mapClass : coalescedCounters.entrySet()) {
      jamonWriter.write("\n         <th>Coalescer Type</th>\n         <th class=\"width1of1\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( mapClass.getKey() ), jamonWriter);
      jamonWriter.write("</th>\n         ");
      for (java.util.Map.Entry<String, Long> entry : mapClass.getValue().entrySet()) {
        jamonWriter.write("\n            <tr/>\n            <td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( entry.getKey() ), jamonWriter);
        jamonWriter.write("</td><td>");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( entry.getValue() ), jamonWriter);
        jamonWriter.write("</td>\n         ");
      }
      jamonWriter.write("\n         </td>\n     ");
    }
    jamonWriter.write("\n </table>\n");
  }
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Plain text for the page title hook; the title bar below repeats the same wording.
    jamonWriter.write("Database Info");
  }
  @Override
  protected void __jamon_innerUnit__renderTitleBar(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // A fresh TitleBar proxy is built on each render with this page's template manager. It renders
    // without flushing, so its output stays in order with the rest of the page.
    TitleBar titleBar = new TitleBar(getTemplateManager());
    titleBar.renderNoFlush(jamonWriter, "Database Info");
    jamonWriter.write("\n");
  }

  

}
