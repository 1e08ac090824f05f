/*
 * This is the caller-facing entry point for the HealthIssues template. A caller may set the
 * optional showTitle through a chained setter, then renders with the required JSON string.
 * renderNoFlush stores that string in the ImplData, has the TemplateManager build the
 * implementation from it, renders, and resets. render adds a flush, and makeRenderer wraps render
 * in a deferred Renderer.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="2DA1C7894017A82358EB2AA7E7E6D2C7",
  requiredArguments={
    @org.jamon.annotations.Argument(name="healthIssuesJSON", type="String") },
  optionalArguments={
    @org.jamon.annotations.Argument(name="showTitle", type="boolean") })
public class HealthIssues
  extends org.jamon.AbstractTemplateProxy
{
  // This holds one template call's arguments. The showTitle field has a companion flag that
  // records whether it was set explicitly.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_healthIssuesJSON;
    public void setHealthIssuesJSON(String p_healthIssuesJSON)
    {
      m_healthIssuesJSON = p_healthIssuesJSON;
    }
    public String getHealthIssuesJSON()
    {
      return m_healthIssuesJSON;
    }
    
    private boolean m_showTitle;
    public void setShowTitle(boolean p_showTitle)
    {
      m_showTitle = p_showTitle;
      // Without this flag, an explicit false and an unset value would look the same, since both
      // read back as false.
      m_showTitle__IsNotDefault = true;
    }
    public boolean getShowTitle()
    {
      return m_showTitle;
    }
    private boolean m_showTitle__IsNotDefault;
    public boolean getShowTitle__IsNotDefault()
    {
      return m_showTitle__IsNotDefault;
    }
  }
  public HealthIssues(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected HealthIssues(String p_path)
  {
    super(p_path);
  }
  
  public HealthIssues()
  {
    // With no manager given, the proxy is identified only by the template path.
    super("/com/wellerix/server/web/cmf/include/HealthIssues");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new HealthIssues.ImplData();
  }
  
  @Override
  public HealthIssues.ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  public final HealthIssues setShowTitle(boolean p_showTitle)
  {
    getImplData().setShowTitle(p_showTitle);
    return this;
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // The given class needs a public constructor taking (TemplateManager, ImplData). Runtime
  // exceptions are rethrown unchanged, and checked reflection failures, such as a missing
  // constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, HealthIssues.ImplData.class })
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
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HealthIssuesImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final String healthIssuesJSON)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        // Each renderTo call renders the captured JSON and flushes the writer.
        HealthIssues.this.render(jamonWriter , healthIssuesJSON);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String healthIssuesJSON)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, healthIssuesJSON);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String healthIssuesJSON)
    throws java.io.IOException
  {
    // The steps run in order: store the argument, build the implementation, render, then reset. An
    // exception while building or rendering skips the reset.
    ImplData implData = getImplData();
    implData.setHealthIssuesJSON(healthIssuesJSON);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
