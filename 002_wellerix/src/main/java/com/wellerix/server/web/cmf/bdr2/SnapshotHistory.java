/*
 * Acts as the Jamon proxy for the snapshot history page: callers pass a service name and a policy
 * name, and the template manager builds the implementation that writes the page. renderNoFlush
 * stores both names in the proxy's ImplData, asks the manager for an implementation built from
 * that same ImplData, writes with it, then resets the proxy. render adds a flush after that.
 * makeRenderer and makeParentRenderer bind the two names now and write later. The setters must run
 * before constructImpl, because the implementation reads the names once, in its constructor.
 */
package com.wellerix.server.web.cmf.bdr2;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(optionalArguments = { @org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedTab", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") }, requiredArguments = { @org.jamon.annotations.Argument(name = "serviceName", type = "String"), @org.jamon.annotations.Argument(name = "policyName", type = "String") }, signature = "DDE8548E33E21171A1686D4C588DFBD3", inheritanceDepth = 3, methods = { @org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderTitleBar"), @org.jamon.annotations.Method(name = "pageclass"), @org.jamon.annotations.Method(name = "title") })
public class SnapshotHistory
  extends BDRBase
{
  // Holds the two required arguments. SnapshotHistoryImpl copies them into final fields when it is
  // built, so setting them later does not change an implementation that already exists.
  public static class ImplData
    extends BDRBase.ImplData
  {
    public void setServiceName(String p_) { m_serviceName = p_; }
    private String m_serviceName;
    public String getServiceName() { return m_serviceName; }
    
    public void setPolicyName(String p_) { m_policyName = p_; }
    private String m_policyName;
    public String getPolicyName() { return m_policyName; }
    
  }
  
  public interface Intf
    extends BDRBase.Intf
  { abstract void renderNoFlush(Writer $jamonWriter)
      throws IOException;
  }

  public SnapshotHistory(
    org.jamon.TemplateManager p_templateManager
    )
  {
    super(p_templateManager);
  }
  
  protected SnapshotHistory(String path)
  {
    super(path);
  }
  
  public SnapshotHistory()
  {
    super("/com/cloudera/server/web/cmf/bdr2/SnapshotHistory");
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
  
  // Calls the given class's (TemplateManager, ImplData) constructor through reflection. Checked
  // exceptions, such as a missing constructor, are wrapped in RuntimeException; runtime exceptions
  // are rethrown unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(
          new Class [] { org.jamon.TemplateManager.class, ImplData.class})
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e_) { throw e_; }
    catch (Exception e_) { throw new RuntimeException(e_); }
  }
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the default implementation from this proxy's manager and current ImplData.
    return new SnapshotHistoryImpl(getTemplateManager(), getImplData());
  }
  
  // Binds both names to the returned renderer. Its renderTo goes through render, so it flushes the
  // writer when it finishes.
  public org.jamon.Renderer makeRenderer(
    final String serviceName, final String policyName)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        SnapshotHistory.this.render(jamonWriter, serviceName, policyName);
      }
    };
    
  }
  
  public void render(Writer jamonWriter
    , String serviceName, String policyName
    )
    throws IOException
  { 
    renderNoFlush(jamonWriter
      , serviceName, policyName
      );
    // Only render flushes. renderNoFlush leaves the writer open so that enclosing templates can
    // keep writing into the same stream.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter
    , String serviceName, String policyName
    )
    throws IOException
  { 
    ImplData implData = getImplData();
    // Both names must be set before constructImpl, since the implementation's constructor copies
    // them out of this ImplData.
    implData.setServiceName(serviceName);
    implData.setPolicyName(policyName);
    Intf instance = ((Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter
      );
    // reset runs after every write, so each call to renderNoFlush must supply its arguments again.
    reset();
  }
  
  // Returns a ParentRenderer whose renderChild writes this page through renderNoFlush, with both
  // names bound at creation and no flush.
  public ParentRenderer makeParentRenderer(
    final String serviceName, final String policyName)
  {
    return new ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      { 
        SnapshotHistory.this.renderNoFlush(jamonWriter
          , serviceName, policyName
          );
      }
    };
    
  }
  
}
