/*
 * Renders the upgrade wizard page through Jamon. Callers pass a return URL and an
 * UpgradeCMWizardOptions either directly to render or renderNoFlush, or by capturing them in a
 * Renderer or ParentRenderer. renderNoFlush stores both values in this proxy's ImplData and asks
 * the template manager for an implementation. That implementation's constructor reads the stored
 * values and writes the HTML. reset() then clears the per-render state. The values must be set on
 * ImplData before the implementation is constructed, because they are read only at construction
 * time.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;

/**
 * Jamon matches the proxy to its implementation using this metadata; returnUrl and wizardOptions
 * are the only required arguments, which is why every render method takes exactly those two.
 */
@org.jamon.annotations.Template(
  signature="9CF4A5B00F7BA816C0F674905D8283C1",
  requiredArguments={
    @org.jamon.annotations.Argument(name="returnUrl", type="String"),
    @org.jamon.annotations.Argument(name="wizardOptions", type="UpgradeCMWizardOptions")},
  optionalArguments={
    @org.jamon.annotations.Argument(name="pageId", type="String"),
    @org.jamon.annotations.Argument(name="pageClass", type="String"),
    @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
    @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
    @org.jamon.annotations.Argument(name="showSideBar", type="boolean"),
    @org.jamon.annotations.Argument(name="showFooter", type="boolean"),
    @org.jamon.annotations.Argument(name="bodyClass", type="String"),
    @org.jamon.annotations.Argument(name="selectedAppTab", type="String")},
  methods={
    @org.jamon.annotations.Method(name="bodyclass"),
    @org.jamon.annotations.Method(name="renderWizardFooter"),
    @org.jamon.annotations.Method(name="renderTitleBar"),
    @org.jamon.annotations.Method(name="pageclass"),
    @org.jamon.annotations.Method(name="renderWizardTitleBar",
      requiredArguments={
        @org.jamon.annotations.Argument(type="String", name="title")}),
    @org.jamon.annotations.Method(name="title"),
    @org.jamon.annotations.Method(name="wizardHelpBoilerplate"),
    @org.jamon.annotations.Method(name="renderKOStep",
      requiredArguments={
        @org.jamon.annotations.Argument(type="String", name="id"),
        @org.jamon.annotations.Argument(type="String", name="componentName")})},
  inheritanceDepth=3)
public class UpgradeCMWizard extends WizardBase {


  public UpgradeCMWizard(org.jamon.TemplateManager manager) {
    super(manager);
  }

  // Lets subclasses supply their own template path instead of this class's default path.
  protected UpgradeCMWizard(String path) {
    super(path);
  }

  public UpgradeCMWizard() {
    super("/com/wellerix/server/web/cmf/wizard/service/UpgradeCMWizard");
  }



  // Carries the two required arguments from renderNoFlush to the UpgradeCMWizardImpl constructor;
  // both stay null until renderNoFlush sets them.
  public static class ImplData extends WizardBase.ImplData {

    public void setReturnUrl(String p_returnUrl)
    {
      m_returnUrl = p_returnUrl;
    }
    private String m_returnUrl;
    public String getReturnUrl()
    {
      return m_returnUrl;
    }

    public void setWizardOptions(UpgradeCMWizardOptions p_wizardOptions)
    {
      m_wizardOptions = p_wizardOptions;
    }
    private UpgradeCMWizardOptions m_wizardOptions;
    public UpgradeCMWizardOptions getWizardOptions()
    {
      return m_wizardOptions;
    }
  }

  // The template manager's result is cast to this interface in renderNoFlush, so any
  // implementation class must implement it.
  public interface Intf
    extends WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  // Overridden so the base class allocates this subclass's ImplData; without it the cast in
  // getImplData would fail.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }


  // Looks up a public constructor taking (TemplateManager, ImplData) on the given class.
  // Reflection's checked exceptions, such as a missing constructor, are wrapped in
  // RuntimeException, while runtime exceptions propagate unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new UpgradeCMWizardImpl(getTemplateManager(), getImplData());
  }

  // Nothing is rendered here; each later renderTo call goes through render, so the writer is
  // flushed at the end.
  public org.jamon.Renderer makeRenderer(final String returnUrl, final UpgradeCMWizardOptions wizardOptions)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UpgradeCMWizard.this.render(jamonWriter, returnUrl, wizardOptions);
      }

    };
  }

  public void render(Writer jamonWriter, String returnUrl, UpgradeCMWizardOptions wizardOptions)
    throws IOException
  {
    renderNoFlush(jamonWriter, returnUrl, wizardOptions);
    jamonWriter.flush();
  }

  // Writes the page without flushing so the caller decides when output is pushed.
  public void renderNoFlush(Writer jamonWriter, String returnUrl, UpgradeCMWizardOptions wizardOptions)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setReturnUrl(returnUrl);
    implData.setWizardOptions(wizardOptions);
    // Must come after the two setters, since the constructed implementation copies the arguments
    // from ImplData in its constructor.
    Intf instance = (Intf) getTemplateManager().constructImpl(this)
      ;
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments after output so they do not carry into the next render on this
    // proxy.
    reset();
  }

  // Used when this page is rendered as a child inside a parent template; it calls renderNoFlush so
  // the parent controls flushing.
  public ParentRenderer makeParentRenderer(final String returnUrl, final UpgradeCMWizardOptions wizardOptions)
  {
    return new ParentRenderer() {

      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        UpgradeCMWizard.this.renderNoFlush(jamonWriter, returnUrl, wizardOptions);
      }

    };
  }
}
