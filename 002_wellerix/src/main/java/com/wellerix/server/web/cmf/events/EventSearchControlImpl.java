/*
 * Renders the event search form. Its columns are service checkboxes laid out in a grid, the event
 * category/code tree from EventCodeTreeTable, severity checkboxes and a host field, followed by
 * keywords, paging and sort inputs and hidden time fields. The constructor captures the service
 * map from ImplData. renderNoFlush first builds the service grid as HTML strings: one cell per
 * service, padded with blank cells, then grouped into rows. It then writes the tree-table script
 * include, the form and the nested event code tree.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.JQueryTreeTableJS;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EventSearchControlImpl
  extends org.jamon.AbstractTemplateImpl
  implements EventSearchControl.Intf
{
  
  /**
   * Captured once at construction. Each entry's value becomes the suffix of the checkbox name
   * "service_..." and its key is the visible label.
   */
  private final Map<String , String> displayNameToServiceNames;
  protected static EventSearchControl.ImplData __jamon_setOptionalArguments(EventSearchControl.ImplData p_implData)
  {
    
    return p_implData;
  }
  
  public EventSearchControlImpl(org.jamon.TemplateManager p_templateManager, EventSearchControl.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    this.displayNameToServiceNames = p_implData.getDisplayNameToServiceNames();
  }
  
  // Escapes text for use inside the pre-rendered, single-quoted HTML below.
  private static String escapeHtml(String text)
    throws IOException
  {
    StringWriter escaped = new StringWriter();
    // The cast to Object picks String.valueOf(Object), so a null text is written as "null" rather
    // than causing a failure.
    Escaping.STRICT_HTML.write(String.valueOf((Object) text), escaped);
    return escaped.toString();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Generate some pre-formatted code for the services:
    // Note: Right now, the services are unindented. Look at
    // EventCodeTreeTable if you'd like a tree.
  
    List<String> formattedServiceRows = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    // Pre-render the services list (to be put into tables later):
    for (Map.Entry<String , String> service : displayNameToServiceNames.entrySet()) {
      sb.setLength(0);
      sb.append("<td><label>")
        .append("<input type='checkbox' checked='checked' class='services' name='")
        .append("service_").append(escapeHtml(service.getValue()))
        .append("'/> ")
        .append(escapeHtml(service.getKey()))
        .append("</label></td>");
      formattedServiceRows.add(sb.toString());
    } 
    
    // Split the services list into a 2d array of HTML content.
    // First, pad the services so that we evenly divide among the columns.
    
    // Split into a maximum of maxNumServiceRows rows:
    final int maxNumServiceRows = 30;
    // This is ceiling division giving the number of cells per row. For example, 65 services gives
    // 65/30 = 2 plus 1 for the remainder of 5, so 3 per row. 30 services gives exactly 1, and an
    // empty map gives 0.
    final int numServicesPerRow = displayNameToServiceNames.size() / maxNumServiceRows +
        (displayNameToServiceNames.size() % maxNumServiceRows != 0 ? 1 : 0);
    
    // Now jam blank <td>s into the list to even it up:
    int targetLength = (maxNumServiceRows * numServicesPerRow);
    // Continuing the example, 30 * 3 = 90 target cells, so 90 - 65 = 25 blank cells are added.
    // With at least one service the grid always has exactly 30 rows.
    int numBlankServices = targetLength - displayNameToServiceNames.size();
    for (int i = 0; i < numBlankServices; i ++) {
      formattedServiceRows.add("<td></td>");
    }
    // Now collapse the services into one row per record:
    List<String> oldFormattedServiceRows = formattedServiceRows;
    formattedServiceRows = new ArrayList<String>();
    // Cells are grouped consecutively, so services fill across each row (row 0 holds services 0, 1
    // and 2 in the example). The padding makes the list size a multiple of numServicesPerRow, so i
    // + j never runs past the end. For an empty map both the list size and the step are 0, so the
    // loop body never runs and no rows are produced.
    for (int i = 0; i < oldFormattedServiceRows.size(); i += numServicesPerRow) {
      sb.setLength(0);
      sb.append("<tr>");
      // Append numServicesPerRow out of oldFormattedServiceRows in lockstep:
      for (int j = 0; j < numServicesPerRow; j ++) {
        sb.append(oldFormattedServiceRows.get(i + j));
      }
      sb.append("</tr>");
      formattedServiceRows.add(sb.toString());
    }
    
    // Drop the intermediate pre-formatted data.
    oldFormattedServiceRows = null;
    sb = null;
    {
      // The tree-table script include is written before the form, ahead of the EventCodeTreeTable
      // output whose script calls treeTable().
      JQueryTreeTableJS _jamon_jsp_cachedTag = new JQueryTreeTableJS(getTemplateManager());
      _jamon_jsp_cachedTag.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("\n\n");
    jamonWriter.write("<form class=\"form width1of1 form-inline\" action=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("events/query"), jamonWriter);
    jamonWriter.write("\" method=\"GET\" id=\"eventSearchForm\">    \n\n    <div class=\"row\">\n        <div class=\"span3\">\n            <ul class=\"componentHeader horizontalList selectAllOrNone\">\n                <li class=\"selectAll services\">\n                <label>\n                    <input type=\"checkbox\" checked='checked'/>\n                </label>\n                </li>\n                <li class=\"cmfParamName\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.services")), jamonWriter);
    jamonWriter.write("\n                </li>\n            </ul>\n            <table class=\"componentBody\">\n                <tbody>\n                    ");
    for(String formattedServiceRow: formattedServiceRows)
    {
      jamonWriter.write("\n                    ");
      // NONE escaping is used because each row is already HTML whose dynamic parts were escaped by
      // escapeHtml when it was built.
      Escaping.NONE.write(StandardEmitter.valueOf(formattedServiceRow), jamonWriter);
      jamonWriter.write("\n                    ");
    }
    jamonWriter.write("\n                </tbody>\n            </table>\n        </div>\n        <div class=\"span3\">\n            <ul class=\"componentHeader horizontalList selectAllOrNone\">\n                <li class=\"selectAll types\" >\n                <label>\n                    <input type=\"checkbox\" checked='checked'/>\n                </label>\n                </li>\n                <li class=\"cmfParamName\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.eventTypes")), jamonWriter);
    jamonWriter.write("\n                </li>\n            </ul>\n            <div class=\"componentBody\">");
    {
      // The nested template writes the category/code checkbox tree into the event types column.
      EventCodeTreeTable _jamon_jsp_cachedTag = new EventCodeTreeTable(getTemplateManager());
      _jamon_jsp_cachedTag.renderNoFlush(jamonWriter);
    }
    jamonWriter.write("</div>\n        </div>\n        <div class=\"span2\">\n            <ul class=\"componentHeader horizontalList selectAllOrNone\">\n                <li class=\"selectAll severity\">\n                <label>\n                    <input type=\"checkbox\" checked='checked'/>\n                </label>\n                </li>\n                <li class=\"cmfParamName\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.eventSeverity")), jamonWriter);
    jamonWriter.write("\n                </li>\n            </ul>\n            <table class=\"componentBody\">\n                <tbody>\n                    ");
    // One checked checkbox row is written per severity string, submitted as "severity_" +
    // severity, with a humanized label.
    for(String severity: EventSeverity.STRING_VALUES)
    {
      jamonWriter.write("\n                    <tr><td><label>\n                                <input type='checkbox' checked='checked' class='severity' name='");
      Escaping.HTML.write(StandardEmitter.valueOf("severity_" + severity), jamonWriter);
      jamonWriter.write("'/>\n                                ");
      Escaping.HTML.write(StandardEmitter.valueOf(Humanize.humanizeEventSeverity(severity)), jamonWriter);
      jamonWriter.write("\n                        </label></td>\n                    </tr>\n                    ");
    }
    jamonWriter.write("\n                </tbody>\n            </table>\n        </div>\n        <div class=\"span2\">\n            <ul class=\"componentHeader horizontalList\">\n                <li class=\"cmfParamName\">\n                ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hosts")), jamonWriter);
    jamonWriter.write("\n                </li>\n            </ul>\n            <div class=\"componentBody hosts\">\n                <div>\n                    <span class=\"LabelOver\">\n                        <label class='hidden' for='eventSearchHost'>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.enterHostsPrompt")), jamonWriter);
    jamonWriter.write("</label>\n                        <input type=\"text\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("host"), jamonWriter);
    jamonWriter.write("\" class=\"span2\" id=\"eventSearchHost\"/>\n                    </span>\n                </div>\n            </div>\n        </div>\n    </div>\n    <div class=\"horizontalList keywordsAndSearch\">\n        <label>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.keywords")), jamonWriter);
    jamonWriter.write("\n            <input id='eventSearchKeywords' type=\"text\" class=\"span4\"\n                placeholder=\"");
    // STRICT_HTML is used here because the text goes into a double-quoted placeholder attribute.
    // The keywords prompt and the "optional" label are joined by a single space.
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("message.enterKeywordsPrompt")), jamonWriter);
    jamonWriter.write(" ");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.optional")), jamonWriter);
    jamonWriter.write("\"\n                name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("keywords"), jamonWriter);
    jamonWriter.write("\"/>\n        </label>\n        <button type=\"submit\" class=\"btn-primary\" value=\"search\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.search")), jamonWriter);
    // These time fields are written with no value; only timeLower and timeUpper get ids
    // (eventSearchStartTime, eventSearchEndTime).
    jamonWriter.write("</button>\n        <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("filterTimeLower"), jamonWriter);
    jamonWriter.write("\"/>\n        <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("filterTimeUpper"), jamonWriter);
    jamonWriter.write("\"/>\n        <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("timeLower"), jamonWriter);
    jamonWriter.write("\" id=\"eventSearchStartTime\"/>\n        <input type=\"hidden\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("timeUpper"), jamonWriter);
    jamonWriter.write("\" id=\"eventSearchEndTime\"/>\n        <input type=\"hidden\" name=\"");
    // The page field is fixed at 1, so a submission of this form asks for the first page.
    Escaping.HTML.write(StandardEmitter.valueOf("page"), jamonWriter);
    jamonWriter.write("\" value=\"1\"/>\n        <label class=\"select\">\n            <select name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("numResultsPerPage"), jamonWriter);
    // 20 results per page is the preselected option.
    jamonWriter.write("\" class=\"span1\">\n                <option value=\"10\">10</option>\n                <option value=\"20\" selected>20</option>\n                <option value=\"30\">30</option>\n                <option value=\"50\">50</option>\n                <option value=\"100\">100</option>\n            </select>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.resultsPerPage")), jamonWriter);
    jamonWriter.write("\n        </label>\n        <span class=\"IconSpinner24x24 hidden\"></span>\n    </div>\n    <div class=\"row\">\n        <div class=\"span2\">\n        <input class=\"hidden\" type=\"checkbox\" name=\"");
    // This hidden checkbox is unchecked, so sourceIsChart is not submitted unless it is checked
    // elsewhere.
    Escaping.HTML.write(StandardEmitter.valueOf("sourceIsChart"), jamonWriter);
    jamonWriter.write("\"/>\n        <input class=\"hidden eventSortField\" value=\"");
    // The default sort field is the event creation timestamp, and the reverseSort checkbox below
    // starts checked.
    Escaping.HTML.write(StandardEmitter.valueOf(EventAttribute.CREATE_TIMESTAMP.toString()), jamonWriter);
    jamonWriter.write("\" type=\"text\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("sortField"), jamonWriter);
    jamonWriter.write("\"/>\n        <input class=\"hidden eventSortReverse\" checked=\"checked\" type=\"checkbox\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("reverseSort"), jamonWriter);
    jamonWriter.write("\"/>\n        <label class=\"checkbox\">\n            <input type=\"checkbox\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("alert"), jamonWriter);
    jamonWriter.write("\"/>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.alertsOnly")), jamonWriter);
    jamonWriter.write("\n        </label>\n        </div>\n        <div class=\"span2\">\n        <label class=\"checkbox\">\n            <input type=\"checkbox\" name=\"");
    Escaping.HTML.write(StandardEmitter.valueOf("includeHostEvents"), jamonWriter);
    jamonWriter.write("\"/>\n            ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.includeHostEvents")), jamonWriter);
    jamonWriter.write("\n        </label>\n        </div>\n        <div class=\"span3\">\n        <span class=\"hidden resultsStale\" id=\"eventSearchStaleMessage\">");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.resultsStale")), jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div>\n</form>\n");
  }
  
  
}
