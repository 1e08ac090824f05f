/*
 * Acts as the entry point for the license upload form, which takes no arguments. A caller uses
 * render, which flushes the writer, or renderNoFlush, which does not. Either way the
 * TemplateManager builds the implementation through constructImpl, passing the template manager
 * and the ImplData, and the proxy then calls reset so it can be used again.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "16641E4377F3F072614EBF98F7B441F9")
public class LicenseForm
  extends org.jamon.AbstractTemplateProxy
{
  
  public LicenseForm(final org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected LicenseForm(final String p_path)
  {
    super(p_path);
  }
  
  public LicenseForm()
  {
    super("/com/wellerix/server/web/cmf/include/LicenseForm");
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Which implementation class is built is left to the TemplateManager; this proxy only supplies
    // the constructor arguments.
    Intf intf = (Intf) getTemplateManager().constructImpl(this);
    intf.renderNoFlush(jamonWriter);
    // Runs only after the implementation has finished writing; if writing throws an IOException,
    // reset is skipped.
    reset();
  }
  
  
  
  // -- begin interface
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  } // end interface
  
  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  /**
   * Looks up the implementation constructor by reflection. Runtime exceptions are rethrown as they
   * are and checked ones are wrapped. A failure thrown inside that constructor arrives wrapped in
   * InvocationTargetException, so it ends up wrapped twice.
   */
  @Override public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(  new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl() 
  {
    return new LicenseFormImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * Nothing is written until renderTo is called, and each renderTo goes through render, which
   * flushes.
   */
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer() {
      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LicenseForm.this.render(jamonWriter
          );
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter
  )
    throws java.io.IOException
  { 
    renderNoFlush(jamonWriter
      );
    jamonWriter.flush();
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
}
