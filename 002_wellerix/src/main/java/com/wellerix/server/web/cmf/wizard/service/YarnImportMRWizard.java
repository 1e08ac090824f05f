/*
 * Defines the page template for the YARN "import MR configs" wizard. It takes three required
 * values: the YARN service, a list of pre-wizard validation errors, and a return URL. The
 * annotation declares these alongside the optional page arguments and the template methods it
 * supports. The render methods store the three values in ImplData. They then ask the template
 * manager for an implementation object, which by default is YarnImportMRWizardImpl via
 * constructImpl. That object renders from the stored data, and reset() is called afterwards.
 * makeRenderer and makeParentRenderer capture the values so that rendering can happen later or
 * inside an enclosing template.
 */
package com.wellerix.server.web.cmf.wizard.service;

import java.util.List;

@org.jamon.annotations.Template(
    signature="91F0365C6426F718B84D46C3D362ADD7",
    inheritanceDepth=3,
    requiredArguments=
    {
        @org.jamon.annotations.Argument(name="yarnService", type="DbService"),
        @org.jamon.annotations.Argument(name="errors", type="List<String>"),
        @org.jamon.annotations.Argument(name="returnUrl", type="String")
    },
    optionalArguments=
    {
        @org.jamon.annotations.Argument(name="pageId", type="String"),
        @org.jamon.annotations.Argument(name="pageClass", type="String"),
        @org.jamon.annotations.Argument(name="loggedIn", type="boolean"),
        @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"),
        @org.jamon.annotations.Argument(name="showSideBar", type="boolean"),
        @org.jamon.annotations.Argument(name="showFooter", type="boolean"),
        @org.jamon.annotations.Argument(name="bodyClass", type="String"),
        @org.jamon.annotations.Argument(name="selectedAppTab", type="String")
    },
    methods=
    {
        @org.jamon.annotations.Method(name="bodyclass"),
        @org.jamon.annotations.Method(name="renderWizardFooter"),
        @org.jamon.annotations.Method(name="renderTitleBar"),
        @org.jamon.annotations.Method(name="pageclass"),
        @org.jamon.annotations.Method(name="renderWizardTitleBar", requiredArguments=@org.jamon.annotations.Argument(name="title", type="String")),
        @org.jamon.annotations.Method(name="title"),
        @org.jamon.annotations.Method(name="wizardHelpBoilerplate"),
        @org.jamon.annotations.Method(name="renderKOStep", requiredArguments={@org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="componentName", type="String")})
    }
)
public class YarnImportMRWizard
  extends com.wellerix.server.web.cmf.WizardBase
{
  
  public YarnImportMRWizard(org.jamon.TemplateManager p_manager) { super(p_manager); }
  protected YarnImportMRWizard(String p_path) { super(p_path); }
  
  public YarnImportMRWizard()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/YarnImportMRWizard");
  }
  
  // Carries the required arguments from the proxy to the implementation. The setters accept any
  // value, including null or an empty error list, and perform no checks.
  public static class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
  
    private com.wellerix.cmf.model.DbService m_yarnService;
    public void setYarnService(com.wellerix.cmf.model.DbService yarnService) { m_yarnService = yarnService; }
    public com.wellerix.cmf.model.DbService getYarnService() { return m_yarnService; }
  
    private List<String> m_errors;
    public void setErrors(List<String> errors) { m_errors = errors; }
    public List<String> getErrors() { return m_errors; }
  
    private String m_returnUrl;
    public void setReturnUrl(String returnUrl) { m_returnUrl = returnUrl; }
    public String getReturnUrl() { return m_returnUrl; }
  
  
  };
  
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
  
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Reflective construction requires a public (TemplateManager, ImplData) constructor on the
  // chosen class. Checked failures are converted to RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new YarnImportMRWizardImpl(getTemplateManager(), getImplData());
  }
  
  // The three arguments are captured as finals, so each renderTo call renders with the same
  // service, error list and return URL.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService yarnService, final List<String> errors, final String returnUrl)
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
      {
        YarnImportMRWizard.this.render(jamonWriter, yarnService, errors, returnUrl);
      }
      
    };
  }
  
  public void render(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService yarnService, List<String> errors, String returnUrl)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, yarnService, errors, returnUrl);
    jamonWriter.flush();
  }
  
  // The setters must run before constructImpl, because the implementation receives this ImplData
  // object in its constructor and reads the arguments from it.
  public void renderNoFlush(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService yarnService, List<String> errors, String returnUrl)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setYarnService(yarnService);
    implData.setErrors(errors);
    implData.setReturnUrl(returnUrl);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after the implementation has finished writing, since the implementation still
    // uses the data set above.
    reset();
  }
  
  // Used when this page is wrapped by a parent template. It calls renderNoFlush so the parent
  // keeps control of flushing.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbService yarnService, final List<String> errors, final String returnUrl)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        YarnImportMRWizard.this.renderNoFlush(jamonWriter, yarnService, errors, returnUrl);
      }
    };
  }
  
  
  
  // renderNoFlush takes only the writer because all arguments already live in the ImplData handed
  // to the implementation's constructor.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
