/*
 * Renders the service charts page as a Jamon proxy that extends ServiceBase. On top of the
 * parent's service and service handler, it adds a list of views, a string context map and a key.
 * render and renderNoFlush store all five arguments in the shared ImplData, have the template
 * manager build a ServiceChartsImpl from that data, and let the impl write the page; render then
 * flushes. makeRenderer defers the same call until renderTo runs. makeParentRenderer captures the
 * three arguments of its own so that a later renderChild, which receives only service and handler,
 * can complete the call.
 */
package com.wellerix.server.web.cmf;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(
    signature = "4E27E2739AF23DCE0810CF8A2B4341AD",
    inheritanceDepth = 4,
    requiredArguments = {
      @Argument(name = "service", type = "DbService"),
      @Argument(name = "serviceHandler", type = "ServiceHandler"),
      @Argument(name = "views", type = "ImmutableList<View>"),
      @Argument(name = "context", type = "Map<String,String>"),
      @Argument(name = "key", type = "String")},
    optionalArguments = {
      @Argument(name = "pageId", type = "String"),
      @Argument(name = "selectedPathType", type = "CmfPath.Type"),
      @Argument(name = "timeControlModel", type = "TimeControlModel"),
      @Argument(name = "pageClass", type = "String"),
      @Argument(name = "loggedIn", type = "boolean"),
      @Argument(name = "allowNoLicense", type = "boolean"),
      @Argument(name = "minUpdateIntervalInMS", type = "int"),
      @Argument(name = "bodyClass", type = "String"),
      @Argument(name = "selectedAppTab", type = "String")},
    methods = {
      @Method(name = "renderSubTabs"),
      @Method(name = "bodyclass"),
      @Method(name = "renderTitleBar"),
      @Method(name = "pageclass"),
      @Method(name = "title")})
public class ServiceCharts extends com.wellerix.server.web.cmf.ServiceBase {

  // Lets a subclass template pass its own template path up the chain instead of this one's.
  protected ServiceCharts(String p) { super(p); }

  public ServiceCharts(org.jamon.TemplateManager p) {
    super(p);
  }

  // Binds this proxy to the path under which this template is registered.
  public ServiceCharts() {
    super("/com/wellerix/server/web/cmf/ServiceCharts");
  }

  // Holds the arguments for one render: the service, handler and optional fields come from
  // ServiceBase.ImplData, and this class adds views, context and key. renderNoFlush fills it, and
  // the ServiceChartsImpl constructor copies each value out.
  static public class ImplData
    extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
    private com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> m_views;
    public void setViews(com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> p_views) { m_views = p_views; }
    public com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> getViews() { return m_views; }
    private
    java.util.Map<String,String> m_context;
    public void setContext(
      java.util.Map<String,String> p_context)
    {
      m_context = p_context;
    }
    public java.util.Map<String,String> getContext() { return m_context; }
    private String m_key;
    public void setKey(String p_key) { m_key = p_key; }
    public String getKey() { return m_key; }
  }

  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter
      )
      throws java.io.IOException;
  }

  // Returning this subclass is what makes the downcast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Builds a replacement impl class by reflection. That class must have a public constructor
  // taking (TemplateManager, ImplData). Unchecked exceptions are rethrown as they are, while
  // checked ones such as NoSuchMethodException or InvocationTargetException are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p
    )
  {
    try {
      return p.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  // Creates the standard impl directly, passing the same ImplData that the reflective path would
  // pass.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ServiceChartsImpl(getTemplateManager(), getImplData());
  }

  // Captures the five arguments now but renders only when renderTo is called, and it goes through
  // render, so the writer is flushed at the end.
  public org.jamon.Renderer makeRenderer(
    final com.wellerix.cmf.model.DbService p_service,
    final com.wellerix.cmf.service.ServiceHandler p_serviceHandler,
    final com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> p_views,
    final java.util.Map<String,String> p_context,
    final String p_key)
  {

    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ServiceCharts.this.render(jamonWriter, p_service, p_serviceHandler, p_views, p_context, p_key);
      }
    };
  }


  public void render(final java.io.Writer jamonWriter,
    final com.wellerix.cmf.model.DbService p_service,
    final com.wellerix.cmf.service.ServiceHandler p_serviceHandler,
    final com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> p_views,
    final java.util.Map<String,String> p_context,
    final String p_key)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,
    p_service,
    p_serviceHandler,
    p_views,
    p_context,
    p_key
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter,
    final com.wellerix.cmf.model.DbService p_service,
    final com.wellerix.cmf.service.ServiceHandler p_serviceHandler,
    final com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> p_views,
    final java.util.Map<String,String> p_context,
    final String p_key)
    throws java.io.IOException
  {
    // The setters must all run before constructImpl, because the impl constructor reads every
    // argument from this same ImplData. Since the data lives on the proxy, one proxy instance can
    // serve only one render at a time.
    ImplData  implData = getImplData();
    implData.setService(p_service);
    implData.setServiceHandler(p_serviceHandler);
    implData.setViews(p_views);
    implData.setContext(p_context);
    implData.setKey(p_key);
    Intf instance = (Intf) getTemplateManager().constructImpl(ServiceCharts.this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments so values from this call do not carry into the next render on
    // the same proxy. If rendering throws, this line is not reached and the values stay set.
    reset();
  }

  public
  com.wellerix.server.web.cmf.ServiceBase.ParentRenderer makeParentRenderer(
    final com.google.common.collect.ImmutableList<com.wellerix.server.web.cmf.view.View> p_views,
    final java.util.Map<String,String> p_context,
    final String p_key)
  {
    // At render time, the service and handler arrive through renderChild, and the views, context
    // and key come from this method's call.
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter,
          final com.wellerix.cmf.model.DbService p_service,
          final com.wellerix.cmf.service.ServiceHandler p_serviceHandler
          )
        throws java.io.IOException
      {
        ServiceCharts.this.renderNoFlush(jamonWriter, p_service, p_serviceHandler, p_views, p_context, p_key);
      }
    };
  }


}
