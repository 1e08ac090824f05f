/*
 * Jamon template proxy for the page of a wizard that turns off high availability for a service.
 * Callers pass the service, a return URL, script options, the master roles and the role type, and
 * get either a direct render or a deferred Renderer. Each render stores these arguments in the
 * nested ImplData and asks the TemplateManager for the implementation, which reads them back in
 * its constructor and writes the page. The proxy then resets.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.WizardBase;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Jamon reads this metadata. The five required arguments match the render parameters in order, and
 * the render methods here never set the optional ones. renderWizardTitleBar and renderKOStep are
 * the only listed methods that take arguments.
 */
@Template(signature = "B3D97046159EEDB8D0BFBDE70E11C642", inheritanceDepth = 3,
  requiredArguments = { @Argument(name = "service", type = "DbService"),
    @Argument(name = "returnUrl", type = "String"),
    @Argument(name = "jsOptions", type = "HAWizardOptions"),
    @Argument(name = "masters", type = "List<RoleInfo>"),
    @Argument(name = "roleType", type = "String") },
  optionalArguments = { @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "showSideBar", type = "boolean"),
    @Argument(name = "showFooter", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String") },
  methods = { @Method(name = "bodyclass"),
    @Method(name = "renderWizardFooter"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "renderWizardTitleBar", requiredArguments = { @Argument(name = "title", type = "String") }),
    @Method(name = "title"),
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderKOStep", requiredArguments = { @Argument(name = "id", type = "String"),
      @Argument(name = "componentName", type = "String") }) })
public class DisableHAWizardPage
  extends WizardBase
{
  // Binds the proxy to a caller-supplied manager, the same form the impl uses when it builds
  // DisableHAWizardSteps.
  public DisableHAWizardPage(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass template pass its own path to the base proxy.
  protected DisableHAWizardPage(String p_path)
  {
    super(p_path);
  }
  
  // Identifies the template by its absolute path; renderWizardPage in DisableZKBasedHAWizard
  // builds pages with this constructor.
  public DisableHAWizardPage()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/DisableHAWizardPage");
  }
  
  // Argument holder shared by the proxy and the impl. renderNoFlush fills the five fields, and the
  // impl constructor copies them into final fields, so the setters must run before constructImpl.
  public static class ImplData
    extends WizardBase.ImplData
  {
    private DbService m_service;
    private String m_returnUrl;
    private HAWizardOptions m_jsOptions;
    private List<RoleInfo> m_masters;
    private String m_roleType;
    
    public void setService(DbService service)
    {
      m_service = service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    public void setReturnUrl(String returnUrl)
    {
      m_returnUrl = returnUrl;
    }
    
    public String getReturnUrl()
    {
      return m_returnUrl;
    }
    
    public void setJsOptions(HAWizardOptions jsOptions)
    {
      m_jsOptions = jsOptions;
    }
    
    public HAWizardOptions getJsOptions()
    {
      return m_jsOptions;
    }
    
    public void setMasters(List<RoleInfo> masters)
    {
      m_masters = masters;
    }
    
    public List<RoleInfo> getMasters()
    {
      return m_masters;
    }
    
    public void setRoleType(String roleType)
    {
      m_roleType = roleType;
    }
    
    public String getRoleType()
    {
      return m_roleType;
    }
  }
  
  public static abstract interface Intf
    extends WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  // The base proxy calls this to create the holder; returning this subclass is what lets the cast
  // in getImplData succeed.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Reflective path used when the manager chooses the impl class itself, so that class needs a
  // public constructor taking TemplateManager and this ImplData. Unchecked exceptions pass through
  // unchanged, while checked ones such as NoSuchMethodException or InvocationTargetException are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return (AbstractTemplateImpl)p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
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
  
  // Direct path that skips reflection and always builds DisableHAWizardPageImpl.
  protected AbstractTemplateImpl constructImpl()
  {
    return new DisableHAWizardPageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the arguments and defers rendering until renderTo. renderWizardPage wraps the result
  // in a JamonModelAndView, so the page is written later, when the view renders.
  public Renderer makeRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final List<RoleInfo> masters, final String roleType)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        DisableHAWizardPage.this.render(jamonWriter, service, returnUrl, jsOptions, masters, roleType);
      }
    };
  }
  
  // Same as renderNoFlush followed by a flush, for use when this page is the whole output.
  public void render(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, List<RoleInfo> masters, String roleType)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, returnUrl, jsOptions, masters, roleType);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, List<RoleInfo> masters, String roleType)
    throws IOException
  {
    // The arguments must be stored before constructImpl, because the impl reads them only once, in
    // its constructor.
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setMasters(masters);
    implData.setRoleType(roleType);
    // The manager calls back into constructImpl here; the cast requires that the impl implements
    // Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after rendering so that the next render on this proxy starts from fresh argument data.
    reset();
  }
  
  // Used when a WizardBase layout renders this page as its child. renderChild calls renderNoFlush
  // so that the parent decides when to flush.
  public WizardBase.ParentRenderer makeParentRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final List<RoleInfo> masters, final String roleType)
  {
    return new WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        DisableHAWizardPage.this.renderNoFlush(jamonWriter, service, returnUrl, jsOptions, masters, roleType);
      }
    };
  }
}
