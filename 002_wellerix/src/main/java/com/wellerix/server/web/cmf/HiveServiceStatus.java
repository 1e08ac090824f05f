/*
 * Proxy for the Jamon template that renders the Hive service status page on top of ServiceStatus.
 * Each render call stores its seven required arguments in this proxy's ImplData. It then asks the
 * TemplateManager to build the implementation, which copies those values in its constructor, and
 * renders it. reset() runs after a render that completes. makeParentRenderer offers the same
 * rendering through the ServiceStatus.ParentRenderer signature, so optional arguments set through
 * that renderer land in this same ImplData.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmf.service.ServiceHandlerRegistry;
import com.wellerix.server.web.cmf.view.View;

@org.jamon.annotations.Template(
  signature = "B0D65B856CA5D36DB1D3A0DB54E745C9",
  requiredArguments = {
    @org.jamon.annotations.Argument(name="service", type="DbService"),
    @org.jamon.annotations.Argument(name="serviceHandler", type="ServiceHandler"),
    @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"),
    @org.jamon.annotations.Argument(name="key", type="String"),
    @org.jamon.annotations.Argument(name="smonLink", type="String"),
    @org.jamon.annotations.Argument(name="defaultView", type="boolean"),
    @org.jamon.annotations.Argument(name="view", type="View") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="selectedPathType", type="CmfPath.Type"),
    @org.jamon.annotations.Argument(name="timeControlModel", type="TimeControlModel"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="isServiceMonitoringSupported", type="boolean"),
    @org.jamon.annotations.Argument(name="minUpdateIntervalInMS", type="int"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String") },
  inheritanceDepth = 5,
  methods = {
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="renderSubTabs"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="title") })
public class HiveServiceStatus
  extends ServiceStatus
{
  // Used when the caller already holds a TemplateManager; the manager later builds the
  // implementation through constructImpl.
  public HiveServiceStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected HiveServiceStatus(String p_path)
  {
    super(p_path);
  }

  // The path string identifies this template to Jamon and must stay in step with the template's
  // location.
  public HiveServiceStatus()
  {
    super("/com/wellerix/server/web/cmf/HiveServiceStatus");
  }

  // Adds no fields. Every argument, required or optional, is stored by ServiceStatus.ImplData, and
  // HiveServiceStatusImpl reads them from there.
  public static class ImplData extends ServiceStatus.ImplData {

  }

  public interface Intf
    extends ServiceStatus.Intf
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

  // Builds an implementation of any given class by reflection. The class needs a public
  // constructor taking (TemplateManager, ImplData), or getConstructor throws. Checked failures
  // such as a missing constructor are wrapped in RuntimeException, while runtime exceptions pass
  // through unchanged.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    // Default implementation used when no other class is requested.
    return new HiveServiceStatusImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments without writing anything; output happens only when renderTo is called,
  // and then it also flushes.
  public org.jamon.Renderer makeRenderer(
    final DbService service,
    final ServiceHandler serviceHandler,
    final ServiceHandlerRegistry shr,
    final String key,
    final String smonLink,
    final boolean defaultView,
    final View view)
  {
    return new org.jamon.AbstractRenderer()
    {

      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HiveServiceStatus.this.render(jamonWriter,service,serviceHandler,shr,key,smonLink,defaultView,view);
      }

    };
  }

  public void render(
    java.io.Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    ServiceHandlerRegistry shr,
    String key,
    String smonLink,
    boolean defaultView,
    View view)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,service,serviceHandler,shr,key,smonLink,defaultView,view);
    // Flushing is the only difference from renderNoFlush, so a caller that embeds this page in a
    // larger stream should use renderNoFlush.
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    DbService service,
    ServiceHandler serviceHandler,
    ServiceHandlerRegistry shr,
    String key,
    String smonLink,
    boolean defaultView,
    View view)
    throws java.io.IOException
  {
    // The arguments must be in ImplData before constructImpl, because the implementation's
    // constructor reads them once and keeps them in final fields.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setShr(shr);
    implData.setKey(key);
    implData.setSmonLink(smonLink);
    implData.setDefaultView(defaultView);
    implData.setView(view);
    HiveServiceStatus.Intf instance = (HiveServiceStatus.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only if rendering did not throw; after an IOException the arguments stay set on the
    // proxy.
    reset();
  }

  // The returned renderer writes into this proxy's ImplData through its setters, then forwards
  // renderChild to renderNoFlush here with the required arguments.
  public ServiceStatus.ParentRenderer makeParentRenderer(
    )
  {
    return new ServiceStatus.ParentRenderer()
    {
        @Override
        protected void renderChild(
          java.io.Writer jamonWriter,
          DbService service,
          ServiceHandler serviceHandler,
          ServiceHandlerRegistry shr,
          String key,
          String smonLink,
          boolean defaultView,
          View view)
          throws java.io.IOException
        {
          HiveServiceStatus.this.renderNoFlush(jamonWriter,service,serviceHandler,shr,key,smonLink,defaultView,view);
        }
      };
  }

}
