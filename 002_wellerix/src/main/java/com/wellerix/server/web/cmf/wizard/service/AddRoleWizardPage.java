/*
 * Acts as the caller-facing proxy for the add-role wizard page template. A caller builds it with a
 * TemplateManager and calls render, renderNoFlush, makeRenderer or makeParentRenderer with a
 * DbService, a return URL and AddRoleWizardOptions. renderNoFlush stores those three values in the
 * shared ImplData, asks the manager to build the implementation, which reads them in its
 * constructor, renders through it, and then resets the proxy. The arguments must therefore be
 * stored before the implementation is built. constructImpl creates AddRoleWizardPageImpl by
 * default, or by reflection any class with a (TemplateManager, ImplData) constructor.
 */
package com.wellerix.server.web.cmf.wizard.service;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.WizardBase;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The render methods in this class take and set only the three required arguments; none of the
 * listed optional arguments are passed by them.
 */
@Template(
    signature = "CD94D0FDC2D3C1E329A5AF02AD902F7C",
    inheritanceDepth = 3,
    requiredArguments = {
        @Argument(name = "service", type = "DbService"),
        @Argument(name = "returnUrl", type = "String"),
        @Argument(name = "wizardOptions", type = "AddRoleWizardOptions")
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
        @Method(name = "renderWizardTitleBar", requiredArguments = {
            @Argument(name = "title", type = "String")
        }),
        @Method(name = "title"),
        @Method(name = "wizardHelpBoilerplate"),
        @Method(name = "renderKOStep", requiredArguments = {
            @Argument(name = "id", type = "String"),
            @Argument(name = "componentName", type = "String")
        })
    }
)
public class AddRoleWizardPage extends WizardBase {

//
// Constructors
//
  public AddRoleWizardPage(TemplateManager p_manager) { super(p_manager); }

  protected AddRoleWizardPage(String p_path) { super(p_path); }

  public AddRoleWizardPage()
  { super("/com/wellerix/server/web/cmf/wizard/service/AddRoleWizardPage"); }

//
// Nested classes
//
  public static class ImplData
    extends WizardBase.ImplData
  {

    /**
     * The implementation copies this value in its constructor, so setting it after construction
     * has no effect on a render already in progress.
     */
    private DbService service;
    public void setService(DbService p_service) { service = p_service; }
    public DbService getService() { return service; }

    private String returnUrl;
    public void setReturnUrl(String p_returnUrl) { returnUrl = p_returnUrl; }
    public String getReturnUrl() { return returnUrl; }

    private AddRoleWizardOptions wizardOptions;
    public void setWizardOptions(AddRoleWizardOptions p_wizardOptions) { wizardOptions = p_wizardOptions; }
    public AddRoleWizardOptions getWizardOptions() { return wizardOptions; }
  }

  public interface Intf extends WizardBase.Intf
  {

    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

//
// Methods
//
  @Override
  protected ImplData makeImplData() { return new ImplData(); }

  // The cast holds because makeImplData creates this ImplData subtype.
  @Override
  public ImplData getImplData() { return (ImplData) super.getImplData(); }

  @SuppressWarnings("unchecked")
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // A replacement class must declare a public constructor taking exactly (TemplateManager,
      // ImplData), with ImplData being this class's nested type, because getConstructor finds only
      // public constructors.
      return p_class
        .getConstructor(new Class[] { TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e)
    {
      // Checked reflection failures are wrapped here, such as a missing constructor or an
      // exception thrown inside it; runtime exceptions are rethrown unchanged above.
      throw new RuntimeException(e);
    }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  { return new AddRoleWizardPageImpl(getTemplateManager(), getImplData()); }

  public org.jamon.Renderer makeRenderer(
    final DbService p_service,
    final String p_returnUrl,
    final AddRoleWizardOptions p_wizardOptions
  )
  {
    // The arguments are captured now, but nothing is written until renderTo runs. renderTo goes
    // through render and so flushes the writer.
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddRoleWizardPage.this.render(
          jamonWriter,
          p_service,
          p_returnUrl,
          p_wizardOptions
        );
      }
    }
    ;
  }

  public void render(
    java.io.Writer jamonWriter,
    final DbService p_service,
    final String p_returnUrl,
    final AddRoleWizardOptions p_wizardOptions
  )
    throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
    p_service,
    p_returnUrl,
    p_wizardOptions
    );
    // Flushes only after the whole page is written; renderNoFlush is the variant for writing into
    // a stream that the caller flushes itself.
    jamonWriter.flush();
  }

  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final DbService p_service,
    final String p_returnUrl,
    final AddRoleWizardOptions p_wizardOptions
  )
    throws java.io.IOException
  {
      ImplData implData = getImplData();
      implData.setService(p_service);
      implData.setReturnUrl(p_returnUrl);
      implData.setWizardOptions(p_wizardOptions);
      Intf instance = (Intf)getTemplateManager().constructImpl(this);
      instance.renderNoFlush(jamonWriter);
      // Runs only when rendering returns normally; if an IOException escapes, the stored arguments
      // stay in ImplData.
      reset();
  }

  public WizardBase.ParentRenderer makeParentRenderer(
    final DbService p_service,
    final String p_returnUrl,
    final AddRoleWizardOptions p_wizardOptions
  )
  {
    // renderChild uses renderNoFlush, so flushing is left to whoever drives the parent renderer.
    return new WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        AddRoleWizardPage.this.renderNoFlush(
          jamonWriter,
          p_service,
          p_returnUrl,
          p_wizardOptions
        );
      }
    }
    ;
  }
}
