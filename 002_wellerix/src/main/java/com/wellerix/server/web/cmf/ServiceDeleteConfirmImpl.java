/*
 * Renders the body, title and footer of a modal dialog that asks the user to confirm deleting a
 * service, inside the shared dialog layout of ModalDialogBaseImpl. The constructor first applies
 * the base dialog's optional-argument defaults and then reads the service from the template data.
 * The body writes a POST form whose action is the service's delete path with a submit=Delete
 * query. The footer's delete button names that form through its data-form-selector, so both parts
 * depend on the form id staying "serviceDeleteConfirm".
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

import org.jamon.TemplateManager;

public class ServiceDeleteConfirmImpl extends ModalDialogBaseImpl
  implements ServiceDeleteConfirm.Intf
{


  /**
   * Adds no defaults of its own and only delegates to the base dialog. It returns the same data
   * object so it can be called inline in the super constructor call.
   */
  protected static ServiceDeleteConfirm.ImplData __jamon_setOptionalArguments(ServiceDeleteConfirm.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  private final DbService service;
  public ServiceDeleteConfirmImpl(TemplateManager p_templateManager, ServiceDeleteConfirm.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
  }

  protected void child_render_1(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<form id=\"serviceDeleteConfirm\" class=\"form-vertical\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.to(CmfPath.Type.DELETE, service)), jamonWriter);
    jamonWriter.write("?submit=");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( "Delete" ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n    <p>");
    // The translated message is written without escaping so that any markup in the message text
    // survives. For that reason the display name is HTML-escaped by escapeHtml before it is
    // substituted into the message.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.deleteServiceConfirmation", escapeHtml(service.getDisplayName())) ), jamonWriter);
    jamonWriter.write("</p>\n    <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.serviceDeleteNote")), jamonWriter);
    jamonWriter.write("</p>\n</form>\n\n");
  }

  /**
   * Escapes into an in-memory buffer instead of the response writer, so the escaped text can be
   * passed as a message argument rather than written out directly.
   */
  private static String escapeHtml(String text)
    throws IOException
  {
    StringWriter writer = new StringWriter();
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( text ), writer);
    return writer.toString();
  }

  protected void __jamon_innerUnit__title(Writer jamonWriter)
    throws IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.deleteService") ), jamonWriter);
    jamonWriter.write("\n");
  }

  protected void __jamon_innerUnit__footer(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<button data-disable-after-click-once=\"true\" class=\"btn AjaxLink ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( Util.getPrimaryButtonClass("Delete") ), jamonWriter);
    // This selector must match the id of the form written in child_render_1, or the button will
    // not find the form to submit.
    jamonWriter.write("\" data-form-selector=\"#serviceDeleteConfirm\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.delete")), jamonWriter);
    jamonWriter.write("</button>\n");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }

}
