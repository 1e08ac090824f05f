/*
 * Proxy for a modal dialog template that extends ModalDialogBase and adds no required arguments of
 * its own. Callers construct it with a TemplateManager, optionally set base dialog arguments
 * through its ImplData, then call render or renderNoFlush. The manager builds the implementation
 * (normally SelectWorkAttributesImpl) from that ImplData and renders it, and reset() runs after
 * each render. makeParentRenderer lets the base dialog call back into this proxy to render its
 * content.
 */
package com.wellerix.server.web.cmf.include;

/**
 * The annotation lists the optional arguments and overridable methods taken over from the parent
 * dialog. inheritanceDepth = 1 records a single parent template.
 */
@org.jamon.annotations.Template(
    signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802",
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
        @org.jamon.annotations.Method(name = "cancelButton"),
        @org.jamon.annotations.Method(name = "footer"),
        @org.jamon.annotations.Method(name = "dismissButton", requiredArguments = {
            @org.jamon.annotations.Argument(name = "label", type = "String"),
            @org.jamon.annotations.Argument(name = "clazz", type = "String")}),
        @org.jamon.annotations.Method(name = "closeButton", optionalArguments = @org.jamon.annotations.Argument(name = "clazz", type = "String")),
        @org.jamon.annotations.Method(name = "subtitle"),
        @org.jamon.annotations.Method(name = "end"),
        @org.jamon.annotations.Method(name = "title") },
    inheritanceDepth = 1
    )
public class SelectWorkAttributes
  extends com.wellerix.server.web.common.ModalDialogBase
{

  // Adds no fields; all argument state lives in the ModalDialogBase ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter) throws java.io.IOException;
  }

  // Called to create the argument holder. Returning this subclass is what makes the cast in
  // getImplData succeed.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new SelectWorkAttributes.ImplData();
  }

  @Override
  public SelectWorkAttributes.ImplData getImplData()
  {
    return (SelectWorkAttributes.ImplData) super.getImplData();
  }

  // Builds an alternative implementation by reflection, so the class needs a public constructor
  // taking (TemplateManager, SelectWorkAttributes.ImplData). Runtime exceptions pass through
  // unchanged, and checked reflection failures such as a missing constructor are wrapped in
  // RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class [] { org.jamon.TemplateManager.class,  SelectWorkAttributes.ImplData.class } )
          .newInstance(new Object [] { getTemplateManager(), getImplData() } );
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

  // Default construction path: builds SelectWorkAttributesImpl directly from the same ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SelectWorkAttributesImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer produces nothing until renderTo is called, which then runs render and
  // flushes.
  public org.jamon.Renderer makeRenderer(
    )
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter
        );
      }
    };
  }

  // Unlike renderNoFlush, this method flushes the writer after the output is written.
  public void render(final java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
        );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
    )
    throws java.io.IOException
  {
    SelectWorkAttributes.Intf instance;
    // The manager builds the implementation from this proxy's ImplData, so optional arguments must
    // be set before this call.
    instance = (SelectWorkAttributes.Intf) getTemplateManager().constructImpl(this );
    instance.renderNoFlush(jamonWriter
      );
    reset();
  }

  // Gives the base dialog a way to render this template as its child content by calling back into
  // renderNoFlush.
  public com.wellerix.server.web.common.ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.common.ModalDialogBase.ParentRenderer() {

      @Override
      protected void renderChild(final java.io.Writer jamonWriter
      )
        throws java.io.IOException
      {
        SelectWorkAttributes.this.renderNoFlush(jamonWriter
      );
      }
    };
  }

  public SelectWorkAttributes(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected SelectWorkAttributes(String p_path)
  {
    super(p_path);
  }

  // The no-argument form uses this template's own path; the protected String constructor lets
  // subclasses pass theirs.
  public SelectWorkAttributes()
  {
    super("/com/wellerix/server/web/cmf/include/SelectWorkAttributes");
  }
}
