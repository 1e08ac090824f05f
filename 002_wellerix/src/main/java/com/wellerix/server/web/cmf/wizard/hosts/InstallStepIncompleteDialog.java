/*
 * Proxy through which callers render the InstallStepIncompleteDialogImpl modal. A caller builds it
 * on a TemplateManager, optionally sets any of the inherited modal arguments, and then calls
 * render, renderNoFlush or a renderer's method. renderNoFlush asks the manager for an
 * implementation object, built by one of the two constructImpl methods from this proxy's ImplData.
 * It writes the markup through that object and then resets the proxy. The ImplData subclass
 * declares no fields, so every argument comes from ModalDialogBase.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation declares thirteen optional modal arguments and seven named sub-parts such as
 * title, footer and the button parts. dismissButton is the only part with required arguments
 * (label and clazz).
 */
@Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth=1, optionalArguments={
  @Argument(name="primaryActionOnEnterKey", type="boolean"),
  @Argument(name="backdrop", type="String"),
  @Argument(name="bodyClass", type="String"),
  @Argument(name="defaultVisible", type="boolean"),
  @Argument(name="templateId", type="String"),
  @Argument(name="focusFooterButton", type="boolean"),
  @Argument(name="topLevelModal", type="boolean"),
  @Argument(name="dialogClass", type="String"),
  @Argument(name="showCloseButton", type="boolean"),
  @Argument(name="id", type="String"),
  @Argument(name="showModalObservable", type="String"),
  @Argument(name="destroyOnClose", type="boolean"),
  @Argument(name="addTabIndex", type="boolean")
},
methods={
  @Method(name="cancelButton"),
  @Method(name="footer"),
  @Method(name="dismissButton", requiredArguments={
    @Argument(name="label", type="String"),
    @Argument(name="clazz", type="String")
  }),
  @Method(name="closeButton", optionalArguments={
    @Argument(name="clazz", type="String")
  })
  , @Method(name="subtitle")
  , @Method(name="end")
  , @Method(name="title")
})
public class InstallStepIncompleteDialog extends ModalDialogBase
{
  public InstallStepIncompleteDialog(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass point the proxy at a different template path.
  protected InstallStepIncompleteDialog(String p_path) {
    super(p_path);
  }

  // Uses this dialog's own template path when no manager is supplied.
  public InstallStepIncompleteDialog() {
    super("/com/wellerix/server/web/cmf/wizard/hosts/InstallStepIncompleteDialog");
  }

  public static class ImplData extends ModalDialogBase.ImplData
  {

}

  public interface Intf extends ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Supplies the ImplData subclass, so the cast in getImplData below holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Finds by reflection a constructor taking (TemplateManager, ImplData) on the given class and
  // invokes it with this proxy's manager and data. Runtime exceptions pass through unchanged.
  // Checked ones, such as a missing constructor, are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, InstallStepIncompleteDialog.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }

  }

  // The direct path that always builds InstallStepIncompleteDialogImpl from the current data.
  protected AbstractTemplateImpl constructImpl()
  {
    return new InstallStepIncompleteDialogImpl(getTemplateManager(), getImplData());
  }

  // Returns a deferred renderer; its renderTo goes through render, so output is flushed.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        InstallStepIncompleteDialog.this.render(jamonWriter);
      }
    }
;
  }

  // Same as renderNoFlush but flushes the writer afterwards; use renderNoFlush when writing into a
  // larger page.
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // Builds a fresh implementation for this call, renders it, then calls reset() so arguments set
  // for this render are not reused by the next.
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    InstallStepIncompleteDialog.Intf instance = (InstallStepIncompleteDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Gives ModalDialogBase a hook whose renderChild step renders this dialog without flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        InstallStepIncompleteDialog.this.renderNoFlush(jamonWriter);
      }
    }
;
  }
}
