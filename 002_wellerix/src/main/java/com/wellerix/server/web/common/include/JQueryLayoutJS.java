/*
 * Proxy for a template with no arguments that writes the includes for a jQuery layout plugin and
 * its state helper. Output goes through an implementation that the template manager constructs
 * from this proxy's ImplData. renderNoFlush delegates to it and resets the proxy, render flushes
 * afterwards, and makeRenderer postpones rendering until renderTo is called.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9", requiredArguments={
 })

public class JQueryLayoutJS
  extends org.jamon.AbstractTemplateProxy
{
  
  public JQueryLayoutJS(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected JQueryLayoutJS(String p_path)
  {
    super(p_path);
  }
  
  public JQueryLayoutJS()
  {
    super("/com/wellerix/server/web/common/include/JQueryLayoutJS");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    
  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JQueryLayoutJSImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        JQueryLayoutJS.this.render(jamonWriter);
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
    // Nothing is set on the ImplData first because the template has no arguments.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
    return;
  }
  
}
