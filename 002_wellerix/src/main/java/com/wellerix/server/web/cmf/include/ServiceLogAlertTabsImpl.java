/*
 * Renders a vertical tab block holding an events tab, a logs tab or both. It also writes a jQuery
 * script that picks the first tab shown and switches to the events tab when an
 * "eventMarkerSelected" message is published. The constructor defaults both show flags to true and
 * the key, host, role and service to null, then copies every argument into final fields. Each tab
 * panel delegates its content to a search widget that receives the same time range and entities.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeRange;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

public class ServiceLogAlertTabsImpl extends org.jamon.AbstractTemplateImpl implements com.wellerix.server.web.cmf.include.ServiceLogAlertTabs.Intf
{
  private final TimeRange timeRange;
  private final List<String> roleTypes;
  private final List<String> serviceNames;
  private final List<String> types;
  private final boolean eventsWidgetSearchOnLoad;
  private final boolean showEvents;
  private final String key;
  private final DbHost host;
  private final boolean showLogs;
  private final DbRole role;
  private final DbService service;
  /**
   * Fills in only the arguments the caller never set, so an explicit null or false is kept.
   */
  protected static ServiceLogAlertTabs.ImplData __jamon_setOptionalArguments(ServiceLogAlertTabs.ImplData p_implData)
  {
    if(!p_implData.getShowEvents__IsNotDefault())
    {
      p_implData.setShowEvents(true);
    }
    if(!p_implData.getKey__IsNotDefault())
    {
      p_implData.setKey(null);
    }
    if(!p_implData.getHost__IsNotDefault())
    {
      p_implData.setHost(null);
    }
    if(!p_implData.getShowLogs__IsNotDefault())
    {
      p_implData.setShowLogs(true);
    }
    if(!p_implData.getRole__IsNotDefault())
    {
      p_implData.setRole(null);
    }
    if(!p_implData.getService__IsNotDefault())
    {
      p_implData.setService(null);
    }
    return p_implData;
  }
  public ServiceLogAlertTabsImpl(org.jamon.TemplateManager p_templateManager, ServiceLogAlertTabs.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeRange = p_implData.getTimeRange();
    roleTypes = p_implData.getRoleTypes();
    serviceNames = p_implData.getServiceNames();
    types = p_implData.getTypes();
    eventsWidgetSearchOnLoad = p_implData.getEventsWidgetSearchOnLoad();
    showEvents = p_implData.getShowEvents();
    key = p_implData.getKey();
    host = p_implData.getHost();
    showLogs = p_implData.getShowLogs();
    role = p_implData.getRole();
    service = p_implData.getService();
  }
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\njQuery(function($) {\n");
    // Tab indices follow the order of the headers written below. With a role and both tabs
    // present, index 1, the logs tab, starts selected. Example: a role is given but showLogs is
    // false, so only the events tab exists and the plain default is used.
    if (role != null && showEvents && showLogs) {
      jamonWriter.write("\n    // the role instance page is selected\n    $(\"#vtabs\").tabs({\n        'selected': 1\n    });\n");
    }
    else {
      jamonWriter.write("\n    // show the first tab by default.\n    $(\"#vtabs\").tabs();\n");
    }
    jamonWriter.write("\n");
    // Index 0 is the events tab here, because the events header is always written first when
    // showEvents is true.
    if (showEvents) {
      jamonWriter.write("\n    var onEventMarkerSelected = function() {\n        // when an event marker is selected\n        // show the events tab.\n        $(\"#vtabs\").tabs({\n            'selected': 0\n        });\n    };\n    jQuery.subscribe(\"eventMarkerSelected\", onEventMarkerSelected);\n");
    }
    jamonWriter.write("\n});\n</script>\n\n<div id=\"vtabs\">\n    <ul>\n        ");
    // Each anchor's href must match the id of the panel div written further down for the tabs to
    // pair up.
    if (showEvents) {
      jamonWriter.write("\n        <li><a href=\"#events\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.events")), jamonWriter);
      jamonWriter.write("</a></li>\n        ");
    }
    jamonWriter.write("\n        ");
    if (showLogs) {
      jamonWriter.write("\n        <li><a href=\"#logs\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.logs")), jamonWriter);
      jamonWriter.write("</a></li>\n        ");
    }
    jamonWriter.write("\n    </ul>\n    ");
    if (showEvents) {
      jamonWriter.write("\n    <div id=\"events\">\n        ");
      {
        // The key is passed as the widget's nameservice. Host, role, service and key may be null
        // when the caller left them unset.
        EventSearchWidget eventSearchWidget = new EventSearchWidget(getTemplateManager());
        eventSearchWidget.setDbHost(host);
        eventSearchWidget.setDbRole(role);
        eventSearchWidget.setNameservice(key);
        eventSearchWidget.setDbService(service);
        eventSearchWidget.setTypes(types);
        eventSearchWidget.setServiceNames(serviceNames);
        eventSearchWidget.renderNoFlush(jamonWriter, timeRange, eventsWidgetSearchOnLoad);
      }
      jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n    ");
    if (showLogs) {
      jamonWriter.write("\n    <div id=\"logs\">\n        ");
      {
        LogSearchWidget logSearchWidget = new LogSearchWidget(getTemplateManager());
        // The log widget gets the role types and entities, but not the key, types or service
        // names.
        logSearchWidget.renderNoFlush(jamonWriter, timeRange, roleTypes, service, role, host);
      }
      jamonWriter.write("\n    </div>\n    ");
    }
    jamonWriter.write("\n</div>\n");
  }
}
