/*
 * Renders the express add-hosts wizard page through Jamon. Twelve required values and an optional
 * resume state are stored in a shared ImplData holder, and then ExpressAddHostsWizardImpl is built
 * over that holder and writes to a Writer. The optional resumeState has to be set through
 * setResumeState before any render call, because the implementation reads every value from the
 * same ImplData. render flushes the writer, renderNoFlush does not, makeRenderer delays the call
 * until renderTo, and makeParentRenderer lets a parent template supply the writer.
 */
package com.wellerix.server.web.cmf.wizard.express;

/**
 * The requiredArguments list has the same order as the parameters of render, renderNoFlush,
 * makeRenderer and makeParentRenderer. Among the optional arguments, only resumeState has a setter
 * in this class.
 */
@org.jamon.annotations.Template(
    signature="2AA829DFF96AA73C312E53B80F5E4859",
    inheritanceDepth=3,
    requiredArguments={ @org.jamon.annotations.Argument(name="returnUrl", type="String"), @org.jamon.annotations.Argument(name="isTrialOn", type="boolean"), @org.jamon.annotations.Argument(name="hasKeyTrusteeFeature", type="boolean"), @org.jamon.annotations.Argument(name="hasAutoTLSFeature", type="boolean"), @org.jamon.annotations.Argument(name="hasAdminAuthority", type="boolean"), @org.jamon.annotations.Argument(name="isLicensed", type="boolean"), @org.jamon.annotations.Argument(name="isCertManagerToolRun", type="boolean"), @org.jamon.annotations.Argument(name="hasExistingHosts", type="boolean"), @org.jamon.annotations.Argument(name="cmServerRepo", type="String"), @org.jamon.annotations.Argument(name="checkC6NodeLimit", type="boolean"), @org.jamon.annotations.Argument(name="allC6Usage", type="int"), @org.jamon.annotations.Argument(name="c6NodeLimit", type="int") },
    optionalArguments={ @org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="showSideBar", type="boolean"), @org.jamon.annotations.Argument(name="showFooter", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String"), @org.jamon.annotations.Argument(name="resumeState", type="ExpressAddHostsWizardState") },
    methods={ @org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderWizardFooter"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="renderWizardTitleBar", requiredArguments={ @org.jamon.annotations.Argument(name="title", type="String") }), @org.jamon.annotations.Method(name="title"), @org.jamon.annotations.Method(name="wizardHelpBoilerplate"), @org.jamon.annotations.Method(name="renderKOStep", requiredArguments={ @org.jamon.annotations.Argument(name="id", type="String"), @org.jamon.annotations.Argument(name="componentName", type="String") }) }
)
public class ExpressAddHostsWizard
  extends com.wellerix.server.web.cmf.WizardBase
{
  protected ExpressAddHostsWizardState resumeState;

  // Builds the proxy with the given manager, which later constructs the implementation in
  // renderNoFlush.
  public ExpressAddHostsWizard(org.jamon.TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass pass its own template path in place of this template's path.
  protected ExpressAddHostsWizard(String p_path)
  {
    super(p_path);
  }

  // The path string names this template's location, so it has to change if the template moves.
  public ExpressAddHostsWizard() {
    super("/com/wellerix/server/web/cmf/wizard/express/ExpressAddHostsWizard");
  }

  // Holds every argument for one render. The proxy fills it and the implementation reads it, so
  // the setters must run before the implementation is constructed.
  static public class ImplData extends com.wellerix.server.web.cmf.WizardBase.ImplData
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
    private boolean m_isTrialOn;
    public void setIsTrialOn(boolean isTrialOn)
    {
      m_isTrialOn = isTrialOn;
    }
    public boolean getIsTrialOn()
    {
      return m_isTrialOn;
    }
    private boolean m_hasKeyTrusteeFeature;
    public void setHasKeyTrusteeFeature(boolean hasKeyTrusteeFeature)
    {
      m_hasKeyTrusteeFeature = hasKeyTrusteeFeature;
    }
    public boolean getHasKeyTrusteeFeature()
    {
      return m_hasKeyTrusteeFeature;
    }
    private boolean m_hasAutoTLSFeature;
    public void setHasAutoTLSFeature(boolean hasAutoTLSFeature)
    {
      m_hasAutoTLSFeature = hasAutoTLSFeature;
    }
    public boolean getHasAutoTLSFeature()
    {
      return m_hasAutoTLSFeature;
    }
    private boolean m_hasAdminAuthority;
    public void setHasAdminAuthority(boolean hasAdminAuthority)
    {
      m_hasAdminAuthority = hasAdminAuthority;
    }
    public boolean getHasAdminAuthority()
    {
      return m_hasAdminAuthority;
    }
    private boolean m_isLicensed;
    public void setIsLicensed(boolean isLicensed)
    {
      m_isLicensed = isLicensed;
    }
    public boolean getIsLicensed()
    {
      return m_isLicensed;
    }
    private boolean m_isCertManagerToolRun;
    public void setIsCertManagerToolRun(boolean isCertManagerToolRun)
    {
      m_isCertManagerToolRun = isCertManagerToolRun;
    }
    public boolean getIsCertManagerToolRun()
    {
      return m_isCertManagerToolRun;
    }
    private boolean m_hasExistingHosts;
    public void setHasExistingHosts(boolean hasExistingHosts)
    {
      m_hasExistingHosts = hasExistingHosts;
    }
    public boolean getHasExistingHosts()
    {
      return m_hasExistingHosts;
    }
    /**
     * Stored exactly as passed, so a null repo value reaches the template unchanged.
     */
    private String m_cmServerRepo;
    public void setCmServerRepo(String cmServerRepo)
    {
      m_cmServerRepo = cmServerRepo;
    }
    public String getCmServerRepo()
    {
      return m_cmServerRepo;
    }
    private boolean m_checkC6NodeLimit;
    public void setCheckC6NodeLimit(boolean checkC6NodeLimit)
    {
      m_checkC6NodeLimit = checkC6NodeLimit;
    }
    public boolean getCheckC6NodeLimit()
    {
      return m_checkC6NodeLimit;
    }
    /**
     * Stored without any range check; comparing it against c6NodeLimit is left to whoever reads
     * these values.
     */
    private int m_allC6Usage;
    public void setAllC6Usage(int allC6Usage)
    {
      m_allC6Usage = allC6Usage;
    }
    public int getAllC6Usage()
    {
      return m_allC6Usage;
    }
    /**
     * Also stored unchecked, so a zero or negative limit passes straight through.
     */
    private int m_c6NodeLimit;
    public void setC6NodeLimit(int c6NodeLimit)
    {
      m_c6NodeLimit = c6NodeLimit;
    }
    public int getC6NodeLimit()
    {
      return m_c6NodeLimit;
    }
    /**
     * This is the only optional argument held here. Unlike the required values, it is not set by
     * renderNoFlush.
     */
    private ExpressAddHostsWizardState m_resumeState;
    public void setResumeState(ExpressAddHostsWizardState resumeState)
    {
      // Setting the value, even to null, also raises the flag below, so the implementation can
      // tell an explicit value from an untouched default.
      m_resumeState = resumeState;
      m_resumeState__IsNotDefault = true;
    }
    public ExpressAddHostsWizardState getResumeState()
    {
      return m_resumeState;
    }
    // records whether the optional resumeState was set explicitly
    private boolean m_resumeState__IsNotDefault;
    /**
     * Returns false until setResumeState has been called on this holder.
     */
    public boolean getResumeState__IsNotDefault()
    {
      return m_resumeState__IsNotDefault;
    }
  }
  // The contract the constructed implementation meets. renderNoFlush casts to it, so an
  // implementation class must implement Intf.
  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;

  }
  // The superclass creates its holder through this hook, so the holder is always this class's
  // ImplData, which is what the cast in getImplData depends on.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    // The narrowing cast succeeds only because makeImplData supplies this ImplData type.
    return (ImplData) super.getImplData();
  }

  // Returns the proxy so the call can be chained before render, for example new
  // ExpressAddHostsWizard().setResumeState(s).render(w, ...).
  public final ExpressAddHostsWizard setResumeState(ExpressAddHostsWizardState p_resumeState)
  {
    getImplData().setResumeState(p_resumeState);
    return this;
  }

  // Builds a replacement implementation class by reflection. That class must declare a public
  // constructor that takes (TemplateManager, ImplData).
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class< ? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // getConstructor throws NoSuchMethodException if the class lacks that exact public
      // constructor. Checked exceptions like that one are wrapped in RuntimeException, and
      // RuntimeExceptions are rethrown unchanged.
      return p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object[] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    // The default path, which binds the implementation to this proxy's manager and its filled
    // holder.
    return new ExpressAddHostsWizardImpl(getTemplateManager(), getImplData());
  }
  // Captures the twelve arguments in final locals. Nothing is written until renderTo is called,
  // and each call to renderTo renders again through this same proxy.
  public org.jamon.Renderer makeRenderer(final String returnUrl, final boolean isTrialOn, final boolean hasKeyTrusteeFeature, final boolean hasAutoTLSFeature, final boolean hasAdminAuthority, final boolean isLicensed, final boolean isCertManagerToolRun, final boolean hasExistingHosts, final String cmServerRepo, final boolean checkC6NodeLimit, final int allC6Usage, final int c6NodeLimit)
  {
    return new org.jamon.AbstractRenderer() {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ExpressAddHostsWizard.this.render(jamonWriter, returnUrl, isTrialOn, hasKeyTrusteeFeature, hasAutoTLSFeature, hasAdminAuthority, isLicensed, isCertManagerToolRun, hasExistingHosts, cmServerRepo, checkC6NodeLimit, allC6Usage, c6NodeLimit);
      }
    };
  }
  // Same as renderNoFlush, followed by a flush. Use it when this template writes the whole
  // response.
  public void render(java.io.Writer jamonWriter, String returnUrl, boolean isTrialOn, boolean hasKeyTrusteeFeature, boolean hasAutoTLSFeature, boolean hasAdminAuthority, boolean isLicensed, boolean isCertManagerToolRun, boolean hasExistingHosts, String cmServerRepo, boolean checkC6NodeLimit, int allC6Usage, int c6NodeLimit)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, returnUrl, isTrialOn, hasKeyTrusteeFeature, hasAutoTLSFeature, hasAdminAuthority, isLicensed, isCertManagerToolRun, hasExistingHosts, cmServerRepo, checkC6NodeLimit, allC6Usage, c6NodeLimit);
    jamonWriter.flush();
  }
  public void renderNoFlush(java.io.Writer jamonWriter, String returnUrl, boolean isTrialOn, boolean hasKeyTrusteeFeature, boolean hasAutoTLSFeature, boolean hasAdminAuthority, boolean isLicensed, boolean isCertManagerToolRun, boolean hasExistingHosts, String cmServerRepo, boolean checkC6NodeLimit, int allC6Usage, int c6NodeLimit)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setReturnUrl(returnUrl);
    implData.setIsTrialOn(isTrialOn);
    implData.setHasKeyTrusteeFeature(hasKeyTrusteeFeature);
    implData.setHasAutoTLSFeature(hasAutoTLSFeature);
    implData.setHasAdminAuthority(hasAdminAuthority);
    implData.setIsLicensed(isLicensed);
    implData.setIsCertManagerToolRun(isCertManagerToolRun);
    implData.setHasExistingHosts(hasExistingHosts);
    implData.setCmServerRepo(cmServerRepo);
    implData.setCheckC6NodeLimit(checkC6NodeLimit);
    implData.setAllC6Usage(allC6Usage);
    implData.setC6NodeLimit(c6NodeLimit);
    // Asks the manager for the implementation. The constructImpl methods above are the hooks that
    // build it around getImplData().
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after output is written. If renderNoFlush throws, this line is skipped.
    reset();
  }

  // Wraps this template as a child for a WizardBase parent. The parent decides when renderChild
  // runs and onto which writer.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final String returnUrl, final boolean isTrialOn, final boolean hasKeyTrusteeFeature, final boolean hasAutoTLSFeature, final boolean hasAdminAuthority, final boolean isLicensed, final boolean isCertManagerToolRun, final boolean hasExistingHosts, final String cmServerRepo, final boolean checkC6NodeLimit, final int allC6Usage, final int c6NodeLimit)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        // Calls renderNoFlush and not render, so flushing is left to whoever controls the outer
        // writer.
        ExpressAddHostsWizard.this.renderNoFlush(jamonWriter, returnUrl, isTrialOn, hasKeyTrusteeFeature, hasAutoTLSFeature, hasAdminAuthority, isLicensed, isCertManagerToolRun, hasExistingHosts, cmServerRepo, checkC6NodeLimit, allC6Usage, c6NodeLimit);
      }
    };
  }
}
