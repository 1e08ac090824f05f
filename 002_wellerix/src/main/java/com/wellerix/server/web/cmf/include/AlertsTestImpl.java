/*
 * Writes the body and title of the test-alert dialog: the response text as an HTML-escaped
 * paragraph, then a RoleLogLinks block for the given role with a localized link label, and a
 * localized title.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.service.RoleHandler;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;

public class AlertsTestImpl
  extends ModalDialogBaseImpl
  implements AlertsTest.Intf
{
  
  /**
   * Adds no defaults of its own and only delegates to the dialog base; it runs inside the super
   * call, so defaults exist before the base constructor reads them.
   */
  protected static AlertsTest.ImplData __jamon_setOptionalArguments(AlertsTest.ImplData p_implData)
  {
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  

  private final String response;
  private final DbRole role;
  private final RoleHandler roleHandler;

  public AlertsTestImpl(org.jamon.TemplateManager p_templateManager, AlertsTest.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    
    // Copied once at construction; ImplData changes after this point don't reach this instance.
    response = p_implData.getResponse();
    role = p_implData.getRole();
    roleHandler = p_implData.getRoleHandler();
  }
  
  @Override
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( response ), jamonWriter);
    jamonWriter.write("</p>\n<p>");
    
    // The nested template is rendered with the same writer, so its markup lands inside the second
    // paragraph.
    RoleLogLinks __jamon__var_660 = new RoleLogLinks(getTemplateManager());
    __jamon__var_660.setLabel( I18n.t("message.allAlerts.seeAlertPublisherLog"));
    __jamon__var_660.renderNoFlush(jamonWriter, role, roleHandler);
    jamonWriter.write("</p>\n");
  }
  
  @Override
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.sendTestAlert") ), jamonWriter);
  }
  
}
