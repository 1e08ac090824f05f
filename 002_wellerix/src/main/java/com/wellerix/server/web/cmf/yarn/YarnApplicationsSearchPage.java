/*
 * Serves as the Jamon proxy for the YARN applications search page, which needs the attributes that
 * can be filtered and the ones the user picked as well as service and serviceHandler. render and
 * renderNoFlush put all four into ImplData, the template manager builds the Impl from it, the Impl
 * writes the page, and reset runs afterwards. makeRenderer defers a flushing render of all four
 * arguments, while makeParentRenderer fixes the two lists up front and lets an enclosing template
 * supply service and serviceHandler.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;

import java.util.List;

@org.jamon.annotations.Template(
  signature = "CEF27FCD68CC35D3B17DDE3350E98869",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler"),
    @org.jamon.annotations.Argument(name = "availableAttributes", type = "List<AvroFilterMetadata>"),
    @org.jamon.annotations.Argument(name = "userSelectedAttributes", type = "List<String>")},
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "minUpdateIntervalInMS", type = "int"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")},
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")},
  inheritanceDepth = 4)
public class YarnApplicationsSearchPage
  extends com.wellerix.server.web.cmf.ServiceBase
{
  // Builds a proxy whose manager chooses and constructs the Impl.
  public YarnApplicationsSearchPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Accepts a template path so a subclass can reuse this proxy's argument handling.
  protected YarnApplicationsSearchPage(String p_path)
  {
    super(p_path);
  }

  // Uses this page's own template path so the default manager resolves the matching Impl.
  public YarnApplicationsSearchPage()
  {
    super("/com/wellerix/server/web/cmf/yarn/YarnApplicationsSearchPage");
  }

  // Adds the two list arguments to the ServiceBase fields; neither has a default, so each stays
  // null until set, and the lists are stored as given rather than copied.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
    private List<AvroFilterMetadata> m_availableAttributes;
    public void setAvailableAttributes(List<AvroFilterMetadata> availableAttributes) { m_availableAttributes = availableAttributes; }
    public List<AvroFilterMetadata> getAvailableAttributes() { return m_availableAttributes; }
    private List<String> m_userSelectedAttributes;
    public void setUserSelectedAttributes(List<String> userSelectedAttributes) { m_userSelectedAttributes = userSelectedAttributes; }
    public List<String> getUserSelectedAttributes() { return m_userSelectedAttributes; }
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Returns this subclass holder so the list setters exist and the cast in getImplData holds.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Reflectively finds a (TemplateManager, ImplData) constructor; runtime exceptions are rethrown
  // unchanged and checked ones are wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  // Constructs this page's Impl directly from the current ImplData.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new YarnApplicationsSearchPageImpl(getTemplateManager(), getImplData());
  }

  // Holds all four arguments until renderTo, which renders and then flushes; lists changed before
  // then are seen in their changed state.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler, final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        YarnApplicationsSearchPage.this.render(jamonWriter, service, serviceHandler, availableAttributes, userSelectedAttributes);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, List<AvroFilterMetadata> availableAttributes, List<String> userSelectedAttributes) throws java.io.IOException {
    renderNoFlush(jamonWriter, service, serviceHandler, availableAttributes, userSelectedAttributes);
    jamonWriter.flush();
  }

  // All four values must be stored before constructImpl, because the Impl copies them into final
  // fields in its constructor.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler, List<AvroFilterMetadata> availableAttributes, List<String> userSelectedAttributes) throws java.io.IOException {
    com.wellerix.server.web.cmf.yarn.YarnApplicationsSearchPage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    implData.setAvailableAttributes(availableAttributes);
    implData.setUserSelectedAttributes(userSelectedAttributes);
    com.wellerix.server.web.cmf.yarn.YarnApplicationsSearchPage.Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when the Impl throws an IOException, since that exception leaves the method first.
    reset();
  }

  // The two lists are fixed when this is called, while the enclosing template passes service and
  // serviceHandler at render time; the output is not flushed.
  public ParentRenderer makeParentRenderer(final List<AvroFilterMetadata> availableAttributes, final List<String> userSelectedAttributes) {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler) throws java.io.IOException {
        YarnApplicationsSearchPage.this.renderNoFlush(jamonWriter, service, serviceHandler, availableAttributes, userSelectedAttributes);
      }
    };
  }

}
