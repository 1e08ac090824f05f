/*
 * A Jamon template proxy: callers set optional arguments through the chained setters, then call
 * render, renderNoFlush or makeRenderer with the three required arguments. renderNoFlush writes
 * the required values into the same ImplData that already holds any optional ones. It then asks
 * the TemplateManager for an implementation object built from that ImplData and lets it write the
 * markup. Optional values must therefore be set before the render call that should use them.
 */
package com.wellerix.server.web.cmf.include;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Required arguments are passed to every render call, while optional ones go through the setters
 * below and may be left unset.
 */
@org.jamon.annotations.Template(
  signature="B297BBF0A13C195E2C8169F3A4C10C8E",
  requiredArguments =
    {@org.jamon.annotations.Argument(name = "displayAcc", type = "AutoConfigCollection"),
     @org.jamon.annotations.Argument(name = "configWidgetManager", type = "ConfigWidgetManager"),
     @org.jamon.annotations.Argument(name = "globalErrors", type = "Set<String>")},
  optionalArguments =
    {@org.jamon.annotations.Argument(name = "extraReviewOptions", type = "List<ReviewOption>"),
     @org.jamon.annotations.Argument(name = "autoConfigNamesToErrors", type = "Map<String,String>"),
     @org.jamon.annotations.Argument(name = "showGroupTip", type = "boolean")})
public class AcceptChangesTable
  extends org.jamon.AbstractTemplateProxy
{
  
  // Keeps the given manager, which builds the implementation when rendering starts.
  public AcceptChangesTable(org.jamon.TemplateManager p_manager)
  {
     super(p_manager);
  }
  
  // Constructor for subclasses that name the template by a path string instead of a manager.
  protected AcceptChangesTable(String p_path)
  {
    super(p_path);
  }
  
  // Names this template by its own path string.
  public AcceptChangesTable()
  {
     super("/com/wellerix/server/web/cmf/include/AcceptChangesTable");
  }
  
  // Argument holder shared by the proxy and the implementation; both constructImpl methods hand
  // this same instance to the implementation's constructor.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData {
    private com.wellerix.server.cmf.cluster.AutoConfigCollection m_displayAcc;
    public void setDisplayAcc(com.wellerix.server.cmf.cluster.AutoConfigCollection p_displayAcc)
    {
      m_displayAcc = p_displayAcc;
    }
    public com.wellerix.server.cmf.cluster.AutoConfigCollection getDisplayAcc()
    {
      return m_displayAcc;
    }
    
    private com.wellerix.server.web.cmf.ConfigWidgetManager m_configWidgetManager;
    public void setConfigWidgetManager(com.wellerix.server.web.cmf.ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    public com.wellerix.server.web.cmf.ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    
    private Set<String> m_globalErrors;
    public void setGlobalErrors(Set<String> p_globalErrors)
    {
      m_globalErrors = p_globalErrors;
    }
    public Set<String> getGlobalErrors()
    {
      return m_globalErrors;
    }
    
    private List<ReviewOption> m_extraReviewOptions;
    /**
     * Set to true only by the setter, so the implementation can tell an explicit value, even null,
     * from one that was never supplied.
     */
    private boolean m_extraReviewOptions__IsNotDefault;
    public void setExtraReviewOptions(List<ReviewOption> p_extraReviewOptions)
    {
      m_extraReviewOptions = p_extraReviewOptions;
      m_extraReviewOptions__IsNotDefault = true;
    }
    public List<ReviewOption> getExtraReviewOptions()
    {
      return m_extraReviewOptions;
    }
    public boolean getExtraReviewOptions__IsNotDefault()
    {
      return m_extraReviewOptions__IsNotDefault;
    }
    
    private Map<String,String> m_autoConfigNamesToErrors;
    private boolean m_autoConfigNamesToErrors__IsNotDefault;
    public void setAutoConfigNamesToErrors(Map<String,String> p_autoConfigNamesToErrors)
    {
      m_autoConfigNamesToErrors = p_autoConfigNamesToErrors;
      m_autoConfigNamesToErrors__IsNotDefault = true;
    }
    public Map<String,String> getAutoConfigNamesToErrors()
    {
      return m_autoConfigNamesToErrors;
    }
    public boolean getAutoConfigNamesToErrors__IsNotDefault()
    {
      return m_autoConfigNamesToErrors__IsNotDefault;
    }
    
    private boolean m_showGroupTip;
    /**
     * Needed because an unset boolean is also false; without this flag an explicit false could not
     * be told apart from no value.
     */
    private boolean m_showGroupTip__IsNotDefault;
    public void setShowGroupTip(boolean p_showGroupTip)
    {
      m_showGroupTip = p_showGroupTip;
      m_showGroupTip__IsNotDefault = true;
    }
    public boolean getShowGroupTip()
    {
      return m_showGroupTip;
    }
    public boolean getShowGroupTip__IsNotDefault()
    {
      return m_showGroupTip__IsNotDefault;
    }
    
  }
  // Contract the implementation class must meet; apart from the writer, it receives everything
  // through ImplData.
  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
    ;
  }
  
  // Supplies this template's own ImplData subclass, so the cast in getImplData below always
  // succeeds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  protected List<ReviewOption> extraReviewOptions;
  // Returns this so optional arguments can be chained before rendering, e.g. new
  // AcceptChangesTable(manager).setShowGroupTip(true).render(w, acc, widgets, errors).
  public final AcceptChangesTable setExtraReviewOptions(List<ReviewOption> p_extraReviewOptions)
  {
    getImplData().setExtraReviewOptions(p_extraReviewOptions);
    return this;
  }
  protected Map<String,String> autoConfigNamesToErrors;
  public final AcceptChangesTable setAutoConfigNamesToErrors(Map<String,String> p_autoConfigNamesToErrors)
  {
    getImplData().setAutoConfigNamesToErrors(p_autoConfigNamesToErrors);
    return this;
  }
  protected boolean showGroupTip;
  public final AcceptChangesTable setShowGroupTip(boolean p_showGroupTip)
  {
    getImplData().setShowGroupTip(p_showGroupTip);
    return this;
  }
  
  
  // Uses reflection to find a public constructor taking (TemplateManager, ImplData) on the chosen
  // class, then passes it the current manager and ImplData.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        com.wellerix.server.web.cmf.include.AcceptChangesTable.ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      // Unchecked failures are rethrown exactly as they are.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflection failures, such as a missing constructor or an InvocationTargetException
      // wrapping what the constructor threw, reach callers wrapped in a RuntimeException.
      throw new RuntimeException(e);
    }
  }
  
  // Builds the implementation directly, without reflection, and always uses this template's fixed
  // implementation class.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.include.AcceptChangesTableImpl(getTemplateManager(), getImplData());
  }
  // Captures the three required arguments and defers the work; each renderTo call runs render, so
  // it also flushes the writer.
  public org.jamon.Renderer makeRenderer(final com.wellerix.server.cmf.cluster.AutoConfigCollection displayAcc, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final Set<String> globalErrors)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, displayAcc, configWidgetManager, globalErrors);
      }
    };
  }
  
  public void render(final java.io.Writer jamonWriter, final com.wellerix.server.cmf.cluster.AutoConfigCollection displayAcc, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final Set<String> globalErrors)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, displayAcc, configWidgetManager, globalErrors);
    // This flush, after the whole body has been written, is the only thing render adds to
    // renderNoFlush.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.server.cmf.cluster.AutoConfigCollection displayAcc, final com.wellerix.server.web.cmf.ConfigWidgetManager configWidgetManager, final Set<String> globalErrors)
    throws java.io.IOException
  {
    // The required arguments must be stored before the implementation is built, because the
    // implementation is handed this very ImplData.
    final ImplData implData = getImplData();
    implData.setDisplayAcc(displayAcc);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setGlobalErrors(globalErrors);
    
    // The manager builds the implementation for this proxy; the cast only works if that class
    // implements Intf.
    final Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an IOException from the writer skips it.
    reset();
  }
}
