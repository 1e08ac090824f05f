/*
 * Proxy for rendering the ZooKeeper service status page with exactly the arguments ServiceStatus
 * requires. A render call stores the seven values in this proxy's ImplData and asks the template
 * manager for an implementation built from that data. It then lets the implementation write to the
 * writer and resets the proxy. makeRenderer and makeParentRenderer both end in that same
 * renderNoFlush path: the first for rendering later to any writer, the second for a layout that
 * passes the arguments when it reaches its child section.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

/**
 * Jamon proxy for the ZooKeeper service status page, inheriting ServiceStatus's seven required and
 * ten optional arguments; inheritanceDepth 5 ties it to child_render_5 in the impl.
 */
@org.jamon.annotations.Template(signature="2E8F4A6C0B1D3E5F7A9C8B6D4E2F0A1C", inheritanceDepth=5, requiredArguments={@org.jamon.annotations.Argument(name = "service", type = "DbService"),@org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),@org.jamon.annotations.Argument(name = "shr", type = "ServiceHandlerRegistry"),@org.jamon.annotations.Argument(name = "key", type = "String"),@org.jamon.annotations.Argument(name = "smonLink", type = "String"),@org.jamon.annotations.Argument(name = "defaultView", type = "boolean"),@org.jamon.annotations.Argument(name = "view", type = "View")}, optionalArguments={@org.jamon.annotations.Argument(name = "pageId", type = "String"),@org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),@org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),@org.jamon.annotations.Argument(name = "pageClass", type = "String"),@org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),@org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),@org.jamon.annotations.Argument(name = "isServiceMonitoringSupported", type = "boolean"),@org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),@org.jamon.annotations.Argument(name = "bodyClass", type = "String"),@org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")}, methods={@org.jamon.annotations.Method(name = "bodyclass"),@org.jamon.annotations.Method(name = "renderTitleBar"),@org.jamon.annotations.Method(name = "renderSubTabs"),@org.jamon.annotations.Method(name = "pageclass"),@org.jamon.annotations.Method(name = "title")})
public class ZooKeeperServiceStatus
  extends ServiceStatus
{
  // Implementations are built through the given template manager.
  public ZooKeeperServiceStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass bind the proxy to its own template path.
  protected ZooKeeperServiceStatus(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this template's own path.
  public ZooKeeperServiceStatus()
  {
    super("/com/wellerix/server/web/cmf/ZooKeeperServiceStatus");
  }

  // Adds no fields, but gives the implementation a distinct data type for its (TemplateManager,
  // ImplData) constructor.
  public static class ImplData
    extends ServiceStatus.ImplData
  {
  }
  // The implementation's render takes only the writer, because the arguments are already stored in
  // ImplData.
  public interface Intf
    extends ServiceStatus.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // Creating this subclass makes the cast in getImplData hold.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflectively builds the implementation class the manager picked. Runtime exceptions pass
  // through unchanged, while checked failures such as a missing constructor are wrapped.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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
  // Builds the standard implementation without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ZooKeeperServiceStatusImpl(getTemplateManager(), getImplData());
  }
  // The arguments are captured now, and each renderTo call performs a full render with them.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
      }
    };
  }
  // Writes the page, then flushes the writer.
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
    throws java.io.IOException
  {
    // All seven setters must run before constructImpl, since the implementation reads them from
    // this data.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setShr(shr);
    implData.setKey(key);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    // The manager receives this proxy and returns an implementation built from its current
    // ImplData.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so the proxy can be used for another render.
    this.reset();
  }
  
  // Binds no arguments of its own; every value arrives from the enclosing template through
  // renderChild.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
        throws java.io.IOException
      {
        ZooKeeperServiceStatus.this.renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
      }
    };
  }
}
