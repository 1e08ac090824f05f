/*
 * Renders the single-entity maintenance-mode dialog from the arguments its proxy stored. The body
 * is the view model's message, the title its title, and the footer a cancel button plus a confirm
 * link that posts to executeUrl with the enter flag. The constructor first fills defaults, then
 * copies the ImplData into final fields that the render units read.
 */
package com.wellerix.server.web.cmf.maintenanceMode;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

public class MaintenanceModePopupImpl
  extends ModalDialogBaseImpl implements MaintenanceModePopup.Intf
{
  private final String id;
  private final MaintenanceModeViewModel viewModel;
  private final String executeUrl;
  
  /**
   * Sets the dialog id to maintenanceModePopup unless the caller set one, then lets the base fill
   * its own defaults; it runs inside the super call, so the base constructor already sees the
   * filled values.
   */
  protected static MaintenanceModePopup.ImplData __jamon_setOptionalArguments(MaintenanceModePopup.ImplData p_implData)
  {
    if (!p_implData.getId__IsNotDefault()) {
      p_implData.setId("maintenanceModePopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public MaintenanceModePopupImpl(TemplateManager p_templateManager, MaintenanceModePopup.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    viewModel = p_implData.getViewModel();
    executeUrl = p_implData.getExecuteUrl();
  }
  


  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<p>");
    // The message is written with no escaping, unlike the title below, so markup in the translated
    // text reaches the page as-is.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(viewModel
      .getMessage()), jamonWriter);
    jamonWriter.write("</p>\n\n");
  }
  


  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(viewModel
      .getTitle()), jamonWriter);
    jamonWriter.write("\n");
  }
  

  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n    <a class=\"AjaxLink btn btn-primary\"\n        data-dismiss=\"modal\"\n        data-disable-after-click-once=\"true\"\n        data-method=\"post\"\n        href=\"");
    
    // The href is executeUrl with ?enter= and the flag appended directly; for executeUrl /a and a
    // view model built with enter true it reads /a?enter=true.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(executeUrl), jamonWriter);
    jamonWriter.write("?enter=");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(viewModel.getEnter() ? "true" : "false"), jamonWriter);
    jamonWriter.write("\">");
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.confirm")), jamonWriter);
    
    jamonWriter.write("</a>\n");
  }
}
