/*
 * Proxy for the parcels page template. Callers pass the cluster infos and two authority flags to
 * render, renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush stores the arguments on
 * ImplData, asks the TemplateManager to build the implementation (ParcelsImpl by default, which
 * reads the arguments in its constructor), renders it without flushing, then resets the proxy.
 * render adds a flush.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.HardwareHostsBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

/**
 * The required arguments match render's parameters, while the optional ones, such as pageTitle,
 * are set on ImplData beforehand and defaulted by the implementation when left unset.
 */
@org.jamon.annotations.Template(
  signature="D913D5A8A871E05F0173420AD39207D4",
  requiredArguments={ @org.jamon.annotations.Argument(name="clusterInfos", type="List<ClusterInfo>"), @org.jamon.annotations.Argument(name="hasGlobalParcelAuthority", type="boolean"), @org.jamon.annotations.Argument(name="hasParcelAuthority", type="boolean") },
  optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="breadcrumbs", type="List<Link>"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="pageTitle", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String"), @org.jamon.annotations.Argument(name="pageButtons", type="List<MenuItem>") },
  methods={ @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title") },
  inheritanceDepth=4
)
public class Parcels extends HardwareHostsBase
{
  // Lets a subclass pass its own template path instead of this one.
  protected Parcels(String p_path)
  {
    super(p_path);
  }

  public Parcels(TemplateManager p_manager)
  {
    super(p_manager);
  }

  public Parcels()
  {
    super("/com/wellerix/server/web/cmf/parcel/Parcels");
  }

  // Carries the arguments from renderNoFlush to the implementation's constructor. The two boolean
  // fields start as false until their setters run.
  public static class ImplData extends HardwareHostsBase.ImplData
  {
    public void setClusterInfos(List<ClusterInfo> p_clusterInfos)
    {
      m_clusterInfos = p_clusterInfos;
    }
    private List<ClusterInfo> m_clusterInfos;
    public List<ClusterInfo> getClusterInfos()
    {
      return m_clusterInfos;
    }

    public void setHasGlobalParcelAuthority(boolean p_hasGlobalParcelAuthority)
    {
      m_hasGlobalParcelAuthority = p_hasGlobalParcelAuthority;
    }
    private boolean m_hasGlobalParcelAuthority;
    public boolean getHasGlobalParcelAuthority()
    {
      return m_hasGlobalParcelAuthority;
    }

    public void setHasParcelAuthority(boolean p_hasParcelAuthority)
    {
      m_hasParcelAuthority = p_hasParcelAuthority;
    }
    private boolean m_hasParcelAuthority;
    public boolean getHasParcelAuthority()
    {
      return m_hasParcelAuthority;
    }

  }
  // The implementation's renderNoFlush takes only the writer, because every argument reaches it
  // through ImplData.
  abstract public static interface Intf
    extends HardwareHostsBase.Intf
  {

    abstract public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // The base class calls this to create its data holder; getImplData's cast to this ImplData
  // depends on it.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Requires the given class to have a public constructor taking (TemplateManager, ImplData).
  // Runtime exceptions pass through unchanged, and checked reflection failures are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { TemplateManager.class, ImplData.class } )
        .newInstance( new Object [] { getTemplateManager(), getImplData() } );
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ParcelsImpl(getTemplateManager(), getImplData());
  }

  // Only captures the arguments; nothing is written until renderTo runs, which then renders and
  // flushes.
  public org.jamon.Renderer makeRenderer(final List<ClusterInfo> clusterInfos, final boolean hasGlobalParcelAuthority, final boolean hasParcelAuthority)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(final Writer jamonWriter)
        throws IOException
      {
        Parcels.this.render(jamonWriter, clusterInfos, hasGlobalParcelAuthority, hasParcelAuthority);
      }
    };
  }

  public void render(Writer jamonWriter, List<ClusterInfo> clusterInfos, boolean hasGlobalParcelAuthority, boolean hasParcelAuthority)
    throws IOException
  {
    renderNoFlush(jamonWriter, clusterInfos, hasGlobalParcelAuthority, hasParcelAuthority);
    jamonWriter.flush();
  }

  // Arguments must be on ImplData before the implementation is built, because its constructor
  // copies them. reset() runs after rendering so the proxy can be used again.
  public void renderNoFlush(Writer jamonWriter, List<ClusterInfo> clusterInfos, boolean hasGlobalParcelAuthority, boolean hasParcelAuthority)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setClusterInfos(clusterInfos);
    implData.setHasGlobalParcelAuthority(hasGlobalParcelAuthority);
    implData.setHasParcelAuthority(hasParcelAuthority);
    // The cast means whatever class the manager builds must implement Parcels.Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Used when this page renders as the child of a parent template; it calls renderNoFlush, so the
  // parent decides when to flush.
  public HardwareHostsBase.ParentRenderer makeParentRenderer(final List<ClusterInfo> clusterInfos, final boolean hasGlobalParcelAuthority, final boolean hasParcelAuthority)
  {
    return new HardwareHostsBase.ParentRenderer()
    {
      @Override protected void renderChild(final Writer jamonWriter)
        throws IOException
      {
        Parcels.this.renderNoFlush(jamonWriter, clusterInfos, hasGlobalParcelAuthority, hasParcelAuthority);
      }
    };
  }
}
