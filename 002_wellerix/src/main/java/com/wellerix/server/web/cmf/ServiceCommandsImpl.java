/*
 * Renders the commands section of a service page as HTML: a running-commands table that refreshes
 * itself, then a recent-commands table filtered by time range and paged. The constructor first
 * fills in optional arguments, then copies the arguments it needs from ImplData into final fields.
 * The parent layout calls child_render_4 and passes the writer, and this class writes its markup
 * into that writer without flushing it.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.CommandTableAjax;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.SwitchToCurrentTip;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class ServiceCommandsImpl extends ServiceBaseImpl
  implements ServiceCommands.Intf
{

/**
 * Fills in optional arguments the caller left unset and returns the same ImplData, so the call can
 * sit inside super(...). selectedPathType defaults to COMMANDS, and the parent's defaults are then
 * applied to the rest.
 */
protected static ServiceCommands.ImplData __jamon_setOptionalArguments(ServiceCommands.ImplData p_implData)
{
  // The __IsNotDefault flag is true only once the setter has been called, so an explicit choice is
  // kept, even a null one.
  if (!p_implData.getSelectedPathType__IsNotDefault())
  {
    p_implData.setSelectedPathType(CmfPath.Type.COMMANDS);
  }
  ServiceBaseImpl.__jamon_setOptionalArguments(p_implData);
  return p_implData;
}

  public ServiceCommandsImpl(TemplateManager p_templateManager, ServiceCommands.ImplData p_implData)
  {
    // Defaults have to be applied before the superclass constructor sees ImplData, which is why a
    // static call is used as the argument to super.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    // These reads come after defaulting, so selectedPathType holds COMMANDS unless the caller
    // chose another type.
    timeControlModel = p_implData.getTimeControlModel();
    serviceHandler = p_implData.getServiceHandler();
    service = p_implData.getService();
    selectedPathType = p_implData.getSelectedPathType();
    offset = p_implData.getOffset();
    limit = p_implData.getLimit();
  }
  
  /**
   * Writes the body for the parent layout's fourth child slot. The two tables use different
   * identifier strings, so both can appear on one page.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
     jamonWriter.write("<div class=\"h2-toolbar pull-right\">\n    ");
    {
      SwitchToCurrentTip switchToCurrentTip = new SwitchToCurrentTip(getTemplateManager());
      switchToCurrentTip.renderNoFlush(jamonWriter);
    }
     jamonWriter.write("\n</div>\n<h2>");
    // The translated label goes through HTML escaping, so characters such as '<' in a translation
    // cannot break the markup.
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.runningCommands")), jamonWriter);
     jamonWriter.write("</h2>\n<div class=\"currentModeOnly XScroll\">\n    ");
    {
      // Running table: no time range, no paging, and a refresh every 5000 ms (5 seconds).
      CommandTableAjax activeCommandTable = new CommandTableAjax(getTemplateManager());
      activeCommandTable.setShowParent(false);
      
      activeCommandTable.setShowContext(false);
      
      activeCommandTable.setUpdateIntervalInMS(5000);
      
      activeCommandTable.setUseOffsetLimit(false);
      activeCommandTable.renderNoFlush(jamonWriter, "serviceActiveCommands","activeCommandTable");
    }
     jamonWriter.write("\n</div>\n\n<div class=\"h2-toolbar pull-right\">\n    ");
    {
      TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
      timeRangeSelection.renderNoFlush(jamonWriter);
    }
     jamonWriter.write("\n</div>\n<h2>");
    Escaping.HTML.write(StandardEmitter.valueOf( I18n.t("label.recentCommands")), jamonWriter);
     jamonWriter.write("</h2>\n<div class=\"XScroll\">\n    ");
    {
      // Recent table: it uses the range from timeControlModel and pages with the offset and limit
      // taken at construction. No refresh interval is set.
      CommandTableAjax commandTable = new CommandTableAjax(getTemplateManager());
      commandTable.setShowParent(false);
      
      commandTable.setShowContext(false);
      
      commandTable.setTimeRange(timeControlModel.getTimeRange());
      
      commandTable.setUseOffsetLimit(true);
      
      commandTable.setOffset(offset);
      
      commandTable.setLimit(limit);
      commandTable.renderNoFlush(jamonWriter, "serviceCommands","commandTable");
    }
     jamonWriter.write("\n</div>\n");
    return;
  }
  /**
   * Values captured once, when the object is constructed.
   */
  private final TimeControlModel timeControlModel;
  private final ServiceHandler serviceHandler;
  private final DbService service;
  private final CmfPath.Type selectedPathType;
  private final int offset;
  private final int limit;
  }
