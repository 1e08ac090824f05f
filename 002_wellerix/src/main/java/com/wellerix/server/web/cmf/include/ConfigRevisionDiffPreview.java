/*
 * Proxy for the revision diff preview template. A caller may first set the optional service with
 * setService, then call render, renderNoFlush or makeRenderer with the form action and the set of
 * config contexts. renderNoFlush stores those two arguments in the proxy's ImplData, asks the
 * template manager to build the implementation from that data, renders it, and then calls reset.
 * Because the arguments sit in one shared ImplData, setService has to come before the render call
 * it should affect.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.ConfigContext;

import java.util.Set;

@org.jamon.annotations.Template(
  signature="245782F3A0D4C1D5F66BF9A849AED8AA",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "formAction", type = "String"),
    @org.jamon.annotations.Argument(name = "configContexts", type = "Set<ConfigContext>") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService") })
public class ConfigRevisionDiffPreview
  extends org.jamon.AbstractTemplateProxy
{
  protected DbService service;

  public ConfigRevisionDiffPreview(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigRevisionDiffPreview(String p_path)
  {
    super(p_path);
  }

  public ConfigRevisionDiffPreview()
  {
    // Uses the template's own path as the default when no template manager is given.
    super("/com/wellerix/server/web/cmf/include/ConfigRevisionDiffPreview");
  }

  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {

    public void setFormAction(String formAction)
    {
      m_formAction = formAction;
    }
    private String m_formAction;
    public String getFormAction() { return m_formAction; }

    public void setConfigContexts(Set<ConfigContext> configContexts)
    {
      m_configContexts = configContexts;
    }
    private Set<ConfigContext> m_configContexts;
    public Set<ConfigContext> getConfigContexts() { return m_configContexts; }

    /**
     * Setting the service also marks it as given, so the implementation skips its default; passing
     * null still counts as given.
     */
    public void setService(DbService p_service)
    {
      m_service = p_service;
      m_service__IsNotDefault = true;
    }
    private DbService m_service;
    public DbService getService() { return m_service; }
    private boolean m_service__IsNotDefault;
    public boolean getService__IsNotDefault() { return m_service__IsNotDefault; }
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigRevisionDiffPreview.ImplData();
  }

  @Override
  public ConfigRevisionDiffPreview.ImplData getImplData()
  {
    return (ConfigRevisionDiffPreview.ImplData) super.getImplData();
  }

  // Returns this so the call can be chained, e.g. proxy.setService(s).render(w, action, contexts).
  public final ConfigRevisionDiffPreview setService(DbService p_service)
  {
    getImplData().setService(p_service);
    return this;
  }

  // Builds an implementation of the given class reflectively through its (TemplateManager,
  // ImplData) constructor. Runtime exceptions pass through unchanged; checked ones, such as a
  // missing constructor, are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
          org.jamon.TemplateManager.class,
            ConfigRevisionDiffPreview.ImplData.class
        })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // Builds the default implementation directly, without reflection.
    return new ConfigRevisionDiffPreviewImpl(getTemplateManager(), getImplData());
  }

  // Returns a deferred renderer that captures both arguments and calls the flushing render only
  // when renderTo is invoked.
  public org.jamon.Renderer makeRenderer(final String formAction, final Set<ConfigContext> configContexts)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, formAction, configContexts);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String formAction, final Set<ConfigContext> configContexts)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, formAction, configContexts);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String formAction, final Set<ConfigContext> configContexts)
    throws java.io.IOException
  {
    ConfigRevisionDiffPreview.ImplData implData = getImplData();
    implData.setFormAction(formAction);
    implData.setConfigContexts(configContexts);
    // The implementation copies the ImplData into its own fields when it is constructed, which is
    // why both setters must run before this line.
    ConfigRevisionDiffPreview.Intf instance = (ConfigRevisionDiffPreview.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after the implementation has finished writing.
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
