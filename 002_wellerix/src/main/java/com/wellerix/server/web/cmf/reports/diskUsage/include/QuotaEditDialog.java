/*
 * Jamon proxy for the quota edit dialog, a child template of ModalDialogBase that declares no
 * arguments of its own. Its Template annotation records an inheritance depth of one. It also lists
 * seven named fragments, among them dismissButton, which requires label and clazz, and
 * closeButton, which takes an optional clazz, plus thirteen optional arguments such as backdrop,
 * id and destroyOnClose. Rendering builds the implementation through the template manager, writes
 * it and resets the proxy, and makeParentRenderer exposes the same rendering as a child hook.
 */
package com.wellerix.server.web.cmf.reports.diskUsage.include;

@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  inheritanceDepth=1,
  methods={
    @org.jamon.annotations.Method(
      name="cancelButton"
      ),
    @org.jamon.annotations.Method(
      name="footer"
      ),
    @org.jamon.annotations.Method(
      name="dismissButton",
      requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")
        }
      ),
    @org.jamon.annotations.Method(
      name="closeButton",
      optionalArguments={
        @org.jamon.annotations.Argument(name="clazz", type="String")
        }
      ),
    @org.jamon.annotations.Method(
      name="subtitle"
      ),
    @org.jamon.annotations.Method(
      name="end"
      ),
    @org.jamon.annotations.Method(
      name="title"
      )
    },
  optionalArguments={
    @org.jamon.annotations.Argument(
      name="primaryActionOnEnterKey",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="backdrop",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="bodyClass",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="defaultVisible",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="templateId",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="focusFooterButton",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="topLevelModal",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="dialogClass",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="showCloseButton",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="id",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="showModalObservable",
      type="String"
      ),
    @org.jamon.annotations.Argument(
      name="destroyOnClose",
      type="boolean"
      ),
    @org.jamon.annotations.Argument(
      name="addTabIndex",
      type="boolean"
      )
    }
  )
public class QuotaEditDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // 0 required args, 0 optional args
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    // 0 required, 0 optional
  }
  
  
  // Only renderNoFlush is declared here; the rest of the contract comes from ModalDialogBase.Intf.
  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    // 0 required, 0 optional
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  public QuotaEditDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Path-based constructor for subclasses that render another template path; the public no-arg
  // constructor passes this dialog's own path.
  protected QuotaEditDialog(String p_path)
  {
    super(p_path);
  }
  
  public QuotaEditDialog()
  {
    super("/com/wellerix/server/web/cmf/reports/diskUsage/include/QuotaEditDialog");
  }
  
  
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
  
  // Reflective construction for a manager-chosen implementation class, which needs a
  // (TemplateManager, ImplData) constructor; checked failures are wrapped in RuntimeException and
  // runtime ones are rethrown as is.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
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
  
  // Direct construction path, which builds QuotaEditDialogImpl with the shared ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new QuotaEditDialogImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        render(_jamon_writer
          );
      }
    };
  }
  // render flushes after the write so the whole dialog reaches the underlying stream; callers
  // nesting output in a larger page use renderNoFlush instead.
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast depends on the manager returning an implementation of this dialog's Intf; reset()
    // afterwards clears the ImplData so the proxy can be reused.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }
  
  // Returns a ParentRenderer whose renderChild calls back into this dialog's renderNoFlush with
  // the writer it is given, so the parent side decides when the dialog content is written.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(
    )
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer _jamon_writer)
        throws java.io.IOException
      {
        QuotaEditDialog.this.renderNoFlush(_jamon_writer
          );
      }
    };
  }
  

}
