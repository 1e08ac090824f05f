/*
 * Collects the arguments for the host commands page and renders it through the HostBase page
 * layout. The host is held in the inherited part of ImplData, and the two data URLs are fields
 * added here. renderNoFlush fills all three, has the template manager build the implementation,
 * lets it write and then calls reset(). makeRenderer defers that call until a writer is given.
 * makeParentRenderer captures only the URLs and leaves the host to be supplied later by the
 * HostBase parent renderer. Optional layout arguments, such as the selected path type, live in the
 * inherited ImplData and must be set before rendering.
 */
package com.wellerix.server.web.cmf.commands;

import com.wellerix.cmf.model.DbHost;

@org.jamon.annotations.Template(signature="3C71EE62C47F231B1580EC7EB2C8ADB6", requiredArguments={ @org.jamon.annotations.Argument(name="host", type="DbHost"), @org.jamon.annotations.Argument(name="activeDataUrl", type="String"), @org.jamon.annotations.Argument(name="recentDataUrl", type="String") }
, optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String") }
, inheritanceDepth=4
, methods={ @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title") }
)
public class HostCommandsPage
  extends com.wellerix.server.web.cmf.HostBase
{
  // Adds the two URLs the commands fragment needs to the host page's argument holder. The
  // inherited part holds the host and the layout's optional arguments.
  public static class ImplData
    extends com.wellerix.server.web.cmf.HostBase.ImplData
  {
    
    public void setActiveDataUrl(String p_activeDataUrl)
    {
      m_activeDataUrl = p_activeDataUrl;
    }
    private String m_activeDataUrl;
    public String getActiveDataUrl()
    {
      return m_activeDataUrl;
    }
    
    public void setRecentDataUrl(String p_recentDataUrl)
    {
      m_recentDataUrl = p_recentDataUrl;
    }
    private String m_recentDataUrl;
    public String getRecentDataUrl()
    {
      return m_recentDataUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.HostBase.Intf
  {
    
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected HostCommandsPage(String path)
  {
    super(path);
  }
  
  public HostCommandsPage(org.jamon.TemplateManager manager)
  {
    super(manager);
  }
  
  public HostCommandsPage()
  {
    super("/com/wellerix/server/web/cmf/commands/HostCommandsPage");
  }
  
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
  
  // Invokes the implementation class's (TemplateManager, ImplData) constructor by reflection.
  // Checked exceptions from the lookup or the call are wrapped in RuntimeException, and unchecked
  // ones pass through unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class,
        HostCommandsPage.ImplData.class })
        .newInstance(
        new Object[] { getTemplateManager(), getImplData() });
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
    return new HostCommandsPageImpl(getTemplateManager(), getImplData());
  }
  
  // Keeps the host and both URLs until renderTo is called, then renders and flushes in one step.
  public org.jamon.Renderer makeRenderer(final DbHost host, final String activeDataUrl, final String recentDataUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostCommandsPage.this.render(jamonWriter, host, activeDataUrl, recentDataUrl);
      }
    };
  }
  
  // Does the same as renderNoFlush and then flushes the writer, so the page reaches the underlying
  // stream without a separate flush by the caller.
  public void render(java.io.Writer jamonWriter, DbHost host, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, activeDataUrl, recentDataUrl);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(java.io.Writer jamonWriter, DbHost host, String activeDataUrl, String recentDataUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    
    // All three required values must be stored before constructImpl, because the implementation
    // reads them in its constructor.
    implData.setHost(host);
    implData.setActiveDataUrl(activeDataUrl);
    implData.setRecentDataUrl(recentDataUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after the implementation has written without throwing.
    reset();
  }
  
  // Used when the page is driven from the HostBase side. The parent renderer passes the host to
  // renderChild, which completes the call with the URLs captured here.
  public com.wellerix.server.web.cmf.HostBase.ParentRenderer makeParentRenderer(final String activeDataUrl, final String recentDataUrl)
  {
    return new com.wellerix.server.web.cmf.HostBase.ParentRenderer()
    {
      
      protected void renderChild(java.io.Writer jamonWriter, DbHost host)
        throws java.io.IOException
      {
        HostCommandsPage.this.renderNoFlush(jamonWriter, host, activeDataUrl, recentDataUrl);
      }
    };
  }
}
