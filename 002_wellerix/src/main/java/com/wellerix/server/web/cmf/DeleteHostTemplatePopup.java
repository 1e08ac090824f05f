/*
 * Renders the confirmation dialog for deleting a host template, given only the template's name.
 * The name is stored in an ImplData, the TemplateManager builds DeleteHostTemplatePopupImpl around
 * it, and the impl writes the message, buttons and script. render flushes the writer afterwards,
 * while renderNoFlush and the parent renderer leave flushing to the caller.
 */
package com.wellerix.server.web.cmf;

/**
 * Declares one required argument, templateName, plus the optional dialog settings and overridable
 * units inherited from the modal base.
 */
@org.jamon.annotations.Template(
    signature="F6AC2702B3AC3117517F9DCA0A2FE63D",
    inheritanceDepth=1,
    requiredArguments={
        @org.jamon.annotations.Argument(name="templateName", type="String")},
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
        @org.jamon.annotations.Method(name="cancelButton", requiredArguments={}),
        @org.jamon.annotations.Method(name="footer", requiredArguments={}),
        @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
        @org.jamon.annotations.Argument(name="label", type="String"),
        @org.jamon.annotations.Argument(name="clazz", type="String")}),
        @org.jamon.annotations.Method(
            name="closeButton",
            requiredArguments={},
            optionalArguments={
            @org.jamon.annotations.Argument(name="clazz", type="String")}),
        @org.jamon.annotations.Method(name="subtitle", requiredArguments={}),
        @org.jamon.annotations.Method(name="end", requiredArguments={}),
        @org.jamon.annotations.Method(name="title", requiredArguments={})})
public class DeleteHostTemplatePopup extends com.wellerix.server.web.common.ModalDialogBase
{
  // Constructor used when the caller supplies a TemplateManager.
  public DeleteHostTemplatePopup(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected DeleteHostTemplatePopup(String p_path)
  {
    super(p_path);
  }

  // Falls back to this template's fixed path.
  public DeleteHostTemplatePopup()
  {
    super("/com/wellerix/server/web/cmf/DeleteHostTemplatePopup");
  }


  // Holds the template name for one render alongside the inherited dialog settings.
  public static class ImplData extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    private String m_templateName;
    public void setTemplateName(String p_templateName)
    {
      m_templateName = p_templateName;
    }
    public String getTemplateName()
    {
      return m_templateName;
    }

  }

  public interface Intf extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException
    ;

  }

  // Supplies this ImplData subclass so that getImplData can cast to it.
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

  // Builds the given impl class through its (TemplateManager, ImplData) constructor; runtime
  // exceptions are rethrown unchanged, and checked ones from reflection are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object [] { getTemplateManager(), getImplData()});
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

  // Default impl, built directly.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DeleteHostTemplatePopupImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering until renderTo is called; the name is captured at this point.
  public org.jamon.Renderer makeRenderer(final String templateName)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DeleteHostTemplatePopup.this.render(jamonWriter, templateName);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, final String templateName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, templateName);
    jamonWriter.flush();
  }

  // The name must be set before constructImpl because the impl copies it in its constructor.
  public void renderNoFlush(java.io.Writer jamonWriter, final String templateName)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setTemplateName(templateName);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
    // Runs only after the impl has written the dialog, so the name has already been read.
    reset();
  }

  // Parent-layout variant: renderChild writes the dialog without flushing.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer(final String templateName)
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        DeleteHostTemplatePopup.this.renderNoFlush(jamonWriter, templateName);
      }
    };
  }
}
