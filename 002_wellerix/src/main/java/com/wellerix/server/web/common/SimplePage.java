/*
 * Acts as the Jamon proxy for a simple page that takes a title and a text body. Callers set
 * arguments on an ImplData object. renderNoFlush stores the two required values, asks the template
 * manager to build the implementation (SimplePageImpl by default), renders it and then calls
 * reset. The render, renderer and parent-renderer entry points all go through renderNoFlush.
 * ImplData carries the arguments from the proxy to the implementation's constructor.
 */
package com.wellerix.server.web.common;

import java.io.IOException;

/**
 * The annotation declares the two required arguments, the six optional ones inherited through
 * SimpleBase and the four overridable methods, for the template manager to read.
 */
@org.jamon.annotations.Template(signature="99FC023B83DD70A43C48D5886D96AAF9", requiredArguments={@org.jamon.annotations.Argument(name="pageTitle", type="String"), @org.jamon.annotations.Argument(name="pageContent", type="String")}, optionalArguments={@org.jamon.annotations.Argument(name="pageId", type="String"), @org.jamon.annotations.Argument(name="pageClass", type="String"), @org.jamon.annotations.Argument(name="loggedIn", type="boolean"), @org.jamon.annotations.Argument(name="allowNoLicense", type="boolean"), @org.jamon.annotations.Argument(name="bodyClass", type="String"), @org.jamon.annotations.Argument(name="selectedAppTab", type="String")}, methods={@org.jamon.annotations.Method(name="bodyclass"), @org.jamon.annotations.Method(name="renderTitleBar"), @org.jamon.annotations.Method(name="pageclass"), @org.jamon.annotations.Method(name="title")}, inheritanceDepth=2)
public class SimplePage extends SimpleBase
{
  public SimplePage(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets subclasses pass their own template path.
  protected SimplePage(String p_path)
  {
    super(p_path);
  }

  public SimplePage()
  {
    // Without a manager, the proxy is tied to its own template path.
    super("/com/wellerix/server/web/common/SimplePage");
  }

  // Adds the two required arguments to the parent's optional ones; SimplePageImpl reads both in
  // its constructor.
  public static class ImplData extends SimpleBase.ImplData
  {
    public void setPageTitle(String p_pageTitle)
    {
      m_pageTitle = p_pageTitle;
    }
    private String m_pageTitle;
    public String getPageTitle()
    {
      return m_pageTitle;
    }
    public void setPageContent(String p_pageContent)
    {
      m_pageContent = p_pageContent;
    }
    private String m_pageContent;
    public String getPageContent()
    {
      return m_pageContent;
    }
  }

  public interface Intf extends SimpleBase.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter) throws IOException;
  }

  @Override
 protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    // Returning this subclass is what makes the downcast in getImplData succeed.
    return new ImplData();
  }

  @Override
 public ImplData getImplData()
  {
      return (ImplData) super.getImplData();
  }

  @Override
 public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // The implementation class must have a public constructor taking (TemplateManager,
      // SimplePage.ImplData), as SimplePageImpl does. Reflection failures are wrapped in a
      // RuntimeException, and runtime exceptions pass through unchanged.
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
 protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new SimplePageImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer( final String pageTitle, final String pageContent)
  {
    // The renderer captures both arguments, so each renderTo call renders the page again and
    // flushes the writer.
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter,pageTitle,pageContent);
      }
    };
  }

  public void render(java.io.Writer jamonWriter,  String pageTitle,  String pageContent)
    throws IOException
  {
    renderNoFlush(jamonWriter,pageTitle,pageContent);
    // Flushing happens only after the whole page is written; renderNoFlush leaves flushing to the
    // caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter,  String pageTitle,  String pageContent)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setPageTitle(pageTitle);
    implData.setPageContent(pageContent);
    // The manager picks the implementation class; the cast relies on that class implementing
    // SimplePage.Intf.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset runs only after a successful render. If rendering throws, it is skipped and the
    // arguments just set stay on the proxy.
    reset();
  }

  public ParentRenderer makeParentRenderer(final String pageTitle, final String pageContent)
  {
    // Lets this page act as the child of a parent template, rendering without a flush.
    return new ParentRenderer()
    {
      protected void renderChild(java.io.Writer jamonWriter)
        throws IOException
      {
        renderNoFlush(jamonWriter,pageTitle,pageContent);
      }
    };
  }

}
