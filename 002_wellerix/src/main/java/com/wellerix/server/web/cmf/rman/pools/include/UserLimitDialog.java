/*
 * Proxy for the add/edit user limit dialog template. It holds the template's arguments, asks the
 * template manager for an implementation, renders that implementation to a writer and then resets
 * itself. Its ImplData adds no fields, so every argument it carries comes from the modal dialog
 * base. Callers can render directly, take a deferred Renderer, or take a parent renderer that lets
 * an enclosing template embed the output without flushing.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="ED3F1DEE91B58A7FE42FAF8E2C72F802", inheritanceDepth=1, optionalArguments={@Argument(name="primaryActionOnEnterKey", type="boolean"), @Argument(name="backdrop", type="String"), @Argument(name="bodyClass", type="String"), @Argument(name="defaultVisible", type="boolean"), @Argument(name="templateId", type="String"), @Argument(name="focusFooterButton", type="boolean"), @Argument(name="topLevelModal", type="boolean"), @Argument(name="dialogClass", type="String"), @Argument(name="showCloseButton", type="boolean"), @Argument(name="id", type="String"), @Argument(name="showModalObservable", type="String"), @Argument(name="destroyOnClose", type="boolean"), @Argument(name="addTabIndex", type="boolean")}, methods={@Method(name="cancelButton"), @Method(name="footer"), @Method(name="dismissButton", requiredArguments={@Argument(name="label", type="String"), @Argument(name="clazz", type="String")}), @Method(name="closeButton", optionalArguments={@Argument(name="clazz", type="String")}), @Method(name="subtitle"), @Method(name="end"), @Method(name="title")})
public class UserLimitDialog
  extends ModalDialogBase
{
  public UserLimitDialog(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected UserLimitDialog(String p_path)
  {
    super(p_path);
  }
  
  public UserLimitDialog()
  {
    // The no-argument form uses this fixed template path, while the protected form lets a subclass
    // pass its own path.
    super("/com/wellerix/server/web/cmf/rman/pools/include/UserLimitDialog");
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Looks up a public constructor taking exactly a TemplateManager and this class's ImplData,
  // which UserLimitDialogImpl declares, and passes it the current manager and arguments. Unchecked
  // exceptions pass through unchanged. Checked ones, such as a missing constructor or a failing
  // instantiation, are wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  protected AbstractTemplateImpl constructImpl()
  {
    return new UserLimitDialogImpl(getTemplateManager(), getImplData());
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
    // The manager decides which implementation to build. The cast throws ClassCastException if
    // that implementation does not implement Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after rendering returns normally; if rendering throws, it is skipped.
    reset();
  }
  
  public Renderer makeRenderer()
  {
    // Rendering is deferred until renderTo is called and then goes through render, so the writer
    // is flushed.
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UserLimitDialog.this.render(jamonWriter);
      }
    };
  }
  
  public static abstract interface Intf
    extends ModalDialogBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  public ModalDialogBase.ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // Uses renderNoFlush, so when this dialog is embedded in a parent template, flushing is
        // left to the parent.
        UserLimitDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
  
  public static class ImplData
    extends ModalDialogBase.ImplData
  {}
}
