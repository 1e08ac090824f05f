/*
 * Acts as the handle for a modal dialog whose content is written by
 * CreateReplicationDialogHorizImpl: callers set optional arguments on ImplData and then render.
 * Rendering has the template manager construct that implementation around this handle's data.
 * ModalDialogBase draws the frame and calls back through the parent renderer to place the content.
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
public class CreateReplicationDialogHoriz extends ModalDialogBase
{
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p) {
    try {
      // Reflection finds a constructor taking exactly TemplateManager and this class's ImplData,
      // so any implementation class used here must declare that pair of parameters.
      AbstractTemplateImpl templateImpl = p.getConstructor(new Class[] { TemplateManager.class, CreateReplicationDialogHoriz.ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
      return templateImpl;
    }
    catch (RuntimeException e) { throw e; } catch (Exception e) {
      // Checked exceptions from the lookup or from the constructor itself are wrapped in an
      // unchecked one, while runtime exceptions are rethrown as they are.
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returns the dialog's own ImplData subclass, which the cast in getImplData relies on.
    return new ImplData();
  }

  public ImplData getImplData() { return (ImplData)super.getImplData(); }


  public CreateReplicationDialogHoriz(TemplateManager p_manager)
  {
    super(p_manager);
  }





  protected CreateReplicationDialogHoriz(String p_path)
  {
    super(p_path);

  }

  public CreateReplicationDialogHoriz()
  {
    super("/com/cloudera/server/web/cmf/bdr2/CreateReplicationDialogHoriz");

  }

  protected AbstractTemplateImpl constructImpl()
  {
    return new CreateReplicationDialogHorizImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
      {
        public void renderTo(Writer jamonWriter)
          throws IOException
        {
          CreateReplicationDialogHoriz.this.render(jamonWriter);
        }
      };
  }


  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    // The implementation must implement Intf for this cast to work; reset runs only once it has
    // finished writing.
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
      // ModalDialogBase invokes this while writing its frame, so the dialog content lands inside
      // the modal without flushing the shared writer.
      protected void renderChild(Writer jamonWriter) throws IOException {
        CreateReplicationDialogHoriz.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
