/*
 * Jamon template proxy for a debug page that renders a demo of the accept-changes table. Callers
 * may first set the optional error map through the fluent setter, then call render or
 * renderNoFlush with the auto-config collection and widget manager. renderNoFlush stores those
 * values in the shared ImplData, has the template manager build the implementation (whose
 * constructor copies the arguments out), renders it, and calls reset. makeRenderer and
 * makeParentRenderer wrap the same call so a caller or an enclosing template can trigger it later.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.cmf.cluster.AutoConfigCollection;
import com.wellerix.server.web.cmf.ConfigWidgetManager;

import java.util.Map;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Jamon metadata: the two required arguments become the extra parameters of render, renderNoFlush
 * and the renderer factories, the optional ones are set beforehand, and the listed methods are the
 * sections the implementation may override.
 */
@Template(
    signature = "50DDE566671B60D42FDD5A8F46043C6E",
    requiredArguments = {
      @Argument(name = "displayAcc", type = "AutoConfigCollection"),
      @Argument(name = "configWidgetManager", type = "ConfigWidgetManager") },
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String"),
      @Argument(name = "autoConfigNamesToErrors", type = "Map<String,String>") },
    methods = {
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title") },
    inheritanceDepth = 3)
public class AcceptChangesTableDemo
  extends DebugBase
{
  protected Map<String, String> autoConfigNamesToErrors;

  // Binds the proxy to the template manager that renderNoFlush later asks to build the
  // implementation.
  public AcceptChangesTableDemo(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AcceptChangesTableDemo(java.lang.String p_path)
  {
    super(p_path);
  }

  public AcceptChangesTableDemo()
  {
    // Uses this template's own path as its identity.
    super("/com/wellerix/server/web/cmf/debug/AcceptChangesTableDemo");
  }

  // Argument holder shared by proxy and implementation; the proxy fills it and the
  // implementation's constructor reads it once.
  public static class ImplData
    extends DebugBase.ImplData
  {
    private AutoConfigCollection m_displayAcc;

    public void setDisplayAcc(AutoConfigCollection p_displayAcc)
    {
      m_displayAcc = p_displayAcc;
    }

    public AutoConfigCollection getDisplayAcc()
    {
      return m_displayAcc;
    }

    private ConfigWidgetManager m_configWidgetManager;

    public void setConfigWidgetManager(ConfigWidgetManager p_configWidgetManager)
    {
      m_configWidgetManager = p_configWidgetManager;
    }

    public ConfigWidgetManager getConfigWidgetManager()
    {
      return m_configWidgetManager;
    }

    private Map<String, String> m_autoConfigNamesToErrors;

    /**
     * Set to true by the setter even when the map passed is null, so an explicit null can be told
     * apart from an argument never given.
     */
    private boolean m_autoConfigNamesToErrors__IsNotDefault;

    public void setAutoConfigNamesToErrors(Map<String, String> p_autoConfigNamesToErrors)
    {
      m_autoConfigNamesToErrors = p_autoConfigNamesToErrors;
      m_autoConfigNamesToErrors__IsNotDefault = true;
    }

    public Map<String, String> getAutoConfigNamesToErrors()
    {
      return m_autoConfigNamesToErrors;
    }

    public boolean getAutoConfigNamesToErrors__IsNotDefault()
    {
      return m_autoConfigNamesToErrors__IsNotDefault;
    }

  }

  public interface Intf
    extends DebugBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Called by the Jamon base to create the holder; returning this subclass keeps the cast in
  // getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Stores the map in ImplData and returns this, so it can be chained before render; it must be
  // called before rendering for the implementation to see it.
  final public AcceptChangesTableDemo setAutoConfigNamesToErrors(Map<String, String> p_autoConfigNamesToErrors)
  {
    getImplData().setAutoConfigNamesToErrors(p_autoConfigNamesToErrors);
    return this;
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up the implementation's (TemplateManager, ImplData) constructor by reflection, so
      // any replacement class must declare exactly that signature.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Unchecked failures pass through as they are.
      throw e;
    }
    catch (Exception e)
    {
      // Checked reflective failures, such as a missing constructor, are wrapped so the method
      // declares no checked exceptions.
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AcceptChangesTableDemoImpl(this.getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer(final AutoConfigCollection displayAcc, final ConfigWidgetManager configWidgetManager)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AcceptChangesTableDemo.this.render(jamonWriter, displayAcc, configWidgetManager);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, AutoConfigCollection displayAcc, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, displayAcc, configWidgetManager);
    // Flushes after rendering; the parent-renderer path skips this and leaves flushing to the
    // enclosing output.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, AutoConfigCollection displayAcc, ConfigWidgetManager configWidgetManager)
    throws java.io.IOException
  {
    ImplData implData = getImplData();

    // Both arguments must be stored before constructImpl, because the implementation copies them
    // in its constructor.
    implData.setDisplayAcc(displayAcc);

    implData.setConfigWidgetManager(configWidgetManager);

    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called after rendering, once the implementation has taken its own copies of the arguments.
    reset();
  }

  public ParentRenderer makeParentRenderer(final AutoConfigCollection displayAcc, final ConfigWidgetManager configWidgetManager)
  {
    return new ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Uses renderNoFlush so the enclosing template decides when output is flushed.
        AcceptChangesTableDemo.this.renderNoFlush(jamonWriter, displayAcc, configWidgetManager);
      }
    };
  }

}
