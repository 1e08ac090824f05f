/*
 * Front object for the host list page, taking a host handler and a collection of hosts.
 * renderNoFlush puts both into an ImplData, has the template manager build an implementation
 * (HostsImpl unless another class is requested), renders through Intf and then calls reset. render
 * adds a flush at the end. makeRenderer and makeParentRenderer capture the two arguments for
 * rendering later, the second inside a TraditionalBase parent.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.service.HostHandler;

import java.util.Collection;

/**
 * Besides the inherited methods, the annotation declares a bytesBarGraph method with two required
 * long arguments, num and denom, and depth 3 below the base.
 */
@org.jamon.annotations.Template(
  signature="C230870E033AD23B39679BD62849C0E1",
  inheritanceDepth=3,
  requiredArguments={
    @org.jamon.annotations.Argument(name="hostHandler", type="HostHandler"),
    @org.jamon.annotations.Argument(name="hosts", type="Collection<DbHost>")},
  optionalArguments={},
  methods={
    @org.jamon.annotations.Method(name="title", optionalArguments={}),
    @org.jamon.annotations.Method(name="extraheader", optionalArguments={}),
    @org.jamon.annotations.Method(name="cmfJS", optionalArguments={}),
    @org.jamon.annotations.Method(name="cmfCSS", optionalArguments={}),
    @org.jamon.annotations.Method(name="extrafooter", optionalArguments={}),
    @org.jamon.annotations.Method(name="bodyclass", optionalArguments={}),
    @org.jamon.annotations.Method(name="bytesBarGraph",
      requiredArguments={
        @org.jamon.annotations.Argument(name="num", type="long"),
        @org.jamon.annotations.Argument(name="denom", type="long")},
      optionalArguments={})})
public class Hosts
  extends com.wellerix.server.web.common.TraditionalBase
{
  // Holds the two arguments between renderNoFlush and the implementation's constructor; the
  // collection reference is stored without copying.
  public static class ImplData
    extends com.wellerix.server.web.common.TraditionalBase.ImplData
  {

    private HostHandler m_hostHandler;
    public HostHandler getHostHandler() { return m_hostHandler; }
    public void setHostHandler(HostHandler p_value) { m_hostHandler = p_value; }

    private Collection<DbHost> m_hosts;
    public Collection<DbHost> getHosts() { return m_hosts; }
    public void setHosts(Collection<DbHost> p_value) { m_hosts = p_value; }

  }

  public Hosts(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  public Hosts()
  {
    super("/com/wellerix/server/web/cmf/Hosts");
  }

  protected Hosts.ImplData makeImplData()
  {
    return new Hosts.ImplData();
  }

  public Hosts.ImplData getImplData()
  {
    return ((Hosts.ImplData) super.getImplData());
  }

  protected interface Intf
    extends com.wellerix.server.web.common.TraditionalBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Calls the (TemplateManager, Hosts.ImplData) constructor of the given class by reflection.
  // Checked exceptions come back wrapped in RuntimeException, and runtime exceptions are rethrown
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (p_class
        .getConstructor( new Class[] { org.jamon.TemplateManager.class, Hosts.ImplData.class } )
        .newInstance( new Object[] { getTemplateManager(), getImplData() }
        ));
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  // The default implementation is HostsImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.HostsImpl(getTemplateManager(), getImplData());
  }

  // The values are captured now, and rendering happens when renderTo is called; it goes through
  // render, so the writer is flushed.
  public org.jamon.Renderer makeRenderer(final HostHandler _hostHandler, final Collection<DbHost> _hosts)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, _hostHandler, _hosts);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, HostHandler hostHandler, Collection<DbHost> hosts)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hostHandler, hosts);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, HostHandler hostHandler, Collection<DbHost> hosts)
    throws java.io.IOException
  {
    // Both setters must run before constructImpl, since the implementation reads them in its
    // constructor.
    Hosts.ImplData implData = getImplData();
    implData.setHostHandler(hostHandler);
    implData.setHosts(hosts);
    com.wellerix.server.web.cmf.Hosts.Intf instance = (com.wellerix.server.web.cmf.Hosts.Intf)
      getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset is skipped if rendering throws.
    reset();
  }

  // renderChild renders without a flush, leaving flushing to the parent that wraps this page.
  public com.wellerix.server.web.common.TraditionalBase.ParentRenderer makeParentRenderer(final HostHandler _hostHandler, final Collection<DbHost> _hosts)
  {
    return new com.wellerix.server.web.common.TraditionalBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Hosts.this.renderNoFlush(jamonWriter, _hostHandler, _hosts);
      }
    };
  }

}
