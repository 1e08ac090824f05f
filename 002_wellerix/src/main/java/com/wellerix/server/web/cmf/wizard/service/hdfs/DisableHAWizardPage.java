/*
 * Renders the page for turning off HDFS high availability, as a Jamon template proxy with six
 * required arguments. A render call first copies its arguments into the shared ImplData. It then
 * asks the TemplateManager for the matching implementation, which reads those values in its
 * constructor and writes the page. makeRenderer and makeParentRenderer only capture the arguments,
 * so nothing is written until the returned object is rendered. Setting ImplData must come before
 * the implementation is built, because the values are read only at construction.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.RoleInfo;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

/**
 * Declares the six arguments each render call needs and the optional arguments and methods
 * inherited from the wizard layout; the argument names here must line up with the ImplData setters
 * and the render parameters below.
 */
@org.jamon.annotations.Template(signature = "1FC5CD40BA287D7F5D7157C544A3EA18", inheritanceDepth = 3, requiredArguments = { @org.jamon.annotations.Argument(name = "service", type = "DbService"), @org.jamon.annotations.Argument(name = "returnUrl", type = "String"), @org.jamon.annotations.Argument(name


 = "jsOptions", type = "HAWizardOptions"), @org.jamon.annotations.Argument(name = "masters", type = "List<RoleInfo>"), @org.jamon.annotations.Argument(name = "roleType", type = "String"), @org.jamon.annotations.Argument(name = "nameserviceName", type = "String") }, optionalArguments = { @org.jamon.annotations.Argument(name = "pageId", type = "String"), @org.jamon.annotations.Argument(name = "pageClass", type = "String"), @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"), @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"), @org.jamon.annotations.Argument(name = "showSideBar", type = "boolean"), @org.jamon.annotations.Argument(name = "showFooter", type = "boolean"), @org.jamon.annotations.Argument(name = "bodyClass", type = "String"), @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String") }, methods = { @org.jamon.annotations.Method(name = "bodyclass"), @org.jamon.annotations.Method(name = "renderWizardFooter"), @org.jamon.annotations.Method(name = "renderTitleBar"), @org.jamon.annotations.Method(name = "pageclass"), @org.jamon.annotations.Method(name = "renderWizardTitleBar", requiredArguments = { @org.jamon.annotations.Argument(name = "title", type = "String") }), @org.jamon.annotations.Method(name = "title"), @org.jamon.annotations.Method(name = "wizardHelpBoilerplate"), @org.jamon.annotations.Method(name = "renderKOStep", requiredArguments = { @org.jamon.annotations.Argument(name = "id", type = "String"), @org.jamon.annotations.Argument(name = "componentName", type = "String") }) })
public class DisableHAWizardPage
  extends com.wellerix.server.web.cmf.WizardBase
{
  // Used when a TemplateManager is supplied by the caller, as opposed to the no-argument
  // constructor, which registers the template by its fixed path.
  public DisableHAWizardPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Lets a subclass bind this proxy to a different template path.
  protected DisableHAWizardPage(String p_path)
  {
    super(p_path);
  }
  
  public DisableHAWizardPage()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/DisableHAWizardPage");
  }
  
  // Holds the argument values for one render; renderNoFlush overwrites every field before each
  // render, so values never carry over from an earlier call.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private DbService m_service;
    
    public void setService(DbService service)
    {
      this.m_service = service;
    }
    
    public DbService getService()
    {
      return this.m_service;
    }
    
    private String m_returnUrl;
    
    public void setReturnUrl(String returnUrl)
    {
      this.m_returnUrl = returnUrl;
    }
    
    public String getReturnUrl()
    {
      return this.m_returnUrl;
    }
    
    private HAWizardOptions m_jsOptions;
    
    public void setJsOptions(HAWizardOptions jsOptions)
    {
      this.m_jsOptions = jsOptions;
    }
    
    public HAWizardOptions getJsOptions()
    {
      return this.m_jsOptions;
    }
    
    private List<RoleInfo> m_masters;
    
    public void setMasters(List<RoleInfo> masters)
    {
      this.m_masters = masters;
    }
    
    public List<RoleInfo> getMasters()
    {
      return this.m_masters;
    }
    
    private String m_roleType;
    
    public void setRoleType(String roleType)
    {
      this.m_roleType = roleType;
    }
    
    public String getRoleType()
    {
      return this.m_roleType;
    }
    
    private String m_nameserviceName;
    
    public void setNameserviceName(String nameserviceName)
    {
      this.m_nameserviceName = nameserviceName;
    }
    
    public String getNameserviceName()
    {
      return this.m_nameserviceName;
    }
  }
  
  // Contract the implementation meets; renderNoFlush casts what the TemplateManager builds to this
  // type, so an implementation that does not implement it fails with a ClassCastException.
  public static abstract interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public abstract void renderNoFlush(Writer writer)
      throws IOException;
  }
  
  // Supplies the subclass ImplData to the base proxy; the downcast in getImplData depends on this
  // override.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor;
  // unchecked exceptions pass through unchanged, while checked reflection failures such as a
  // missing constructor are wrapped in a RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class })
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
  
  // Default implementation, built from the same manager and the ImplData already filled in by
  // renderNoFlush.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new DisableHAWizardPageImpl(getTemplateManager(), getImplData());
  }
  
  // Defers rendering: the arguments are captured now, and the page is written only when renderTo
  // is called, as happens when the wizard returns it inside a model-and-view.
  public org.jamon.Renderer makeRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final List<RoleInfo> masters, final String roleType, final String nameserviceName)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        DisableHAWizardPage.this.render(jamonWriter, service, returnUrl, jsOptions, masters, roleType, nameserviceName);
      }
    };
  }
  
  // Same as renderNoFlush, but then flushes the writer, so it suits a caller that owns the whole
  // output stream.
  public void render(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, List<RoleInfo> masters, String roleType, String nameserviceName)
    throws IOException
  {
    renderNoFlush(jamonWriter, service, returnUrl, jsOptions, masters, roleType, nameserviceName);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, List<RoleInfo> masters, String roleType, String nameserviceName)
    throws IOException
  {
    // All six setters must run before constructImpl, because the implementation copies these
    // values into final fields in its constructor.
    DisableHAWizardPage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setMasters(masters);
    implData.setRoleType(roleType);
    implData.setNameserviceName(nameserviceName);
















    // The cast requires the implementation chosen by the manager to implement Intf.
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called only after a successful render; if renderNoFlush throws, the values set above stay in
    // ImplData.
    reset();
  }
  
  // Lets the inherited layout render this page as its child body; it calls renderNoFlush, so
  // flushing is left to whoever drives the parent render.
  public com.wellerix.server.web.cmf.WizardBase.ParentRenderer makeParentRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final List<RoleInfo> masters, final String roleType, final String nameserviceName)
  {
    return new com.wellerix.server.web.cmf.WizardBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        DisableHAWizardPage.this.renderNoFlush(jamonWriter, service, returnUrl, jsOptions, masters, roleType, nameserviceName);
      }
    };
  }
}
