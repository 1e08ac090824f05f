/*
 * Jamon template proxy for a debug page listing host heartbeats with agent CPU usage. The caller
 * passes the heartbeat collection to render or renderNoFlush; renderNoFlush stores it in ImplData,
 * has the template manager build the implementation, which copies it in its constructor, renders,
 * and then calls reset. makeRenderer and makeParentRenderer capture the collection so rendering
 * can be triggered later, the first flushing afterwards and the second leaving flushing to the
 * enclosing template. No optional arguments of its own are added.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbHostHeartbeat;

import java.util.Collection;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Jamon metadata: the heartbeat collection is the only required argument and becomes the extra
 * parameter of every render entry point.
 */
@Template(
    signature = "98D5C174DCFB90C390649C866E502EF0",
    requiredArguments = { @Argument(name = "hosts", type = "Collection<DbHostHeartbeat>") },
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String") },
    methods = {
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title") },
    inheritanceDepth = 3)
public class AgentCpuUsageDebug
  extends DebugBase
{

  public AgentCpuUsageDebug(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AgentCpuUsageDebug(java.lang.String p_path)
  {
    super(p_path);
  }

  public AgentCpuUsageDebug()
  {
    super("/com/wellerix/server/web/cmf/debug/AgentCpuUsageDebug");
  }

  // Holds the heartbeat collection between renderNoFlush and the implementation's constructor; the
  // reference is stored as given.
  public static class ImplData
    extends DebugBase.ImplData
  {
    private Collection<DbHostHeartbeat> m_hosts;

    public void setHosts(Collection<DbHostHeartbeat> p_hosts)
    {
      m_hosts = p_hosts;
    }

    public Collection<DbHostHeartbeat> getHosts()
    {
      return m_hosts;
    }

  }

  public interface Intf
    extends DebugBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Returning this subclass keeps the cast in getImplData valid.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Looks up the (TemplateManager, ImplData) constructor by reflection; unchecked failures
      // pass through as they are, checked ones are wrapped.
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new AgentCpuUsageDebugImpl(this.getTemplateManager(), getImplData());
  }

  // The collection is captured when the renderer is made, so later changes to it show up at render
  // time.
  public org.jamon.Renderer makeRenderer(final Collection<DbHostHeartbeat> hosts)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AgentCpuUsageDebug.this.render(jamonWriter, hosts);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, Collection<DbHostHeartbeat> hosts)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, hosts);
    // Flushes once the whole page is written.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, Collection<DbHostHeartbeat> hosts)
    throws java.io.IOException
  {
    ImplData implData = getImplData();

    // Must be stored before constructImpl, because the implementation reads it in its constructor.
    implData.setHosts(hosts);

    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after rendering, once the implementation holds its own reference.
    reset();
  }

  public ParentRenderer makeParentRenderer(final Collection<DbHostHeartbeat> hosts)
  {
    return new ParentRenderer()
    {
      @Override protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // No flush here; the parent template controls that.
        AgentCpuUsageDebug.this.renderNoFlush(jamonWriter, hosts);
      }
    };
  }

}
