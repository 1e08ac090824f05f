/*
 * Writes a table with class "table" around a tbody, and fills the body by rendering
 * GenericServiceSummaryRows for the same service and handler.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class GenericServiceSummaryImpl
  extends AbstractTemplateImpl
  implements GenericServiceSummary.Intf
{
  protected static GenericServiceSummary.ImplData __jamon_setOptionalArguments(GenericServiceSummary.ImplData p_implData)
  {
    return p_implData;
  }
  
  public GenericServiceSummaryImpl(TemplateManager p_templateManager, GenericServiceSummary.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    sh = p_implData.getSh();
  }
  private final DbService service;
  private final ServiceHandler sh;
  
  
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<table class=\"table\">\n    <tbody>\n    ");

      {
        GenericServiceSummaryRows __jamon__var_0
        	= new GenericServiceSummaryRows(getTemplateManager());
        
        // Neither nameservice nor roleStatusByRole is set on the rows proxy, so both reach the
        // rows impl as null. As a result the status row is left out, and the web UI links are
        // looked up without a role status map or a nameservice.
        __jamon__var_0.renderNoFlush(jamonWriter, service, sh);
      }
    
    jamonWriter.write("\n    </tbody>\n</table>\n");
  }
}
