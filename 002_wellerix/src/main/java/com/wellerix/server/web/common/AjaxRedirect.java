/*
 * Proxy for a template that writes a browser redirect script. Callers may first set
 * returnToThisPage through the chaining setter, then call render or renderNoFlush with the target
 * url. That call stores the url in the ImplData, has the TemplateManager build AjaxRedirectImpl,
 * renders through it and resets. makeRenderer captures the url for a later flushing render.
 */
package com.wellerix.server.web.common;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "F1248541CC4890729365B0D750EA93EA",
  requiredArguments = { @Argument(name = "url", type ="String") },
  optionalArguments = { @Argument(name = "returnToThisPage", type ="boolean") })
public class AjaxRedirect
  extends AbstractTemplateProxy
{
  // Holds the arguments for one render. The optional flag carries an __IsNotDefault marker so
  // AjaxRedirectImpl can tell an unset flag from an explicit false.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setUrl(String p_url)
    {
      m_url = p_url;
    }
    private String m_url;
    public String getUrl()
    {
      return m_url;
    }
    
    public void setReturnToThisPage(boolean p_returnToThisPage)
    {
      m_returnToThisPage = p_returnToThisPage;
      // Any call marks the value as set, even one passing false.
      m_returnToThisPage__IsNotDefault = true;
    }
    private boolean m_returnToThisPage;
    public boolean getReturnToThisPage()
    {
      return m_returnToThisPage;
    }
    private boolean m_returnToThisPage__IsNotDefault;
    public boolean getReturnToThisPage__IsNotDefault()
    {
      return m_returnToThisPage__IsNotDefault;
    }
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
      return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  
  protected boolean returnToThisPage;
  // Returns this so the call chains straight into rendering, e.g. new
  // AjaxRedirect(manager).setReturnToThisPage(true).render(writer, url).
  public final AjaxRedirect setReturnToThisPage(boolean p_returnToThisPage)
  {
    (getImplData()).setReturnToThisPage(p_returnToThisPage);
    return this;
  }
  
  
  public AjaxRedirect(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected AjaxRedirect(String p_path)
  {
    super(p_path);
  }
  
  public AjaxRedirect()
  {
    super("/com/wellerix/server/web/common/AjaxRedirect");
  }
  
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Reflective path: the class must have a (TemplateManager, ImplData) constructor. Checked
  // failures are wrapped in RuntimeException and unchecked ones are rethrown unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return (AbstractTemplateImpl)
        p_class.getConstructor(
          new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) {
      throw e;
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected AbstractTemplateImpl constructImpl() {
    return new AjaxRedirectImpl(getTemplateManager(), getImplData());
  }
  
  
  public Renderer makeRenderer(
    final String url
    ) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter
, url
            );
      }
    };
  }
  
  public void render(Writer jamonWriter,String url)
    throws IOException
  {
    renderNoFlush(jamonWriter
, url
      );
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter,String url)
    throws IOException
  {
    ImplData implData = getImplData();
    // Set before constructImpl because AjaxRedirectImpl reads the url in its constructor.
    implData.setUrl(url);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if rendering throws.
    reset();
  }
  
}
