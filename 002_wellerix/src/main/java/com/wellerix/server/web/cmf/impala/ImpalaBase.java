/*
 * Declares the Jamon template for Impala pages, which requires a DbService and accepts optional
 * login, selected tab, breadcrumbs and time-control arguments, keeping every argument in an
 * ImplData holder. Chained setters on the template and on its inner ParentRenderer write into that
 * holder. The ImplData flags record which optional arguments a caller set, so the implementation
 * can fill defaults for the rest. ParentRenderer lets an extending template be rendered as the
 * child body of this layout, carrying the service through to its render call.
 */
package com.wellerix.server.web.cmf.impala;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.Link;
import com.wellerix.server.web.common.SimpleBase;
import com.wellerix.server.web.common.TimeControlModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "AC818C6D5B8FAF4A27CB94D5CDB00EF3",
    inheritanceDepth = 2,
    requiredArguments = {@Argument(name = "service", type = "DbService")},
    optionalArguments = {
    @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name = "breadcrumbs", type = "List<Link>"),
    @Argument(name = "timeControlModel", type = "TimeControlModel")
},
    methods = {@Method(name = "title"), @Method(name = "bodyclass")})
public abstract class ImpalaBase extends SimpleBase {
  protected List<Link> breadcrumbs;
  protected TimeControlModel timeControlModel;
  
  // Returns this so optional arguments can be chained before rendering.
  public final ImpalaBase setBreadcrumbs(List<Link> breadcrumbs) {
    getImplData().setBreadcrumbs(breadcrumbs);
    return this;
  }
  
  public final ImpalaBase setTimeControlModel(TimeControlModel timeControlModel) {
    getImplData().setTimeControlModel(timeControlModel);
    return this;
  }
  
  // Adapts a child renderer that needs the service to the superclass's parent-renderer form, whose
  // renderChild takes only a writer.
  public abstract class ParentRenderer {
    protected ParentRenderer() {}
    protected abstract void renderChild(Writer jamonWriter, DbService service) throws IOException;
    public SimpleBase.ParentRenderer makeParentRenderer(final DbService service) {
      // The anonymous renderer captures the service given here and passes it back into this
      // class's renderChild when the parent layout asks for the child body.
      return new SimpleBase.ParentRenderer() {
        @Override
        protected void renderChild(Writer jamonWriter) throws IOException {
          ParentRenderer.this.renderChild(jamonWriter, service);
        }
      };
    }
    /**
     * Each setter forwards to the enclosing template's ImplData, so values set on the renderer and
     * on the template are the same state; each returns the renderer for chaining.
     */
    public final ParentRenderer setLoggedIn(boolean loggedIn) {
      ImpalaBase.this.setLoggedIn(loggedIn);
      return this;
    }
    public final ParentRenderer setSelectedAppTab(String selectedAppTab) {
      ImpalaBase.this.setSelectedAppTab(selectedAppTab);
      return this;
    }
    public final ParentRenderer setBreadcrumbs(List<Link> breadcrumbs) {
      ImpalaBase.this.setBreadcrumbs(breadcrumbs);
      return this;
    }
    public final ParentRenderer setTimeControlModel(TimeControlModel timeControlModel) {
      ImpalaBase.this.setTimeControlModel(timeControlModel);
      return this;
    }
  }
  
  public ImpalaBase(TemplateManager p_manager) {
    super(p_manager);
  }
  
  protected ImpalaBase(java.lang.String p_path) {
    super(p_path);
  }
  
  public static interface Intf
    extends SimpleBase.Intf
  {
    
  }
  
  public static class ImplData
    extends SimpleBase.ImplData
  {
    
    // service
    
    private DbService m_service;
    
    public void setService(DbService service)
    {
      m_service = service;
    }
    
    public DbService getService()
    {
      return m_service;
    }
    
    // breadcrumbs
    
    private List<Link> m_breadcrumbs;
    /**
     * Becomes true on any call to the setter, even with null, so an explicit null is told apart
     * from an argument never given.
     */
    private boolean m_breadcrumbs__IsNotDefault;
    
    public void setBreadcrumbs(List<Link> breadcrumbs)
    {
      m_breadcrumbs = breadcrumbs;
      m_breadcrumbs__IsNotDefault = true;
    }
    
    public List<Link> getBreadcrumbs()
    {
      return m_breadcrumbs;
    }
    
    public boolean getBreadcrumbs__IsNotDefault()
    {
      return m_breadcrumbs__IsNotDefault;
    }
    
    // timeControlModel
    
    private TimeControlModel m_timeControlModel;
    private boolean m_timeControlModel__IsNotDefault;
    
    public void setTimeControlModel(TimeControlModel timeControlModel)
    {
      m_timeControlModel = timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
    
  }
  // Casts the superclass's holder, which assumes it was created as an ImpalaBase.ImplData;
  // otherwise the cast throws ClassCastException.
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
}
