/*
 * Proxy for a fragment that reports a resource path to the enclosing page, taking one optional
 * path argument. setPath on the proxy stores the value in ImplData and returns the proxy, so calls
 * can chain before render. Rendering then asks the TemplateManager for an implementation built
 * from that data, by default PublishResourcePathImpl, and resets the proxy afterwards.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Template that notifies the containing wrapper that a resource is being
 * viewed.
 */
@Template(signature = "59250FB2CEBC030AB304CBC660E593EC",
          optionalArguments = { @Argument(name = "path",
                                          type = "String") 
  })
public class PublishResourcePath
  extends org.jamon.AbstractTemplateProxy
{
  protected interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Holds the optional path together with a flag telling whether a caller set it; the
  // implementation checks this flag to decide whether to apply its default.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_path;
    
    public void setPath(String p_path)
    {
      m_path = p_path;
      // Any call marks the path as set, even with null, so setPath(null) keeps null rather than
      // receiving the default.
      m_path__IsNotDefault = true;
    }
    
    public String getPath()
    {
      return m_path;
    }
    
    private boolean m_path__IsNotDefault;
    
    public boolean getPath__IsNotDefault()
    {
      return m_path__IsNotDefault;
    }
  }
  
  @Override
  protected PublishResourcePath.ImplData makeImplData()
  {
    return new PublishResourcePath.ImplData();
  }
  
  @Override
  public PublishResourcePath.ImplData getImplData()
  {
    return (PublishResourcePath.ImplData) super.getImplData();
  }
  
  public PublishResourcePath(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  public PublishResourcePath()
  {
    super("/com/wellerix/server/web/cmf/include/PublishResourcePath");
  }
  
  // Reflective construction: runtime exceptions are rethrown unchanged, and checked ones are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, PublishResourcePath.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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
    return new PublishResourcePathImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        PublishResourcePath.this.render(_jamon_writer);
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
    // Built after any setPath call, so the implementation sees the stored path.
    PublishResourcePath.Intf instance = (PublishResourcePath.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  // Final and fluent, for example new PublishResourcePath(manager).setPath(p).render(out).
  public final PublishResourcePath setPath(String p_path)
  {
    getImplData().setPath(p_path);
    return this;
  }
  
  protected String path;
}
