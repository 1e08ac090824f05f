/*
 * Proxy for a Jamon debug page that renders an InspectorMerge, its one required argument. Each
 * render path stores the merge in ImplData, asks the TemplateManager for the implementation built
 * from that ImplData, lets it write the page and then calls reset; render also flushes the writer.
 * makeRenderer and makeParentRenderer capture the merge for later rendering, the second for use
 * inside an enclosing template. The optional page arguments come from DebugBase.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="2A3669ECDA7425916821B4945E7EF800",
    inheritanceDepth=3,
    requiredArguments={ 
        @org.jamon.annotations.Argument(name="merge", type="InspectorMerge")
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
public class InspectorDebug
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  public InspectorDebug(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected InspectorDebug(String p_path)
  {
    super(p_path);
  }
  
  public InspectorDebug()
  {
    super("/com/wellerix/server/web/cmf/debug/InspectorDebug");
  }
  
  // Carries the merge from renderNoFlush to the implementation's constructor; setMerge accepts
  // null without complaint.
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
    public void setMerge(com.wellerix.cmf.inspector.InspectorMerge merge)
    {
      m_merge = merge;
    }
    private com.wellerix.cmf.inspector.InspectorMerge m_merge;
    public com.wellerix.cmf.inspector.InspectorMerge getMerge() 
    {
      return m_merge;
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
  
  // Builds the given implementation class reflectively through its (TemplateManager, ImplData)
  // constructor. Checked reflection failures, including exceptions thrown inside that constructor,
  // surface as RuntimeException.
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
  
  // Direct construction of InspectorDebugImpl, without reflection.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new InspectorDebugImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.inspector.InspectorMerge merge)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        InspectorDebug.this.render( jamonWriter, merge);
      }
    }
    ;
  }
  
  // Renders and flushes; inside another template's output, prefer renderNoFlush so that only the
  // writer's owner flushes it.
  public void render(Writer jamonWriter, com.wellerix.cmf.inspector.InspectorMerge merge)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, merge);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, com.wellerix.cmf.inspector.InspectorMerge merge)
    throws java.io.IOException
  {
    // The merge has to be in ImplData before constructImpl, because InspectorDebugImpl reads it in
    // its constructor.
    ImplData implData = getImplData();
    implData.setMerge(merge);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Not reached if rendering throws.
    reset();
  }
  
  // renderChild hands the captured merge to renderNoFlush and never flushes.
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer(final com.wellerix.cmf.inspector.InspectorMerge merge)
  {
    return new com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        InspectorDebug.this.renderNoFlush(jamonWriter, merge);
      }
    }
    ;
  }
}
