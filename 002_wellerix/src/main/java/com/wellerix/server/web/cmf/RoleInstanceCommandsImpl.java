/*
 * Writes the commands section of a role instance page as the implementation behind
 * RoleInstanceCommands. Its constructor completes optional defaults on the ImplData and copies the
 * values into final fields. child_render_4 then writes two command tables: running commands,
 * refreshed every 5000 ms without paging, and recent commands, filtered by the selected time range
 * and paged by offset and limit.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.cmf.include.CommandTableAjax;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;
import com.wellerix.server.web.common.include.SwitchToCurrentTip;
import com.wellerix.server.web.common.include.TimeRangeSelection;

import java.io.IOException;
import java.io.Writer;

public class RoleInstanceCommandsImpl
  extends RoleInstanceBaseImpl
  implements RoleInstanceCommands.Intf
{

  /**
   * Applies this template's COMMANDS default only when the caller never set selectedPathType, then
   * lets the base class fill its own optional arguments. It returns the same ImplData so that it
   * can run inside the super call.
   */
  protected static RoleInstanceCommands.ImplData __jamon_setOptionalArguments(RoleInstanceCommands.ImplData p_implData)
  {
    if(! p_implData.getSelectedPathType__IsNotDefault())
    {
      p_implData.setSelectedPathType(CmfPath.Type.COMMANDS);
    }
    RoleInstanceBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public RoleInstanceCommandsImpl(org.jamon.TemplateManager p_templateManager, RoleInstanceCommands.ImplData p_implData)
  {
    // Defaults must be in place before the fields below are read, which is why the fill-in runs as
    // the super argument.
    super(p_templateManager,  __jamon_setOptionalArguments(p_implData) );
    timeControlModel = p_implData.getTimeControlModel();
    role = p_implData.getRole();
    selectedPathType = p_implData.getSelectedPathType();
    offset = p_implData.getOffset();
    limit = p_implData.getLimit();
  }

  /**
   * Body hook called by the base page; static HTML and nested template calls are emitted in page
   * order into the same writer.
   */
  @Override
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"h2-toolbar pull-right\">\n    ");
    SwitchToCurrentTip switchToCurrentTip = new SwitchToCurrentTip(getTemplateManager());
    switchToCurrentTip.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
    // The localized label is HTML-escaped before writing, as is the second heading below.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.runningCommands")), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"currentModeOnly XScroll\">\n    ");
    CommandTableAjax activeCommandTable = new CommandTableAjax(getTemplateManager());
    activeCommandTable.setShowParent(true);
    activeCommandTable.setShowContext(false);
    // 5000 ms means the running table refreshes every five seconds. Offset and limit are turned
    // off because this table shows only current commands.
    activeCommandTable.setUpdateIntervalInMS(5000);
    activeCommandTable.setUseOffsetLimit(false);
    activeCommandTable.renderNoFlush(jamonWriter, "roleInstanceActiveCommands", "activeCommandTable" );
    jamonWriter.write("\n</div><!-- XScroll -->\n\n<div class=\"h2-toolbar pull-right\">\n    ");
    TimeRangeSelection timeRangeSelection = new TimeRangeSelection(getTemplateManager());
    timeRangeSelection.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</div>\n<h2>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.recentCommands")), jamonWriter);
    jamonWriter.write("</h2>\n<div class=\"XScroll\">\n    ");
    CommandTableAjax recentCommandTable = new CommandTableAjax(getTemplateManager());
    recentCommandTable.setShowParent(true);
    recentCommandTable.setShowContext(false);
    // Recent commands are bounded by the time range from timeControlModel, and paging is on, with
    // offset and limit passed unchanged from the render call.
    recentCommandTable.setTimeRange(timeControlModel.getTimeRange());
    recentCommandTable.setUseOffsetLimit(true);
    recentCommandTable.setOffset(offset);
    recentCommandTable.setLimit(limit);
    recentCommandTable.renderNoFlush(jamonWriter, "roleInstanceRecentCommands", "commandTable" );
    jamonWriter.write("\n</div>\n");
    return;
  }
  /**
   * A snapshot of ImplData taken once in the constructor; the render body reads these fields
   * rather than ImplData.
   */
  private final TimeControlModel timeControlModel;
  private final DbRole role;
  private final CmfPath.Type selectedPathType;
  private final int offset;
  private final int limit;
}
