/*
 * Proxy for a modal dialog that lists services and their client configuration URLs; it collects
 * the services argument and hands rendering to an implementation object. Each render call stores
 * the services in its ImplData, asks the template manager to build an implementation from that
 * data, writes output through it, then calls reset. makeRenderer and makeParentRenderer capture
 * the services and run that same path later, when the renderer is invoked, so the collection is
 * read at render time rather than when the renderer is made.
 */
package com.wellerix.server.web.cmf.cluster;

import com.wellerix.server.web.cmf.ControllerUtils;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.Writer;
import java.util.Collection;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "B281610ED2D778224A21A57117D82773", inheritanceDepth = 1, requiredArguments = @Argument(name = "services", type = "Collection<ServiceTableHelper>"), optionalArguments = {@Argument(name = "primaryActionOnEnterKey", type = "boolean"),
        @Argument(name = "backdrop", type = "String"), @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "templateId", type = "String"),
        @Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "topLevelModal", type = "boolean"),
        @Argument(name = "dialogClass", type = "String"), @Argument(name = "showCloseButton", type = "boolean"),
        @Argument(name = "id", type = "String"), @Argument(name = "showModalObservable", type = "String"),
        @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "addTabIndex", type = "boolean")}, methods = {@Method(name = "cancelButton"),
        @Method(name = "footer"),
        @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"),
        @Argument(name = "clazz", type = "String")}),
        @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
        @Method(name = "subtitle"), @Method(name = "end"), @Method(name = "title")})
public class ClusterClientConfigUrls extends ModalDialogBase {

  public ClusterClientConfigUrls(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ClusterClientConfigUrls(String p_path)
  {
    super(p_path);
  }

  public ClusterClientConfigUrls()
  {
    this("/com/wellerix/server/web/cmf/cluster/ClusterClientConfigUrls");
  }

  // Holds the services argument next to the dialog options inherited from the base data; the
  // implementation copies it in its constructor, so it must be set before the implementation is
  // built.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData {
    public void setServices(Collection<ControllerUtils.ServiceTableHelper> p_services) { m_services = p_services; }
    public Collection<ControllerUtils.ServiceTableHelper> getServices() { return m_services; }
    private Collection<ControllerUtils.ServiceTableHelper> m_services;
  }
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(Writer jamonWriter) throws java.io.IOException;
  }
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();

  }
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Builds the given implementation class by reflection through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through unchanged; checked ones, including the
  // InvocationTargetException raised when that constructor itself throws, are wrapped in a
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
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
    return new ClusterClientConfigUrlsImpl(getTemplateManager(), getImplData());
  }

  // Nothing is written here; the returned renderer calls render, and so flushes the writer, each
  // time renderTo runs.
  public org.jamon.Renderer makeRenderer(final Collection<ControllerUtils.ServiceTableHelper> services)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterClientConfigUrls.this.render(jamonWriter, services);
      }
    }

    ;
  }
  public void render(final Writer jamonWriter, final Collection<ControllerUtils.ServiceTableHelper> services)
    throws java.io.IOException
  {

    renderNoFlush(jamonWriter, services);
    jamonWriter.flush();
  }
  // Order matters: services must be stored before the implementation is built, since it reads them
  // on construction; reset comes after writing, so it is not reached if writing throws.
  public void renderNoFlush(final Writer jamonWriter, final Collection<ControllerUtils.ServiceTableHelper> services)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setServices(services);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // Used when this dialog is rendered inside a parent template; renderChild goes through
  // renderNoFlush, leaving flushing to whoever drives the parent.
  public ModalDialogBase.ParentRenderer makeParentRenderer(final Collection<ControllerUtils.ServiceTableHelper> services)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter)
        throws java.io.IOException
      {
        ClusterClientConfigUrls.this.renderNoFlush(jamonWriter, services);
      }
    }

    ;
  }
}
