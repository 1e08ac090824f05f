/*
 * Proxy for the global command buttons fragment, which takes no arguments. Its ImplData adds no
 * fields, so rendering just asks the TemplateManager for an implementation, by default
 * GlobalCommandButtonsImpl, and lets it write. render flushes after renderNoFlush, and
 * makeRenderer defers the same call until the returned Renderer is used.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Template;

/**
 * Template that displays the global command buttons.
 */
@Template(signature = "B8C1FD7E374752F9C0E4C4E200B7BDF1")
public class GlobalCommandButtons
  extends org.jamon.AbstractTemplateProxy
{
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
  @Override
  protected GlobalCommandButtons.ImplData makeImplData()
  {
    return new GlobalCommandButtons.ImplData();
  }
  
  @Override
  public GlobalCommandButtons.ImplData getImplData()
  {
    return (GlobalCommandButtons.ImplData) super.getImplData();
  }
  
  public GlobalCommandButtons(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  /**
   * Names the template by its path rather than by a manager.
   */
  public GlobalCommandButtons()
  {
    super("/com/wellerix/server/web/cmf/include/GlobalCommandButtons");
  }
  
  /**
   * Looks up the (TemplateManager, ImplData) constructor reflectively. Runtime exceptions are
   * rethrown unchanged, and checked ones, including InvocationTargetException from the
   * constructor, are wrapped in RuntimeException.
   */
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, GlobalCommandButtons.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new GlobalCommandButtonsImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        GlobalCommandButtons.this.render(_jamon_writer);
      }
    };
  }
  
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The implementation is built fresh for each render from the current ImplData, and reset()
    // follows only when writing returns normally.
    GlobalCommandButtons.Intf instance = (GlobalCommandButtons.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
