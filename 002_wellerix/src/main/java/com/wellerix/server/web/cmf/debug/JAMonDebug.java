/*
 * Proxy for a Jamon debug page given two required collections of JAMon Monitor objects,
 * progMonitors and httpMonitors. renderNoFlush puts both into ImplData, asks the TemplateManager
 * for the implementation built from it, lets that write the page and then calls reset; render adds
 * a flush. makeRenderer and makeParentRenderer hold the two collections for rendering later,
 * either flushing or leaving flushing to an enclosing template. Page options such as pageId and
 * bodyClass are inherited from DebugBase.
 */
package com.wellerix.server.web.cmf.debug;

import com.jamonapi.Monitor;

import java.io.Writer;
import java.util.Collection;

@org.jamon.annotations.Template(
    signature="E1ADB1CAE39DC58B7E3BD8FFA2036516",
    inheritanceDepth=3,
    requiredArguments={ 
        @org.jamon.annotations.Argument(name="progMonitors", type="Collection<Monitor>")
        ,@org.jamon.annotations.Argument(name="httpMonitors", type="Collection<Monitor>")
    },
    optionalArguments={ 
        @org.jamon.annotations.Argument(name="pageId", type="String")
        ,@org.jamon.annotations.Argument(name="pageClass", type="String")
        ,@org.jamon.annotations.Argument(name="loggedIn", type="boolean")
        ,@org.jamon.annotations.Argument(name="allowNoLicense", type="boolean")
        ,@org.jamon.annotations.Argument(name="bodyClass", type="String")
        ,@org.jamon.annotations.Argument(name="selectedAppTab", type="String")
    },
    methods={ 
        @org.jamon.annotations.Method(name="bodyclass")
        ,@org.jamon.annotations.Method(name="renderTitleBar")
        ,@org.jamon.annotations.Method(name="pageclass")
        ,@org.jamon.annotations.Method(name="title")
    })
public class JAMonDebug
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  public JAMonDebug(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected JAMonDebug(String p_path)
  {
    super(p_path);
  }
  
  public JAMonDebug()
  {
    super("/com/wellerix/server/web/cmf/debug/JAMonDebug");
  }
  
  // Holds the collection references as given, not copies, so later changes made by the caller are
  // seen by whoever reads them here.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    public void setProgMonitors(Collection<Monitor> progMonitors)
    {
      m_progMonitors = progMonitors;
    }
    private Collection<Monitor> m_progMonitors;
    public Collection<Monitor> getProgMonitors() 
    {
      return m_progMonitors;
    }
    
    public void setHttpMonitors(Collection<Monitor> httpMonitors)
    {
      m_httpMonitors = httpMonitors;
    }
    private Collection<Monitor> m_httpMonitors;
    public Collection<Monitor> getHttpMonitors() 
    {
      return m_httpMonitors;
    }
    
  }
  
  public static interface Intf
    extends com.wellerix.server.web.cmf.debug.DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws java.io.IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }
  
  // Used with a chosen implementation class, which needs a public (TemplateManager, ImplData)
  // constructor. Unchecked exceptions are rethrown as they are, and checked ones, such as
  // NoSuchMethodException, are wrapped in RuntimeException.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] { org.jamon.TemplateManager.class, ImplData.class  }).newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }
  
  // Default implementation, built directly with this proxy's TemplateManager and ImplData.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new JAMonDebugImpl(getTemplateManager(), getImplData());
  }
  
  // The two collections are captured in the returned renderer; each renderTo renders with them and
  // flushes.
  public org.jamon.Renderer makeRenderer(final Collection<Monitor> progMonitors, final Collection<Monitor> httpMonitors)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        JAMonDebug.this.render( jamonWriter, progMonitors, httpMonitors);
      }
    }
    ;
  }
  
  public void render(Writer jamonWriter, Collection<Monitor> progMonitors, Collection<Monitor> httpMonitors)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, progMonitors, httpMonitors);
    jamonWriter.flush();
  }
  
  // Both setters run before constructImpl, since the implementation is created from this ImplData.
  public void renderNoFlush(Writer jamonWriter, Collection<Monitor> progMonitors, Collection<Monitor> httpMonitors)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setProgMonitors(progMonitors);
    implData.setHttpMonitors(httpMonitors);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped if the implementation throws while writing.
    reset();
  }
  
  // For use inside an enclosing template: renderChild renders with the captured collections and
  // leaves flushing to the caller.
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(final Collection<Monitor> progMonitors, final Collection<Monitor> httpMonitors)
  {
    return new com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        JAMonDebug.this.renderNoFlush(jamonWriter, progMonitors, httpMonitors);
      }
    }
    ;
  }
}
