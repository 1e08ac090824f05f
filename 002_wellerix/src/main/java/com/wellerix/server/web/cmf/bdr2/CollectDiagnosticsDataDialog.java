/*
 * Acts as the handle callers use to show the diagnostics collection dialog: they set optional
 * arguments on its ImplData, then call render or renderNoFlush. Rendering asks the template
 * manager for an implementation bound to this handle, and that implementation writes the body,
 * title and footer. ModalDialogBase supplies the surrounding modal frame and calls back into this
 * class through the parent renderer. The class adds no fields, so all argument state lives in
 * ImplData.
 */
package com.wellerix.server.web.cmf.bdr2;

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

@Template(signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth = 1, optionalArguments = {@Argument(name = "primaryActionOnEnterKey", type = "boolean"),
    @Argument(name = "backdrop", type = "String"), @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "defaultVisible", type = "boolean"), @Argument(name = "templateId", type = "String"),
    @Argument(name = "focusFooterButton", type = "boolean"), @Argument(name = "topLevelModal", type = "boolean"),
    @Argument(name = "dialogClass", type = "String"), @Argument(name = "showCloseButton", type = "boolean"),
    @Argument(name = "id", type = "String"), @Argument(name = "showModalObservable", type = "String"),
    @Argument(name = "destroyOnClose", type = "boolean"), @Argument(name = "addTabIndex", type = "boolean")}, methods = {@Method(name = "cancelButton"),
    @Method(name = "footer"),
    @Method(name = "dismissButton", requiredArguments = {@Argument(name = "label", type = "String"),
    @Argument(name = "clazz", type = "String")}),
    @Method(name = "closeButton", optionalArguments = @Argument(name = "clazz", type = "String")),
    @Method(name = "subtitle"), @Method(name = "end"), @Method(name = "title")})
public class CollectDiagnosticsDataDialog extends ModalDialogBase
{
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p) {
    try {
      // Looks up a constructor taking exactly TemplateManager and ImplData by reflection, so any
      // implementation class passed here must declare that signature; it receives the current
      // ImplData with whatever arguments the caller set.
      AbstractTemplateImpl templateImpl = p.getConstructor(new Class[] { TemplateManager.class, CollectDiagnosticsDataDialog.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
      return templateImpl;
    }
    catch (RuntimeException e) { throw e; } catch (Exception e) {
      // Runtime exceptions pass through unchanged, while checked reflection failures, such as a
      // missing constructor or one that throws, are wrapped so callers only see unchecked
      // exceptions.
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returns this dialog's own ImplData subclass so that the cast in getImplData below succeeds.
    return new ImplData();
  }

  public ImplData getImplData() { return (ImplData)super.getImplData(); }


  public CollectDiagnosticsDataDialog(TemplateManager p_manager)
  {
    super(p_manager);
  }





  protected CollectDiagnosticsDataDialog(String p_path)
  {
    super(p_path);

  }

  public CollectDiagnosticsDataDialog()
  {
    super("/com/cloudera/server/web/cmf/bdr2/CollectDiagnosticsDataDialog");

  }

  protected AbstractTemplateImpl constructImpl()
  {
    return new CollectDiagnosticsDataDialogImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
      {
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          CollectDiagnosticsDataDialog.this.render(jamonWriter);
        }
      };
  }


  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing stays out of renderNoFlush so that nested rendering can share one writer without
    // flushing midway.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The manager's result must implement Intf or this cast fails; reset comes after the write, so
    // the argument data is not reset while the implementation is still reading it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this); instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf extends ModalDialogBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  public static class ImplData extends ModalDialogBase.ImplData
  {

  }

  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer() {
      // Called by ModalDialogBase while it writes the modal frame, which places this dialog's
      // content inside it without a flush.
      protected void renderChild(Writer jamonWriter) throws IOException {
        CollectDiagnosticsDataDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
