/*
 * Proxy for the workload facet panel, a template with no arguments. render and renderNoFlush have
 * the template manager build WorkFacetsImpl from an empty argument holder, write its markup and
 * reset; render also flushes the writer.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(signature="16641E4377F3F072614EBF98F7B441F9")
public class WorkFacets
  extends org.jamon.AbstractTemplateProxy
{
  public WorkFacets(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected WorkFacets(String p_path)
  {
    super(p_path);
  }
  
  public WorkFacets()
  {
    super("/com/wellerix/server/web/cmf/include/WorkFacets");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {}
  
  public static abstract interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    abstract void renderNoFlush(Writer jamonWriter)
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
  
  /**
   * Reflectively calls the (TemplateManager, ImplData) constructor of the requested class; checked
   * failures come back wrapped in RuntimeException.
   */
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new WorkFacetsImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * Nothing needs capturing since the template has no arguments; renderTo just calls render, which
   * flushes.
   */
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException {
        WorkFacets.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter)
    throws IOException
  {
    // Callers embedding the panel in a larger page can use renderNoFlush instead and flush once at
    // the end.
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after output, as in the other proxies, so a reused proxy starts with a fresh holder.
    reset();
  }
}
