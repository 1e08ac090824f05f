/*
 * Jamon template proxy for the add-to-dashboard modal dialog. It extends ModalDialogBase and adds
 * no arguments of its own. A caller either renders it directly or gets a Renderer. renderNoFlush
 * asks the TemplateManager for an implementation bound to this proxy's ImplData, writes it to the
 * writer, then resets the proxy. makeParentRenderer lets the ModalDialogBase layout wrap this
 * dialog as its child.
 */
package com.wellerix.server.web.cmf.view;

import com.wellerix.server.web.common.ModalDialogBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Records the template signature, the inheritance depth, and the optional arguments and named
 * methods inherited from the modal dialog base, for use by the Jamon runtime.
 */
@Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802"
,inheritanceDepth=1
,optionalArguments={@Argument(name="primaryActionOnEnterKey", type="boolean"), @Argument(name="backdrop", type="String"), @Argument(name="bodyClass", type="String"), @Argument(name="defaultVisible", type="boolean"), @Argument(name="templateId", type="String"), @Argument(name="focusFooterButton", type="boolean"), @Argument(name="topLevelModal", type="boolean"), @Argument(name="dialogClass", type="String"), @Argument(name="showCloseButton", type="boolean"), @Argument(name="id", type="String"), @Argument(name="showModalObservable", type="String"), @Argument(name="destroyOnClose", type="boolean"), @Argument(name="addTabIndex", type="boolean")}
,methods={@Method(name="cancelButton"), @Method(name="footer"), @Method(name="dismissButton", requiredArguments={@Argument(name="label", type="String"), @Argument(name="clazz", type="String")}), @Method(name="closeButton", optionalArguments={@Argument(name="clazz", type="String")}), @Method(name="subtitle"), @Method(name="end"), @Method(name="title")}
)
public class AddToDashboard
  extends ModalDialogBase
{

  public AddToDashboard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AddToDashboard(String p_path)
  {
    super(p_path);
  }

  // Binds this proxy to the template path of this dialog.
  public AddToDashboard()
  {
    super("/com/wellerix/server/web/cmf/view/AddToDashboard");
  }

  // Adds no fields; every dialog option lives in the ModalDialogBase.ImplData it extends.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
  }

  public static interface Intf
    extends ModalDialogBase.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException
      ;

  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Calls the implementation's (TemplateManager, ImplData) constructor by reflection. Runtime
  // exceptions pass through unchanged; checked ones, such as a missing constructor, are wrapped in
  // RuntimeException.
  @Override public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(getTemplateManager(), getImplData());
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

  // Direct path that builds AddToDashboardImpl without reflection, sharing this proxy's ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddToDashboardImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {

      @Override public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddToDashboard.this.render(jamonWriter);
      }

    }
    ;
  }

  // Adds a flush after renderNoFlush. Nested rendering calls renderNoFlush and leaves flushing to
  // the outer writer.
  public void render(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset returns the proxy to a fresh state, so options set for this render do not carry into
    // the next.
    reset();
  }

  // The parent layout calls renderChild at its child slot, which renders this dialog without
  // flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer() {

      @Override protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddToDashboard.this.renderNoFlush(jamonWriter);
      }

    }
    ;
  }

}
