/*
 * Renders the add-hosts wizard page through the Jamon template library, using a proxy that is
 * separate from the implementation that writes the output. Each call to render or renderNoFlush
 * first copies its thirteen arguments into an ImplData object. It then asks the TemplateManager
 * for an implementation built around that same ImplData, renders it, and calls reset. Because the
 * implementation takes the ImplData when it is constructed, every argument has to be stored before
 * constructImpl runs. makeRenderer and makeParentRenderer hold on to the arguments and defer that
 * same path until something writes to a Writer.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.cmf.WizardBase;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Jamon reads this annotation. The required arguments are listed in the same order as the
 * parameters of render, renderNoFlush, makeRenderer and makeParentRenderer, so the annotation and
 * all four signatures must be changed together. The optional arguments and the listed methods have
 * no setters or parameters in this class.
 */
@Template(
        signature = "96AB0F53EB39743017EBAAF34EECCD2C",
        inheritanceDepth = 3,
        requiredArguments = {
        @Argument(name = "cluster", type = "DbCluster"),
        @Argument(name = "usingParcels", type = "boolean"),
        @Argument(name = "deployKrb5Conf", type = "boolean"),
        @Argument(name = "hasKeyTrusteeFeature", type = "boolean"),
        @Argument(name = "hasAutoTLSFeature", type = "boolean"),
        @Argument(name = "hasAdminAuthority", type = "boolean"),
        @Argument(name = "isLicensed", type = "boolean"),
        @Argument(name = "isCertManagerToolRun", type = "boolean"),
        @Argument(name = "cmServerRepo", type = "String"),
        @Argument(name = "checkC6NodeLimit", type = "boolean"),
        @Argument(name = "allC6Usage", type = "int"),
        @Argument(name = "c6NodeLimit", type = "int"),
        @Argument(name = "isKeyTrusteeServerCluster", type = "boolean")
        },
        optionalArguments = {
        @Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"),
        @Argument(name = "showSideBar", type = "boolean"),
        @Argument(name = "showFooter", type = "boolean"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedAppTab", type = "String")
        },
          methods = {
          @Method(name = "bodyclass"),
          @Method(name = "renderWizardFooter"),
          @Method(name = "renderTitleBar"),
          @Method(name = "pageclass"),
          @Method(name = "renderWizardTitleBar", requiredArguments = { @Argument(name = "title", type = "String") }),
          @Method(name = "title"),
          @Method(name = "wizardHelpBoilerplate"),
          @Method(name = "renderKOStep",
                            requiredArguments = { @Argument(name = "id", type = "String"), @Argument(name = "componentName", type = "String") })
          })
public class AddHostsWizard extends WizardBase
{
  // Uses the given TemplateManager; the other constructors leave that choice to the parent class.
  public AddHostsWizard(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  // Lets a subclass supply its own template path instead of the fixed one used by the no-argument
  // constructor.
  protected AddHostsWizard(String p_path)
  {
    super(p_path);
  }
  // Binds the proxy to the template path below, which mirrors this class's package and name.
  public AddHostsWizard()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/AddHostsWizard");
  }
  // Holds one field for each required argument, with a plain setter and getter. It extends the
  // parent ImplData, so any state kept there travels with the same object.
  static public class ImplData extends WizardBase.ImplData
  {
    /**
     * Stored as given; nothing here rejects a null cluster.
     */
    private DbCluster m_cluster;
    public void setCluster(DbCluster p_cluster)
    {
      m_cluster = p_cluster;
    }
    public DbCluster getCluster()
    {
      return m_cluster;
    }
    private boolean m_usingParcels;
    public void setUsingParcels(boolean p_usingParcels)
    {
      m_usingParcels = p_usingParcels;
    }
    public boolean getUsingParcels()
    {
      return m_usingParcels;
    }
    private boolean m_deployKrb5Conf;
    public void setDeployKrb5Conf(boolean p_deployKrb5Conf)
    {
      m_deployKrb5Conf = p_deployKrb5Conf;
    }
    public boolean getDeployKrb5Conf()
    {
      return m_deployKrb5Conf;
    }
    private boolean m_hasKeyTrusteeFeature;
    public void setHasKeyTrusteeFeature(boolean p_hasKeyTrusteeFeature)
    {
      m_hasKeyTrusteeFeature = p_hasKeyTrusteeFeature;
    }
    public boolean getHasKeyTrusteeFeature()
    {
      return m_hasKeyTrusteeFeature;
    }
    private boolean m_hasAutoTLSFeature;
    public void setHasAutoTLSFeature(boolean p_hasAutoTLSFeature)
    {
      m_hasAutoTLSFeature = p_hasAutoTLSFeature;
    }
    public boolean getHasAutoTLSFeature()
    {
      return m_hasAutoTLSFeature;
    }
    private boolean m_hasAdminAuthority;
    public void setHasAdminAuthority(boolean p_hasAdminAuthority)
    {
      m_hasAdminAuthority = p_hasAdminAuthority;
    }
    public boolean getHasAdminAuthority()
    {
      return m_hasAdminAuthority;
    }
    private boolean m_isLicensed;
    public void setIsLicensed(boolean p_isLicensed)
    {
      m_isLicensed = p_isLicensed;
    }
    public boolean getIsLicensed()
    {
      return m_isLicensed;
    }
    private boolean m_isCertManagerToolRun;
    public void setIsCertManagerToolRun(boolean p_isCertManagerToolRun)
    {
      m_isCertManagerToolRun = p_isCertManagerToolRun;
    }
    public boolean getIsCertManagerToolRun()
    {
      return m_isCertManagerToolRun;
    }
    /**
     * The only String argument besides the optional ones; it is stored without any null or empty
     * check.
     */
    private String m_cmServerRepo;
    public void setCmServerRepo(String p_cmServerRepo)
    {
      m_cmServerRepo = p_cmServerRepo;
    }
    public String getCmServerRepo()
    {
      return m_cmServerRepo;
    }
    private boolean m_checkC6NodeLimit;
    public void setCheckC6NodeLimit(boolean p_checkC6NodeLimit)
    {
      m_checkC6NodeLimit = p_checkC6NodeLimit;
    }
    public boolean getCheckC6NodeLimit()
    {
      return m_checkC6NodeLimit;
    }
    /**
     * The two int arguments are only stored here; this class neither compares nor limits them, so
     * any int value, negative included, passes through.
     */
    private int m_allC6Usage;
    public void setAllC6Usage(int p_allC6Usage)
    {
      m_allC6Usage = p_allC6Usage;
    }
    public int getAllC6Usage()
    {
      return m_allC6Usage;
    }
    private int m_c6NodeLimit;
    public void setC6NodeLimit(int p_c6NodeLimit)
    {
      m_c6NodeLimit = p_c6NodeLimit;
    }
    public int getC6NodeLimit()
    {
      return m_c6NodeLimit;
    }
    private boolean m_isKeyTrusteeServerCluster;
    public void setIsKeyTrusteeServerCluster(boolean p_isKeyTrusteeServerCluster)
    {
      m_isKeyTrusteeServerCluster = p_isKeyTrusteeServerCluster;
    }
    public boolean getIsKeyTrusteeServerCluster()
    {
      return m_isKeyTrusteeServerCluster;
    }
  }
  // The parent class builds its ImplData through this method, so the object it holds is always
  // this subclass. That is what lets the cast in getImplData succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  @Override
  public ImplData getImplData()
  {
    // Narrows the parent's ImplData to this subclass so the typed setters in renderNoFlush can be
    // called.
    return (ImplData) super.getImplData();
  }
  // Builds an implementation of any given class by reflection. The class must have a public
  // constructor taking (TemplateManager, ImplData); both values come from this proxy. A
  // RuntimeException from lookup or construction is rethrown unchanged, and any checked exception
  // is wrapped in a RuntimeException. For example, a class without that constructor fails with
  // NoSuchMethodException, which reaches the caller wrapped.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
          .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
          .newInstance(new Object[] { getTemplateManager(), getImplData() } );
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
  // The default path, which builds AddHostsWizardImpl directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new AddHostsWizardImpl(getTemplateManager(), getImplData());
  }
  // Captures the arguments in an AbstractRenderer; no output is produced until renderTo is called.
  public org.jamon.Renderer makeRenderer(final DbCluster p_cluster, final boolean p_usingParcels, final boolean p_deployKrb5Conf, final boolean p_hasKeyTrusteeFeature, final boolean p_hasAutoTLSFeature, final boolean p_hasAdminAuthority, final boolean p_isLicensed, final boolean p_isCertManagerToolRun, final String p_cmServerRepo, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit, final boolean p_isKeyTrusteeServerCluster)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
      throws java.io.IOException
      {
         // Goes through render, so the writer is flushed after each renderTo call.
         AddHostsWizard.this.render(jamonWriter, p_cluster, p_usingParcels, p_deployKrb5Conf, p_hasKeyTrusteeFeature, p_hasAutoTLSFeature, p_hasAdminAuthority, p_isLicensed, p_isCertManagerToolRun, p_cmServerRepo, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit, p_isKeyTrusteeServerCluster);
      }
    };
  }
  // Same as renderNoFlush, but flushes the writer afterwards. The flush only happens when
  // rendering returns normally.
  public void render(final java.io.Writer jamonWriter, final DbCluster p_cluster, final boolean p_usingParcels, final boolean p_deployKrb5Conf, final boolean p_hasKeyTrusteeFeature, final boolean p_hasAutoTLSFeature, final boolean p_hasAdminAuthority, final boolean p_isLicensed, final boolean p_isCertManagerToolRun, final String p_cmServerRepo, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit, final boolean p_isKeyTrusteeServerCluster)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, p_cluster, p_usingParcels, p_deployKrb5Conf, p_hasKeyTrusteeFeature, p_hasAutoTLSFeature, p_hasAdminAuthority, p_isLicensed, p_isCertManagerToolRun, p_cmServerRepo, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit, p_isKeyTrusteeServerCluster);
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbCluster p_cluster, final boolean p_usingParcels, final boolean p_deployKrb5Conf, final boolean p_hasKeyTrusteeFeature, final boolean p_hasAutoTLSFeature, final boolean p_hasAdminAuthority, final boolean p_isLicensed, final boolean p_isCertManagerToolRun, final String p_cmServerRepo, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit, final boolean p_isKeyTrusteeServerCluster)
    throws java.io.IOException
  {
    // All setters run before constructImpl, because the implementation reads from this same
    // ImplData instance.
    ImplData implData = getImplData();
    implData.setCluster(p_cluster);
    implData.setUsingParcels(p_usingParcels);
    implData.setDeployKrb5Conf(p_deployKrb5Conf);
    implData.setHasKeyTrusteeFeature(p_hasKeyTrusteeFeature);
    implData.setHasAutoTLSFeature(p_hasAutoTLSFeature);
    implData.setHasAdminAuthority(p_hasAdminAuthority);
    implData.setIsLicensed(p_isLicensed);
    implData.setIsCertManagerToolRun(p_isCertManagerToolRun);
    implData.setCmServerRepo(p_cmServerRepo);
    implData.setCheckC6NodeLimit(p_checkC6NodeLimit);
    implData.setAllC6Usage(p_allC6Usage);
    implData.setC6NodeLimit(p_c6NodeLimit);
    implData.setIsKeyTrusteeServerCluster(p_isKeyTrusteeServerCluster);
    // The cast requires the implementation returned by the TemplateManager to implement Intf; any
    // other type causes a ClassCastException here.
    AddHostsWizard.Intf instance = (AddHostsWizard.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful render. If renderNoFlush throws an exception, reset is skipped.
    reset();
  }
  // Wraps this page as the child of a WizardBase parent renderer. The parent calls renderChild
  // when it wants this page's output, and because renderChild uses renderNoFlush, the parent
  // decides when to flush.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final DbCluster p_cluster, final boolean p_usingParcels, final boolean p_deployKrb5Conf, final boolean p_hasKeyTrusteeFeature, final boolean p_hasAutoTLSFeature, final boolean p_hasAdminAuthority, final boolean p_isLicensed, final boolean p_isCertManagerToolRun, final String p_cmServerRepo, final boolean p_checkC6NodeLimit, final int p_allC6Usage, final int p_c6NodeLimit, final boolean p_isKeyTrusteeServerCluster)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddHostsWizard.this.renderNoFlush(jamonWriter, p_cluster, p_usingParcels, p_deployKrb5Conf, p_hasKeyTrusteeFeature, p_hasAutoTLSFeature, p_hasAdminAuthority, p_isLicensed, p_isCertManagerToolRun, p_cmServerRepo, p_checkC6NodeLimit, p_allC6Usage, p_c6NodeLimit, p_isKeyTrusteeServerCluster);
      }
    };
  }
  // The contract the implementation must meet: it writes the page to the given writer from the
  // ImplData it was constructed with, taking no other arguments.
  static public interface Intf extends WizardBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
