/*
 * Proxy for a Jamon template that takes two required string arguments, url and message, and hands
 * them to HostInstallResponseImpl for writing. A call to render or renderNoFlush stores both
 * values in the ImplData, asks the TemplateManager to build the implementation from this proxy,
 * lets it write, and then resets the proxy. render differs only by flushing the writer afterwards.
 * makeRenderer captures the two arguments in a Renderer that runs render later.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * The required-argument list names url and message, matching the ImplData fields and the
 * parameters of render below.
 */
@Template(signature="B21C2ED3313229BB61F71CD44EADBBB2", requiredArguments={
@Argument(name="url", type="String"), 
@Argument(name="message", type="String")})
public class HostInstallResponse
  extends AbstractTemplateProxy
{
  public HostInstallResponse(TemplateManager p_manager) { super(p_manager); }
  protected HostInstallResponse(String p_path) { super(p_path); }
  public HostInstallResponse() { super("/com/wellerix/server/web/cmf/wizard/hosts/HostInstallResponse"); }
  
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    private String m_url;
    private String m_message;
    public void setUrl(String url) { this.m_url = url; }
    public String getUrl() { return m_url; }
    public void setMessage(String message) { this.m_message = message; }
    public String getMessage() { return m_message; }
  }
  
  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Reflectively calls the (TemplateManager, ImplData) constructor of the given class. Unchecked
  // exceptions pass through unchanged, while checked ones such as a missing constructor are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() { return new HostInstallResponseImpl(getTemplateManager(), getImplData()); }
  
  public Renderer makeRenderer(final String url, final String message) { return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        HostInstallResponse.this.render(jamonWriter, url, message);
      }
    }; }
  
  public void render(Writer jamonWriter, String url, String message) throws IOException {
    renderNoFlush(jamonWriter, url, message);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, String url, String message) throws IOException {
    ImplData implData = getImplData();
    // Both arguments must be stored before constructImpl, because the implementation reads them in
    // its constructor.
    implData.setUrl(url);
    implData.setMessage(message);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
