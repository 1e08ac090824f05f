/*
 * Jamon template proxy for the add-nameservice wizard page. Callers get a Renderer from
 * makeRenderer with the four required arguments; rendering copies them into ImplData, asks the
 * TemplateManager to construct the implementation bound to that data, writes the page, and then
 * resets the proxy. The argument values travel only through ImplData, so they must be stored
 * before the implementation is constructed. makeParentRenderer offers the same output without a
 * flush, for use inside an enclosing render.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.WizardBase;
import com.wellerix.server.web.cmf.wizard.service.HAWizardOptions;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The required arguments appear in the same order as the parameters of render, renderNoFlush and
 * makeRenderer. The optional arguments and methods listed here are not set by this class.
 */
@Template(signature = "7185857985B5DFCC2B1D618172701DB1", inheritanceDepth = 3, requiredArguments = {
    @Argument(name = "service", type = "DbService"),
        @Argument(name = "returnUrl", type = "String"),
        @Argument(name = "jsOptions", type = "HAWizardOptions"),
        @Argument(name = "newNameserviceDefaultName", type = "String")}, optionalArguments = {
        @Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"),
        @Argument(name = "showSideBar", type = "boolean"),
        @Argument(name = "showFooter", type = "boolean"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedAppTab", type = "String")}, methods = {
        @Method(name = "bodyclass"),
        @Method(name = "renderWizardFooter"),
        @Method(name = "renderTitleBar"),
        @Method(name = "pageclass"),
        @Method(name = "renderWizardTitleBar", requiredArguments = @Argument(name = "title", type = "String")),
        @Method(name = "title"),
        @Method(name = "wizardHelpBoilerplate"),
        @Method(name = "renderKOStep", requiredArguments = {
            @Argument(name = "id", type = "String"),
            @Argument(name = "componentName", type = "String")})})
public class AddNameserviceWizardPage extends WizardBase {

  public AddNameserviceWizardPage(TemplateManager p_manager) {
    super(p_manager);
  }

  protected AddNameserviceWizardPage(String p_path) {
    super(p_path);
  }

  // Passes the template path built from this class's package and name to the base proxy.
  public AddNameserviceWizardPage() {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/AddNameserviceWizardPage");
  }

  // Carries the four required arguments from renderNoFlush to the implementation's constructor,
  // which reads each one once.
  public static class ImplData extends WizardBase.ImplData {
    private DbService m_service;
    private String m_returnUrl;
    private HAWizardOptions m_jsOptions;
    private String m_newNameserviceDefaultName;

    public void setService(DbService service) {
      m_service = service;
    }

    public DbService getService() {
      return m_service;
    }

    public void setReturnUrl(String returnUrl) {
      m_returnUrl = returnUrl;
    }

    public String getReturnUrl() {
      return m_returnUrl;
    }

    public void setJsOptions(HAWizardOptions jsOptions) {
      m_jsOptions = jsOptions;
    }

    public HAWizardOptions getJsOptions() {
      return m_jsOptions;
    }

    public void setNewNameserviceDefaultName(String newNameserviceDefaultName) {
      m_newNameserviceDefaultName = newNameserviceDefaultName;
    }

    public String getNewNameserviceDefaultName() {
      return m_newNameserviceDefaultName;
    }
  }

  public interface Intf extends WizardBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Makes the base proxy allocate this subclass of ImplData, which the cast in getImplData depends
  // on.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new AddNameserviceWizardPage.ImplData();
  }

  @Override
  public AddNameserviceWizardPage.ImplData getImplData() {
    return (AddNameserviceWizardPage.ImplData) super.getImplData();
  }

  // Reflectively calls a constructor taking (TemplateManager, ImplData) on the given class.
  // Unchecked exceptions are rethrown unchanged; checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(TemplateManager.class,
          AddNameserviceWizardPage.ImplData.class).newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  protected AbstractTemplateImpl constructImpl() {
    return new AddNameserviceWizardPageImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments without rendering anything; output is produced, and then flushed, only
  // when renderTo is called.
  public Renderer makeRenderer(final DbService service, final String returnUrl,
      final HAWizardOptions jsOptions, final String newNameserviceDefaultName) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        AddNameserviceWizardPage.this.render(jamonWriter, service, returnUrl, jsOptions,
            newNameserviceDefaultName);
      }
    };
  }

  public void render(Writer jamonWriter, DbService service, String returnUrl,
      HAWizardOptions jsOptions, String newNameserviceDefaultName) throws IOException {
    renderNoFlush(jamonWriter, service, returnUrl, jsOptions, newNameserviceDefaultName);
    jamonWriter.flush();
  }

  // The ImplData fields must be set before constructImpl, because the implementation copies them
  // in its constructor. reset is called only after a normal return, so an IOException from the
  // instance skips it.
  public void renderNoFlush(Writer jamonWriter, DbService service, String returnUrl,
      HAWizardOptions jsOptions, String newNameserviceDefaultName) throws IOException {
    AddNameserviceWizardPage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setNewNameserviceDefaultName(newNameserviceDefaultName);
    AddNameserviceWizardPage.Intf instance =
        (AddNameserviceWizardPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // renderChild writes this page without flushing, which leaves the flush to the caller.
  public WizardBase.ParentRenderer makeParentRenderer(final DbService service,
      final String returnUrl, final HAWizardOptions jsOptions,
      final String newNameserviceDefaultName) {
    return new WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        AddNameserviceWizardPage.this.renderNoFlush(jamonWriter, service, returnUrl, jsOptions,
            newNameserviceDefaultName);
      }
    };
  }

}
