/*
 * A Jamon template proxy for the HDFS HA failover modal dialog, extending the shared modal dialog
 * base. Callers pass a service and its nameservice info, either through render/renderNoFlush
 * directly or through makeRenderer or makeParentRenderer for deferred rendering. Each render
 * stores both arguments in the ImplData, asks the template manager to construct HAFailoverImpl
 * from that ImplData, writes the output, and then resets the proxy. The annotation records the
 * required and optional arguments and the overridable sections that the template and its modal
 * base declare.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;

@org.jamon.annotations.Template(
  signature = "C7B573AC3715B61B7EE70F0E85C9B2AF",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "nameserviceInfo", type = "NameserviceInfo") },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @org.jamon.annotations.Argument(name = "backdrop", type = "String"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "defaultVisible", type = "boolean"),
    @org.jamon.annotations.Argument(name = "templateId", type = "String"),
    @org.jamon.annotations.Argument(name = "focusFooterButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "topLevelModal", type = "boolean"),
    @org.jamon.annotations.Argument(name = "dialogClass", type = "String"),
    @org.jamon.annotations.Argument(name = "showCloseButton", type = "boolean"),
    @org.jamon.annotations.Argument(name = "id", type = "String"),
    @org.jamon.annotations.Argument(name = "showModalObservable", type = "String"),
    @org.jamon.annotations.Argument(name = "destroyOnClose", type = "boolean"),
    @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean") },
  methods = {
    @org.jamon.annotations.Method(
      name = "cancelButton"),
    @org.jamon.annotations.Method(
      name = "footer"),
    @org.jamon.annotations.Method(
      name = "dismissButton",
      requiredArguments = {
        @org.jamon.annotations.Argument(name = "label", type = "String"),
        @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
    @org.jamon.annotations.Method(
      name = "closeButton",
      optionalArguments = {
        @org.jamon.annotations.Argument(name = "clazz", type = "String") }),
    @org.jamon.annotations.Method(
      name = "subtitle"),
    @org.jamon.annotations.Method(
      name = "end"),
    @org.jamon.annotations.Method(
      name = "title") },
  inheritanceDepth = 1
)
public class HAFailover
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // Uses a caller-supplied template manager to resolve and construct the implementation.
  public HAFailover(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses point the proxy at a different template path.
  protected HAFailover(String p_path)
  {
    super(p_path);
  }

  // Default constructor bound to this template's own path.
  public HAFailover()
  {
    super("/com/wellerix/server/web/cmf/hdfs/HAFailover");
  }


  // Holds the template's arguments between the render call and implementation construction; it
  // inherits the optional modal settings such as id from the base ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
    private DbService m_service;
    public void setNameserviceInfo(NameserviceInfo nameserviceInfo)
    {
      m_nameserviceInfo = nameserviceInfo;
    }
    public NameserviceInfo getNameserviceInfo()
    {
      return m_nameserviceInfo;
    }
    private NameserviceInfo m_nameserviceInfo;
  }

  // Rendering contract that HAFailoverImpl fulfils; renderNoFlush casts the constructed
  // implementation to this type.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }

  // Supplies this template's ImplData subclass so getImplData can safely downcast it.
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

  // Reflectively calls a constructor taking (TemplateManager, HAFailover.ImplData). Runtime
  // exceptions pass through unchanged, while checked ones, such as a missing constructor or a
  // failed invocation, are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
    Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
            .getConstructor(new Class [] { org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.hdfs.HAFailover.ImplData.class })
            .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  // Direct construction of the standard implementation, with no reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new HAFailoverImpl(getTemplateManager(), getImplData());
  }

  // Captures both arguments and defers rendering until renderTo is called, which then renders and
  // flushes.
  public org.jamon.Renderer makeRenderer(
    DbService service,
    NameserviceInfo nameserviceInfo)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HAFailover.this.render(jamonWriter, service, nameserviceInfo);
      }
    };
  }

  // Same as renderNoFlush but flushes the writer afterwards.
  public void render(
    java.io.Writer jamonWriter,
    DbService service,
    NameserviceInfo nameserviceInfo)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, nameserviceInfo);
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    DbService service,
    NameserviceInfo nameserviceInfo)
    throws java.io.IOException
  {
    // Arguments must be stored before the implementation is constructed, because HAFailoverImpl
    // copies them out of the ImplData in its constructor.
    HAFailover.ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameserviceInfo(nameserviceInfo);
    ((HAFailover.Intf) this.getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Clears the per-render state so the proxy can be reused for another render.
    this.reset();
  }

  // For embedding in a parent template: the child renders without flushing, which leaves flushing
  // to the parent.
  public ParentRenderer makeParentRenderer(
    DbService service,
    NameserviceInfo nameserviceInfo)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        HAFailover.this.renderNoFlush(jamonWriter, service, nameserviceInfo);
      }
    };
  }
}
