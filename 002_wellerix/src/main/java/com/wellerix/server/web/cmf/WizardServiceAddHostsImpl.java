/*
 * Writes the body of the add-hosts wizard page: a heading and intro naming the service type, then
 * a POST form that holds a host and role selector and the wizard buttons. The constructor copies
 * the arguments out of WizardServiceAddHosts.ImplData into final fields, and child_render_4 reads
 * only those fields.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.include.HostRoleSelector;
import com.wellerix.server.web.cmf.include.WizardButtons;

public class WizardServiceAddHostsImpl
  extends com.wellerix.server.web.cmf.WizardBaseImpl
  implements com.wellerix.server.web.cmf.WizardServiceAddHosts.Intf
{
  
  /**
   * Adds no optional arguments of its own and only applies the base template's defaults. It
   * returns the same object so it can be used inline in the super call.
   */
  protected static WizardServiceAddHosts.ImplData __jamon_setOptionalArguments(WizardServiceAddHosts.ImplData p_implData)
  {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public WizardServiceAddHostsImpl(org.jamon.TemplateManager p_templateManager, WizardServiceAddHosts.ImplData p_implData)
  {
    // The base constructor runs first with defaults applied, and only then are this template's six
    // fields read from the same ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    serviceHandler = p_implData.getServiceHandler();
    hosts = p_implData.getHosts();
    roleTypeHostIds = p_implData.getRoleTypeHostIds();
    remainingServiceIds = p_implData.getRemainingServiceIds();
    errorMessage = p_implData.getErrorMessage();
  }
  
  private final com.wellerix.cmf.model.DbService service;
  private final com.wellerix.cmf.service.ServiceHandler serviceHandler;
  private final java.util.List<DbHost> hosts;
  private final java.util.Set<String> roleTypeHostIds;
  private final String remainingServiceIds;
  private final String errorMessage;
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h1>Choose hosts to run ");
    // The service type is HTML-escaped before output. It is read twice, so a null service fails
    // here with NullPointerException before the form starts.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getServiceType() ), jamonWriter);
    jamonWriter.write(".</h1>\n\n<p>Check the boxes below of the hosts that should be configured to run ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( service.getServiceType() ), jamonWriter);
    jamonWriter.write(".</p>\n\n<form action=\"");
    // The form posts back to a path built from the service and remainingServiceIds. The value is
    // HTML-escaped because it sits inside a quoted attribute.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( CmfPath.Wizard.serviceHosts(service, remainingServiceIds) ), jamonWriter);
    jamonWriter.write("\" method=POST>\n    <div class=\"tableContainer\">\n        ");
    HostRoleSelector __jamon__var_111 = new HostRoleSelector(this.getTemplateManager());
    // serviceHandler must be non-null, since getRoleHandlers is called on it. The other arguments
    // go to the selector unchanged, errorMessage included.
    __jamon__var_111.renderNoFlush(jamonWriter, serviceHandler.getRoleHandlers(), hosts, roleTypeHostIds, service, errorMessage);
    jamonWriter.write("\n    </div>\n    ");
    WizardButtons __jamon__var_112 = new WizardButtons(this.getTemplateManager());
    // Optional settings go on the proxy before renderNoFlush, which is when the buttons template
    // reads them.
    __jamon__var_112.setContinueLabel("Add and Continue");
    __jamon__var_112.setSkipEnabled(true);
    __jamon__var_112.renderNoFlush(jamonWriter);
    jamonWriter.write("\n</form>\n");
  }
}
