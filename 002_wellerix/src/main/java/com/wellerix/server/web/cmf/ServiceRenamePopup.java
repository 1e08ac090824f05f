/*
 * Acts as the entry point for rendering the rename-service dialog, with ServiceDeleteConfirm-style
 * dialog arguments inherited from ModalDialogBase. Rendering stores the required service argument
 * in ImplData and has the template manager build the ServiceRenamePopupImpl that writes the
 * markup. The annotation declares the one required argument, the optional dialog arguments and the
 * overridable units. makeRenderer and makeParentRenderer wrap the same render path for standalone
 * use or for use inside a parent template.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature="0EEEE299E0E260E77EDD55CD78F6A041",
  requiredArguments={
    @org.jamon.annotations.Argument(name="service", type="DbService")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="closeButton", optionalArguments={
        @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")})},
  inheritanceDepth=1)
public class ServiceRenamePopup
  extends ModalDialogBase
{
  public ServiceRenamePopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ServiceRenamePopup(String p_path)
  {
    // Lets a subclass supply its own template path.
    super(p_path);
  }
  public ServiceRenamePopup()
  {
    // Uses this template's own path; the rename controller creates the popup through this
    // constructor.
    super("/com/wellerix/server/web/cmf/ServiceRenamePopup");
  }

  // Carries the arguments for one render. renderNoFlush sets the service before each construction
  // of the implementation.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {

    private DbService m_service;
    public void setService(DbService service)
    {
      m_service = service;
    }
    public DbService getService()
    {
      return m_service;
    }
  }

  public interface Intf
    extends ModalDialogBase.Intf
  {

    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Finds, by reflection, a constructor of the given class that takes a TemplateManager and this
  // ImplData, and calls it. Runtime exceptions pass through unchanged, while checked reflective
  // failures, such as a missing constructor, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] {org.jamon.TemplateManager.class, ImplData.class}).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch ( Exception e )
    {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the implementation directly, with no reflection.
    return new ServiceRenamePopupImpl(getTemplateManager(), getImplData());
  }
  // The returned renderer captures the service. Each renderTo goes through render, so the writer
  // is flushed at the end.
  public org.jamon.Renderer makeRenderer(final DbService service)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, service);
      }
    };
  }
  public void render(Writer jamonWriter, DbService service)
    throws IOException
  {
    // Flushing happens only here; renderNoFlush leaves the writer unflushed so the output can be
    // embedded in a larger page.
    renderNoFlush(jamonWriter, service);
    jamonWriter.flush();
  }
  public void renderNoFlush(Writer jamonWriter, DbService service)
    throws IOException
  {
    ImplData implData = getImplData();
    // The service must be stored before constructImpl is called, because the implementation reads
    // it in its constructor. reset is called only after writing has finished.
    implData.setService(service);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  public ParentRenderer makeParentRenderer(final DbService service)
  {
    return new ParentRenderer()
    {
      // Renders as the child of a parent template through renderNoFlush, leaving flushing to the
      // parent.
      @Override protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ServiceRenamePopup.this.renderNoFlush(jamonWriter, service);
      }
    };
  }
}
