/*
 * Jamon proxy for the full enable-HA wizard page, extending the WizardBase layout with six
 * required arguments and two extra optional ones. renderNoFlush loads the required values into
 * ImplData, asks the TemplateManager for an implementation built from that ImplData, renders it
 * and resets. The optional hasNameserviceNameStep and newNameserviceDefaultName must be set
 * beforehand through the fluent setters, since nothing else passes them in. render adds a flush,
 * and the two renderer factories capture the arguments for a later call.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;

import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Required arguments map one-to-one, in order, onto the render parameters. The optional list also
 * carries arguments inherited from the layout, and the methods list names the template methods the
 * page declares, two of which take arguments.
 */
@Template(
  signature = "CB02B50387A9B225741DFEBD1997ABC9",
  inheritanceDepth = 3,
  requiredArguments = { 
    @Argument(name = "service", type = "DbService"),
    @Argument(name = "returnUrl", type = "String"), 
    @Argument(name = "jsOptions", type = "HAWizardOptions"),
    @Argument(name = "nameserviceName", type = "String"),
    @Argument(name = "hues", type = "String"),
    @Argument(name = "hives", type = "String")
    },
  optionalArguments = {
    @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"),
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"),
    @Argument(name = "showSideBar", type = "boolean"),
    @Argument(name = "showFooter", type = "boolean"),
    @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "hasNameserviceNameStep", type = "boolean"),
    @Argument(name = "newNameserviceDefaultName", type = "String")
    },
  methods = {
    @Method(name = "bodyclass"),
    @Method(name = "renderWizardFooter"),
    @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"),
    @Method(name = "renderWizardTitleBar",
    requiredArguments = { @Argument(name = "title", type = "String") }),
    @Method(name = "title"),
    @Method(name = "wizardHelpBoilerplate"),
    @Method(name = "renderKOStep",
    requiredArguments = { 
    @Argument(name = "id", type = "String"),
    @Argument(name = "componentName", type = "String")
    })
    }
)

public class EnableHAWizardPage
  extends com.wellerix.server.web.cmf.WizardBase
{
  protected boolean hasNameserviceNameStep;
  protected String newNameserviceDefaultName;

  public EnableHAWizardPage(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected EnableHAWizardPage(String p_path)
  {
    super(p_path);
  }

  public EnableHAWizardPage()
  {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/EnableHAWizardPage");
  }

  // Per-render argument store handed to the implementation's constructor. Required values are
  // plain fields, while each optional one is paired with a flag recording whether it was set.
  public static class ImplData
    extends com.wellerix.server.web.cmf.WizardBase.ImplData
  {
    private DbService m_service;
    public void setService(DbService p_service) { m_service = p_service; }
    public DbService getService() { return m_service; }

    private String m_returnUrl;
    public void setReturnUrl(String p_returnUrl) { m_returnUrl = p_returnUrl; }
    public String getReturnUrl() { return m_returnUrl; }

    private HAWizardOptions m_jsOptions;
    public void setJsOptions(HAWizardOptions p_jsOptions) { m_jsOptions = p_jsOptions; }
    public HAWizardOptions getJsOptions() { return m_jsOptions; }

    private String m_nameserviceName;
    public void setNameserviceName(String p_nameserviceName) { m_nameserviceName = p_nameserviceName; }
    public String getNameserviceName() { return m_nameserviceName; }

    private String m_hues;
    public void setHues(String p_hues) { m_hues = p_hues; }
    public String getHues() { return m_hues; }

    private String m_hives;
    public void setHives(String p_hives) { m_hives = p_hives; }
    public String getHives() { return m_hives; }

    /**
     * The __IsNotDefault flag turns true on any setter call, even
     * setHasNameserviceNameStep(false), so a reader of the flag can tell an explicit false from a
     * value never set.
     */
    private boolean m_hasNameserviceNameStep;
    private boolean m_hasNameserviceNameStep__IsNotDefault;
    public void setHasNameserviceNameStep(boolean p_hasNameserviceNameStep) { m_hasNameserviceNameStep = p_hasNameserviceNameStep; m_hasNameserviceNameStep__IsNotDefault = true; }
    public boolean getHasNameserviceNameStep() { return m_hasNameserviceNameStep; }
    public boolean getHasNameserviceNameStep__IsNotDefault() { return m_hasNameserviceNameStep__IsNotDefault; }

    private String m_newNameserviceDefaultName;
    private boolean m_newNameserviceDefaultName__IsNotDefault;
    /**
     * Likewise, passing null here still marks the name as set, so the flag, not a null check,
     * shows whether it was given.
     */
    public void setNewNameserviceDefaultName(String p_newNameserviceDefaultName) { m_newNameserviceDefaultName = p_newNameserviceDefaultName; m_newNameserviceDefaultName__IsNotDefault = true; }
    public String getNewNameserviceDefaultName() { return m_newNameserviceDefaultName; }
    public boolean getNewNameserviceDefaultName__IsNotDefault() { return m_newNameserviceDefaultName__IsNotDefault; }
}

  public interface Intf
    extends com.wellerix.server.web.cmf.WizardBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this for chaining, as in new
  // EnableHAWizardPage(mgr).setHasNameserviceNameStep(true).render(...). The value stays in
  // ImplData, where the next render picks it up when the implementation is constructed.
  public final EnableHAWizardPage setHasNameserviceNameStep(boolean p_hasNameserviceNameStep)
  {
    getImplData().setHasNameserviceNameStep(p_hasNameserviceNameStep);
    return this;
  }

  public final EnableHAWizardPage setNewNameserviceDefaultName(String p_newNameserviceDefaultName)
  {
    getImplData().setNewNameserviceDefaultName(p_newNameserviceDefaultName);
    return this;
  }

  // Builds an instance of the given class through its public (TemplateManager, ImplData)
  // constructor. Runtime exceptions propagate unchanged, and checked reflection failures come back
  // wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {org.jamon.TemplateManager.class, EnableHAWizardPage.ImplData.class})
        .newInstance(new Object [] {getTemplateManager(), getImplData()});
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

  // Non-reflective path that always returns an EnableHAWizardPageImpl over the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new EnableHAWizardPageImpl(getTemplateManager(), getImplData());
  }

  // Captures all six required arguments in a Renderer; renderTo later calls render, so the output
  // is flushed.
  public org.jamon.Renderer makeRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final String nameserviceName, final String hues, final String hives)
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHAWizardPage.this.render(jamonWriter, service, returnUrl, jsOptions, nameserviceName, hues, hives);
      }
    };
  }

  public void render(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, String nameserviceName, String hues, String hives)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, returnUrl, jsOptions, nameserviceName, hues, hives);
    jamonWriter.flush();
  }

  // Optional arguments are not parameters here, so their setters must run on this proxy before
  // this call for them to take effect.
  public void renderNoFlush(Writer jamonWriter, DbService service, String returnUrl, HAWizardOptions jsOptions, String nameserviceName, String hues, String hives)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setNameserviceName(nameserviceName);
    implData.setHues(hues);
    implData.setHives(hives);
    // Construction receives the ImplData filled just above, which is why every setter precedes it.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Reached only when rendering returned without an IOException.
    reset();
  }

  // For use inside an enclosing template: the parent triggers renderChild, which writes through
  // renderNoFlush and leaves flushing to the parent.
  public ParentRenderer makeParentRenderer(final DbService service, final String returnUrl, final HAWizardOptions jsOptions, final String nameserviceName, final String hues, final String hives)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        EnableHAWizardPage.this.renderNoFlush(jamonWriter, service, returnUrl, jsOptions, nameserviceName, hues, hives);
      }
    };
  }

}
