/*
 * Renders the dialog that asks for confirmation before ending a trial license; unlike the
 * trial-start dialog, it takes no required arguments. A render call asks the template manager for
 * a LicenseEndTrialDialogImpl built from the current ImplData, lets it write the HTML, then resets
 * the proxy. render adds a flush, makeRenderer defers render for later use, and makeParentRenderer
 * lets the ModalDialogBase layout call the unflushed render.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.common.ModalDialogBase;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.TemplateManager;

@SuppressWarnings("all")
@org.jamon.annotations.Template(
  signature="1A06404C9AD2F0EB8B6B8D1431EDDD11",
  optionalArguments={@org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"), @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"), @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"), @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"), @org.jamon.annotations.Argument(name="dialogClass", type="String")},
  methods={@org.jamon.annotations.Method(name="footer"), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="cancelButton"), @org.jamon.annotations.Method(name="closeButton", optionalArguments={@org.jamon.annotations.Argument(name="clazz", type="String")}), @org.jamon.annotations.Method(name="end"), @org.jamon.annotations.Method(name="dismissButton", requiredArguments={@org.jamon.annotations.Argument(name="label", type="String"), @org.jamon.annotations.Argument(name="clazz", type="String")})},
  inheritanceDepth=1
)
public class LicenseEndTrialDialog
  extends ModalDialogBase
{
  // Adds nothing to the inherited dialog settings, but is its own type so that the reflective
  // constructor lookup and the implementation's constructor agree on it.
  public static class ImplData
    extends ModalDialogBase.ImplData
  {}
  
  public LicenseEndTrialDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected LicenseEndTrialDialog(String p_path)
  {
    super(p_path);
  }
  

  public LicenseEndTrialDialog() { super("/com/wellerix/server/web/cmf/LicenseEndTrialDialog"); }
  
  // With no arguments to store, the implementation sees whatever optional settings were set on
  // getImplData() beforehand; reset() afterwards replaces them.
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public interface Intf
    extends ModalDialogBase.Intf
  {
    void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Instantiates the given implementation class through its (TemplateManager, ImplData) constructor.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Needs a public constructor taking exactly TemplateManager and
      // LicenseEndTrialDialog.ImplData. Unchecked exceptions propagate unchanged, and checked
      // reflection errors are wrapped.
      return (AbstractTemplateImpl)p_class.getConstructor(TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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
  
  public Renderer makeRenderer()
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        LicenseEndTrialDialog.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter) throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  // Builds the implementation directly, without reflection, passing the same ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseEndTrialDialogImpl(getTemplateManager(), getImplData());
  }
  

  // renderChild writes without flushing and leaves flushing to the parent layout.
  public ParentRenderer makeParentRenderer()
  {
    return new ModalDialogBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        LicenseEndTrialDialog.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
