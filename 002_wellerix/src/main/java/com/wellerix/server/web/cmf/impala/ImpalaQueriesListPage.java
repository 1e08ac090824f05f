/*
 * Entry proxy for the Impala queries page of one DbService. render or renderNoFlush stores the
 * service in this proxy's ImplData, asks the TemplateManager for an ImpalaQueriesListPageImpl
 * built from that data, lets it write the page, and then calls reset(). makeRenderer defers that
 * work until a writer is given. makeParentRenderer lets an extending template reuse this page as
 * its parent.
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
public class ImpalaQueriesListPage extends com.wellerix.server.web.cmf.impala.ImpalaBase
{
  public ImpalaQueriesListPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  // Takes a template path instead of a manager, for subclasses rendering under their own path.
  protected ImpalaQueriesListPage(String p_path)
  {
    super(p_path);
  }
  
  
  public ImpalaQueriesListPage()
  {
    super("/com/wellerix/server/web/cmf/impala/ImpalaQueriesListPage");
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
  
  
  // Reflective construction requires a public (TemplateManager, ImplData) constructor on the given
  // class. Checked failures, including exceptions thrown by that constructor, are rethrown as
  // RuntimeException, and runtime ones are rethrown as they are.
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
    return new ImpalaQueriesListPageImpl(getTemplateManager(), getImplData());
  }
  
  // The returned renderer holds the service and calls render when renderTo runs, so its output is
  // flushed.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbService service) {
    return new org.jamon.AbstractRenderer() {

      public void renderTo(final java.io.Writer jamonWriter) throws java.io.IOException
      {
        ImpalaQueriesListPage.this.render(jamonWriter, service);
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
    // The order matters: the impl constructor reads the service from ImplData, so it must be set
    // before constructImpl.
    ImplData implData = getImplData();
    implData.setService(service);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears this call's arguments from the proxy once the impl has written its output.
    reset();
  }

  // renderChild renders without flushing, leaving the flush to whoever drives the outer render.
  public ParentRenderer makeParentRenderer() {
    return new ParentRenderer() {

      @Override
      protected void renderChild(Writer jamonWriter, DbService service) throws IOException {
        ImpalaQueriesListPage.this.renderNoFlush(jamonWriter, service);
      }
    };
  }
}
