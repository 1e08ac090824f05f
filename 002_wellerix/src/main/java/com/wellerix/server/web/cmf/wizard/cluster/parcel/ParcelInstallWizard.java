/*
 * Renders the parcel install wizard page from a ParcelInstallWizardOptions value, either at once
 * through render or later through a renderer. The options are stored in the shared ImplData before
 * the template manager builds the implementation, because ParcelInstallWizardImpl copies them out
 * of that ImplData in its constructor. After the body is written, reset is called.
 * makeParentRenderer lets an enclosing template write this wizard as its child.
 */
package com.wellerix.server.web.cmf.wizard.cluster.parcel;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;

@org.jamon.annotations.Template(signature="CB458CFA4102FBFA54F511DB4D88BD66", inheritanceDepth=3, requiredArguments={@org.jamon.annotations.Argument(name="jsOptions", type="ParcelInstallWizardOptions")}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"),@org.jamon.annotations.Argument(name="pageClass", type="String"),@org.jamon.annotations.Argument(name="loggedIn", type="boolean"),@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),@org.jamon.annotations.Argument(name="showSideBar", type="boolean"),@org.jamon.annotations.Argument(name="showFooter", type="boolean"),@org.jamon.annotations.Argument(name="bodyClass", type="String"),@org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass", requiredArguments={}),@org.jamon.annotations.Method(name="renderWizardFooter", requiredArguments={}),@org.jamon.annotations.Method(name="renderTitleBar", requiredArguments={}),@org.jamon.annotations.Method(name="pageclass", requiredArguments={}),@org.jamon.annotations.Method(name="renderWizardTitleBar", requiredArguments={@org.jamon.annotations.Argument(name="title", type="String")}),@org.jamon.annotations.Method(name="title", requiredArguments={}),@org.jamon.annotations.Method(name="wizardHelpBoilerplate", requiredArguments={}),@org.jamon.annotations.Method(name="renderKOStep", requiredArguments={@org.jamon.annotations.Argument(name="id", type="String"),@org.jamon.annotations.Argument(name="componentName", type="String")})})
public class ParcelInstallWizard
  extends com.wellerix.server.web.cmf.WizardBase
{
  
  // Captures the options and returns a renderer that writes nothing until renderTo is called,
  // which then runs render with those options.
  public org.jamon.Renderer makeRenderer(final ParcelInstallWizardOptions jsOptions) {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ParcelInstallWizard.this.render(jamonWriter, jsOptions);
      }
    };
  }
  
  public void render(Writer jamonWriter, ParcelInstallWizardOptions jsOptions)
    throws IOException
  {
    renderNoFlush(jamonWriter, jsOptions);
    // The flush comes after the whole page is written; renderNoFlush leaves flushing to the
    // caller.
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, ParcelInstallWizardOptions jsOptions)
    throws IOException
  {
    ParcelInstallWizard.ImplData implData = getImplData();
    // This must come before the implementation is constructed, since its constructor reads
    // jsOptions from this same ImplData.
    implData.setJsOptions(jsOptions);
    ((Intf) getTemplateManager().constructImpl(this)).renderNoFlush(jamonWriter);
    // Runs only once rendering has finished; if the implementation throws, the exception skips
    // this call.
    reset();
  }
  
  // Used when a parent template writes this wizard inside its own output; renderChild writes the
  // wizard without flushing.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final ParcelInstallWizardOptions jsOptions) {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        ParcelInstallWizard.this.renderNoFlush(jamonWriter, jsOptions);
      }
    };
  }
  
  // Adds the one required argument, jsOptions, to the base ImplData fields.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private ParcelInstallWizardOptions m_jsOptions;
    public ParcelInstallWizardOptions getJsOptions() { return m_jsOptions; }
    public void setJsOptions(ParcelInstallWizardOptions p_jsOptions) {  m_jsOptions = p_jsOptions; }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }
  // Supplies this subclass so that the cast in getImplData succeeds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ParcelInstallWizard(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ParcelInstallWizard(String p_path)
  {
    super(p_path);
  }
  
  public ParcelInstallWizard()
  {
    // The no-argument constructor names the template by its path.
    super("/com/wellerix/server/web/cmf/wizard/cluster/parcel/ParcelInstallWizard");
  }
  
  @Override
  public ParcelInstallWizard.ImplData getImplData() {
    return (ParcelInstallWizard.ImplData) super.getImplData();
  }
  
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try
    {
      // Looks up a public constructor taking a TemplateManager and this ImplData type, then calls
      // it with the current manager and data.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ParcelInstallWizard.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      // Runtime exceptions pass through unchanged, while checked reflection failures such as a
      // missing constructor are wrapped in a RuntimeException.
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    // Builds the implementation directly, with no reflection, from the same manager and ImplData.
    return new ParcelInstallWizardImpl(getTemplateManager(), getImplData());
  }
  
}
