/*
 * Template proxy for the whole nameservice-deletion wizard page. It takes the service, the return
 * URL, the JavaScript options and the nameservice name as required arguments, and the annotation
 * also lists the optional arguments and methods the page accepts. Every render path copies the
 * four required values into ImplData, has the TemplateManager build an implementation bound to
 * that ImplData, renders it and then calls reset. DeleteNameserviceWizard.renderWizardPage builds
 * the page with the no-argument constructor and wraps makeRenderer's result in JamonModelAndView,
 * so the page is only written when that view produces its output.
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
 * Wizard page for delete nameservice for HDFS service.
 */
@Template(
    signature = "B79089D91FCE9F17B85E959A70305F59",
    inheritanceDepth = 3,
    requiredArguments = {
        @Argument(name = "service", type = "DbService"),
        @Argument(name = "returnUrl", type = "String"),
        @Argument(name = "jsOptions", type = "HAWizardOptions"),
        @Argument(name = "nameserviceName", type = "String")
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
public class DeleteNameserviceWizardPage extends WizardBase {

  // Binds the proxy to an explicit TemplateManager; DeleteNameserviceWizardPageImpl builds its
  // child steps the same way.
  public DeleteNameserviceWizardPage(TemplateManager p_manager) {
    super(p_manager);
  }

  protected DeleteNameserviceWizardPage(String p_path) {
    super(p_path);
  }

  // Uses the page's own template path, which is the form DeleteNameserviceWizard uses.
  public DeleteNameserviceWizardPage() {
    super("/com/wellerix/server/web/cmf/wizard/service/hdfs/DeleteNameserviceWizardPage");
  }

  // Holds the four required arguments between renderNoFlush and the implementation constructor,
  // which copies each into a final field.
  public static class ImplData extends WizardBase.ImplData {
    private DbService m_service;
    private String m_returnUrl;
    private HAWizardOptions m_jsOptions;
    private String m_nameserviceName;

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

    public void setNameserviceName(String nameserviceName) {
      m_nameserviceName = nameserviceName;
    }

    public String getNameserviceName() {
      return m_nameserviceName;
    }
  }

  public interface Intf extends WizardBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  // Supplies the page-specific ImplData subclass, so the cast in getImplData holds as long as
  // nothing replaces it.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new DeleteNameserviceWizardPage.ImplData();
  }

  @Override
  public DeleteNameserviceWizardPage.ImplData getImplData() {
    return (DeleteNameserviceWizardPage.ImplData) super.getImplData();
  }

  // Requires the implementation class to declare a (TemplateManager, ImplData) constructor.
  // Checked reflection failures are rethrown as RuntimeException, and runtime exceptions propagate
  // unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(TemplateManager.class, DeleteNameserviceWizardPage.ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Builds the default implementation directly, without reflection.
  protected AbstractTemplateImpl constructImpl() {
    return new DeleteNameserviceWizardPageImpl(getTemplateManager(), getImplData());
  }

  // Captures all four arguments for deferred rendering; the returned renderer goes through render,
  // so the writer is flushed once the page is complete.
  public Renderer makeRenderer(final DbService service, final String returnUrl,
      final HAWizardOptions jsOptions, final String nameserviceName) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        DeleteNameserviceWizardPage.this.render(jamonWriter, service, returnUrl, jsOptions,
            nameserviceName);
      }
    };
  }

  public void render(Writer jamonWriter, DbService service, String returnUrl,
      HAWizardOptions jsOptions, String nameserviceName) throws IOException {
    renderNoFlush(jamonWriter, service, returnUrl, jsOptions, nameserviceName);
    // Flushes only after the whole page is written.
    jamonWriter.flush();
  }

  // All four setters must run before constructImpl, because the implementation reads ImplData only
  // once, in its constructor.
  public void renderNoFlush(Writer jamonWriter, DbService service, String returnUrl,
      HAWizardOptions jsOptions, String nameserviceName) throws IOException {
    DeleteNameserviceWizardPage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setReturnUrl(returnUrl);
    implData.setJsOptions(jsOptions);
    implData.setNameserviceName(nameserviceName);
    DeleteNameserviceWizardPage.Intf instance =
        (DeleteNameserviceWizardPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments after each render so the proxy does not keep the service and URL
    // from one call into the next.
    reset();
  }

  // Lets a subtemplate place this page inside its own output. It uses renderNoFlush so the
  // enclosing render controls flushing.
  public WizardBase.ParentRenderer makeParentRenderer(final DbService service,
      final String returnUrl, final HAWizardOptions jsOptions, final String nameserviceName) {
    return new WizardBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException {
        DeleteNameserviceWizardPage.this.renderNoFlush(jamonWriter, service, returnUrl, jsOptions,
            nameserviceName);
      }
    };
  }
}
