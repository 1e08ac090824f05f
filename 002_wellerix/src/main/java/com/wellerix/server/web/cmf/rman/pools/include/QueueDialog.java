/*
 * Acts as the caller-facing handle for a modal dialog template that needs one required value, the
 * total configured memory, passed to every render call. Each render writes that value into the
 * handle's argument data, has the template manager build the implementation from that data,
 * renders it and resets the data. ImplData extends the modal dialog base's data with the one extra
 * field, while Intf adds nothing beyond the render method. Renderer factories capture the memory
 * value at creation and pass it to renderNoFlush when they run.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBase;

/**
 * totalConfiguredMemory is the only required argument, so it becomes a parameter of render,
 * renderNoFlush and both renderer factories rather than a setter callers must remember to call.
 */
@org.jamon.annotations.Template(signature="58C1CE2274A1D0EEBD4D96AEBD3DBBD7",requiredArguments={@org.jamon.annotations.Argument(name="totalConfiguredMemory",type="long")},optionalArguments={@org.jamon.annotations.Argument(name="primaryActionOnEnterKey",type="boolean"),@org.jamon.annotations.Argument(name="backdrop",type="String"),@org.jamon.annotations.Argument(name="bodyClass",type="String"),@org.jamon.annotations.Argument(name="defaultVisible",type="boolean"),@org.jamon.annotations.Argument(name="templateId",type="String"),@org.jamon.annotations.Argument(name="focusFooterButton",type="boolean"),@org.jamon.annotations.Argument(name="topLevelModal",type="boolean"),@org.jamon.annotations.Argument(name="dialogClass",type="String"),@org.jamon.annotations.Argument(name="showCloseButton",type="boolean"),@org.jamon.annotations.Argument(name="id",type="String"),@org.jamon.annotations.Argument(name="showModalObservable",type="String"),@org.jamon.annotations.Argument(name="destroyOnClose",type="boolean"),@org.jamon.annotations.Argument(name="addTabIndex",type="boolean")},methods={@org.jamon.annotations.Method(name="cancelButton",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="footer",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="dismissButton",requiredArguments={@org.jamon.annotations.Argument(name="label",type="String"),@org.jamon.annotations.Argument(name="clazz",type="String")},optionalArguments={}),@org.jamon.annotations.Method(name="closeButton",requiredArguments={},optionalArguments={@org.jamon.annotations.Argument(name="clazz",type="String")}),@org.jamon.annotations.Method(name="subtitle",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="end",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="title",requiredArguments={},optionalArguments={})},inheritanceDepth=1)
public class QueueDialog
  extends ModalDialogBase
{

  public QueueDialog(org.jamon.TemplateManager p_manager)
  {

    super(p_manager)
;

  }

  protected QueueDialog(String p_path)
  {

    super(p_path)
;

  }

  public QueueDialog()
  {

    super("/com/wellerix/server/web/cmf/rman/pools/include/QueueDialog")
;

  }

  // Carries the required value beside the inherited optional arguments; if render never set it,
  // the field would read as 0.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

    public ImplData()
    {
    }

    public void setTotalConfiguredMemory(long totalConfiguredMemory)
    {
      m_totalConfiguredMemory = totalConfiguredMemory;
    }
    public long getTotalConfiguredMemory()
    {
      return m_totalConfiguredMemory;
    }
    private long m_totalConfiguredMemory;
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
;

  }

  // The proxy base calls this for fresh argument data, and getImplData's cast relies on this
  // subtype.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {

    return new com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.ImplData();

  }

  public com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.ImplData getImplData()
  {

    return (com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.ImplData) super.getImplData()
;

  }

  // Reflective construction for a manager-chosen class, which must have a public constructor
  // taking a TemplateManager and QueueDialog.ImplData. Checked exceptions are wrapped in
  // RuntimeException, and runtime ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {

    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  // Builds the default implementation directly from the current data.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {

    return new com.wellerix.server.web.cmf.rman.pools.include.QueueDialogImpl(getTemplateManager(), getImplData());

  }

  // The value is fixed when the renderer is made. For example, a renderer made with 1024 renders
  // with 1024 even if other renders run on the handle in between, because each render sets the
  // value afresh.
  public org.jamon.Renderer makeRenderer(final long totalConfiguredMemory)
  {

    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QueueDialog.this.render(jamonWriter, totalConfiguredMemory);
      }

    }
;

  }

  // Flushes once the whole dialog is written.
  public void render(java.io.Writer jamonWriter, final long totalConfiguredMemory)
    throws java.io.IOException

  {

    renderNoFlush(jamonWriter, totalConfiguredMemory);
    jamonWriter.flush();

    return;
  }

  public void renderNoFlush(java.io.Writer jamonWriter, final long totalConfiguredMemory)
    throws java.io.IOException

  {

    com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.ImplData implData = getImplData()
;

    // Must be set before constructImpl, because the implementation is built from this data.
    implData.setTotalConfiguredMemory(totalConfiguredMemory);

    com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.Intf instance = (com.wellerix.server.web.cmf.rman.pools.include.QueueDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resetting replaces the argument data, so the memory value and any optional arguments set for
    // this render do not leak into the next one.
    reset();


    return;
  }

  // For use inside a parent template; the captured memory value is passed on each time the parent
  // renders this child.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final long totalConfiguredMemory)
  {

    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QueueDialog.this.renderNoFlush(jamonWriter, totalConfiguredMemory);
      }

    }
;

  }

}
