/*
 * Serves as the Jamon proxy for a page telling the user that a YARN application's details cannot
 * be shown. A caller passes the required service and serviceHandler to render or renderNoFlush,
 * which stores them in the proxy's ImplData. The template manager then builds the matching Impl
 * from that same ImplData, the Impl writes the markup, and reset runs afterwards. makeRenderer
 * defers a flushing render until renderTo is called, while makeParentRenderer lets an enclosing
 * template write this page without a flush.
 */
package com.wellerix.server.web.cmf.yarn;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

@org.jamon.annotations.Template(
  signature = "8031F2CFF418363715B1723038DD3EB2",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService"),
    @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler")},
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
public class YarnApplicationDetailsUnavailablePage
  extends com.wellerix.server.web.cmf.ServiceBase
{
  // Builds a proxy that uses the given manager to find and construct its Impl.
  public YarnApplicationDetailsUnavailablePage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Takes a template path so a subclass proxy can point at its own template while keeping this
  // argument handling.
  protected YarnApplicationDetailsUnavailablePage(String p_path)
  {
    super(p_path);
  }

  // Uses this page's own template path, so the default template manager resolves it to this page's
  // Impl.
  public YarnApplicationDetailsUnavailablePage()
  {
    super("/com/wellerix/server/web/cmf/yarn/YarnApplicationDetailsUnavailablePage");
  }

  // Adds no fields because this page needs only the arguments already held by the ServiceBase
  // holder.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
  }
  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The base proxy calls this to create its argument holder, so it must return this subclass type
  // for the cast in getImplData to succeed.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData() {
    return new ImplData();
  }

  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }

  // Finds a constructor taking exactly (TemplateManager, ImplData) by reflection. Runtime
  // exceptions are rethrown unchanged, and checked ones such as a missing constructor are wrapped
  // in a RuntimeException.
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

  // Builds this page's own Impl directly, without reflection.
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new YarnApplicationDetailsUnavailablePageImpl(getTemplateManager(), getImplData());
  }

  // Captures both arguments now but writes nothing until renderTo runs, which then renders and
  // flushes.
  public org.jamon.Renderer makeRenderer(final DbService service, final ServiceHandler serviceHandler) {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException {
        YarnApplicationDetailsUnavailablePage.this.render(jamonWriter, service, serviceHandler);
      }
    };
  }

  public void render(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler) throws java.io.IOException {
    renderNoFlush(jamonWriter, service, serviceHandler);
    jamonWriter.flush();
  }

  // Both arguments must be stored before constructImpl, because the Impl copies them from ImplData
  // in its constructor; setting them later would not reach the instance that writes.
  public void renderNoFlush(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler) throws java.io.IOException {
    com.wellerix.server.web.cmf.yarn.YarnApplicationDetailsUnavailablePage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setServiceHandler(serviceHandler);
    com.wellerix.server.web.cmf.yarn.YarnApplicationDetailsUnavailablePage.Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only after a successful write; an IOException from the Impl skips it.
    reset();
  }

  // The enclosing template supplies service and serviceHandler itself and owns the flush, so this
  // calls renderNoFlush.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {
      @Override
      protected void renderChild(java.io.Writer jamonWriter, DbService service, ServiceHandler serviceHandler) throws java.io.IOException {
        YarnApplicationDetailsUnavailablePage.this.renderNoFlush(jamonWriter, service, serviceHandler);
      }
    };
  }

}
