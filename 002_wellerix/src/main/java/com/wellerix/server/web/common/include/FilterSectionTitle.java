/*
 * Proxy for a filter-section header template that takes a required title and an optional collapsed
 * flag and passes them to FilterSectionTitleImpl. setCollapsed records the flag in ImplData and
 * returns the proxy for chaining, so it must be called before rendering. render and renderNoFlush
 * then store the title and have the template manager build the impl from ImplData. The impl writes
 * its output and the proxy is reset.
 */
package com.wellerix.server.web.common.include;

@org.jamon.annotations.Template(
    signature="456A03DBBD86EA366C617DF230131049",
    requiredArguments={
       @org.jamon.annotations.Argument(name = "title", type = "String")},
    optionalArguments={
       @org.jamon.annotations.Argument(name = "collapsed", type = "boolean")})
public class FilterSectionTitle
  extends org.jamon.AbstractTemplateProxy
{
  public FilterSectionTitle(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected FilterSectionTitle(String p_path)
  {
    super(p_path);
  }
  
  public FilterSectionTitle()
  {
    super("/com/wellerix/server/web/common/include/FilterSectionTitle");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

    private String m_title;
    public void setTitle(String p_title)
    {
      m_title = p_title;
    }
    
    public String getTitle()
    {
      return m_title;
    }
    /**
     * The __IsNotDefault flag records whether setCollapsed was called, so the impl can tell an
     * explicit false from an unset value and apply its default only in the unset case.
     */
    private boolean m_collapsed;
    private boolean m_collapsed__IsNotDefault;
    public void setCollapsed(boolean p_collapsed)
    {
      m_collapsed = p_collapsed;
      m_collapsed__IsNotDefault = true;
    }
    
    public boolean getCollapsed()
    {
      return m_collapsed;
    }
    
     public boolean getCollapsed__IsNotDefault()
    {
      return m_collapsed__IsNotDefault;
    }

  }
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  protected boolean collapsed;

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

  // Only the ImplData copy changes; the impl reads the flag from there, not from the proxy's
  // collapsed field.
  public final FilterSectionTitle setCollapsed(boolean p_collapsed)
  {
    getImplData().setCollapsed(p_collapsed);
    return this;
  }

  // Builds an impl of the given class by reflection through its (TemplateManager, ImplData)
  // constructor; unchecked exceptions pass through, and checked ones are wrapped in a
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
          getTemplateManager(),
          getImplData()
        );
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
    return new FilterSectionTitleImpl(getTemplateManager(), getImplData());
  }

  // Only the title is captured; collapsed must already be set on the proxy when renderTo runs.
  public org.jamon.Renderer makeRenderer(final String title)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, title);
      }
    };
  }

  public void render(
    java.io.Writer jamonWriter,
    final String p_title)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_title);
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final String p_title)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTitle(p_title);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
      jamonWriter);
    reset();
  }

}
