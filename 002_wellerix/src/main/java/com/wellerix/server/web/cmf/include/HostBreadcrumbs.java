/*
 * Proxy for the host breadcrumbs include, which takes four required arguments and no optional
 * ones. renderNoFlush writes the arguments into the proxy's ImplData, asks the TemplateManager to
 * build the implementation, renders it and then calls reset. render adds a flush, and makeRenderer
 * defers the same call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.TimeControlModel;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "DE3D421C5112C3A57CD679EE082FC9DB",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "host", type = "DbHost"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>")
  })
public class HostBreadcrumbs
  extends org.jamon.AbstractTemplateProxy
{
  // Has no __IsNotDefault flags because every argument is required; values are stored as given,
  // including null.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    public void setHost(final DbHost p_host)
    {
      m_host = p_host;
    }
    private DbHost m_host;
    public DbHost getHost()
    {
      return m_host;
    }
    public void setSelectedPathType(final CmfPath.Type p_selectedPathType)
    {
      m_selectedPathType = p_selectedPathType;
    }
    private CmfPath.Type m_selectedPathType;
    public CmfPath.Type getSelectedPathType()
    {
      return m_selectedPathType;
    }
    public void setTimeControlModel(final TimeControlModel p_timeControlModel)
    {
      m_timeControlModel = p_timeControlModel;
    }
    private TimeControlModel m_timeControlModel;
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    public void setBreadcrumbs(final List<Link> p_breadcrumbs)
    {
      m_breadcrumbs = p_breadcrumbs;
    }
    private List<Link> m_breadcrumbs;
    public List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
  }
  // The implementation returned by the TemplateManager is cast to this interface in renderNoFlush,
  // so it must implement it.
  public interface Intf extends org.jamon.AbstractTemplateProxy.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  // Supplies the ImplData subclass that getImplData casts back to; any other type would make that
  // cast fail.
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
  
  public HostBreadcrumbs(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HostBreadcrumbs(String p_path)
  {
    super(p_path);
  }
  
  public HostBreadcrumbs()
  {
    super("/com/wellerix/server/web/cmf/include/HostBreadcrumbs");
  }
  

  // Reflectively invokes the given class's (TemplateManager, ImplData) constructor. Runtime
  // exceptions are rethrown unchanged, and checked ones, such as a missing constructor, are
  // wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(final Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
    return new HostBreadcrumbsImpl(getTemplateManager(), getImplData());
  }
  
  // Captures all four arguments and performs no rendering until renderTo is called on the returned
  // renderer.
  public org.jamon.Renderer makeRenderer(final DbHost host, final CmfPath.Type selectedPathType, final TimeControlModel timeControlModel, final List<Link> breadcrumbs)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HostBreadcrumbs.this.render(jamonWriter, host, selectedPathType, timeControlModel, breadcrumbs);
      }
    };
  }
  
  // Flushes the writer after rendering; use renderNoFlush when an enclosing template controls
  // flushing.
  public void render(final java.io.Writer jamonWriter, final DbHost host, final CmfPath.Type selectedPathType, final TimeControlModel timeControlModel, final List<Link> breadcrumbs)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, host, selectedPathType, timeControlModel, breadcrumbs);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbHost host, final CmfPath.Type selectedPathType, final TimeControlModel timeControlModel, final List<Link> breadcrumbs)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // All four values must be stored before the implementation is constructed, because its
    // constructor copies them out of ImplData.
    implData.setHost(host);
    implData.setSelectedPathType(selectedPathType);
    implData.setTimeControlModel(timeControlModel);
    implData.setBreadcrumbs(breadcrumbs);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Reached only when rendering succeeds; an exception skips reset and leaves these values in
    // ImplData.
    reset();
  }

}
