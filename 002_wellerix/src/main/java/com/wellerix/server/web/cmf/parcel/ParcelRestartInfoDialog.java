/*
 * Jamon template proxy for the parcel restart info dialog, taking its arguments and template
 * methods from ModalDialogBase. Callers construct it, set optional arguments through the base
 * class, then call render or renderNoFlush. Rendering asks the TemplateManager for the
 * implementation bound to this proxy, writes through it and then calls reset(). makeParentRenderer
 * lets the base modal layout render this dialog as its child content.
 */
package com.wellerix.server.web.cmf.parcel;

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
 * The annotation lists for Jamon the template methods and the optional arguments, all from the
 * modal base at inheritance depth one; no arguments are required.
 */
@Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802", requiredArguments={}, methods={@Method(name="cancelButton", requiredArguments={}, optionalArguments={}), @Method(name="footer", requiredArguments={}, optionalArguments={}), @Method(name="dismissButton", requiredArguments={@Argument(name="label", type="String"), @Argument(name="clazz", type="String")}, optionalArguments={}), @Method(name="closeButton", requiredArguments={}, optionalArguments={@Argument(name="clazz", type="String")}), @Method(name="subtitle", requiredArguments={}, optionalArguments={}), @Method(name="end", requiredArguments={}, optionalArguments={}), @Method(name="title", requiredArguments={}, optionalArguments={})}, optionalArguments={@Argument(name="primaryActionOnEnterKey", type="boolean"), @Argument(name="backdrop", type="String"), @Argument(name="bodyClass", type="String"), @Argument(name="defaultVisible", type="boolean"), @Argument(name="templateId", type="String"), @Argument(name="focusFooterButton", type="boolean"), @Argument(name="topLevelModal", type="boolean"), @Argument(name="dialogClass", type="String"), @Argument(name="showCloseButton", type="boolean"), @Argument(name="id", type="String"), @Argument(name="showModalObservable", type="String"), @Argument(name="destroyOnClose", type="boolean"), @Argument(name="addTabIndex", type="boolean")}, inheritanceDepth=1)
public class ParcelRestartInfoDialog
  extends ModalDialogBase
{
  public ParcelRestartInfoDialog(TemplateManager manager)
  {
    super(manager);
  }
  
  // The protected path constructor lets a subclass bind a different template path; the public
  // no-argument one below uses this template's own path.
  protected ParcelRestartInfoDialog(String path)
  {
    super(path);
  }
  



  public ParcelRestartInfoDialog()
  {
    super("/com/wellerix/server/web/cmf/parcel/ParcelRestartInfoDialog");
  }
  
  // Argument holder for this dialog; it adds no fields to the base dialog's.
  public static class ImplData extends ModalDialogBase.ImplData
  {
    public ImplData() {}
  }
  
  public static abstract interface Intf
    extends ModalDialogBase.Intf
  {
    public abstract void renderNoFlush(Writer writer)
            throws IOException;
  }
  
  // The proxy machinery calls this to create the holder, so the cast in getImplData holds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  

  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  

  // Instantiates the given implementation class reflectively through its (TemplateManager,
  // ImplData) constructor. Unchecked exceptions pass through unchanged, and checked ones are
  // wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass)
  {
    try
    {
      return (AbstractTemplateImpl)implClass.getConstructor(TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
  


  protected AbstractTemplateImpl constructImpl()
  {
    return new ParcelRestartInfoDialogImpl(getTemplateManager(), getImplData());
  }
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {


      public void renderTo(Writer jamonWriter)
              throws IOException
      {

        ParcelRestartInfoDialog.this.render(jamonWriter);
      }
    };
  }
  
  // Flushes once, after the whole dialog has been written.
  public void render(Writer jamonWriter)
          throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  // Leaves flushing to the caller, which is what an enclosing template needs. reset() runs only
  // after a successful write; if the implementation throws, it is skipped.
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  


  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {


      protected void renderChild(Writer jamonWriter)
              throws IOException
      {

        ParcelRestartInfoDialog.this.renderNoFlush(jamonWriter);
      }
      
    };
  }
}
