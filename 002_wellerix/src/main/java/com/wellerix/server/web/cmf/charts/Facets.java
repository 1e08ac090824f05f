/*
 * Proxies the facets chart fragment. render calls renderNoFlush and then flushes the writer.
 * renderNoFlush asks the template manager for an Intf implementation, renders it, and then calls
 * reset. The implementation receives this proxy's manager and ImplData, either directly through
 * the FacetsImpl constructor or reflectively through constructImpl(Class).
 */
package com.wellerix.server.web.cmf.charts;

/**
 * Template proxy for the chart facets list.
 */
@org.jamon.annotations.Template(signature = "16641E4377F3F072614EBF98F7B441F9")
public class Facets
  extends org.jamon.AbstractTemplateProxy
{
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
  }
  
  
  
  public Facets(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected Facets(String p_path)
  {
    super(p_path);
  }
  
  public Facets()
  {
    // The no-argument form binds the proxy to this fixed template path instead of to a supplied
    // manager.
    super("/com/wellerix/server/web/cmf/charts/Facets");
  }
  
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The class must expose a public constructor taking exactly (TemplateManager, ImplData).
      // Unchecked failures pass through unchanged, while checked ones such as
      // NoSuchMethodException are wrapped in RuntimeException.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new FacetsImpl(this.getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Facets.this.render(jamonWriter
);
      }
    };
  }
  
  
  public void render(java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter
  )
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
);
    // If the writer throws an IOException, the exception leaves this method and reset is skipped.
    reset();
  }
  
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
