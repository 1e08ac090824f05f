/*
 * Jamon proxy for a template that takes no arguments. Callers render through it, and it asks the
 * template manager to build the matching implementation, handing over its manager and an empty
 * ImplData.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import org.jamon.AbstractTemplateProxy;
import org.jamon.annotations.Template;

@Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class CDHPackageSelection
  extends org.jamon.AbstractTemplateProxy
{
  public CDHPackageSelection(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected CDHPackageSelection(String p_path)
  {
    super(p_path);
  }
  
  /**
   * This constructor works from the template's resource path instead of a template manager.
   */
  public CDHPackageSelection()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/CDHPackageSelection");
  }
  
  public static interface Intf
    extends AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  /**
   * Calls, by reflection, the constructor taking TemplateManager and ImplData, which any
   * implementation class given here must declare. Checked reflection failures are wrapped in
   * RuntimeException, while runtime exceptions pass through unchanged.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  /**
   * Builds CDHPackageSelectionImpl directly, without reflection.
   */
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CDHPackageSelectionImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(
          jamonWriter
        );
      }
    };
  }
  
  /**
   * Same output as renderNoFlush, followed by one flush of the writer.
   */
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(
        jamonWriter
      );
    
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The manager picks and builds the implementation for this proxy. reset() afterwards returns
    // the proxy to its starting state so it can be rendered again.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
        jamonWriter
      );
    
    reset();
  }
  
  
}
