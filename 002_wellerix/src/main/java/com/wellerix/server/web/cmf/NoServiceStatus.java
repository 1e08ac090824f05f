/*
 * Acts as the caller-facing proxy for the NoServiceStatus Jamon template, one level in a
 * ClustersBase inheritance chain. Rendering asks the template manager for an implementation built
 * from this proxy's ImplData, which here is NoServiceStatusImpl, and writes its output.
 * makeRenderer and makeParentRenderer wrap that rendering, either standalone with a flush or as
 * the child body of a parent template.
 */
package com.wellerix.server.web.cmf;

import java.io.IOException;
import java.io.Writer;

import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares the optional arguments and overridable methods that Jamon expects; the signature value
 * is left as it is.
 */
@Template(

    signature = "6A07B49D3420581188033D5B132AAE4E",

    inheritanceDepth = 3,

    optionalArguments = {

        @Argument(name = "pageId", type = "String"),

        @Argument(name = "pageClass", type = "String"),

        @Argument(name = "loggedIn", type = "boolean"),

        @Argument(name = "allowNoLicense", type = "boolean"),

        @Argument(name = "bodyClass", type = "String"),

        @Argument(name = "selectedAppTab", type = "String")

    }

    ,methods = {
        @Method(name = "bodyclass"),
        @Method(name = "renderTitleBar"),
        @Method(name = "pageclass"),
        @Method(name = "title")
    }
)
public class NoServiceStatus extends ClustersBase {
  public NoServiceStatus(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected NoServiceStatus(String p_path)
  {
    super(p_path);
  }

  public NoServiceStatus()
  {
    // The no-argument form binds the proxy to this template's fixed path.
    super("/com/wellerix/server/web/cmf/NoServiceStatus");
  }

  static public class ImplData extends ClustersBase.ImplData
  {
  }

  static public interface Intf extends ClustersBase.Intf
  {
    void renderNoFlush(Writer jamonWriter)
      throws IOException;

  } // end interface

  @Override
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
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
      // Reflectively finds the (TemplateManager, ImplData) constructor; checked reflection errors
      // are wrapped in RuntimeException, while runtime ones pass through unchanged.
      return p_class.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NoServiceStatusImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer() {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NoServiceStatus.this.render(jamonWriter);
      }
    };
  }

  public void render(Writer jamonWriter)
    throws IOException
  {
    renderNoFlush(jamonWriter);
    // Flushing happens only here; renderNoFlush leaves it to the caller.
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter)
    throws IOException
  {
    NoServiceStatus.Intf instance = (NoServiceStatus.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // reset() is called only after the implementation has finished writing, so the data it reads
    // is not cleared mid-render.
    reset();
  }

  public ClustersBase.ParentRenderer makeParentRenderer()
  {
    return new ClustersBase.ParentRenderer() {
      @Override
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        // Uses the non-flushing render, so the enclosing parent template controls when output is
        // flushed.
        NoServiceStatus.this.renderNoFlush(jamonWriter);
      }
    };
  }

}
