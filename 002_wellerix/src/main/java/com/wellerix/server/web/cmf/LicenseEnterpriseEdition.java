/*
 * Proxy for a template that takes no arguments and renders the list of enterprise features; it
 * extends AbstractTemplateProxy directly rather than a dialog base. Callers such as
 * LicenseBeginTrialDialogImpl construct it with their template manager and call renderNoFlush.
 * That call obtains a LicenseEnterpriseEditionImpl from the manager, lets it write, and then
 * resets the proxy.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

@SuppressWarnings("all")
@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9",
  inheritanceDepth=0
)
public class LicenseEnterpriseEdition
  extends AbstractTemplateProxy
{
  /**
   * An empty holder, still needed because the reflective lookup in constructImpl(Class) uses this
   * exact type.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {}
  
  public LicenseEnterpriseEdition(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected LicenseEnterpriseEdition(String p_path)
  {
    super(p_path);
  }
  

  public LicenseEnterpriseEdition() { super("/com/wellerix/server/web/cmf/LicenseEnterpriseEdition"); }
  
  /**
   * Writes without flushing, which suits embedding inside another template's output.
   */
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {
    void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Instantiates the given implementation class through its (TemplateManager, ImplData) constructor.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor taking TemplateManager and
      // LicenseEnterpriseEdition.ImplData. Checked reflection failures come back as
      // RuntimeException.
      return (AbstractTemplateImpl)p_class.getConstructor(TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        LicenseEnterpriseEdition.this.render(jamonWriter);
      }
    };
  }
  
  /**
   * Standalone render: the same output as renderNoFlush, followed by a flush of the Writer.
   */
  public void render(Writer jamonWriter) throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseEnterpriseEditionImpl(getTemplateManager(), getImplData());
  }
}
