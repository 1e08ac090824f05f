/*
 * Holds the arguments for the modal dialog that edits a nameservice and hands rendering to
 * NameserviceEditWizardImpl. Callers pass a DbService and a NameserviceInfo to render,
 * renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush writes both into the proxy's
 * ImplData, has the TemplateManager construct the implementation from that holder, renders, and
 * then resets. Dialog options such as id and dialogClass are optional, are inherited from the
 * modal dialog base, and are set through the inherited holder.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.hdfs.NameserviceInfo;
import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Lists two required and six optional arguments; all six optional ones come from the modal dialog
 * base. The implementation overrides title and footer from the listed inner methods.
 */
@org.jamon.annotations.Template(
  signature="C1AE4C30D17BCA0081265197698BAE11",
  inheritanceDepth=1,
  requiredArguments={ @org.jamon.annotations.Argument(name="service", type="DbService"), @org.jamon.annotations.Argument(name="nameserviceInfo", type="NameserviceInfo")},
  optionalArguments={ @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={
    @org.jamon.annotations.Method(name="footer", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="title", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="cancelButton", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}, requiredArguments={}),
    @org.jamon.annotations.Method(name="end", optionalArguments={}, requiredArguments={}),
    @org.jamon.annotations.Method(name="dismissButton", optionalArguments={}, requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")})
  })
public class NameserviceEditWizard
  extends ModalDialogBase
{
  public NameserviceEditWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NameserviceEditWizard(String p_path)
  {
    super(p_path);
  }

  public NameserviceEditWizard()
  {
    super("/com/wellerix/server/web/cmf/hdfs/NameserviceEditWizard");
  }

  // Adds only the two required arguments. The implementation's constructor reads both, so they
  // must be set before constructImpl runs.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    public void setService(DbService service)
    {
      m_service = service;
    }
    private DbService m_service;
    public DbService getService()
    {
      return m_service;
    }

    public void setNameserviceInfo(NameserviceInfo nameserviceInfo)
    {
      m_nameserviceInfo = nameserviceInfo;
    }
    private NameserviceInfo m_nameserviceInfo;
    public NameserviceInfo getNameserviceInfo()
    {
      return m_nameserviceInfo;
    }

  }
  public static interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Returns the subclass holder that getImplData casts to; any other type would make that cast
  // fail.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflectively calls the public (TemplateManager, ImplData) constructor of the requested class.
  // Unchecked exceptions are rethrown as they are, and checked reflection exceptions are wrapped
  // in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  // Builds the fixed implementation directly from the current holder.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NameserviceEditWizardImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo is called, and then goes through render, which flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final NameserviceInfo nameserviceInfo)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NameserviceEditWizard.this.render(jamonWriter, service, nameserviceInfo);
      }
    };
  }

  public void render(Writer jamonWriter, DbService service, NameserviceInfo nameserviceInfo)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, nameserviceInfo);
    // Callers that embed this dialog in a larger page use renderNoFlush instead, so the outer
    // output is not flushed partway through.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, DbService service, NameserviceInfo nameserviceInfo)
    throws IOException
  {
    // Order matters: the arguments must be in the holder before constructImpl, because the
    // implementation copies them at construction.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setNameserviceInfo(nameserviceInfo);
    org.jamon.AbstractTemplateProxy.Intf instance = getTemplateManager().constructImpl(this);
    ((Intf) instance).renderNoFlush(jamonWriter);
      // Clears this call's arguments, so a reused proxy cannot render with values left over from
      // an earlier call.
      reset();
  }

  // For use as a child of another template; no flush happens here.
  public ParentRenderer makeParentRenderer(final DbService service, final NameserviceInfo nameserviceInfo)
  {
    return new ParentRenderer() {

      @Override
      protected final void renderChild(Writer jamonWriter)
        throws IOException
      {
        NameserviceEditWizard.this.renderNoFlush(jamonWriter, service, nameserviceInfo);
      }
    };
  }

}
