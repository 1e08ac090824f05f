/*
 * Renders one page of event search results as an HTML fragment. It writes an optional top summary
 * with the page position and previous/next links, then a table with one visible row and one hidden
 * details row per event. After the table come hidden inputs carrying the time bounds and current
 * page, and a bottom summary. The constructor copies the values it reads from the ImplData into
 * final fields, and renderNoFlush then drives all output, calling the private __jamon_innerUnit__
 * helpers for headers, cells and details. Most cell text goes through Humanize or I18n before
 * being escaped for HTML.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.HealthEvent;
import com.wellerix.cmf.event.SystemTag;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.google.common.base.Joiner;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EventSearchResultsImpl
  extends AbstractTemplateImpl
  implements EventSearchResults.Intf
{
  /**
   * There are no optional arguments to fill in, so the ImplData is returned unchanged before the
   * superclass constructor receives it.
   */
  protected static EventSearchResults.ImplData __jamon_setOptionalArguments(EventSearchResults.ImplData p_implData)
  {
    return p_implData;
  }
  
  public EventSearchResultsImpl(TemplateManager p_templateManager, EventSearchResults.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    result = p_implData.getResult();
    chartXMLURL = p_implData.getChartXMLURL();
    numResultsPerPage = p_implData.getNumResultsPerPage();
    currentPage = p_implData.getCurrentPage();
    fullPage = p_implData.getFullPage();
    totalResults = p_implData.getTotalResults();
    serviceNameToDisplayNames = p_implData.getServiceNameToDisplayNames();
  }
  

  private final EventSearchResult result;
  private final String chartXMLURL;
  private final int numResultsPerPage;
  private final int currentPage;
  private final boolean fullPage;
  private final int totalResults;
  private final Map<String, String> serviceNameToDisplayNames;
  /**
   * These are the attributes already shown as their own table columns; renderCommonEventDetails
   * skips them so they are not repeated in the details row. The last two members go in through the
   * varargs overload of ImmutableSet.of.
   */
  final Set<EventAttribute> TABLE_ATTRIBUTES = ImmutableSet.of(EventAttribute.CATEGORY, EventAttribute.EVENTCODE, EventAttribute.SEVERITY, EventAttribute.CREATE_TIMESTAMP, EventAttribute.HOSTS, EventAttribute.SERVICE, new EventAttribute[] { EventAttribute.ROLE, EventAttribute.CONTENT });
  
  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"resultsInnerContainer\">\n    ");
    
    final List<ProcessedEvent> processedEvents = result.getProcessedEvents();
    // A page size of zero turns paging off and shows every processed event. Otherwise the count is
    // capped, e.g. 25 per page with 26 events displays 25.
    final int numResultsToDisplay;
    if (numResultsPerPage == 0) {
      numResultsToDisplay = processedEvents.size();
    } else {
      numResultsToDisplay = Math.min(numResultsPerPage, processedEvents.size());
    }
    final String numResults = Integer.toString(numResultsToDisplay);
    final String[] numResultsArgs = { numResults };
    boolean showPrevLink = currentPage > 1;
    // Next appears only when the list holds more events than one page, e.g. 26 events at 25 per
    // page; with page size 0 it never appears. Previous depends only on being past page 1.
    boolean showNextLink = (processedEvents.size() > numResultsPerPage) && (numResultsPerPage > 0);
    final String resultsTableTitle;
    // The singular label is chosen when the whole list has exactly one event, while the number
    // inserted is the displayed count.
    if (processedEvents.size() == 1) {
      resultsTableTitle = I18n.t("label.numResults.singular", numResultsArgs);
    } else {
      resultsTableTitle = I18n.t("label.numResults.plural", numResultsArgs);
    }
    // Stays 1 when paging is off; otherwise it rounds up, e.g. 51 total results at 25 per page
    // gives ceil(2.04) = 3.
    int totalPages = 1;
    if (numResultsPerPage > 0) {
      totalPages = (int)Math.ceil(totalResults * 1.0D / numResultsPerPage);
    }
    // Only a full page gets this top summary with the "page X of Y" text; the bottom summary
    // further down is written in every case.
    if (fullPage) {
      jamonWriter.write("\n        <div class=\"resultsSummary\">\n            ");
      Escaping.HTML.write(StandardEmitter.valueOf(resultsTableTitle), jamonWriter);
      jamonWriter.write(" - ");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.pageXofY", String.valueOf(currentPage), String.valueOf(totalPages))), jamonWriter);
      jamonWriter.write("\n            <span class=\"EventsPaginationLinks PaginationLinks\">\n                ");
      if (showPrevLink) {
        jamonWriter.write("\n                    <a class=\"prevLink\" href=\"#\">\n                        <text>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
        jamonWriter.write("</text>\n                        <span class=\"ui-icon ui-state-default ui-icon-triangle-1-w\"></span>\n                    </a>\n                ");
      }
      jamonWriter.write("\n                ");
      if (showNextLink) {
        jamonWriter.write("\n                    <a class=\"nextLink\" href=\"#\">\n                        <span class=\"ui-icon ui-state-default ui-icon-triangle-1-e\"></span>\n                        <text>");
        Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
        jamonWriter.write("</text>\n                    </a>\n                ");
      }
      jamonWriter.write("\n            </span>\n        </div>\n    ");
    }
    // The header has nine cells, the icon column plus eight labelled ones, and the details row's
    // colspan of 9 must match that count.
    jamonWriter.write("\n    <div id=\"eventResultsTableContainer\" class=\"XScroll YScroll\">\n    <table class=\"DataTable results\">\n        <thead>\n        <tr>\n            <th class='iconSpace'></th>\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "type", Humanize.humanizeAttributeName(EventAttribute.CATEGORY));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "type", Humanize.humanizeAttributeName(EventAttribute.EVENTCODE));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "severity", Humanize.humanizeAttributeName(EventAttribute.SEVERITY));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "timestamp", Humanize.humanizeAttributeName(EventAttribute.CREATE_TIMESTAMP));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "host", I18n.t("label.host"));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "service", Humanize.humanizeAttributeName(EventAttribute.SERVICE));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "role", Humanize.humanizeAttributeName(EventAttribute.ROLE));
    jamonWriter.write("\n            ");
    __jamon_innerUnit__tableHeader(jamonWriter, "message", Humanize.humanizeAttributeName(EventAttribute.CONTENT));
    jamonWriter.write("\n        </tr>\n        </thead>\n        <tbody>\n        ");
    
    // Loops over the displayed count, not the list size, so events beyond the page size are not
    // rendered.
    for (int i = 0; i < numResultsToDisplay; i++) {
      jamonWriter.write("\n            ");
      ProcessedEvent event = processedEvents.get(i);
      String currentClass;
      // Parity of the index gives even/odd striping, starting with even for the first row; alert
      // events get an extra class on top.
      if (i % 2 == 0) {
        currentClass = "even";
      } else {
        currentClass = "odd";
      }
      if (event.isAlert()) {
        currentClass = currentClass + " alert";
      }
      jamonWriter.write("<tr class=\"resultsRow ");
      Escaping.HTML.write(StandardEmitter.valueOf(currentClass), jamonWriter);
      jamonWriter.write("\">\n                <td class=\"widthMin\"><span class=\"eventRowExpander ui-icon ui-icon-plus\"></span></td>\n                <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeEventCategory(event.getType())), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      // Several event codes are joined with line-break markup, so this cell is written without
      // HTML escaping to keep the breaks.
      Escaping.NONE.write(StandardEmitter.valueOf(Joiner.on("<br/>").join(Humanize.humanizeEventCodes(event.getAllCodes()))), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeEventSeverity(event.getSeverity())), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      Escaping.HTML.write(StandardEmitter.valueOf(event.getTimestampAsString()), jamonWriter);
      jamonWriter.write("</td>\n                <td>");
      __jamon_innerUnit__renderHostInfo(jamonWriter, event);
      jamonWriter.write("</td>\n                <td>");
      __jamon_innerUnit__renderServiceInfo(jamonWriter, event);
      jamonWriter.write("</td>\n                <td>");
      __jamon_innerUnit__renderRoleInfo(jamonWriter, event);
      jamonWriter.write("</td>\n                <td class=\"wrap\">");
      Escaping.HTML.write(StandardEmitter.valueOf(event.getContent()), jamonWriter);
      // Each visible row is followed by a hidden details row that spans all nine columns.
      jamonWriter.write("</td>\n            </tr>\n            <tr class=\"hidden details\"><td colspan=\"9\">\n                ");
      
      List<HealthEvent.HealthEventTestResult> testResults = event.getTestResults();
      
      jamonWriter.write("<table><tbody>\n                    ");
      __jamon_innerUnit__renderCommonEventDetails(jamonWriter, event);
      jamonWriter.write("\n                    ");
      // Test results take one of two forms: exactly one result becomes attribute rows inside this
      // inner table, while more than one, for health check events, gets its own table below. Zero
      // results add nothing.
      __jamon_innerUnit__renderTestResultInfoAsAttributesIfNecessary(jamonWriter, event);
      jamonWriter.write("\n                </tbody></table>\n                ");
      if ((event.isHealthCheckEvent()) && (testResults.size() > 1)) {
        jamonWriter.write("\n                    ");
        __jamon_innerUnit__renderHealthTestsTable(jamonWriter, testResults);
        jamonWriter.write("\n                ");
      }
      jamonWriter.write("\n            </td></tr>\n        ");
    }
    // Hidden inputs carry this result's latest and earliest timestamps as filterTimeUpper and
    // filterTimeLower.
    jamonWriter.write("\n        </tbody>\n    </table>\n    <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("filterTimeUpper"), jamonWriter);
    jamonWriter.write("\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(Long.toString(result.getLatestTimestamp())), jamonWriter);
    jamonWriter.write("\"/>\n    <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("filterTimeLower"), jamonWriter);
    jamonWriter.write("\" value=\"");
    Escaping.HTML.write(StandardEmitter.valueOf(Long.toString(result.getEarliestTimestamp())), jamonWriter);
    jamonWriter.write("\"/>\n    ");
    // The chart link is written only for a non-blank URL; it is hidden and can be found by its
    // chartXMLURL id.
    if (StringUtils.isNotBlank(chartXMLURL)) {
      jamonWriter.write("\n        <a href=\"");
      Escaping.NONE.write(StandardEmitter.valueOf(chartXMLURL), jamonWriter);
      jamonWriter.write("\" class=\"hidden\" id=\"chartXMLURL\">Chart XML</a>\n    ");
    }
    jamonWriter.write("\n    ");
    // A page number of 0 or below writes no currentPage input.
    if (currentPage > 0) {
      jamonWriter.write("\n        <input type=\"hidden\" name=\"currentPage\" value=\"");
      Escaping.HTML.write(StandardEmitter.valueOf(currentPage), jamonWriter);
      jamonWriter.write("\"/>\n    ");
    }
    // The bottom summary repeats the title and the links but not "page X of Y", whatever the value
    // of fullPage.
    jamonWriter.write("\n    <div class=\"resultsSummary\">\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(resultsTableTitle), jamonWriter);
    jamonWriter.write("\n        <span class=\"EventsPaginationLinks PaginationLinks\">\n            ");
    if (showPrevLink) {
      jamonWriter.write("\n                <a class=\"prevLink\" href=\"#\">\n                    <text>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
      jamonWriter.write("</text>\n                    <span class=\"ui-icon ui-state-default ui-icon-triangle-1-w\"></span>\n                </a>\n            ");
    }
    jamonWriter.write("\n            ");
    if (showNextLink) {
      jamonWriter.write("\n                <a class=\"nextLink\" href=\"#\">\n                    <span class=\"ui-icon ui-state-default ui-icon-triangle-1-e\"></span>\n                    <text>");
      Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
      jamonWriter.write("</text>\n                </a>\n            ");
    }
    jamonWriter.write("\n        </span>\n    </div>\n    </div>\n</div>\n");
  }
  
  /**
   * Builds a five-column table with one row per test result. Each cell goes through
   * __jamon_innerUnit__safeString, so a null test name, code text, severity text or content leaves
   * that cell empty.
   */
  private void __jamon_innerUnit__renderHealthTestsTable(Writer jamonWriter, final List<HealthEvent.HealthEventTestResult> testResults) throws IOException { jamonWriter.write("<table>\n        <thead>\n            <tr>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.healthTestName")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.eventCode")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.severity")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.content")), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.messageCodes")), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n            ");
    
    // The loop variable shadows the result field; inside the loop it refers to the test result.
    for (HealthEvent.HealthEventTestResult result : testResults) {
      jamonWriter.write("\n                <tr>\n                    <td>");
      __jamon_innerUnit__safeString(jamonWriter, result.getTestName());
      jamonWriter.write("</td>\n                    <td>");
      __jamon_innerUnit__safeString(jamonWriter, Humanize.humanizeEventCode(result.getEventCode()));
      jamonWriter.write("</td>\n                    <td>");
      __jamon_innerUnit__safeString(jamonWriter, Humanize.humanizeEventSeverity(result.getSeverity()));
      jamonWriter.write("</td>\n                    <td>");
      __jamon_innerUnit__safeString(jamonWriter, result.getContent());
      jamonWriter.write("</td>\n                    <td>");
      // Null message codes are dropped before joining, e.g. [A, null, B] becomes "A, B".
      __jamon_innerUnit__safeString(jamonWriter, Joiner.on(", ").skipNulls().join(result.getMessageCodes()));
      jamonWriter.write("</td>\n                </tr>\n            ");
    }
    jamonWriter.write("\n        </tbody>\n    </table>\n");
  }
  
  /**
   * Writes a label/value row for each event attribute that is not a system tag, not already a
   * table column, and not one of the three attributes excluded below. Rows follow the iteration
   * order of the map returned by getAttributes.
   */
  private void __jamon_innerUnit__renderCommonEventDetails(Writer jamonWriter, ProcessedEvent event) throws IOException {
    for (Map.Entry<String, List<String>> entry : event.getAttributes().entrySet()) {
      jamonWriter.write("\n        ");
      if (!SystemTag.isSystemTag(entry.getKey()))
      {

        jamonWriter.write("\n            ");
        // A key that matches no known attribute can leave attr null; the raw key is then used as
        // the label.
        EventAttribute attr = EventAttribute.safeAttribute(entry.getKey());
        // Values are humanized and joined with commas, e.g. two values become "a, b". This happens
        // even for attributes that the check below then skips.
        String value = Joiner.on(", ").join(Humanize.humanizeAttributeValues(attr, entry.getValue()));
        // The service display name already feeds the service column through renderServiceInfo, and
        // test results are written by the two test-result helpers.
        if ((!TABLE_ATTRIBUTES.contains(attr)) && 
          (EventAttribute.ALERT_SUMMARY != attr) && 
          (EventAttribute.SERVICE_DISPLAY_NAME != attr) && 
          (EventAttribute.HEALTH_TEST_RESULTS != attr))
        {
          jamonWriter.write("\n            <tr>\n            <td>");
          if (attr != null) {
            Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeAttributeName(attr)), jamonWriter);
          } else {
            Escaping.HTML.write(StandardEmitter.valueOf(entry.getKey()), jamonWriter);
          }
          jamonWriter.write(":</td>\n            <td class=\"wrap\">\n            ");
          // A URL attribute links to its own value, MONITOR_STARTUP shows the localized "yes"
          // label whatever its value, and every other attribute is plain text.
          if (EventAttribute.URL == attr) {
            jamonWriter.write("\n                ");
            __jamon_innerUnit__renderLinkOrText(jamonWriter, value, value);
            jamonWriter.write("\n            ");
          } else if (EventAttribute.MONITOR_STARTUP == attr) {
            jamonWriter.write("\n                ");
            __jamon_innerUnit__renderLinkOrText(jamonWriter, null, I18n.t("label.yes"));
            jamonWriter.write("\n            ");
          } else {
            jamonWriter.write("\n                ");
            __jamon_innerUnit__renderLinkOrText(jamonWriter, null, value);
            jamonWriter.write("\n            ");
          }
          jamonWriter.write("\n            </td>\n            </tr>\n            ");
        }
        jamonWriter.write("\n        ");
      }
      jamonWriter.write("\n    ");
    }
    jamonWriter.write("\n");
  }
  






  /**
   * Resolves the service cell text in three steps: first the shared serviceNameToDisplayNames map,
   * then the event's own display name, then the bare service name. When a display name is found,
   * Humanize combines it with the service name. The cell becomes a link when the event has a
   * service URL.
   */
  private void __jamon_innerUnit__renderServiceInfo(Writer jamonWriter, ProcessedEvent event)
    throws IOException
  {
    String serviceName = event.getService();
    String displayName = serviceNameToDisplayNames.get(serviceName);
    if (displayName == null) {
      displayName = event.getServiceDisplayName();
    }
    String text;
    if (displayName == null) {
      text = serviceName;
    } else {
      text = Humanize.makeCombinedServiceName(serviceName, displayName);
    }
    __jamon_innerUnit__renderLinkOrText(jamonWriter, event.getServiceURL(), text);
    jamonWriter.write("\n");
  }
  
  /**
   * The class name gets strict HTML escaping for the attribute value, and the label gets regular
   * HTML escaping.
   */
  private void __jamon_innerUnit__tableHeader(Writer jamonWriter, String thClass, String humanized) throws IOException {
    jamonWriter.write("<th class='");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(thClass), jamonWriter);
    jamonWriter.write("'>\n        <div>");
    Escaping.HTML.write(StandardEmitter.valueOf(humanized), jamonWriter);
    jamonWriter.write("</div>\n       </th>\n");
  }
  
  /**
   * The host cell links to the host URL when one is present; otherwise it shows the plain host
   * name.
   */
  private void __jamon_innerUnit__renderHostInfo(Writer jamonWriter, ProcessedEvent event) throws IOException {
    __jamon_innerUnit__renderLinkOrText(jamonWriter, event.getHostURL(), event.getHost());
    jamonWriter.write("\n");
  }
  
  /**
   * A null url gives escaped plain text; any other url gives an anchor with that url in href and
   * the escaped text as its body.
   */
  private void __jamon_innerUnit__renderLinkOrText(Writer jamonWriter, String url, String text) throws IOException {
    if (url != null) {
      jamonWriter.write("\n    <a href=\"");
      Escaping.STRICT_HTML.write(StandardEmitter.valueOf(url), jamonWriter);
      jamonWriter.write("\">");
      Escaping.HTML.write(StandardEmitter.valueOf(text), jamonWriter);
      jamonWriter.write("</a>\n");
    } else {
      jamonWriter.write("\n    ");
      Escaping.HTML.write(StandardEmitter.valueOf(text), jamonWriter);
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * A null string writes only the trailing newline, which leaves the cell empty.
   */
  private void __jamon_innerUnit__safeString(Writer jamonWriter, String str) throws IOException {
    if (str != null) {
      Escaping.HTML.write(StandardEmitter.valueOf(str), jamonWriter);
    }
    jamonWriter.write("\n");
  }
  












  /**
   * Applies only to events with exactly one test result. It adds rows for that result's test name
   * and message codes, each only when the attribute map has no entry under that attribute's name.
   * That check exists because renderCommonEventDetails would already have written such an entry.
   */
  private void __jamon_innerUnit__renderTestResultInfoAsAttributesIfNecessary(Writer jamonWriter, ProcessedEvent event)
    throws IOException
  {
    if (event.getTestResults().size() == 1) {
      jamonWriter.write("\n        ");
      Map<String, List<String>> attributes = event.getAttributes();
      HealthEvent.HealthEventTestResult testResult = (HealthEvent.HealthEventTestResult)event.getTestResults().get(0);
      if (!attributes.containsKey(EventAttribute.HEALTH_TEST_NAME.name())) {
        jamonWriter.write("\n        <tr><td>");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeAttributeName(EventAttribute.HEALTH_TEST_NAME)), jamonWriter);
        jamonWriter.write(":</td>\n            <td>");
        Escaping.HTML.write(StandardEmitter.valueOf(testResult.getTestName()), jamonWriter);
        jamonWriter.write("</td></tr>\n        ");
      }
      jamonWriter.write("\n        ");
      if (!attributes.containsKey(EventAttribute.MESSAGE_CODES.name())) {
        jamonWriter.write("\n        <tr><td>");
        Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeAttributeName(EventAttribute.MESSAGE_CODES)), jamonWriter);
        jamonWriter.write(":</td>\n            <td>");
        Escaping.HTML.write(StandardEmitter.valueOf(Joiner.on(", ").join(testResult.getMessageCodes())), jamonWriter);
        jamonWriter.write("</td></tr>\n        ");
      }
      jamonWriter.write("\n    ");
    }
    
    jamonWriter.write("\n");
  }
  
  /**
   * The role label is built from the role name, role type and host together, and the cell links
   * when a role URL exists.
   */
  private void __jamon_innerUnit__renderRoleInfo(Writer jamonWriter, ProcessedEvent event) throws IOException {
    __jamon_innerUnit__renderLinkOrText(jamonWriter, event.getRoleURL(), Humanize.safeHumanizeRoleName(event.getRole(), event.getRoleType(), event.getHost()));
    jamonWriter.write("\n");
  }
}
