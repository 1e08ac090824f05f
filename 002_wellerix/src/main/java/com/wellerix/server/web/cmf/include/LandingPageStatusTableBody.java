/*
 * Proxy for the template that writes the body rows of the landing-page status table. It takes a
 * list of LandingPageController.ServiceModel and a message string. renderNoFlush stores both in
 * ImplData, obtains the implementation from the TemplateManager, writes through it and resets the
 * proxy. render does the same and then flushes. makeRenderer defers the whole sequence until
 * renderTo is called.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.LandingPageController;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

@org.jamon.annotations.Template(
  signature="E688FF5CEF4E49B5A5D077AD9B838935",
  requiredArguments={  @org.jamon.annotations.Argument(name = "services", type = "List<ServiceModel>"),    @org.jamon.annotations.Argument(name = "message", type = "String")}
)
public class LandingPageStatusTableBody
  extends org.jamon.AbstractTemplateProxy
{
  public LandingPageStatusTableBody(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected LandingPageStatusTableBody(String p_path) { super(p_path); }
  public LandingPageStatusTableBody() { super("/com/wellerix/server/web/cmf/include/LandingPageStatusTableBody"); }
  
  // Both fields stay null until renderNoFlush sets them. The implementation calls
  // services.isEmpty() without a check, so services must be non-null.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private List<LandingPageController.ServiceModel> m_services;
    public void setServices(List<LandingPageController.ServiceModel> services) { m_services = services; }
    public List<LandingPageController.ServiceModel> getServices() { return m_services; }
    
    private String m_message;
    public void setMessage(String message) { m_message = message; }
    public String getMessage() { return m_message; }
    
  }
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  

  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new LandingPageStatusTableBodyImpl(getTemplateManager(), getImplData());
  }
  
  // The returned Renderer holds services and message and calls render, so each renderTo flushes
  // the Writer.
  public org.jamon.Renderer makeRenderer(final List<LandingPageController.ServiceModel> services, final String message) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, services, message);
      }
      
    };
  }
  
  public void render(Writer jamonWriter, List<LandingPageController.ServiceModel> services, String message)
    throws IOException
  {
    renderNoFlush(jamonWriter, services, message);
    jamonWriter.flush();
  }
  
  // message is stored even when services is non-empty, though the body only prints it for an empty
  // list.
  public void renderNoFlush(Writer jamonWriter, List<LandingPageController.ServiceModel> services, String message)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setServices(services);
    implData.setMessage(message);
    // Both setters must run before this call, since the implementation copies services and message
    // out of the ImplData when it is constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's argument state so these values are not carried into the next render.
    reset();
  }
}
