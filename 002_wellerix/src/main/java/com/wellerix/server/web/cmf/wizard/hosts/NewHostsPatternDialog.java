/*
 * Proxy through which callers render the NewHostsPatternDialogImpl help modal. A caller constructs
 * it on a TemplateManager, may set any inherited modal argument, and renders. renderNoFlush has
 * the manager build an implementation from this proxy's ImplData, writes through it, and resets
 * the proxy for the next call. render adds a flush, and makeRenderer wraps render for later use.
 * The ImplData subclass adds no fields, so all arguments are the ModalDialogBase ones.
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
 * Thirteen optional modal arguments and seven named sub-parts are declared; only dismissButton's
 * label and clazz are required.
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
public class NewHostsPatternDialog extends ModalDialogBase
{
  public NewHostsPatternDialog(TemplateManager p_manager) {
    super(p_manager);
  }

  // For subclasses that render from another template path.
  protected NewHostsPatternDialog(String p_path) {
    super(p_path);
  }

  // Binds the proxy to this dialog's own template path.
  public NewHostsPatternDialog() {
    super("/com/wellerix/server/web/cmf/wizard/hosts/NewHostsPatternDialog");
  }

  public static class ImplData extends ModalDialogBase.ImplData
  {

}

  public interface Intf extends ModalDialogBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  // Creates the ImplData subclass so the cast in getImplData is valid.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Looks up a (TemplateManager, ImplData) constructor on the requested class by reflection and
  // calls it with the current manager and data. Unchecked exceptions are rethrown unchanged, and
  // checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, NewHostsPatternDialog.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }

  }

  // Default construction path: NewHostsPatternDialogImpl over the current data.
  protected AbstractTemplateImpl constructImpl()
  {
    return new NewHostsPatternDialogImpl(getTemplateManager(), getImplData());
  }

  // Defers rendering; renderTo calls render and therefore flushes.
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NewHostsPatternDialog.this.render(jamonWriter);
      }
    }
;
  }

  // Flushes after rendering; nested includes should call renderNoFlush instead.
  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  // A new implementation object is built on each call, and reset() afterwards keeps this call's
  // arguments from carrying into the next render.
  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    NewHostsPatternDialog.Intf instance = (NewHostsPatternDialog.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Hook for ModalDialogBase: its renderChild step writes this dialog without flushing.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        NewHostsPatternDialog.this.renderNoFlush(jamonWriter);
      }
    }
;
  }
}
