/*
 * Proxy for the wizard page that tells the user to restart the server; it takes one required
 * value, the URL to return to. Each render call stores returnUrl in the ImplData holder, has the
 * template manager build the implementation from that holder, writes to the writer and then
 * resets. makeRenderer and makeParentRenderer capture returnUrl so rendering can happen later or
 * inside a WizardBase parent layout.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature="812B6DDE7ED96618E16F0259EE7006D8",
    inheritanceDepth=3,
    requiredArguments={
        @org.jamon.annotations.Argument(name = "returnUrl", type = "String")},
    optionalArguments={
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
    methods={
        @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"),
        @org.jamon.annotations.Method(name = "renderProgress"),
        @org.jamon.annotations.Method(name = "renderBackButton"),
        @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "renderPagination", requiredArguments = {
            @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
        @org.jamon.annotations.Method(name = "renderSpinner"),
        @org.jamon.annotations.Method(name = "renderFakePagination2", requiredArguments = {
            @org.jamon.annotations.Argument(name = "currentIndex", type = "int"),
            @org.jamon.annotations.Argument(name = "totalPageCount", type = "int")}),
        @org.jamon.annotations.Method(name = "renderWizardButtons", requiredArguments = {
            @org.jamon.annotations.Argument(name = "pageCount", type = "int")}),
        @org.jamon.annotations.Method(name = "bodyclass"),
        @org.jamon.annotations.Method(name = "renderReview")})
public class LicenseRestart
  extends WizardBase
{


  public LicenseRestart(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses bind the proxy to their own template path.
  protected LicenseRestart(String p_path)
  {
    super(p_path);
  }

  public LicenseRestart()
  {
    // Binds the proxy to this template's fixed path.
    super("/com/wellerix/server/web/cmf/LicenseRestart");
  }

  // Carries returnUrl from renderNoFlush to the implementation's constructor, which copies it.
  // Wizard-level values such as loggedIn come from the parent holder.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private String m_returnUrl;
    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  // Returns this subtype, so the cast in getImplData holds.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new LicenseRestart.ImplData();
  }

  @Override
  public LicenseRestart.ImplData getImplData()
  {
    return (LicenseRestart.ImplData) super.getImplData();
  }

  // Builds an implementation class by reflection, so that class needs a public constructor taking
  // (TemplateManager, LicenseRestart.ImplData). Checked reflection errors, such as a missing
  // constructor, are wrapped in RuntimeException. Runtime exceptions are rethrown as they are, so
  // they are not wrapped twice.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, LicenseRestart.ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LicenseRestartImpl(getTemplateManager(), getImplData());
  }

  // Captures returnUrl and writes nothing until renderTo runs; renderTo goes through render and so
  // also flushes.
  public org.jamon.Renderer makeRenderer(final String returnUrl)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        LicenseRestart.this.render(jamonWriter, returnUrl);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, final String returnUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, returnUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, final String returnUrl)
    throws java.io.IOException
  {
    LicenseRestart.ImplData implData = getImplData();
    // This must happen before construction, because LicenseRestartImpl reads returnUrl from this
    // holder in its constructor.
    implData.setReturnUrl(returnUrl);
    LicenseRestart.Intf instance = (LicenseRestart.Intf) getTemplateManager().constructImpl(this);



    instance.renderNoFlush(jamonWriter);
    // The reset comes after the implementation has copied its values into final fields, so it
    // cannot change output that was already written.
    reset();
  }

  // renderChild goes through renderNoFlush, which leaves flushing of the shared writer to the
  // parent that drives it.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final String returnUrl)
  {
return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
      {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
        LicenseRestart.this.renderNoFlush(jamonWriter, returnUrl);
      }
      };
  }

}
