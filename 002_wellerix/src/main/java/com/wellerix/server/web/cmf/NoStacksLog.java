/*
 * Proxy side of a Jamon page template that renders a message that no stacks were found, with links
 * to a stacks-configuration URL and an agent-log URL. Callers pass the two URLs to render,
 * renderNoFlush, makeRenderer or makeParentRenderer, and all of these end in renderNoFlush.
 * renderNoFlush stores the URLs in the shared ImplData, asks the template manager for an
 * implementation that reads them, renders it, then resets the proxy. The annotation lists the two
 * URLs as required arguments and six page arguments as optional.
 */
package com.wellerix.server.web.cmf;

/**
 * Page template explaining that no stacks were found, with links to the
 * stacks configuration and the agent log.
 */

@org.jamon.annotations.Template(
  signature = "01CDBA554C401457B16AFC8D5FD42ABE",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "stacksConfigsURL", type = "String"),
    @org.jamon.annotations.Argument(name = "agentLogURL", type = "String") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title") })
public class NoStacksLog
  extends com.wellerix.server.web.cmf.ClustersBase
{
  // Argument holder that the proxy fills and the implementation reads in its constructor; it adds
  // the two required URLs to the data inherited from the base page.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ClustersBase.ImplData
  {
    public void setStacksConfigsURL(String p_stacksConfigsURL)
    {
      m_stacksConfigsURL = p_stacksConfigsURL;
    }
    private String m_stacksConfigsURL;
    public String getStacksConfigsURL() { return m_stacksConfigsURL; }

    public void setAgentLogURL(String p_agentLogURL)
    {
      m_agentLogURL = p_agentLogURL;
    }
    private String m_agentLogURL;
    public String getAgentLogURL() { return m_agentLogURL; }

  }
  public interface Intf
    extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Supplies this template's own ImplData subclass, so the cast in getImplData below matches and
  // the URL setters have somewhere to store values.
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

  public NoStacksLog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NoStacksLog(String p_path)
  {
    super(p_path);
  }

  public NoStacksLog()
  {
    super("/com/wellerix/server/web/cmf/NoStacksLog");
  }

  // Builds an implementation of the given class by reflection, so that class needs a public
  // constructor taking a TemplateManager and this template's ImplData. Unchecked exceptions pass
  // through unchanged, while checked ones, such as a missing constructor, are wrapped in a
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() } );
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

  // Direct construction of the standard NoStacksLogImpl with the current argument data.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NoStacksLogImpl(getTemplateManager(), getImplData());
  }
  // Captures the two URLs in a Renderer, so the page can be passed around and written later to any
  // Writer.
  public org.jamon.Renderer makeRenderer(final String stacksConfigsURL, final String agentLogURL)
  {
    return new org.jamon.AbstractRenderer() {
  
    public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
    {
      render(
        jamonWriter
        , stacksConfigsURL
        , agentLogURL
        );
    }
    };
  }
  public void render(final java.io.Writer jamonWriter, final String stacksConfigsURL, final String agentLogURL)
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter
      , stacksConfigsURL
      , agentLogURL
      );
    // render differs from renderNoFlush only in this flush, which pushes the output to the
    // writer's target before returning.
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String stacksConfigsURL, final String agentLogURL)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The arguments must be stored before the implementation is built, because NoStacksLogImpl
    // copies them into final fields in its constructor.
    implData.setStacksConfigsURL(stacksConfigsURL);
    implData.setAgentLogURL(agentLogURL);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy after rendering, so it can be used for another render with new arguments.
    reset();
  }

  // Returns a ClustersBase.ParentRenderer whose renderChild writes this page through renderNoFlush
  // with the captured URLs and does not flush.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final String stacksConfigsURL, final String agentLogURL)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NoStacksLog.this.renderNoFlush(
          jamonWriter
          , stacksConfigsURL
          , agentLogURL
          );
      }
    };
  }

}
