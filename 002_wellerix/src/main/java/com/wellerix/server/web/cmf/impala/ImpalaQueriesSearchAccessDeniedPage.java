/*
 * Template proxy for the page shown when the user may not list Impala queries for a service.
 * Callers pass a service and its handler to render, renderNoFlush or makeRenderer. Each of these
 * stores them in the ImplData, asks the template manager to build an implementation from that
 * data, renders it and then resets. makeParentRenderer lets this page act as the child inside the
 * ServiceBase layout.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.ServiceBase;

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
 * The required arguments here match the values renderNoFlush stores. The optional ones are set
 * through inherited ImplData setters before rendering.
 */
@Template(
  signature="8031F2CFF418363715B1723038DD3EB2",
  inheritanceDepth=4,
  requiredArguments={
    @Argument(name="service", type="DbService"),
    @Argument(name="serviceHandler", type="ServiceHandler")
  },
  optionalArguments={
    @Argument(name="pageId", type="String"),
    @Argument(name="selectedPathType", type="CmfPath.Type"),
    @Argument(name="timeControlModel", type="TimeControlModel"),
    @Argument(name="pageClass", type="String"),
    @Argument(name="loggedIn", type="boolean"),
    @Argument(name="allowNoLicense", type="boolean"),
    @Argument(name="minUpdateIntervalInMS", type="int"),
    @Argument(name="bodyClass", type="String"),
    @Argument(name="selectedAppTab", type="String")
  },
  methods={
    @Method(name="bodyclass"),
    @Method(name="renderTitleBar"),
    @Method(name="pageclass"),
    @Method(name="title")
  }
)
public class ImpalaQueriesSearchAccessDeniedPage extends ServiceBase {
  // Builds a proxy bound to the given template manager.
  public ImpalaQueriesSearchAccessDeniedPage(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected ImpalaQueriesSearchAccessDeniedPage(String p_path) {
    super(p_path);
  }

  // Uses this template's own path.
  public ImpalaQueriesSearchAccessDeniedPage() {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueriesSearchAccessDeniedPage");
  }

  // No fields are added here: both required values live in ServiceBase.ImplData.
  public static class ImplData extends ServiceBase.ImplData {
  }

  // The implementation class implements this interface, and renderNoFlush casts the built instance
  // to it.
  public interface Intf extends ServiceBase.Intf {
    void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // The class passed in must have a public (TemplateManager, ImplData) constructor. Checked
  // reflection errors are wrapped in RuntimeException, and unchecked ones pass through unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(TemplateManager.class, ImplData.class)
          .newInstance(getTemplateManager(), getImplData());
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // The default implementation reads everything it needs from the current ImplData.
  protected AbstractTemplateImpl constructImpl() {
    return new ImpalaQueriesSearchAccessDeniedPageImpl(getTemplateManager(), getImplData());
  }

  // The arguments are captured now, but nothing renders until renderTo is called, and that call
  // flushes the writer.
  public Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, service, serviceHandler);
      }
    };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
      throws IOException {
    renderNoFlush(jamonWriter, service, serviceHandler);
    jamonWriter.flush();
  }

  // The arguments must be stored before constructImpl, because the implementation's constructor
  // reads them from ImplData. reset then clears the stored state so this proxy can be reused.
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
      throws IOException {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The parent layout calls renderChild with the service and handler, which are passed straight to
  // renderNoFlush; no flush happens at this level.
  public ServiceBase.ParentRenderer makeParentRenderer() {
    return new ServiceBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
          throws IOException {
        ImpalaQueriesSearchAccessDeniedPage.this.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    };
  }
}
