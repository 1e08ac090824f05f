/*
 * Lays out a health header strip. renderNoFlush writes a container div and a one-row table, then
 * calls hook methods for the container class, maintenance mode, commission state, message area and
 * actions menu. In this class those hooks write nothing, and subclasses fill them in.
 * renderMessageAreaContent, renderMaintenanceModeContent and renderCommand give subclasses shared
 * markup for a health link, maintenance indicators and action-menu entries. The instant and
 * currentMode values are read once from the impl data in the constructor and decide whether a
 * timestamp, a maintenance link or a tooltip appears.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.command.BasicCommandHandler;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.include.LinkRenderer;

import org.joda.time.Instant;

public abstract class HealthBaseImpl extends org.jamon.AbstractTemplateImpl
  implements HealthBase.Intf
{

  /**
   * Copies the shared arguments out of the impl data after the optional-argument step. There are
   * no optional arguments at this level, so that step returns its input unchanged.
   */
  public HealthBaseImpl(
    org.jamon.TemplateManager p_templateManager,
    HealthBase.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    instant = p_implData.getInstant();
    currentMode = p_implData.getCurrentMode();
  }
  protected static HealthBase.ImplData __jamon_setOptionalArguments(HealthBase.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Left for subclasses to implement; nothing in this class calls it.
   */
  abstract protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException;
  /**
   * This hook and the four other empty hooks below write nothing by default, so a subclass that
   * does not override one leaves that slot in the layout blank.
   */
  protected void __jamon_innerUnit__renderMaintenanceMode(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  protected void __jamon_innerUnit__renderMessageArea(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  protected void __jamon_innerUnit__renderCommissionState(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  /**
   * Writes a link to healthUrl whose class is the summary tag followed by "Health", so a tag of
   * "bad" gives "badHealth", and the link wraps the message. Attribute values use strict escaping,
   * which also escapes quotes, while the visible text uses plain HTML escaping.
   */
  protected void __jamon_innerUnit__renderMessageAreaContent(final java.io.Writer jamonWriter, final HealthTestResult.Summary health, final String healthUrl, final String message)
    throws java.io.IOException
  {
    jamonWriter.write("<a href=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(
        healthUrl),
      jamonWriter);
    jamonWriter.write("\" class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(
        health.tag()),
      jamonWriter);
    jamonWriter.write("Health\"><i class=\"icon\"></i>\n<span class=\"summary\">\n    ");
    org.jamon.escaping.Escaping.HTML.write(
      org.jamon.emit.StandardEmitter.valueOf(
        message),
      jamonWriter);
    jamonWriter.write(" ");
     // The timestamp appears only when currentMode is false, giving text like "message (formatted
     // instant)"; when currentMode is true, only a space follows the message.
     if (!currentMode) { 
      jamonWriter.write("(");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          Humanize.humanizeDateTimeMediumAndTZ(instant)),
        jamonWriter);
      jamonWriter.write(")");
     } 
    jamonWriter.write("\n</span></a>\n");
  }
  protected void __jamon_innerUnit__renderActionsMenu(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  protected void __jamon_innerUnit__renderContainerClass(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
  }
  /**
   * Writes one action-menu item. An enabled command becomes an AjaxLink to formAction, with the
   * command name as the "command" query parameter and its help text as a tooltip. A disabled
   * command becomes an anchor with no href and the "disabled" class. Both show the display name
   * followed by "...".
   */
  protected void __jamon_innerUnit__renderCommand(final java.io.Writer jamonWriter, final BasicCommandHandler<?,?> command, final String formAction, final boolean enabled)
    throws java.io.IOException
  {
     if (enabled) { 
      jamonWriter.write("\n<li title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          command.getHelp()),
        jamonWriter);
      jamonWriter.write("\">\n    <a class=\"AjaxLink\" href=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          formAction),
        jamonWriter);
      jamonWriter.write("?command=");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          command.getName()),
        jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          command.getDisplayName() + "..."),
        jamonWriter);
      jamonWriter.write("</a>\n</li>\n");
     } else { 
      jamonWriter.write("\n<li><a name=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          command.getName()),
        jamonWriter);
      jamonWriter.write("\" class=\"disabled\">");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          command.getDisplayName() + "..."),
        jamonWriter);
      jamonWriter.write("</a></li>\n");
     } 
    jamonWriter.write("\n");
  }
  /**
   * In current mode the maintenance link is rendered when either flag is set; otherwise an icon is
   * shown, and the actual-mode icon takes precedence over the effective one. With both flags true
   * outside current mode, only the actual icon appears; with both flags false, only whitespace is
   * written.
   */
  protected void __jamon_innerUnit__renderMaintenanceModeContent(final java.io.Writer jamonWriter, final boolean inEffectiveMaintenanceMode, final boolean inActualMaintenanceMode, final Link maintenanceModeLink)
    throws java.io.IOException
  {
     if (currentMode) { 
      jamonWriter.write("\n    ");
       if (inEffectiveMaintenanceMode || inActualMaintenanceMode) { 
        jamonWriter.write("\n    ");
         LinkRenderer linkRenderer = new LinkRenderer(getTemplateManager());
        linkRenderer.renderNoFlush(jamonWriter, maintenanceModeLink);
        jamonWriter.write("\n    ");
       } 
      jamonWriter.write("\n");
     } else if (inActualMaintenanceMode) { 
      jamonWriter.write("\n    <i title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          I18n.t("label.maintenanceMode.actual")),
        jamonWriter);
      jamonWriter.write("\" class=\"showTooltip maintenanceIconActual24x24\"></i>\n");
     } else if (inEffectiveMaintenanceMode) { 
      jamonWriter.write("\n    <i title=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          I18n.t("label.maintenanceMode.effective")),
        jamonWriter);
      jamonWriter.write("\" class=\"showTooltip maintenanceIconEffective24x24\"></i>\n");
     } 
    jamonWriter.write("\n\n");
  }

  /**
   * The container class is written first. The first cell then holds maintenance mode (only with
   * the CMON feature), commission state and the message area, and a second cell with the actions
   * dropdown is written only for admin users.
   */
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"");
     __jamon_innerUnit__renderContainerClass(jamonWriter); 
    jamonWriter.write("\">\n    <table class=\"width1of1\">\n        <tr>\n            <td class=\"alignRight width1of1\" style=\"padding-right:6px\">\n                ");
     if (ProductState.hasFeature(ProductState.Feature.CMON)) { 
      jamonWriter.write("\n                ");
      __jamon_innerUnit__renderMaintenanceMode(jamonWriter);
      jamonWriter.write("\n                ");
     } 
    jamonWriter.write("\n                ");
    __jamon_innerUnit__renderCommissionState(jamonWriter);
    jamonWriter.write("\n                ");
    __jamon_innerUnit__renderMessageArea(jamonWriter);
    jamonWriter.write("\n            </td>\n            ");
     if (CurrentUser.isAdmin()) { 
      jamonWriter.write("\n            <td class=\"alignRight nowrap\">\n                <div class=\"pull-right btn-group currentModeOnly\">\n                    <a class=\"btn dropdown-toggle showTooltip\" data-toggle=\"dropdown\"\n                        ");
       // Outside current mode with CMON, the dropdown toggle gets a tooltip saying the menu is
       // available only in current mode. The menu itself is still rendered, inside the div with
       // the currentModeOnly class.
       if (ProductState.hasFeature(ProductState.Feature.CMON) && !currentMode) { 
        jamonWriter.write("\n                        title=\"");
        org.jamon.escaping.Escaping.STRICT_HTML.write(
          org.jamon.emit.StandardEmitter.valueOf(
            I18n.t("message.menuAvailableInCurrentOnly")),
          jamonWriter);
        jamonWriter.write("\"\n                        ");
       } 
      jamonWriter.write("\n                        href=\"#\">\n                        <i class=\"icon-list-alt\"></i>\n                        ");
      org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(
          I18n.t("label.actions")),
        jamonWriter);
      jamonWriter.write("\n                        <span class='caret'></span>\n                    </a>\n                    <ul class=\"dropdown-menu\">\n                        ");
       __jamon_innerUnit__renderActionsMenu(jamonWriter); 
      jamonWriter.write("\n                    </ul>\n                </div>\n            </td>\n            ");
       } 
      jamonWriter.write("\n        </tr>\n    </table>\n</div>\n\n");
    }

  /**
   * Time shown in parentheses after the health message when currentMode is false.
   */
  private final Instant instant;
  /**
   * When true, the timestamp is hidden, the maintenance content is a link and the dropdown gets no
   * tooltip; when false, the timestamp and the icon forms are used.
   */
  private final boolean currentMode;

}
