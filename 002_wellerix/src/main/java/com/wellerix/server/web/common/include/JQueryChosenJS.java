/*
 * Proxy for a template with no arguments that includes the jQuery Chosen plugin script, so its
 * ImplData is empty. Every render path goes through renderNoFlush, which has the template manager
 * build a JQueryChosenJSImpl and then calls reset(). render adds a flush of the writer, and
 * makeRenderer wraps render in a Renderer for later use.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9")
public class JQueryChosenJS
  extends org.jamon.AbstractTemplateProxy
{
  
  public JQueryChosenJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected JQueryChosenJS(String p_path)
  {
    super(p_path);
  }
  
  public JQueryChosenJS()
  {
    super("/com/wellerix/server/web/common/include/JQueryChosenJS");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData();}
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  @SuppressWarnings("unchecked")
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    // Builds the implementation reflectively through its (TemplateManager, ImplData) constructor.
    // Checked reflection failures are wrapped in RuntimeException, and runtime exceptions are
    // rethrown as they are.
    try {
            return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
          }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JQueryChosenJSImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * Each renderTo call constructs a new implementation and renders again, so the returned Renderer
   * can be used more than once.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryChosenJS.this.render(jamonWriter);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  { 
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
