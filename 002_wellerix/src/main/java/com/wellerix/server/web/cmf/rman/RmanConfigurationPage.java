/*
 * Proxy for the resource management configuration page, placed under the wizard layout. Callers
 * pass the cluster, several JSON strings, an enabled flag and a pools URL to render or
 * renderNoFlush. These are stored in ImplData, an implementation is obtained from the template
 * manager using that data, it renders to the writer, and then reset() is called on the proxy.
 * makeRenderer defers a flushing render, while makeParentRenderer lets the page be rendered as a
 * child content block without flushing.
 */
package com.wellerix.server.web.cmf.rman;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required arguments match, in the same order, the parameters of render, renderNoFlush and
 * both renderer factories; renderWizardTitleBar and renderKOStep are named sections that take
 * their own required arguments.
 */
@Template(
  optionalArguments={
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "showSideBar", type = "boolean"),
      @Argument(name = "showFooter", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String")},
  methods={
      @Method(name="bodyclass"),
      @Method(name="renderWizardFooter"),
      @Method(name="renderTitleBar"),
      @Method(name="pageclass"),
      @Method(name="renderWizardTitleBar",
          requiredArguments = {
              @Argument(name = "title", type = "String") }),
      @Method(name="title"),
      @Method(name="wizardHelpBoilerplate"),
      @Method(name="renderKOStep",
          requiredArguments = {
              @Argument(name = "id", type = "String"),
              @Argument(name = "componentName", type = "String") }) },
  requiredArguments={
      @Argument(name = "cluster", type = "DbCluster"),
      @Argument(name = "serviceAllocationsJson", type = "String"),
      @Argument(name = "isResourceManagementEnabled", type = "boolean"),
      @Argument(name = "supportedTypesJson", type = "String"),
      @Argument(name = "supportedPropertiesJson", type = "String"),
      @Argument(name = "rollingRestartJson", type = "String"),
      @Argument(name = "poolsConfigUrl", type = "String")},
  inheritanceDepth=3,
  signature="AE3CC3CD6B71E94A956AC3A8D889B828"
)
public class RmanConfigurationPage
  extends WizardBase
{

  public RmanConfigurationPage(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RmanConfigurationPage(String p_path)
  {
    super(p_path);
  }

  // Identifies the template by its resource path instead of taking a template manager.
  public RmanConfigurationPage()
  {
    super("/com/wellerix/server/web/cmf/rman/RmanConfigurationPage");
  }

  // Unlike RmanBase's optional arguments, these fields have no set-or-default flags, because
  // renderNoFlush assigns all seven on every call.
  public static class ImplData
    extends WizardBase.ImplData
  {

    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }

    public DbCluster getCluster()
    {
      return m_cluster;
    }

    public void setServiceAllocationsJson(String p_serviceAllocationsJson)
    {
      m_serviceAllocationsJson = p_serviceAllocationsJson;
    }

    public String getServiceAllocationsJson()
    {
      return m_serviceAllocationsJson;
    }

    public void setIsResourceManagementEnabled(boolean p_isResourceManagementEnabled)
    {
      m_isResourceManagementEnabled = p_isResourceManagementEnabled;
    }

    public boolean getIsResourceManagementEnabled()
    {
      return m_isResourceManagementEnabled;
    }

    public void setSupportedTypesJson(String p_supportedTypesJson)
    {
      m_supportedTypesJson = p_supportedTypesJson;
    }

    public String getSupportedTypesJson()
    {
      return m_supportedTypesJson;
    }

    public void setSupportedPropertiesJson(String p_supportedPropertiesJson)
    {
      m_supportedPropertiesJson = p_supportedPropertiesJson;
    }

    public String getSupportedPropertiesJson()
    {
      return m_supportedPropertiesJson;
    }

    public void setRollingRestartJson(String p_rollingRestartJson)
    {
      m_rollingRestartJson = p_rollingRestartJson;
    }

    public String getRollingRestartJson()
    {
      return m_rollingRestartJson;
    }

    public void setPoolsConfigUrl(String p_poolsConfigUrl)
    {
      m_poolsConfigUrl = p_poolsConfigUrl;
    }

    public String getPoolsConfigUrl()
    {
      return m_poolsConfigUrl;
    }

    private DbCluster m_cluster;
    private String m_serviceAllocationsJson;
    private boolean m_isResourceManagementEnabled;
    private String m_supportedTypesJson;
    private String m_supportedPropertiesJson;
    private String m_rollingRestartJson;
    private String m_poolsConfigUrl;
  }

  // Implementations read their arguments from ImplData, so the render call passes only the writer.
  public interface Intf
    extends WizardBase.Intf
  {

    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Supplies this page's own data class, which the cast in getImplData depends on.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new RmanConfigurationPage.ImplData();
  }

  public RmanConfigurationPage.ImplData getImplData()
  {
    return (RmanConfigurationPage.ImplData)super.getImplData();
  }

  // getConstructor finds only public constructors, so the implementation class must declare a
  // public one taking exactly TemplateManager and this ImplData type. Unchecked exceptions pass
  // through unchanged; checked ones such as NoSuchMethodException or InvocationTargetException are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {TemplateManager.class, RmanConfigurationPage.ImplData.class}).newInstance(new Object [] {getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Builds the page's default implementation directly from the current data, without reflection.
  protected AbstractTemplateImpl constructImpl()
  {
    return new RmanConfigurationPageImpl(getTemplateManager(), getImplData());
  }

  // Captures every argument so rendering can happen later; renderTo goes through render, so the
  // writer is flushed at the end.
  public Renderer makeRenderer(final DbCluster cluster, final String serviceAllocationsJson, final boolean isResourceManagementEnabled, final String supportedTypesJson, final String supportedPropertiesJson, final String rollingRestartJson, final String poolsConfigUrl)
  {
    return new AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        RmanConfigurationPage.this.render(jamonWriter, cluster, serviceAllocationsJson, isResourceManagementEnabled, supportedTypesJson, supportedPropertiesJson, rollingRestartJson, poolsConfigUrl);
      }


    }
;
  }

  // The flush happens only after the whole body has been written; if renderNoFlush throws, no
  // flush takes place.
  public void render(Writer jamonWriter, DbCluster cluster, String serviceAllocationsJson, boolean isResourceManagementEnabled, String supportedTypesJson, String supportedPropertiesJson, String rollingRestartJson, String poolsConfigUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, serviceAllocationsJson, isResourceManagementEnabled, supportedTypesJson, supportedPropertiesJson, rollingRestartJson, poolsConfigUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbCluster cluster, String serviceAllocationsJson, boolean isResourceManagementEnabled, String supportedTypesJson, String supportedPropertiesJson, String rollingRestartJson, String poolsConfigUrl)
    throws IOException
  {
    // All arguments are written into the proxy's data immediately before the implementation is
    // built from it, so values left from an earlier call are overwritten.
    RmanConfigurationPage.ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setServiceAllocationsJson(serviceAllocationsJson);
    implData.setIsResourceManagementEnabled(isResourceManagementEnabled);
    implData.setSupportedTypesJson(supportedTypesJson);
    implData.setSupportedPropertiesJson(supportedPropertiesJson);
    implData.setRollingRestartJson(rollingRestartJson);
    implData.setPoolsConfigUrl(poolsConfigUrl);
    // The cast assumes that the implementation the manager builds also implements this page's
    // Intf.
    RmanConfigurationPage.Intf instance = (RmanConfigurationPage.Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returns normally; an exception from renderNoFlush skips it.
    reset();
  }

  // The returned renderer's renderChild renders this page with the captured arguments and does not
  // flush, leaving flushing to the enclosing render call.
  public WizardBase.ParentRenderer makeParentRenderer(final DbCluster cluster, final String serviceAllocationsJson, final boolean isResourceManagementEnabled, final String supportedTypesJson, final String supportedPropertiesJson, final String rollingRestartJson, final String poolsConfigUrl)
  {
    return new WizardBase.ParentRenderer() {

      @Override
      protected void renderChild(Writer jamonWriter)
      throws IOException
      {
        RmanConfigurationPage.this.renderNoFlush(jamonWriter, cluster, serviceAllocationsJson, isResourceManagementEnabled, supportedTypesJson, supportedPropertiesJson, rollingRestartJson, poolsConfigUrl);
      }


    }
;
  }

}
