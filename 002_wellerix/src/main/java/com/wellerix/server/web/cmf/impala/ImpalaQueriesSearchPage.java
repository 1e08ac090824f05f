/*
 * Template proxy for the Impala query search page of a service. Beyond the service and its
 * handler, it carries two lists: the filter attributes offered and the attribute names the user
 * has selected. Every render entry point stores all four values in ImplData. It then asks the
 * template manager for an implementation built from that data, renders it and resets.
 * makeParentRenderer captures the two lists, because the ServiceBase layout only hands the child a
 * service and a handler.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.server.web.cmf.ServiceBase;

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
 * The four required arguments here match the renderNoFlush parameters and the ImplData setters.
 * The optional ones come from the inherited ImplData and are set before rendering.
 */
@Template(
  signature="CEF27FCD68CC35D3B17DDE3350E98869",
  inheritanceDepth=4,
  requiredArguments={
    @Argument(name="service", type="DbService"),
    @Argument(name="serviceHandler", type="ServiceHandler"),
    @Argument(name="availableAttributes", type="List<AvroFilterMetadata>"),
    @Argument(name="userSelectedAttributes", type="List<String>")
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
public class ImpalaQueriesSearchPage extends ServiceBase {
  // Builds a proxy bound to the given template manager.
  public ImpalaQueriesSearchPage(TemplateManager p_manager) {
    super(p_manager);
  }

  // Lets a subclass supply its own template path.
  protected ImpalaQueriesSearchPage(String p_path) {
    super(p_path);
  }

  // Uses this template's own path.
  public ImpalaQueriesSearchPage() {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueriesSearchPage");
  }

  // Adds the two list arguments to the service and handler held by ServiceBase.ImplData.
  public static class ImplData extends ServiceBase.ImplData {

    /**
     * Filter attributes offered on the page; renderNoFlush sets it on each render.
     */
    private List<AvroFilterMetadata> m_availableAttributes;
    public void setAvailableAttributes(List<AvroFilterMetadata> availableAttributes)
    {
      m_availableAttributes = availableAttributes;
    }
    public List<AvroFilterMetadata> getAvailableAttributes()
    {
      return m_availableAttributes;
    }

    /**
     * Attribute names the user chose; renderNoFlush sets it on each render.
     */
    private List<String> m_userSelectedAttributes;
    public void setUserSelectedAttributes(List<String> userSelectedAttributes)
    {
      m_userSelectedAttributes = userSelectedAttributes;
    }
    public List<String> getUserSelectedAttributes()
    {
      return m_userSelectedAttributes;
    }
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

  // The default implementation copies all four arguments out of the current ImplData.
  protected AbstractTemplateImpl constructImpl() {
    return new ImpalaQueriesSearchPageImpl(getTemplateManager(), getImplData());
  }

  // The four arguments are captured now, and rendering with a flush happens only when renderTo is
  // called.
  public Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler,
      final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) {
    return new AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException {
        render(jamonWriter, service, serviceHandler, availableAttributes, userSelectedAttributes);
      }
    };
  }

  // Same as renderNoFlush, followed by a flush of the writer.
  public void render(Writer jamonWriter, DbService service, ServiceHandler serviceHandler,
      List<AvroFilterMetadata> availableAttributes, List<String> userSelectedAttributes)
      throws IOException {
    renderNoFlush(jamonWriter, service, serviceHandler, availableAttributes, userSelectedAttributes);
    jamonWriter.flush();
  }

  // All four values must be stored before constructImpl, because the implementation's constructor
  // reads them from ImplData. reset then clears them so the proxy can be reused.
  public void renderNoFlush(Writer jamonWriter, DbService service, ServiceHandler serviceHandler,
      List<AvroFilterMetadata> availableAttributes, List<String> userSelectedAttributes)
      throws IOException {
    ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setAvailableAttributes(availableAttributes);
    implData.setUserSelectedAttributes(userSelectedAttributes);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // ParentRenderer.renderChild supplies only a service and a handler, so the two lists are fixed
  // here and passed on when the layout renders this page as its child.
  public ServiceBase.ParentRenderer makeParentRenderer(
      final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) {
    return new ServiceBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter, DbService service, ServiceHandler serviceHandler)
          throws IOException {
        ImpalaQueriesSearchPage.this.renderNoFlush(jamonWriter, service, serviceHandler,
            availableAttributes, userSelectedAttributes);
      }
    };
  }

}
