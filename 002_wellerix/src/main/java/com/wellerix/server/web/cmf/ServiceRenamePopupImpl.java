/*
 * Renders the rename-service dialog. Its parts are a form with a text input prefilled with the
 * service's display name, a title that includes that name, and a footer with a rename button plus
 * the base cancel button. It also writes a script that creates the client-side popup. The
 * constructor applies this dialog's default id before the base defaults, then keeps the id and the
 * service for rendering. The script passes the rename URL, the dialog id and the service id to the
 * page module.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

import java.io.IOException;
import java.io.Writer;

public class ServiceRenamePopupImpl extends ModalDialogBaseImpl
  implements ServiceRenamePopup.Intf
{


  protected static ServiceRenamePopup.ImplData __jamon_setOptionalArguments(ServiceRenamePopup.ImplData p_implData)
  {
    // When the caller did not set an id, it becomes "renameServicePopup". This step runs before
    // the base dialog's defaults are applied.
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("renameServicePopup");
    }
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final String id;
  private final DbService service;
  public ServiceRenamePopupImpl(org.jamon.TemplateManager p_templateManager, ServiceRenamePopup.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    id = p_implData.getId();
    service = p_implData.getService();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form class=\"form-vertical\" id=\"serviceRenameForm\">\n    <div class=\"control-group\">\n        <label class=\"control-label\" for=\"serviceName\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.name") ), jamonWriter);
    // The input is named newName to match the request parameter the rename controller requires.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n            <input type=\"text\" name=\"newName\" value=\"");
    // Uses strict HTML escaping because the display name lands inside a quoted attribute value.
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getDisplayName() ), jamonWriter);
    jamonWriter.write("\" class=\"required\"/>\n            <span class=\"help-inline\"></span>\n        </div>\n    </div>\n    <div class=\"hidden alert alert-error\"></div>\n</form>\n\n");
  }

  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service.rename") ), jamonWriter);
    jamonWriter.write(": ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getDisplayName() ), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<button class=\"btn btn-primary\" id=\"serviceRenameButton\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.service.rename") ), jamonWriter);
    jamonWriter.write("</button>\n    ");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__end(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ServiceRenamePopup\"\n], function(ServiceRenamePopup) {\n    jQuery(function($) {\n        var executeUrl = \"");
    // Appends "rename" to the service's path prefix and escapes the result for use inside a
    // JavaScript string literal.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.PREFIX, service) + "rename" ), jamonWriter);
    jamonWriter.write("\";\n        var id = \"");
    // The same id the dialog received is given to the script as its containerSelector.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
    jamonWriter.write("\";\n        var serviceId = ");
    // The numeric service id is written without quotes, so it becomes a JavaScript number literal.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getId() ), jamonWriter);
    jamonWriter.write(";\n        var options = {\n            containerSelector: id,\n            executeUrl: executeUrl,\n            serviceId: serviceId\n        };\n        var popup = new ServiceRenamePopup(options);\n    });\n});\n</script>\n");
  }

}
