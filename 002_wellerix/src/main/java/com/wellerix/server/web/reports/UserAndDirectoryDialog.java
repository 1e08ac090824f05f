/*
 * Proxy for a modal dialog template that takes no arguments of its own beyond the optional ones
 * inherited from ModalDialogBase. render, renderNoFlush and both renderers all lead to one path.
 * On that path the TemplateManager constructs a UserAndDirectoryDialogImpl from this proxy's
 * ImplData, the impl writes to the writer, and reset is called afterwards; render also flushes.
 */
package com.wellerix.server.web.reports;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Only optional arguments are declared, covering the dialog's id, visibility, backdrop, classes
 * and buttons, plus named inner methods such as title, footer and the button helpers.
 */
@Template(
  signature = "ED3F1DEE91B58A7FE42FAF8E2C72F802"
 ,inheritanceDepth = 1
 ,methods = { @Method(name = "cancelButton")
 ,@Method(name = "footer")
 ,@Method(
   name = "dismissButton"
  ,requiredArguments = {
   @Argument(name = "label", type = "String")
  ,@Argument(name = "clazz", type = "String") }
 )
 ,@Method(name = "closeButton", optionalArguments = { @Argument(name = "clazz", type = "String") } )
 ,@Method(name = "subtitle")
 ,@Method(name = "end")
 ,@Method(name = "title") }
 ,optionalArguments = {
  @Argument(name = "primaryActionOnEnterKey", type = "boolean")
 ,@Argument(name = "backdrop", type = "String")
 ,@Argument(name = "bodyClass", type = "String")
 ,@Argument(name = "defaultVisible", type = "boolean")
 ,@Argument(name = "templateId", type = "String")
 ,@Argument(name = "focusFooterButton", type = "boolean")
 ,@Argument(name = "topLevelModal", type = "boolean")
 ,@Argument(name = "dialogClass", type = "String")
 ,@Argument(name = "showCloseButton", type = "boolean")
 ,@Argument(name = "id", type = "String")
 ,@Argument(name = "showModalObservable", type = "String")
 ,@Argument(name = "destroyOnClose", type = "boolean")
 ,@Argument(name = "addTabIndex", type = "boolean") }
)
public class UserAndDirectoryDialog
  extends ModalDialogBase
{
  
  // Reflection path: requires a public constructor of (TemplateManager, ImplData) on the given
  // class; checked exceptions are wrapped as RuntimeException, while unchecked ones are rethrown
  // as is.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_implClass)
  {
    try
    {
      return p_implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } ).
          newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (java.lang.RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Returns this template's ImplData so the cast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new UserAndDirectoryDialogImpl(this.getTemplateManager(), getImplData());
  }
  
  public UserAndDirectoryDialog(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected UserAndDirectoryDialog(String p_path) {
    super(p_path);
  }
  
  // Binds the proxy to this dialog's template path instead of an explicit manager.
  public UserAndDirectoryDialog() {
    super("/com/wellerix/server/web/reports/UserAndDirectoryDialog");
  }
  
  // Adds no fields; all settable state comes from ModalDialogBase.ImplData, so optional arguments
  // must be set on this holder before rendering.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {
    
  }
  public interface Intf
    extends ModalDialogBase.Intf
  {
    
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  // Defers rendering until renderTo, which calls render and therefore flushes.
  public org.jamon.Renderer makeRenderer()
  {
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
    // The impl is built from whatever optional arguments are currently in the holder; reset
    // follows only after the write completes.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  // For templates that wrap this dialog: the parent decides when renderChild runs and supplies
  // only the writer.
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(final Writer jamonWriter) throws IOException
      {
        UserAndDirectoryDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
}
