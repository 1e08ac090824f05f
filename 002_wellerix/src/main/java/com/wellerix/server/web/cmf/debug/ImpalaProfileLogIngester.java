/*
 * Proxy for a Jamon template that renders a debug page with two forms: one uploads a single log
 * file and the other names a server directory of logs, and both are posted for replay. Every
 * public render path ends in renderNoFlush. That method asks the TemplateManager for the
 * implementation built from this proxy's ImplData, lets it write the HTML, then calls reset. The
 * page has no required arguments, so ImplData adds nothing to what DebugBase already holds.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.Writer;

@org.jamon.annotations.Template(
    signature="6A07B49D3420581188033D5B132AAE4E",
    inheritanceDepth=3,
    requiredArguments={ 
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
public class ImpalaProfileLogIngester
  extends com.wellerix.server.web.cmf.debug.DebugBase
{
  public ImpalaProfileLogIngester(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }
  
  protected ImpalaProfileLogIngester(String p_path)
  {
    super(p_path);
  }
  
  // The path mirrors this class's package and name.
  public ImpalaProfileLogIngester()
  {
    super("/com/wellerix/server/web/cmf/debug/ImpalaProfileLogIngester");
  }
  
  public static class ImplData
    extends com.wellerix.server.web.cmf.debug.DebugBase.ImplData
  {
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
  
  // Looks up the public constructor that takes a TemplateManager and this ImplData, then calls it.
  // Unchecked exceptions pass through unchanged; checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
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
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImpalaProfileLogIngesterImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaProfileLogIngester.this.render( jamonWriter);
      }
    }
    ;
  }
  
  // Same as renderNoFlush followed by a flush of the writer; use renderNoFlush when an enclosing
  // template owns the writer.
  public void render(Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter)
    throws java.io.IOException
  {
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only when rendering returned normally; an IOException from the implementation skips it.
    reset();
  }
  
  // The child hook writes without flushing, so flushing stays with the caller that renders the
  // parent.
  public com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer makeParentRenderer()
  {
    return new com.wellerix.server.web.cmf.debug.DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws java.io.IOException
      {
        ImpalaProfileLogIngester.this.renderNoFlush(jamonWriter);
      }
    }
    ;
  }
}
