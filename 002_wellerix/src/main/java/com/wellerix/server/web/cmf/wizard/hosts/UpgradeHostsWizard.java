/*
 * Proxy for the upgrade-hosts wizard page, with four required arguments: the existing host names,
 * whether the key trustee feature is present, the server repository string, and whether to install
 * the unlimited JCE. Every render path funnels into renderNoFlush. It stores the arguments in the
 * ImplData, asks the template manager for the implementation, which copies them at construction,
 * writes the page, and then calls reset. The optional page arguments and inner methods named in
 * the annotation belong to the inherited wizard layers, not to this class.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature="CF437A27555FA50C80124A05700333AB", inheritanceDepth=3, requiredArguments={@Argument(name="existingHosts", type="List<String>"), @Argument(name="hasKeyTrusteeFeature", type="boolean"), @Argument(name="cmServerRepo", type="String"), @Argument(name="installJce", type="boolean")}, optionalArguments={@Argument(name="pageId", type="String"), @Argument(name="pageClass", type="String"), @Argument(name="loggedIn", type="boolean"), @Argument(name="allowNoLicense", type="boolean"), @Argument(name="showSideBar", type="boolean"), @Argument(name="showFooter", type="boolean"), @Argument(name="bodyClass", type="String"), @Argument(name="selectedAppTab", type="String")}, methods={@Method(name="bodyclass"), @Method(name="renderWizardFooter"), @Method(name="renderTitleBar"), @Method(name="pageclass"), @Method(name="renderWizardTitleBar", requiredArguments=@Argument(name="title", type="String")), @Method(name="title"), @Method(name="wizardHelpBoilerplate"), @Method(name="renderKOStep", requiredArguments={@Argument(name="id", type="String"), @Argument(name="componentName", type="String")})})
public class UpgradeHostsWizard
  extends WizardBase
{
  public UpgradeHostsWizard(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected UpgradeHostsWizard(String p_path)
  {
    super(p_path);
  }
  
  public UpgradeHostsWizard()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/UpgradeHostsWizard");
  }
  
  // Plain holder for the four required arguments between renderNoFlush setting them and the
  // implementation's constructor reading them. Nothing is validated: a null host list or
  // repository string is stored as given and only fails later, when the page is written.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private List<String> m_existingHosts;
    private boolean m_hasKeyTrusteeFeature;
    private String m_cmServerRepo;
    private boolean m_installJce;
    
    public void setExistingHosts(List<String> existingHosts)
    {
      m_existingHosts = existingHosts;
    }
    
    public List<String> getExistingHosts()
    {
      return m_existingHosts;
    }
    
    public void setHasKeyTrusteeFeature(boolean hasKeyTrusteeFeature)
    {
      m_hasKeyTrusteeFeature = hasKeyTrusteeFeature;
    }
    
    public boolean getHasKeyTrusteeFeature()
    {
      return m_hasKeyTrusteeFeature;
    }
    
    public void setCmServerRepo(String cmServerRepo)
    {
      m_cmServerRepo = cmServerRepo;
    }
    
    public String getCmServerRepo()
    {
      return m_cmServerRepo;
    }
    
    public void setInstallJce(boolean installJce)
    {
      m_installJce = installJce;
    }
    
    public boolean getInstallJce()
    {
      return m_installJce;
    }
  }
  
  public static abstract interface Intf
    extends WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds an implementation class chosen by the caller through its (TemplateManager, ImplData)
  // constructor. Runtime exceptions are rethrown as they are, and checked reflection failures are
  // wrapped in RuntimeException.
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
    return new UpgradeHostsWizardImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments so whoever receives the Renderer can write the page later. The list
  // reference is captured rather than its contents, so changes made to the list before renderTo
  // runs appear in the output.
  public Renderer makeRenderer(final List<String> existingHosts, final boolean hasKeyTrusteeFeature, final String cmServerRepo, final boolean installJce)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UpgradeHostsWizard.this.render(jamonWriter, existingHosts, hasKeyTrusteeFeature, cmServerRepo, installJce);
      }
    };
  }
  
  // Same as renderNoFlush, followed by a flush of the writer once the whole page has been written.
  public void render(Writer jamonWriter, List<String> existingHosts, boolean hasKeyTrusteeFeature, String cmServerRepo, boolean installJce)
    throws IOException
  {
    renderNoFlush(jamonWriter, existingHosts, hasKeyTrusteeFeature, cmServerRepo, installJce);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, List<String> existingHosts, boolean hasKeyTrusteeFeature, String cmServerRepo, boolean installJce)
    throws IOException
  {
    // The arguments must be in ImplData before constructImpl, because the implementation copies
    // them into final fields in its constructor. Values set after that point would not reach this
    // render.
    ImplData implData = getImplData();
    implData.setExistingHosts(existingHosts);
    implData.setHasKeyTrusteeFeature(hasKeyTrusteeFeature);
    implData.setCmServerRepo(cmServerRepo);
    implData.setInstallJce(installJce);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering succeeded; an exception from the implementation skips reset.
    reset();
  }
  
  // Lets a wrapping template write this page as its child using the captured arguments. No flush
  // happens here, so the outer render controls when the writer is flushed.
  public WizardBase.ParentRenderer makeParentRenderer(final List<String> existingHosts, final boolean hasKeyTrusteeFeature, final String cmServerRepo, final boolean installJce)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        UpgradeHostsWizard.this.renderNoFlush(jamonWriter, existingHosts, hasKeyTrusteeFeature, cmServerRepo, installJce);
      }
    };
  }
}
