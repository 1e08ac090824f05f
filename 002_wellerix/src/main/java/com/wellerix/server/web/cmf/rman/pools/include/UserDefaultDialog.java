/*
 * Jamon proxy for a modal dialog template that extends the shared ModalDialogBase and adds no
 * arguments of its own, so its ImplData is an empty subclass of the base dialog's. The annotation
 * records the optional arguments and overridable units inherited from the base dialog, with
 * inheritanceDepth 1 marking one level of template inheritance. Rendering asks the template
 * manager for an implementation built by one of the constructImpl overloads, writes through it and
 * resets the proxy; optional dialog settings are not parameters of the render methods here.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

@org.jamon.annotations.Template(
  signature="ED3F1DEE91B58A7FE42FAF8E2C72F802",
  optionalArguments={
    @org.jamon.annotations.Argument(name="primaryActionOnEnterKey", type="boolean"),
    @org.jamon.annotations.Argument(name="backdrop", type="String"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
    @org.jamon.annotations.Argument(name="templateId", type="String"),
    @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
    @org.jamon.annotations.Argument(name="topLevelModal", type="boolean"),
    @org.jamon.annotations.Argument(name="dialogClass", type="String"),
    @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
    @org.jamon.annotations.Argument(name="id", type="String"),
    @org.jamon.annotations.Argument(name="showModalObservable", type="String"),
    @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
    @org.jamon.annotations.Argument(name="addTabIndex", type="boolean")},
  methods={
    @org.jamon.annotations.Method(name="cancelButton"),
    @org.jamon.annotations.Method(name="footer"),
    @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
      @org.jamon.annotations.Argument(name="label", type="String"),
      @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(name="closeButton", optionalArguments={
      @org.jamon.annotations.Argument(name="clazz", type="String")}),
    @org.jamon.annotations.Method(name="subtitle"),
    @org.jamon.annotations.Method(name="end"),
    @org.jamon.annotations.Method(name="title")},
  inheritanceDepth=1
)
public class UserDefaultDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{

  public UserDefaultDialog(org.jamon.TemplateManager jamon_templateManager)
  {
    super(jamon_templateManager);
  }

  protected UserDefaultDialog(String path)
  {
    super(path);
  }

  public UserDefaultDialog()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/include/UserDefaultDialog");
  }

  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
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

  // Empty because every argument comes from the base dialog, whose ImplData holds them.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {

  }

  // Reflectively invokes the (TemplateManager, ImplData) constructor; runtime exceptions are
  // rethrown as they are, checked reflection exceptions wrapped.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> jamon_class)
  {
    try
    {
      return jamon_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new UserDefaultDialogImpl(getTemplateManager(), getImplData());
  }

  // No arguments are captured, so the renderer uses whatever optional settings are in this proxy's
  // ImplData when renderTo runs.
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        UserDefaultDialog.this.render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    UserDefaultDialog.this.renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Optional settings must be put on getImplData() before this call, because reset() afterwards
    // discards them.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Wraps this proxy as a ParentRenderer whose renderChild writes this dialog without flushing, so
  // the dialog can be handed to code that expects that renderer type.
  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        UserDefaultDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
