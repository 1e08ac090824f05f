/*
 * Builds the Events page body inside the base page layout. It includes the event search
 * stylesheet, chart scripts, the time control and breadcrumbs. It then writes the page heading and
 * a search control populated from the service-name map, and leaves an empty, hidden results
 * container. Finally it emits a script that starts the client-side EventSearch page with the
 * selected time range. The constructor copies the required arguments from Events.ImplData after
 * the base implementation has applied its optional defaults.
 */
package com.wellerix.server.web.cmf.events;

import com.wellerix.server.web.common.include.TimeControl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.charts.AnyChartJS;
import com.wellerix.server.web.common.charts.AnyChartStockJS;
import com.wellerix.server.web.common.include.Breadcrumbs;
import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class EventsImpl
  extends  EventsBaseImpl
  implements Events.Intf
{
  /**
   * EventsBaseImpl fills in its optional arguments first; this template adds none of its own.
   */
  protected static Events.ImplData __jamon_setOptionalArguments(Events.ImplData p_implData)
  {
    EventsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public EventsImpl(TemplateManager p_templateManager, Events.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    displayNameToServiceNames = p_implData.getDisplayNameToServiceNames();
    timeControlModel = p_implData.getTimeControlModel();
  }
  private final Map<String,String> displayNameToServiceNames;
  private final TimeControlModel timeControlModel;

  /**
   * Fills the base layout's child content slot; each include is written in the order shown, ahead
   * of the page markup.
   */
  @Override protected void child_render_4(final Writer jamonWriter)
    throws IOException
  {
    Css _jamon_p1 = null;
    Css _jamon_child1 = new Css(getTemplateManager());
    _jamon_p1 = _jamon_child1;
    _jamon_p1.renderNoFlush(jamonWriter, "/static/cms/css/EventSearch.css");
    jamonWriter.write("\n");
    AnyChartJS _jamon_p2 = null;
    AnyChartJS _jamon_child2 = new AnyChartJS(getTemplateManager());
    _jamon_p2 = _jamon_child2;
    _jamon_p2.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
    AnyChartStockJS _jamon_p3 = null;
    AnyChartStockJS _jamon_child3 = new AnyChartStockJS(getTemplateManager());
    _jamon_p3 = _jamon_child3;
    _jamon_p3.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
    TimeControl _jamon_p4 = null;
    TimeControl _jamon_child4 = new TimeControl(getTemplateManager());
    _jamon_p4 = _jamon_child4;
    _jamon_p4.renderNoFlush(jamonWriter, timeControlModel);
    jamonWriter.write("\n\n");
    Breadcrumbs _jamon_p5 = null;
    Breadcrumbs _jamon_child5 = new Breadcrumbs(getTemplateManager());
    _jamon_p5 = _jamon_child5;
    _jamon_p5.setBreadcrumbs(null);
    _jamon_p5.setIncludeTimeRange(true);
    _jamon_p5.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n<div class=\"PageTitle\">\n    <h1>");
    // Reuses the overridden title unit, so the heading and the base page's title show the same
    // localized text.
    __jamon_innerUnit__title(jamonWriter);
    jamonWriter.write("</h1>\n</div>\n\n<div class=\"Region\">\n    <div class=\"RegionContent\">\n        <div class=\"SearchControlsContainer toolbar\" id=\"eventControlsContainer\">\n            <div class=\"row\">\n                <div class=\"span8\">\n                    ");
    EventSearchControl _jamon_p6 = null;
    EventSearchControl _jamon_child6 = new EventSearchControl(getTemplateManager());
    _jamon_p6 = _jamon_child6;
    _jamon_p6.renderNoFlush(jamonWriter, displayNameToServiceNames);
    // The results container is written empty and hidden.
    jamonWriter.write("\n                </div>\n                <div class=\"span4\" id=\"eventChart\"></div>\n            </div>\n        </div>\n\n        <div class=\"SearchResultsContainer EventResultsContainer hidden\">\n        </div>\n    </div>\n</div>\n\n<script>\n    ");
    // timeControlModel and its time range must be non-null. Otherwise a NullPointerException is
    // thrown here, after part of the page has already been written.
    long timeRangeStart = timeControlModel.getTimeRange().getStartTime();
    long timeRangeEnd = timeControlModel.getTimeRange().getEndTime();
    jamonWriter.write("require([\n    \"cloudera/events/page/EventSearch\",\n    \"cloudera/form/LabelOver\"\n], function(EventSearch, LabelOver) {\n    jQuery(function($) {\n        var params = { startDate: new Date(");
    // The values go into new Date(...) calls as numeric literals; for example, a start of 1000
    // becomes new Date(1000). HTML escaping leaves the digits unchanged.
    Escaping.HTML.write(StandardEmitter.valueOf(timeRangeStart), jamonWriter);
    jamonWriter.write("), \n                   endDate: new Date(");
    Escaping.HTML.write(StandardEmitter.valueOf(timeRangeEnd), jamonWriter);
    jamonWriter.write("),\n                   autocmpPath: \"");
    Escaping.HTML.write(StandardEmitter.valueOf("/cmf/search/json"), jamonWriter);
    jamonWriter.write("\"\n                   };\n        var page = new EventSearch(params);\n\n        $(\"label[for='eventSearchHost'],label[for='eventSearchKeywords']\")\n            .removeClass('hidden')\n            .labelOver(\"over\");\n    });\n});\n</script>\n");
  }

  /**
   * Overrides the base template's title unit with the HTML-escaped localized events label.
   */
  @Override protected void __jamon_innerUnit__title(final Writer jamonWriter)
    throws IOException
  {
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.events")), jamonWriter);
  }

}
