/*
 * A Jamon template proxy for a host's configuration revisions page. Callers pass a host, a time
 * control model and the current configuration revision. renderNoFlush stores these in the
 * ImplData, asks the TemplateManager for an implementation, renders it and then resets.
 * makeRenderer defers a flushing render, while makeParentRenderer lets HostBase supply the host
 * and time model and keeps only the revision here.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.common.TimeControlModel;

/**
 * The three required arguments listed here are the three parameters of render, renderNoFlush and
 * makeRenderer.
 */
@org.jamon.annotations.Template(
  signature="728A03963C4F39BF148F915617BAB73F",
  requiredArguments= {
  @org.jamon.annotations.Argument(name="host", type="DbHost"),
  @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
  @org.jamon.annotations.Argument(name="currentConfigRevision", type="ConfigRevisionInfo")},
  optionalArguments={
  @org.jamon.annotations.Argument(name="includeTimeRange", type="boolean"),
  @org.jamon.annotations.Argument(name="useAutoOverFlow", type="boolean"),
  @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"),
  @org.jamon.annotations.Argument(name="selectedHostTab", type="String"),
  @org.jamon.annotations.Argument(name="selectedAppTab", type="String"),
  @org.jamon.annotations.Argument(name="loggedIn", type="boolean")},
  methods={
  @org.jamon.annotations.Method(name="title"),
  @org.jamon.annotations.Method(name="bodyclass")},
  inheritanceDepth=4)
public class HostConfigRevisions
  extends HostBase
{
  public HostConfigRevisions(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostConfigRevisions(String p_path)
  {
    super(p_path);
  }
  
  public HostConfigRevisions()
  {
    super("/com/wellerix/server/web/cmf/HostConfigRevisions");
  }
  
  // Adds the current revision to the values HostBase.ImplData already carries.
  // HostConfigRevisionsImpl reads it in its constructor.
  public static class ImplData
    extends HostBase.ImplData
  {
    
    private ConfigRevisionInfo m_currentConfigRevision;
    
    
    public void setCurrentConfigRevision(ConfigRevisionInfo p_currentConfigRevision)
    {
      m_currentConfigRevision = p_currentConfigRevision;
    }
    
    
    public ConfigRevisionInfo getCurrentConfigRevision()
    {
      return m_currentConfigRevision;
    }
    
    
    
  }
  
  public interface Intf extends HostBase.Intf
  {
    
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  
  // Returning this subclass is what lets the cast in getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Reflection requires the chosen class to have a public (TemplateManager, ImplData) constructor.
  // Runtime exceptions pass through unchanged, and checked ones are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HostConfigRevisionsImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer captures the three arguments and calls render, which flushes, only when
  // renderTo is invoked.
  public org.jamon.Renderer makeRenderer(final DbHost host, final TimeControlModel timeControlModel, final ConfigRevisionInfo currentConfigRevision)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostConfigRevisions.this.render(jamonWriter, host, timeControlModel, currentConfigRevision );
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, DbHost host, TimeControlModel timeControlModel, ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, timeControlModel, currentConfigRevision);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, DbHost host, TimeControlModel timeControlModel, ConfigRevisionInfo currentConfigRevision)
    throws java.io.IOException
  {
    // The arguments are stored in the shared ImplData before construction, because the
    // implementation constructor copies them out.
    final ImplData implData = getImplData();
    implData.setHost(host);
    implData.setTimeControlModel(timeControlModel);
    implData.setCurrentConfigRevision(currentConfigRevision);
    final HostConfigRevisions.Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after renderNoFlush returns normally; an IOException from rendering skips
    // it.
    reset();
  }
  
  // HostBase passes in host and timeControlModel when it renders the child, and the captured
  // currentConfigRevision completes the argument list.
  public HostBase.ParentRenderer makeParentRenderer(final ConfigRevisionInfo currentConfigRevision)
  {
    return new HostBase.ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter, DbHost host, TimeControlModel timeControlModel)
        throws java.io.IOException
      {
        HostConfigRevisions.this.renderNoFlush(jamonWriter, host, timeControlModel, currentConfigRevision);
      }
      
    };
  }
}
