/*
 * Proxy for a modal dialog template that adds nothing of its own to ModalDialogBase. It takes no
 * required arguments, and its ImplData declares no fields, so the optional arguments and named
 * fragments in the annotation are held and handled by the base dialog. Rendering builds
 * EmptyModalDialogImpl through the template manager from the current ImplData, writes it, then
 * resets the proxy. makeParentRenderer lets this dialog be drawn as the child inside a
 * ModalDialogBase parent renderer.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.ModalDialogBase;

@org.jamon.annotations.Template(
    signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
    inheritanceDepth=1,
    optionalArguments={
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
       @org.jamon.annotations.Argument(name = "addTabIndex", type = "boolean")},
    methods = {
        @org.jamon.annotations.Method(
            name = "cancelButton"),
        @org.jamon.annotations.Method(
            name = "footer"),
        @org.jamon.annotations.Method(
            name = "dismissButton",
            requiredArguments = {
               @org.jamon.annotations.Argument(name = "label", type = "String"),
               @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
        @org.jamon.annotations.Method(
            name = "closeButton",
            optionalArguments = {
               @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
        @org.jamon.annotations.Method(
            name = "subtitle"),
        @org.jamon.annotations.Method(
            name = "end"),
        @org.jamon.annotations.Method(
            name = "title")
        }
)
public class EmptyModalDialog
  extends ModalDialogBase
{
  public EmptyModalDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected EmptyModalDialog(String p_path)
  {
    super(p_path);
  }
  
  public EmptyModalDialog()
  {
    super("/com/wellerix/server/web/common/include/EmptyModalDialog");
  }

  // Has no fields, so every argument this dialog accepts is stored in ModalDialogBase.ImplData.
  public static class ImplData extends ModalDialogBase.ImplData
  {

  }
  public interface Intf
    extends ModalDialogBase.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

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


  // Builds an impl of the given class by reflection through its (TemplateManager, ImplData)
  // constructor; unchecked exceptions are rethrown unchanged, and checked ones, such as a missing
  // constructor, are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        org.jamon.TemplateManager.class,
        ImplData.class).newInstance(
          getTemplateManager(),
          getImplData()
        );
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

  // Direct construction path that skips reflection and always yields an EmptyModalDialogImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EmptyModalDialogImpl(getTemplateManager(), getImplData());
  }

  // Takes no arguments because none are required; any optional ones must already be set on the
  // proxy when renderTo runs.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(
    java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // Stores nothing here; the impl is built from whatever the ImplData already holds, including any
  // optional settings, and the reset comes only after the write.
  public void renderNoFlush(
    java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(
      jamonWriter);
    reset();
  }

  // The parent renderer's renderChild calls renderNoFlush on this proxy, so the child's output
  // goes to the parent's writer without an extra flush.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        EmptyModalDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
