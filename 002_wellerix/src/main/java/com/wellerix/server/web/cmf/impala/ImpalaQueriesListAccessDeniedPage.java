/*
 * Entry proxy for a page telling the user they may not list queries for a service. A caller passes
 * a DbService to render or renderNoFlush. The value goes into this proxy's ImplData, the
 * TemplateManager builds ImpalaQueriesListAccessDeniedPageImpl from that data, the impl writes the
 * HTML, and reset() runs afterward. makeRenderer and makeParentRenderer wrap the same path, one
 * for deferred output and one for use as a parent template.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature = "21E55CE34D50DB0CF1C6C765CC27703A",
  inheritanceDepth = 3,
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "service", type = "DbService")
  },
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "title"),
    @org.jamon.annotations.Method(name = "bodyclass")
  }
)
public class ImpalaQueriesListAccessDeniedPage extends com.wellerix.server.web.cmf.impala.ImpalaBase
{
  public ImpalaQueriesListAccessDeniedPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path instead of a manager, so a subclass can render under its own path.
  protected ImpalaQueriesListAccessDeniedPage(String p_path)
  {
    super(p_path);
  }
  
  
  public ImpalaQueriesListAccessDeniedPage()
  {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueriesListAccessDeniedPage");
  }
  
  public static class ImplData extends com.wellerix.server.web.cmf.impala.ImpalaBase.ImplData
  {
  }
  
  public interface Intf extends com.wellerix.server.web.cmf.impala.ImpalaBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  
  // Used when the manager supplies an impl class, which must have a public (TemplateManager,
  // ImplData) constructor. Runtime exceptions pass through unchanged. Checked ones, such as a
  // missing constructor or an exception thrown inside it, arrive wrapped in RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  
  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ImpalaQueriesListAccessDeniedPageImpl(getTemplateManager(), getImplData());
  }
  
  // Captures the service now and renders later. renderTo goes through render, so the writer is
  // flushed at the end.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service) {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        ImpalaQueriesListAccessDeniedPage.this.render(jamonWriter, service);
      }
    };
   }
  
  
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service)
    throws java.io.IOException
  {
    
    renderNoFlush(jamonWriter, service);
    jamonWriter.flush();
  }
  
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbService service)
    throws java.io.IOException
  {
    // The service has to be on ImplData before the impl is built, because the impl constructor
    // copies it from there into a final field.
    ImplData implData = getImplData();
    implData.setService(service);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs after output so this call's arguments do not carry into the next render on this proxy.
    reset();
  }

  // Lets a template that extends this page render it as its parent. renderChild forwards to
  // renderNoFlush, so flushing is left to the caller.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {

      @Override
      protected void renderChild(Writer jamonWriter, DbService service) throws IOException {
        ImpalaQueriesListAccessDeniedPage.this.renderNoFlush(jamonWriter, service);
      }
    };
  }
}
