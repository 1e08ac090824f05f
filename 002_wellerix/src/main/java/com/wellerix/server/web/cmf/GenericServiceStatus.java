/*
 * Renders a service status page from a service, its handler, a handler registry, a key, a
 * monitoring link, a default-view switch and a view. Rendering directly stores all seven arguments
 * in the ImplData inherited from ServiceStatus, has the TemplateManager construct
 * GenericServiceStatusImpl, and then resets. A Renderer or ParentRenderer performs the same steps
 * later with the arguments it is given. This template adds no optional arguments of its own.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

// BEGIN TEMPLATE DECLARATION
@org.jamon.annotations.Template(
  signature="B0D65B856CA5D36DB1D3A0DB54E745C9",
  inheritanceDepth=5,
  requiredArguments={@org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"), @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"), @org.jamon.annotations.Argument(name="key", type="String"), @org.jamon.annotations.Argument(name="smonLink", type="String"), @org.jamon.annotations.Argument(name="defaultView", type="boolean"), @org.jamon.annotations.Argument(name="view", type="View")},
  optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"), @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="isServiceMonitoringSupported", type="boolean"), @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="renderSubTabs"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")})
// END TEMPLATE DECLARATION

public class GenericServiceStatus
  extends ServiceStatus
{

  public  GenericServiceStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected GenericServiceStatus(String p_path)
  {
    super(p_path);
  }

  public  GenericServiceStatus()
  {
    super("/com/wellerix/server/web/cmf/GenericServiceStatus");
  }

  // Declares no fields: every setter used in renderNoFlush, such as setService and setView, is
  // inherited from ServiceStatus.ImplData.
  public static class ImplData
    extends ServiceStatus.ImplData
  {

  }
  public interface Intf
    extends ServiceStatus.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returns this subtype so that the cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Looks up the (TemplateManager, ImplData) constructor reflectively, which
  // GenericServiceStatusImpl declares. Runtime exceptions are rethrown as they are, and checked
  // ones from reflection are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData()});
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

  // Constructs the implementation directly without reflection, passing the same shared ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new GenericServiceStatusImpl(getTemplateManager(), getImplData());
  }


  // The returned Renderer holds the seven arguments and calls render, so each use flushes the
  // writer.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        GenericServiceStatus.this.render(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
      }
    };
  }


  // Flushes only after renderNoFlush returns normally; an IOException from rendering skips the
  // flush.
  public void render(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
    jamonWriter.flush();
  }


  // All seven arguments go into ImplData before construction, because GenericServiceStatusImpl's
  // constructor reads service, serviceHandler and key from it; reset() is skipped if rendering
  // throws.
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setShr(shr);
    implData.setKey(key);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    Intf instance = ((Intf) getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Unlike GenericConfig2's version, this captures nothing: ServiceStatus hands every argument to
  // renderChild, which forwards them here without flushing.
  public ServiceStatus.ParentRenderer makeParentRenderer()
  {
    return new ServiceStatus.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter, final DbService service, final ServiceHandler serviceHandler, final ServiceHandlerRegistry shr, final String key, final String smonLink, final boolean defaultView, final View view)
        throws java.io.IOException
      {
        GenericServiceStatus.this.renderNoFlush(jamonWriter, service, serviceHandler, shr, key, smonLink, defaultView, view);
      }
    };
  }

}
