/*
 * Renders the Hive replication form through Jamon. The service and service handler are kept in
 * this proxy's ImplData until a HiveReplicationImpl, built from that data by the template manager,
 * writes the page. The three entry points render, makeRenderer and makeParentRenderer all lead to
 * renderNoFlush. Only render flushes the writer afterwards, so a parent template keeps control of
 * flushing.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

/**
 * The template to render the Hive replication form.
 */
@org.jamon.annotations.Template(
    signature = "2156E87C62269BCE9A03452E3627CDCB",
    inheritanceDepth = 5,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler") },
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
        @org.jamon.annotations.Argument(name = "pathTemplate", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "splashTextId", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type") },
    methods = { @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "templates"),
        @org.jamon.annotations.Method(name = "bodyclass") })
public class HiveReplication
  extends ReplicationBase
{
  public HiveReplication(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected HiveReplication(String p_path)
  {
    super(p_path);
  }
  
  public HiveReplication()
  {
    // When constructed without a manager, the proxy uses this resource path as the identity of its
    // template.
    super("/com/wellerix/server/web/cmf/HiveReplication");
  }
  
  public static class ImplData
    extends ReplicationBase.ImplData
  {}
  
  public static abstract interface Intf
    extends ReplicationBase.Intf
  {
    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Any impl class passed here needs a public (TemplateManager, ImplData) constructor, which
      // receives the proxy's current ImplData. Reflection failures such as a missing constructor
      // or a throwing constructor come back as RuntimeException, while unchecked exceptions are
      // rethrown as they are.
      return (org.jamon.AbstractTemplateImpl)p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new HiveReplicationImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        // The captured service and handler are used only when renderTo runs, not when the renderer
        // is made.
        HiveReplication.this.render(jamonWriter, service, serviceHandler);
      }
    };
  }
  
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, serviceHandler);
    // The flush happens only after the whole form has been written; an exception during rendering
    // leaves the writer unflushed.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    // Both required arguments are stored first, because the impl is constructed from this
    // ImplData.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering completes without an exception.
    reset();
  }
  
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
        throws IOException
      {
        // No flush happens here, because the parent template owns the writer.
        HiveReplication.this.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    };
  }
}
