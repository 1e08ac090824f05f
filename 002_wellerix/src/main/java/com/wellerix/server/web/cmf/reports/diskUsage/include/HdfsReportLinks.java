/*
 * Jamon template proxy for an argument-free filter link bar. Callers create it with or without a
 * TemplateManager and then call render, renderNoFlush or makeRenderer. Rendering asks the template
 * manager to build the implementation from the proxy's ImplData, writes through it and then resets
 * the proxy.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

@org.jamon.annotations.Template(
  signature="16641E4377F3F072614EBF98F7B441F9"
  )
public class HdfsReportLinks
  extends org.jamon.AbstractTemplateProxy
{
  // 0 required args, 0 optional args
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    // 0 required, 0 optional
  }
  
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    // 0 required, 0 optional
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  public HdfsReportLinks(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  /**
   * Path-based constructor for subclasses that point at another template path; the public no-arg
   * constructor passes this template's own path.
   */
  protected HdfsReportLinks(String p_path)
  {
    super(p_path);
  }
  
  public HdfsReportLinks()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/HdfsReportLinks");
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
   * Used when the manager picks the implementation class: that class must declare a
   * (TemplateManager, ImplData) constructor. Runtime exceptions pass through unchanged, and
   * checked ones such as a missing constructor are wrapped in RuntimeException.
   */
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new HdfsReportLinksImpl(getTemplateManager(), getImplData());
  }
  
  /**
   * Returns a deferred renderer: nothing is written until renderTo is called, which then renders
   * and flushes.
   */
  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        render(_jamon_writer
          );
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
    // reset() follows the write so the ImplData is cleared for the next use; if the write throws,
    // reset is not reached.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }
  

}
