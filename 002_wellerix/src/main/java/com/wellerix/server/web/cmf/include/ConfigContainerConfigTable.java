/*
 * Jamon template proxy for the configuration table of a config container. Callers first set the
 * optional showRestartIcon flag through the fluent setter, then call render or renderNoFlush with
 * the three required arguments. Those arguments are stored in ImplData, and the TemplateManager
 * builds the implementation from that ImplData and writes the output. reset() runs after every
 * render, so optional settings must be applied again before each call. makeRenderer defers a full
 * render, and makeParentRenderer lets the ConfigTableBase parent template render this table as its
 * child.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

@org.jamon.annotations.Template(signature="B514384774531182D638B2B8C17465CC", inheritanceDepth=1, requiredArguments={@org.jamon.annotations.Argument(name="contextToVC", type="Map<ConfigContext,ValidationCollection>"),@org.jamon.annotations.Argument(name="configWidgetManager", type="ConfigWidgetManager"),@org.jamon.annotations.Argument(name="filterParamContext", type="ParamSpec.ParamContext")}, optionalArguments={@org.jamon.annotations.Argument(name="showRestartIcon", type="boolean")}, methods={@org.jamon.annotations.Method(name="renderOverride", requiredArguments={@org.jamon.annotations.Argument(name="allHostsProvider", type="DbConfigContainerConfigProvider"),@org.jamon.annotations.Argument(name="validationContext", type="ValidationContext")}), @org.jamon.annotations.Method(name="renderValue", requiredArguments={@org.jamon.annotations.Argument(name="validationCollection", type="ValidationCollection"),@org.jamon.annotations.Argument(name="validation", type="Validation"),@org.jamon.annotations.Argument(name="configContext", type="ConfigContext"),@org.jamon.annotations.Argument(name="isAdmin", type="boolean")}), @org.jamon.annotations.Method(name="renderHiddenDisplayGroup", requiredArguments={@org.jamon.annotations.Argument(name="validationContext", type="ValidationContext")})})
public class ConfigContainerConfigTable
  extends ConfigTableBase
{
  protected boolean showRestartIcon;
  
  // Per-render argument holder that the implementation reads in its constructor. It extends the
  // base holder, so inherited arguments live alongside the three required ones and the optional
  // flag.
  @SuppressWarnings("all")
  public static class ImplData
    extends ConfigTableBase.ImplData
  {
    public void setContextToVC(Map<ConfigContext,ValidationCollection> p_contextToVC)
    {
      m_contextToVC = p_contextToVC;
    }
    private Map<ConfigContext,ValidationCollection> m_contextToVC;
    public Map<ConfigContext,ValidationCollection> getContextToVC()
    {
      return m_contextToVC;
    }
    
    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }
    private ConfigWidgetManager m_configWidgetManager;
    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }
    
    public void setFilterParamContext(ParamSpec.ParamContext p_filterParamContext)
    {
      m_filterParamContext = p_filterParamContext;
    }
    private ParamSpec.ParamContext m_filterParamContext;
    public ParamSpec.ParamContext getFilterParamContext()
    {
      return m_filterParamContext;
    }
    
    /**
     * Setting the flag also raises the IsNotDefault marker. Even an explicit false is then kept
     * and not replaced by the default.
     */
    public void setShowRestartIcon(boolean p_showRestartIcon)
    {
      m_showRestartIcon = p_showRestartIcon;
      m_showRestartIcon__IsNotDefault = true;
    }
    private boolean m_showRestartIcon;
    public boolean getShowRestartIcon()
    {
      return m_showRestartIcon;
    }
    
    /**
     * Read by the implementation's __jamon_setOptionalArguments to decide whether to apply the
     * default value of false.
     */
    public boolean getShowRestartIcon__IsNotDefault()
    {
      return m_showRestartIcon__IsNotDefault;
    }
    private boolean m_showRestartIcon__IsNotDefault;
  }
  public static interface Intf
    extends ConfigTableBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  // Overrides the base factory so that getImplData() and the cast below always see this subclass's
  // ImplData.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Returns this so it can be chained before render. The value only lasts until the reset() at the
  // end of the next renderNoFlush.
  public final ConfigContainerConfigTable setShowRestartIcon(boolean p_showRestartIcon)
  {
    getImplData().setShowRestartIcon(p_showRestartIcon);
    return this;
  }
  
  public ConfigContainerConfigTable(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ConfigContainerConfigTable(String p_path)
  {
    super(p_path);
  }
  
  public ConfigContainerConfigTable()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigContainerConfigTable");
  }
  
  // Builds a substitute implementation class by reflection. The class must have a public
  // (TemplateManager, ImplData) constructor, or getConstructor fails.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl) p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      // Unchecked exceptions, including those thrown by the constructor itself, propagate
      // unchanged. Checked reflection failures are wrapped so callers need no throws clause.
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Default path: it builds the implementation directly, without reflection, from the current
  // ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ConfigContainerConfigTableImpl(getTemplateManager(), getImplData());
  }
  
  // The arguments are captured now but nothing is written until renderTo runs. The rendering goes
  // through render(), so the writer is flushed.
  public org.jamon.Renderer makeRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext)
  {
    return new org.jamon.AbstractRenderer()
      {
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          ConfigContainerConfigTable.this.render(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
        }
      };
  }
  
  public void render(Writer jamonWriter, Map<ConfigContext,ValidationCollection> contextToVC, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext)
    throws IOException
  {
    // Flushing happens only after the whole table has been written. Embedding callers should use
    // renderNoFlush instead.
    renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, Map<ConfigContext,ValidationCollection> contextToVC, ConfigWidgetManager configWidgetManager, ParamSpec.ParamContext filterParamContext)
    throws IOException
  {
    // All required arguments must be in ImplData before constructImpl. The implementation copies
    // them into final fields when it is constructed.
    ImplData implData = getImplData();
    implData.setContextToVC(contextToVC);
    implData.setConfigWidgetManager(configWidgetManager);
    implData.setFilterParamContext(filterParamContext);
    ConfigContainerConfigTable.Intf instance;
    instance = (ConfigContainerConfigTable.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the per-call state after output. Any exception thrown during rendering skips this
    // step.
    reset();
  }
  
  // Used when this template fills a parent layout. It calls renderNoFlush so the enclosing page
  // decides when to flush.
  public ConfigTableBase.ParentRenderer makeParentRenderer(final Map<ConfigContext,ValidationCollection> contextToVC, final ConfigWidgetManager configWidgetManager, final ParamSpec.ParamContext filterParamContext)
  {
    return new ConfigTableBase.ParentRenderer()
      {
        @Override
        protected void renderChild(Writer jamonWriter)
          throws IOException
        {
          ConfigContainerConfigTable.this.renderNoFlush(jamonWriter, contextToVC, configWidgetManager, filterParamContext);
        }
      };
  }
}
