/*
 * Proxy for the breadcrumb bar template, whose two arguments are both optional. The chaining
 * setters store each argument in ImplData together with a flag that marks it as explicitly set.
 * BreadcrumbsImpl fills in a default for any argument whose flag is still false. Rendering asks
 * the template manager for an implementation built from the stored ImplData, writes to the given
 * writer, and then calls reset() so the arguments do not carry over to the next render.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.Link;

import java.util.List;

@org.jamon.annotations.Template(
  signature="75A13E1343C4C3807EDE65A7DDC0F677",
  optionalArguments=
  {
    @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
    @org.jamon.annotations.Argument(name="includeTimeRange", type="boolean")
  })
public class Breadcrumbs
  extends org.jamon.AbstractTemplateProxy
{
  
  public Breadcrumbs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected Breadcrumbs(String p_path)
  {
    super(p_path);
  }
  
  public Breadcrumbs()
  {
    super("/com/wellerix/server/web/common/include/Breadcrumbs");
  }
  
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Each setter also raises its __IsNotDefault flag, so even an explicit null list or false
     * value counts as set and is kept as given.
     */
    public void setBreadcrumbs(List<Link> breadcrumbs) { m_breadcrumbs = breadcrumbs; m_breadcrumbs__IsNotDefault = true; }
    public List<Link> getBreadcrumbs() { return m_breadcrumbs; }
    private List<Link> m_breadcrumbs;
    public boolean getBreadcrumbs__IsNotDefault() { return m_breadcrumbs__IsNotDefault; }
    private boolean m_breadcrumbs__IsNotDefault;
    public void setIncludeTimeRange(boolean includeTimeRange) { m_includeTimeRange = includeTimeRange; m_includeTimeRange__IsNotDefault = true; }
    public boolean getIncludeTimeRange() { return m_includeTimeRange; }
    private boolean m_includeTimeRange;
    public boolean getIncludeTimeRange__IsNotDefault() { return m_includeTimeRange__IsNotDefault; }
    private boolean m_includeTimeRange__IsNotDefault;
  }
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() { return new ImplData();}
  
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }
  
  // Returns this for chaining, as in new
  // Breadcrumbs(manager).setBreadcrumbs(links).setIncludeTimeRange(true).render(writer).
  public final Breadcrumbs setBreadcrumbs(List<Link> p_breadcrumbs)
  {
    ((ImplData) getImplData()).setBreadcrumbs(p_breadcrumbs);
    return this;
  }
  protected List<Link> breadcrumbs;
  
  public final Breadcrumbs setIncludeTimeRange(boolean p_includeTimeRange)
  {
    ((ImplData) getImplData()).setIncludeTimeRange(p_includeTimeRange);
    return this;
  }
  protected boolean includeTimeRange;
  
  @SuppressWarnings("unchecked")
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try {
            return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
          }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new BreadcrumbsImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Breadcrumbs.this.render(jamonWriter);
      }
    };
  }
  
  // Flushes the writer after writing. renderNoFlush does not flush, which leaves flushing to the
  // caller, such as an enclosing template.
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
