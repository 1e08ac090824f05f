/*
 * Proxy for the import-view dialog, a Jamon template that extends ModalDialogBase one level deep
 * and takes no arguments of its own. Its options, such as id, dialogClass and the visibility
 * flags, are declared on the base template. render, renderNoFlush and makeRenderer all build an
 * ImportViewDialogImpl through the template manager and let it write, then call reset.
 * makeParentRenderer offers the same rendering as the child of a parent template.
 */
package com.wellerix.server.web.cmf.view;

@org.jamon.annotations.Template(
  signature="1A06404C9AD2F0EB8B6B8D1431EDDD11",
  inheritanceDepth=1,
  optionalArguments={@org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={@org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")})}
)
public class ImportViewDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  public ImportViewDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ImportViewDialog(String p_path)
  {
    super(p_path);
  }

  public ImportViewDialog()
  {
    super("/com/wellerix/server/web/cmf/view/ImportViewDialog");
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

  @Override
  @SuppressWarnings("unchecked")
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // This path runs when the template manager supplies an implementation class, which must
      // expose a public constructor taking exactly (TemplateManager, ImplData). Checked reflection
      // failures are wrapped in RuntimeException, and runtime exceptions pass through as they are.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImportViewDialogImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    // Rendering is deferred until renderTo, which goes through render and therefore flushes the
    // writer.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // No arguments are copied here. Whatever was set on the ImplData through the base template's
    // setters before this call is what the implementation sees when it is constructed.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // The parent's child slot routes back to this proxy's renderNoFlush. The dialog is
        // therefore written at the point where the parent renders its child, and no flush follows.
        ImportViewDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }

  public static interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // This class is empty because every argument the template accepts is declared on
  // ModalDialogBase.ImplData.
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
  }
}
