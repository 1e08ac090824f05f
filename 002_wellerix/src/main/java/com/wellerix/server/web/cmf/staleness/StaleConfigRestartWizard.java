/*
 * Holds the Jamon proxy for a wizard page that deals with stale configuration. The page refreshes
 * a cluster, deploys client configuration and restarts the cluster, or it restarts the management
 * service when cluster is null. Unlike the optional page arguments inherited through WizardBase,
 * the three required arguments (cluster, rollingRestartJson, returnUrl) are passed to each render
 * call. renderNoFlush stores them in ImplData, has the TemplateManager build the implementation
 * from that data, renders, and then calls reset(). The makeRenderer and makeParentRenderer
 * wrappers capture the same three arguments and render through the same path.
 */
package com.wellerix.server.web.cmf.staleness;

import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
    signature="91A938C78DCBB24714DE7E34D87D6D8C",
    requiredArguments={
      @org.jamon.annotations.Argument(name = "cluster", type = "DbCluster"),
      @org.jamon.annotations.Argument(name = "rollingRestartJson", type = "String"),
      @org.jamon.annotations.Argument(name = "returnUrl", type = "String")},
    optionalArguments={
      @org.jamon.annotations.Argument(name = "pageId", type = "String"),
      @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
      @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
      @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
      @org.jamon.annotations.Argument(name = "showSideBar", type = "boolean"),
      @org.jamon.annotations.Argument(name = "showFooter", type = "boolean"),
      @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
      @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
    methods={
      @org.jamon.annotations.Method(
         name = "bodyclass",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "renderWizardFooter",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "renderTitleBar",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "pageclass",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "renderWizardTitleBar",
         requiredArguments={
           @org.jamon.annotations.Argument(name = "title", type = "String")},
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "title",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "wizardHelpBoilerplate",
         requiredArguments={
         },
         optionalArguments={
         }),
      @org.jamon.annotations.Method(
         name = "renderKOStep",
         requiredArguments={
           @org.jamon.annotations.Argument(name = "id", type = "String"),
           @org.jamon.annotations.Argument(name = "componentName", type = "String")},
         optionalArguments={
         })},
    inheritanceDepth = 3)
public class StaleConfigRestartWizard
  extends WizardBase
{
  // Builds the implementation by reflection through its (TemplateManager, ImplData) constructor.
  // That constructor copies cluster, rollingRestartJson and returnUrl out of ImplData at once.
  // When this method is reached outside renderNoFlush, those values are whatever ImplData holds at
  // that moment, which is null on a new proxy. Checked reflection failures are wrapped in a
  // RuntimeException; runtime exceptions are rethrown as they are.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  public StaleConfigRestartWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected StaleConfigRestartWizard(String path)
  {
    super(path);
  }

  // With no arguments, the proxy is bound to this template's own path.
  public StaleConfigRestartWizard()
  {
    super("/com/wellerix/server/web/cmf/staleness/StaleConfigRestartWizard");
  }

  // Supplies this template's ImplData subtype, so the cast in getImplData below succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Builds the implementation directly, without reflection, and this path always yields
  // StaleConfigRestartWizardImpl.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new StaleConfigRestartWizardImpl(getTemplateManager(), getImplData());
  }

  // Carries the three required arguments next to the inherited optional ones. The setters do no
  // checking, so null is stored as given; a null cluster is what selects the management variant in
  // the implementation.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private com.wellerix.cmf.model.DbCluster m_cluster;
    public void setCluster(com.wellerix.cmf.model.DbCluster cluster)
    {
      m_cluster = cluster;
    }
    public com.wellerix.cmf.model.DbCluster getCluster(){ return m_cluster; }

    /**
     * The implementation writes this value into a script without escaping, so it must already be
     * valid JavaScript/JSON text.
     */
    private String m_rollingRestartJson;
    public void setRollingRestartJson(String rollingRestartJson)
    {
      m_rollingRestartJson = rollingRestartJson;
    }
    public String getRollingRestartJson(){ return m_rollingRestartJson; }

    /**
     * Becomes the exitUrl option of the wizard's client-side page.
     */
    private String m_returnUrl;
    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    public String getReturnUrl(){ return m_returnUrl; }

  }
  public interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Captures the three arguments so that each later renderTo call renders with them and flushes
  // the writer.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCluster cluster, final String rollingRestartJson, final String returnUrl)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, cluster, rollingRestartJson, returnUrl);
      }
    };
  }

  public void render(Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster, String rollingRestartJson, String returnUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, cluster, rollingRestartJson, returnUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, com.wellerix.cmf.model.DbCluster cluster, String rollingRestartJson, String returnUrl)
    throws IOException
  {
    // The setters must run before constructImpl, because the implementation copies these values in
    // its constructor; values set later would not reach this render.
    ImplData implData = getImplData();
    implData.setCluster(cluster);
    implData.setRollingRestartJson(rollingRestartJson);
    implData.setReturnUrl(returnUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    // The cast to Intf holds because both constructImpl paths produce a class that implements
    // StaleConfigRestartWizard.Intf.
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Lets a parent template render this wizard as its child with the captured arguments, leaving
  // flushing to the parent.
  public ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbCluster cluster, final String rollingRestartJson, final String returnUrl)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        StaleConfigRestartWizard.this.renderNoFlush(jamonWriter, cluster, rollingRestartJson, returnUrl);
      }
    };
  }

}
