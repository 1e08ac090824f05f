/*
 * Jamon template proxy for the generic service summary table. A caller builds it with a
 * TemplateManager, then calls render or renderNoFlush with a DbService and a ServiceHandler. Those
 * two values go into ImplData, the template manager builds a GenericServiceSummaryImpl that copies
 * them out in its constructor and writes the markup, and the proxy is reset afterwards.
 * makeRenderer defers that same call until the Renderer is written to. There are no optional
 * arguments, so ImplData holds only the two required values.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature = "101C7DBD3783D0F24375A9446BC24F66", requiredArguments = {@Argument(name = "service", type = "DbService"),
        @Argument(name = "sh", type = "ServiceHandler")})
public class GenericServiceSummary
  extends AbstractTemplateProxy
{
  public GenericServiceSummary(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected GenericServiceSummary(String p_path) {
    super(p_path);
  }
  
  public GenericServiceSummary() {
    super("/com/wellerix/server/web/cmf/include/GenericServiceSummary");
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    
    public void setService(DbService service)
    {
      m_service = service;
      
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    
    public void setSh(ServiceHandler sh)
    {
      m_sh = sh;
      
    }
    private ServiceHandler m_sh;
    public ServiceHandler getSh() { return m_sh; }
    
  }
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflective path used when the template manager supplies a different impl class; that class
      // needs a public constructor taking (TemplateManager, ImplData) in that order, or
      // getConstructor fails.
      return p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped here, including a missing constructor or a
      // constructor that throws, so callers only ever see unchecked exceptions; runtime ones pass
      // through unchanged above.
      throw new RuntimeException(e);
    }
  }
  
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new GenericServiceSummaryImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer(final DbService service, final ServiceHandler sh)
  {
    // The arguments are captured now, but nothing is written until renderTo, which goes through
    // render and so also flushes the writer.
    return new AbstractRenderer()
      {
        @Override
        public void renderTo(Writer jamonWriter)
        throws IOException
        {
          render(jamonWriter, service, sh);
        }
      };
  }
  
  public void render(Writer jamonWriter, DbService service, ServiceHandler sh)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, sh);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler sh)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setSh(sh);
    // The impl copies service and sh out of ImplData in its constructor, so both setters must run
    // before this call.
    Intf instance = ( (Intf) getTemplateManager().constructImpl(this) );
    instance.renderNoFlush(jamonWriter);
    // Reached only when the impl's rendering returns normally.
    reset();
  }
}
