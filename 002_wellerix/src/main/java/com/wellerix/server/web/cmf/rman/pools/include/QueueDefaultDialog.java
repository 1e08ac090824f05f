/*
 * Acts as the caller-facing handle for a modal dialog template with no required arguments: callers
 * create it, may set arguments on its ImplData, then render it. Rendering asks the template
 * manager to build the implementing object from this handle, renders that object into the writer
 * and then resets the handle's argument data. The ImplData and Intf types extend the modal dialog
 * base's versions without adding members. Renderer factories let the same rendering run later or
 * from inside a parent template.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBase;

/**
 * The empty requiredArguments list is why every render method here takes only the writer.
 */
@org.jamon.annotations.Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",requiredArguments={},optionalArguments={@org.jamon.annotations.Argument(name="primaryActionOnEnterKey",type="boolean"),@org.jamon.annotations.Argument(name="backdrop",type="String"),@org.jamon.annotations.Argument(name="bodyClass",type="String"),@org.jamon.annotations.Argument(name="defaultVisible",type="boolean"),@org.jamon.annotations.Argument(name="templateId",type="String"),@org.jamon.annotations.Argument(name="focusFooterButton",type="boolean"),@org.jamon.annotations.Argument(name="topLevelModal",type="boolean"),@org.jamon.annotations.Argument(name="dialogClass",type="String"),@org.jamon.annotations.Argument(name="showCloseButton",type="boolean"),@org.jamon.annotations.Argument(name="id",type="String"),@org.jamon.annotations.Argument(name="showModalObservable",type="String"),@org.jamon.annotations.Argument(name="destroyOnClose",type="boolean"),@org.jamon.annotations.Argument(name="addTabIndex",type="boolean")},methods={@org.jamon.annotations.Method(name="cancelButton",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="footer",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="dismissButton",requiredArguments={@org.jamon.annotations.Argument(name="label",type="String"),@org.jamon.annotations.Argument(name="clazz",type="String")},optionalArguments={}),@org.jamon.annotations.Method(name="closeButton",requiredArguments={},optionalArguments={@org.jamon.annotations.Argument(name="clazz",type="String")}),@org.jamon.annotations.Method(name="subtitle",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="end",requiredArguments={},optionalArguments={}),@org.jamon.annotations.Method(name="title",requiredArguments={},optionalArguments={})},inheritanceDepth=1)
public class QueueDefaultDialog
  extends ModalDialogBase
{

  public QueueDefaultDialog(org.jamon.TemplateManager p_manager)
  {

    super(p_manager)
;

  }

  // Lets subclasses register under their own template path instead of this one.
  protected QueueDefaultDialog(String p_path)
  {

    super(p_path)
;

  }

  // Uses this template's own path; the other public constructor takes a template manager instead.
  public QueueDefaultDialog()
  {

    super("/com/wellerix/server/web/cmf/rman/pools/include/QueueDefaultDialog")
;

  }

  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {


    public ImplData()
    {
    }


  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
;

  }

  // Called by the proxy base to create argument data; returning this subtype is what makes the
  // cast in getImplData hold.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {

    return new com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.ImplData();

  }

  public com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.ImplData getImplData()
  {

    return (com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.ImplData) super.getImplData()
;

  }

  // Builds an implementation class chosen by the manager, which must have a public constructor
  // taking a TemplateManager and this template's ImplData. Runtime exceptions pass through
  // unchanged, and checked ones such as NoSuchMethodException are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {

    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  // Default construction names the implementation class directly, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {

    return new com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialogImpl(getTemplateManager(), getImplData());

  }

  // The returned renderer calls render, so it flushes when run and uses whatever argument data the
  // handle holds at that time.
  public org.jamon.Renderer makeRenderer()
  {

    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QueueDefaultDialog.this.render(jamonWriter);
      }

    }
;

  }

  // Flushes only after the full output is written; renderNoFlush is the variant for embedding in
  // output the caller flushes.
  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException

  {

    renderNoFlush(jamonWriter);
    jamonWriter.flush();


    return;
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException

  {

    // The implementation is built from the current argument data; reset() afterwards gives the
    // handle fresh data, so arguments set for one render do not carry into the next.
    com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.Intf instance = (com.wellerix.server.web.cmf.rman.pools.include.QueueDefaultDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();


    return;
  }

  // Lets a parent template wrap this one; the parent calls renderChild, which renders without
  // flushing.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {

    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        QueueDefaultDialog.this.renderNoFlush(jamonWriter);
      }

    }
;

  }

}
