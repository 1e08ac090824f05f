/*
 * Writes the add-service page body: a heading without tabs, an error box when the proxy supplied a
 * message, and a form that posts a chosen service type and a new name to the create-service URL.
 * The handler collection and the error message are copied from ImplData in the constructor and
 * read only while rendering.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.ContentBaseImpl;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

public class ServiceAddImpl
  extends com.wellerix.server.web.common.ContentBaseImpl
  implements ServiceAdd.Intf
{
  
  private final Collection<ServiceHandler> serviceHandlers;
  private final String errorMessage;
  
  /**
   * Static so it can run inside super(...); it adds no defaults beyond those of the base page.
   */
  protected static ServiceAdd.ImplData __jamon_setOptionalArguments(ServiceAdd.ImplData p_implData) {
    ContentBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public ServiceAddImpl(org.jamon.TemplateManager p_templateManager, ServiceAdd.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHandlers = p_implData.getServiceHandlers();
    errorMessage = p_implData.getErrorMessage();
  }
  
  @Override
  protected void child_render_2(Writer jamonWriter)
    throws IOException
  {
    {
      com.wellerix.server.web.cmf.include.tabs.NoTabs p_jamon_0 = new com.wellerix.server.web.cmf.include.tabs.NoTabs(getTemplateManager(  ));
      // The ADD entry of the service paths map tells the heading which path it belongs to.
      p_jamon_0.setPath(CmfPath.pathsForService.get(CmfPath.Type.ADD));
      p_jamon_0.renderNoFlush(jamonWriter, "Add Service");
    }
    jamonWriter.write("\n\n");
    // A null message means there is no error, so the box is left out entirely. The text is
    // HTML-escaped, so any markup in it shows as plain text.
    if (errorMessage != null) {
      jamonWriter.write("\n    <div class=\"ValidationBlock error\">\n        <div class=\"heading\">\n            <span class=\"icon\"></span>\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( errorMessage ), jamonWriter);
      jamonWriter.write("\n        </div>\n    </div>\n");
    }
    jamonWriter.write("\n\n<form action=\"/cmf/services/create\" method=POST>\n    ");
    {
      com.wellerix.server.web.cmf.include.ServiceSelector p_jamon_1 = new com.wellerix.server.web.cmf.include.ServiceSelector(getTemplateManager(  ));
      // The selector gets "radio" as its input style, and its fields are sent in the same POST as
      // serviceName.
      p_jamon_1.renderNoFlush(jamonWriter, serviceHandlers, "radio");
    }
    jamonWriter.write("\n    \n    <div class=\"Traditional\">\n        <p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.enterServiceName") ), jamonWriter);
    jamonWriter.write(": <input name=\"serviceName\" size=30 /></p>\n    \n        <input type=\"submit\" value=\"Add Service\">\n    </div>\n</form>\n");
  }
  
}
