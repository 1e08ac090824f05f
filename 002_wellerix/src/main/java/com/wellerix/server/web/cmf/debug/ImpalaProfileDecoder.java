/*
 * Proxy for a debug page that offers forms for decoding a pasted profile, built on the DebugBase
 * template. It takes no required arguments, so renderNoFlush only builds an implementation through
 * the TemplateManager, lets it write, and resets. makeRenderer delays a flushing render until
 * renderTo runs. makeParentRenderer lets a DebugBase ParentRenderer call renderNoFlush as its
 * child content. ImpalaProfileDecoderImpl is the default implementation.
 */
package com.wellerix.server.web.cmf.debug;

import java.io.IOException;
import java.io.Writer;

@org.jamon.annotations.Template(
  signature = "6A07B49D3420581188033D5B132AAE4E",
  inheritanceDepth = 3,
  optionalArguments = {
    @org.jamon.annotations.Argument(name = "pageId", type = "String"),
    @org.jamon.annotations.Argument(name = "pageClass", type = "String"),
    @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
    @org.jamon.annotations.Argument(name = "allowNoLicense", type = "boolean"),
    @org.jamon.annotations.Argument(name = "bodyClass", type = "String"),
    @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String")
  },
  methods = {
    @org.jamon.annotations.Method(name = "bodyclass"),
    @org.jamon.annotations.Method(name = "renderTitleBar"),
    @org.jamon.annotations.Method(name = "pageclass"),
    @org.jamon.annotations.Method(name = "title")
  }
)
public class ImpalaProfileDecoder
  extends DebugBase
{
  // Empty because the template declares no required arguments of its own, so everything it carries
  // comes from DebugBase.ImplData.
  public static class ImplData
    extends DebugBase.ImplData
  {}
  
  public ImpalaProfileDecoder(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ImpalaProfileDecoder(String p_path) { super(p_path); }
  
  public ImpalaProfileDecoder()
  {
    super("/com/wellerix/server/web/cmf/debug/ImpalaProfileDecoder");
  }
  
  public static abstract interface Intf
    extends DebugBase.Intf
  {
    public abstract void renderNoFlush(Writer writer)
      throws IOException;
  }
  
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData() { return (ImplData)super.getImplData(); }
  
  // Looks up the (TemplateManager, ImpalaProfileDecoder.ImplData) constructor by reflection.
  // Checked exceptions are wrapped in RuntimeException, including a missing constructor and an
  // exception thrown inside the constructor. Unchecked exceptions pass through.
  public org.jamon.AbstractTemplateImpl constructImpl(Class <? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return (org.jamon.AbstractTemplateImpl)p_class
        .getConstructor(new Class[] { org.jamon.TemplateManager.class, ImpalaProfileDecoder.ImplData.class })
        
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e;
    } catch (Exception e) {
      throw new RuntimeException(e); }
  }
  
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ImpalaProfileDecoderImpl(getTemplateManager(), getImplData());
  }
  
  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ImpalaProfileDecoder.this.render(jamonWriter);
      }
    };
  }
  
  public void render(Writer jamonWriter) throws IOException
  {
    renderNoFlush(jamonWriter);
    jamonWriter.flush();
  }
  
  // No arguments are stored before constructImpl. reset is reached only when rendering does not
  // throw.
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
  
  public DebugBase.ParentRenderer makeParentRenderer()
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter) throws IOException {
        ImpalaProfileDecoder.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
