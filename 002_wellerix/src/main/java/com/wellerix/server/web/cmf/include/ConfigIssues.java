/*
 * Proxy side of a template that renders the configuration issues panel. Callers may chain the
 * optional setters, then call render or renderNoFlush with the actionables JSON. That call stores
 * the JSON in the shared ImplData, has the template manager build the implementation from that
 * ImplData, renders it, and then calls reset. makeRenderer defers the same render until renderTo
 * is called.
 */
package com.wellerix.server.web.cmf.include;

/**
 * The annotation records actionablesJSON as a required argument and showTitle and dialogMode as
 * optional. The signature ties this proxy to its matching template impl.
 */
@org.jamon.annotations.Template(
  signature="5EB4226F0C90C0DFFF6EAE85F63486ED",
  requiredArguments={
    @org.jamon.annotations.Argument(name="actionablesJSON", type="String") },
  optionalArguments={
    @org.jamon.annotations.Argument(name="showTitle", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogMode", type="boolean") })
public class ConfigIssues
  extends org.jamon.AbstractTemplateProxy
{
  // Holds the argument values from the proxy's setters until the implementation's constructor
  // reads them.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_actionablesJSON;
    public void setActionablesJSON(String p_actionablesJSON)
    {
      m_actionablesJSON = p_actionablesJSON;
    }
    public String getActionablesJSON()
    {
      return m_actionablesJSON;
    }
    
    private boolean m_showTitle;
    public void setShowTitle(boolean p_showTitle)
    {
      m_showTitle = p_showTitle;
      // The flag records that the caller chose a value, so ConfigIssuesImpl keeps an explicit
      // false instead of putting in its default of true.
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
    private boolean m_dialogMode;
    public void setDialogMode(boolean p_dialogMode)
    {
      m_dialogMode = p_dialogMode;
      // Same as for showTitle: once set, an explicit dialogMode is not replaced by the default.
      m_dialogMode__IsNotDefault = true;
    }
    public boolean getDialogMode()
    {
      return m_dialogMode;
    }
    private boolean m_dialogMode__IsNotDefault;
    public boolean getDialogMode__IsNotDefault()
    {
      return m_dialogMode__IsNotDefault;
    }
  }
  public ConfigIssues(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected ConfigIssues(String p_path)
  {
    super(p_path);
  }
  
  // Passes the template's resource path, which ties this proxy to its template.
  public ConfigIssues()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigIssues");
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigIssues.ImplData();
  }
  
  @Override
  public ConfigIssues.ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so the optional setters can be chained before a render call.
  public final ConfigIssues setShowTitle(boolean p_showTitle)
  {
    getImplData().setShowTitle(p_showTitle);
    return this;
  }
  
  public final ConfigIssues setDialogMode(boolean p_dialogMode)
  {
    getImplData().setDialogMode(p_dialogMode);
    return this;
  }
  
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Calls the given implementation class's two-argument (TemplateManager, ImplData) constructor by
  // reflection. Runtime exceptions pass through unchanged. Checked ones, such as a missing
  // constructor, are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ConfigIssues.ImplData.class })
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
    // Builds ConfigIssuesImpl directly, with the same arguments the reflective path passes.
    return new ConfigIssuesImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final String actionablesJSON)
  {
    // The renderer captures actionablesJSON and goes through render, so each renderTo also flushes
    // the writer.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        ConfigIssues.this.render(jamonWriter , actionablesJSON);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final String actionablesJSON)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, actionablesJSON);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final String actionablesJSON)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The required argument goes into ImplData before construction, because the implementation's
    // constructor reads it from there.
    implData.setActionablesJSON(actionablesJSON);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
}
