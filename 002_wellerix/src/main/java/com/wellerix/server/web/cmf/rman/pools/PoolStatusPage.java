/*
 * Renders the pool status page through a proxy that collects arguments and then hands off to a
 * separate implementation class. The renderNoFlush method stores the three required arguments
 * (service, view, queue name) in the shared ImplData. It then asks the template manager for an
 * implementation, which calls back into constructImpl to build a PoolStatusPageImpl over that same
 * ImplData. After writing, it calls reset(). The only optional argument set here is the time
 * control model, which must be set through the fluent setter before rendering. Its flag records
 * whether a caller supplied it, so the implementation can apply a default.
 */
package com.wellerix.server.web.cmf.rman.pools;

import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.cmf.view.View;
import com.wellerix.server.web.common.TimeControlModel;

import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * The annotation describes the contract the template manager relies on: three required arguments,
 * seven optional ones, and four overridable methods.
 */
@Template(signature = "A45CDFB707E348DC66538945AEC796D9",
inheritanceDepth = 3,
requiredArguments = {
  @Argument(name = "service", type = "DbService"),
  @Argument(name = "view", type = "View"),
  @Argument(name = "queueName", type = "String")
},
optionalArguments = {
  @Argument(name = "pageId", type = "String"),
  @Argument(name = "pageClass", type = "String"),
  @Argument(name = "loggedIn", type = "boolean"),
  @Argument(name = "allowNoLicense", type = "boolean"),
  @Argument(name = "bodyClass", type = "String"),
  @Argument(name = "selectedAppTab", type = "String"),
  @Argument(name = "timeControlModel", type = "TimeControlModel")
},
methods = {
  @Method(name = "bodyclass"),
  @Method(name = "renderTitleBar"),
  @Method(name = "pageclass"),
  @Method(name = "title")
}
)
public class PoolStatusPage extends com.wellerix.server.web.cmf.ClustersBase {
  protected TimeControlModel timeControlModel;

  public PoolStatusPage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected PoolStatusPage(String p_path)
  {
    super(p_path);
  }
  
  public PoolStatusPage()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/PoolStatusPage");
  }
  
  
  // Holds this page's arguments in addition to those of the parent's ImplData; one instance is
  // shared by the proxy and the implementation it builds.
  public static class ImplData extends com.wellerix.server.web.cmf.ClustersBase.ImplData {
    
    private DbService m_service;
    
    public void setService(DbService p_service)
    {
      // @Argument
      m_service = p_service;
    }
    public DbService getService()
    {
      return m_service;
    }
    
    private View m_view;
    
    public void setView(View p_view)
    {
      // @Argument
      m_view = p_view;
    }
    public View getView()
    {
      return m_view;
    }
    
    private String m_queueName;
    
    public void setQueueName(String p_queueName)
    {
      // @Argument
      m_queueName = p_queueName;
    }
    public String getQueueName()
    {
      return m_queueName;
    }
    
    private TimeControlModel m_timeControlModel;
    
    /**
     * Setting the model also raises the not-default flag, so an explicit null still counts as
     * supplied.
     */
    public void setTimeControlModel(TimeControlModel p_timeControlModel)
    {
      // @Argument
      m_timeControlModel = p_timeControlModel;
      m_timeControlModel__IsNotDefault = true;
    }
    public TimeControlModel getTimeControlModel()
    {
      return m_timeControlModel;
    }
    /**
     * Stays false until setTimeControlModel runs; the implementation reads it to decide whether to
     * fill in the default.
     */
    private boolean m_timeControlModel__IsNotDefault;
    public boolean getTimeControlModel__IsNotDefault()
    {
      return m_timeControlModel__IsNotDefault;
    }
  }
  
  
  public interface Intf extends com.wellerix.server.web.cmf.ClustersBase.Intf
  {
    
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
    
  }
  
  // Overridden so the parent stores this page's ImplData subtype, which getImplData below casts
  // back to.
  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new PoolStatusPage.ImplData();
  }
  
  @Override
  public PoolStatusPage.ImplData getImplData()
  {
    return (PoolStatusPage.ImplData) super.getImplData();
  }
  
  
  // Returns this so that optional settings can be chained before render or makeRenderer.
  public final PoolStatusPage setTimeControlModel(TimeControlModel p_timeControlModel)
  {
    getImplData().setTimeControlModel(p_timeControlModel);
    return this;
  }
  
  // Reflectively builds the given implementation class, which needs a (TemplateManager, ImplData)
  // constructor; checked reflection exceptions are wrapped, and runtime exceptions pass through
  // unchanged.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, PoolStatusPage.ImplData.class }).
        newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) {  throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new PoolStatusPageImpl(this.getTemplateManager(), getImplData());
  }
  
  
  // The returned renderer captures the arguments and renders only when renderTo is called, so any
  // optional setters must be applied beforehand.
  public org.jamon.Renderer makeRenderer(final DbService service, final View view, final String queueName)
  {
    return new org.jamon.AbstractRenderer()
    {
      
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        PoolStatusPage.this.render(jamonWriter, service, view, queueName);
      }
    };
    
  }
  
  // Same as renderNoFlush, but flushes the writer once the page has been written.
  public void render(final java.io.Writer jamonWriter, final DbService service, final View view, final String queueName)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, service, view, queueName);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(final java.io.Writer jamonWriter, final DbService service, final View view, final String queueName)
    throws java.io.IOException
  {
    PoolStatusPage.ImplData implData = getImplData();
    implData.setService(service);
    implData.setView(view);
    implData.setQueueName(queueName);
    // The template manager decides how to build the implementation, calling back into one of the
    // constructImpl methods with the ImplData filled in above.
    PoolStatusPage.Intf instance = (PoolStatusPage.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Clears the stored arguments after writing so that a later render does not reuse them.
    reset();
  }
  
  
  // Lets a wrapping template render this page as its child inside its own output, without
  // flushing.
  public com.wellerix.server.web.cmf.ClustersBase.ParentRenderer makeParentRenderer(final DbService service, final View view, final String queueName)
  {
    return new com.wellerix.server.web.cmf.ClustersBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        PoolStatusPage.this.renderNoFlush(jamonWriter, service, view, queueName);
      }
    };
    
    
  }
  
}
