/*
 * Abstract template proxy for replication pages built on the service page base. It adds two
 * optional arguments, splashTextId and pathTemplate, to the service base's argument data and
 * offers chainable setters for them. Its ParentRenderer lets a subclass template render inside
 * this layout. The subclass sets optional arguments through it, and these are written to the
 * enclosing proxy. makeParentRenderer adapts it to the service base's ParentRenderer, so the base
 * layout calls back into renderChild with the service and its handler.
 */
package com.wellerix.server.web.cmf;

@org.jamon.annotations.Template(
    signature = "5AFFA4A2F8BA7B3130CB03763C4DED14",
    requiredArguments = 
    {
        @org.jamon.annotations.Argument(name = "service", type = "DbService"),
        @org.jamon.annotations.Argument(name = "serviceHandler", type = "ServiceHandler")
    },
    optionalArguments = 
    {
        @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type"),
        @org.jamon.annotations.Argument(name = "splashTextId", type = "String"),
        @org.jamon.annotations.Argument(name = "pathTemplate", type = "String")
    },
    methods = 
    {
        @org.jamon.annotations.Method(name = "templates"),
        @org.jamon.annotations.Method(name = "title"),
        @org.jamon.annotations.Method(name = "bodyclass")
    },
    inheritanceDepth = 4
)
public abstract class ReplicationBase
  extends com.wellerix.server.web.cmf.ServiceBase
{
  
  protected String splashTextId;
  
  protected String pathTemplate;
  
  public ReplicationBase(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ReplicationBase(String p_path)
  {
    super(p_path);
  }
  
  // Argument data for this layer. Each optional value has a flag beside it recording whether it
  // was ever set, so defaulting can tell "never set" apart from a value that happens to equal the
  // default.
  public static class ImplData
    extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
    
    
    private String m_splashTextId;
    
    private boolean m_splashTextId__IsNotDefault;
    
    private String m_pathTemplate;
    
    private boolean m_pathTemplate__IsNotDefault;
    
    public void setSplashTextId(String splashTextId)
    {
      m_splashTextId = splashTextId;
      // Any call sets the flag, even a call with null, so a null passed on purpose is not replaced
      // by a default.
      m_splashTextId__IsNotDefault = true;
    }
    
    public String getSplashTextId()
    {
      return m_splashTextId;
    }
    
    /**
     * Lets defaulting code check whether setSplashTextId was ever called.
     */
    public boolean getSplashTextId__IsNotDefault()
    {
      return m_splashTextId__IsNotDefault;
    }
    
    public void setPathTemplate(String pathTemplate)
    {
      m_pathTemplate = pathTemplate;
      // Set on every call, as with splashTextId, so an explicit null is also kept.
      m_pathTemplate__IsNotDefault = true;
    }
    
    public String getPathTemplate()
    {
      return m_pathTemplate;
    }
    
    public boolean getPathTemplate__IsNotDefault()
    {
      return m_pathTemplate__IsNotDefault;
    }
    
  }
  
  public interface Intf
    extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {
    
  }
  
  
  
  
  
  
  @Override
  public com.wellerix.server.web.cmf.ReplicationBase.ImplData getImplData()
  {
    // The cast holds only if the concrete subclass creates data of this ImplData type or a
    // subclass of it; otherwise it throws ClassCastException.
    return (com.wellerix.server.web.cmf.ReplicationBase.ImplData) super.getImplData();
  }
  
  // Returns this proxy so optional arguments can be chained before rendering.
  public final com.wellerix.server.web.cmf.ReplicationBase setSplashTextId(String p_splashTextId)
  {
    getImplData().setSplashTextId(p_splashTextId);
    return this;
  }
  
  public final com.wellerix.server.web.cmf.ReplicationBase setPathTemplate(String p_pathTemplate)
  {
    getImplData().setPathTemplate(p_pathTemplate);
    return this;
  }
  
  // Non-static inner class. Every setter writes to the enclosing proxy's argument data, so values
  // set here apply to the render that follows.
  public abstract class ParentRenderer
  {
    
    protected ParentRenderer()
    {
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setTimeControlModel(com.wellerix.server.web.common.TimeControlModel p_timeControlModel)
    {
      ReplicationBase.this.setTimeControlModel(p_timeControlModel);
      return this;
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setLoggedIn(boolean p_loggedIn)
    {
      ReplicationBase.this.setLoggedIn(p_loggedIn);
      return this;
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setSelectedAppTab(String p_selectedAppTab)
    {
      ReplicationBase.this.setSelectedAppTab(p_selectedAppTab);
      return this;
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setSelectedPathType(com.wellerix.server.web.cmf.CmfPath.Type p_selectedPathType)
    {
      ReplicationBase.this.setSelectedPathType(p_selectedPathType);
      return this;
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setSplashTextId(String p_splashTextId)
    {
      ReplicationBase.this.setSplashTextId(p_splashTextId);
      return this;
    }
    
    public final com.wellerix.server.web.cmf.ReplicationBase.ParentRenderer setPathTemplate(String p_pathTemplate)
    {
      ReplicationBase.this.setPathTemplate(p_pathTemplate);
      return this;
    }
    
    /**
     * Wraps this renderer in the service base's renderer type. The anonymous class forwards
     * renderChild here with the service and handler unchanged, so a subclass only needs to
     * implement the method below.
     */
    public com.wellerix.server.web.cmf.ServiceBase.ParentRenderer makeParentRenderer()
    {
      return new ServiceBase.ParentRenderer() {
        
        protected void renderChild(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, com.wellerix.cmf.service.ServiceHandler serviceHandler)
          throws java.io.IOException
        {
          ParentRenderer.this.renderChild(jamonWriter, service, serviceHandler);
        }
        
      };
    }
    
    /**
     * Implemented by the child template to write its own content, given the page's service and
     * service handler.
     */
    abstract protected void renderChild(java.io.Writer jamonWriter, com.wellerix.cmf.model.DbService service, com.wellerix.cmf.service.ServiceHandler serviceHandler)
      throws java.io.IOException
     ;
  }
  
}
