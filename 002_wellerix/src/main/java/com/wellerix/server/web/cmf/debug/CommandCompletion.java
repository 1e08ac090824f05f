/*
 * Front object for the command completion debug page. A caller passes a tracer and a flag, and
 * these are stored on a data object. The template manager then builds the implementation, which
 * reads them in its constructor and writes the page. render adds a flush after writing.
 * makeRenderer and makeParentRenderer defer the same call until a writer is supplied. The
 * implementation is built either by reflection on a given class or by creating
 * CommandCompletionImpl directly.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.command.CommandCompletionTracer;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Lists the required tracer and flag, six optional page arguments and four methods by name.
 */
@Template(
  signature = "BDBF65F0084518A74B90FA18C1241F9F",
  inheritanceDepth = 3,
  requiredArguments = {
        @Argument(name = "tracer", type = "CommandCompletionTracer"),
        @Argument(name = "hideNavBar", type = "boolean")
    },
  optionalArguments = {
        @Argument(name = "pageId", type = "String"),
        @Argument(name = "pageClass", type = "String"),
        @Argument(name = "loggedIn", type = "boolean"),
        @Argument(name = "allowNoLicense", type = "boolean"),
        @Argument(name = "bodyClass", type = "String"),
        @Argument(name = "selectedAppTab", type = "String")
    },
  methods = {
        @Method(name = "bodyclass"),
        @Method(name = "renderTitleBar"),
        @Method(name = "pageclass"),
        @Method(name = "title")
    }
)
public class CommandCompletion extends DebugBase
{
  public CommandCompletion(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected CommandCompletion(String p_path)
  {
    super(p_path);
  }

  // Binds the proxy to this page's fixed template path.
  public CommandCompletion()
  {
    super("/com/wellerix/server/web/cmf/debug/CommandCompletion");
  }

  public static interface Intf extends DebugBase.Intf
  {

    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Holds the arguments from the moment renderNoFlush sets them until the implementation's
  // constructor reads them.
  public static class ImplData extends DebugBase.ImplData
  {

    public void setTracer(CommandCompletionTracer p_tracer)
    {
      m_tracer = p_tracer;
    }
    public CommandCompletionTracer getTracer()
    {
      return m_tracer;
    }
    private CommandCompletionTracer m_tracer;

    public void setHideNavBar(boolean p_hideNavBar)
    {
      m_hideNavBar = p_hideNavBar;
    }
    public boolean getHideNavBar()
    {
      return m_hideNavBar;
    }
    private boolean m_hideNavBar;

  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // The given class must have a public constructor taking (TemplateManager, ImplData). Checked
  // reflection errors, including a failed lookup, are wrapped in RuntimeException, while runtime
  // exceptions pass through unchanged.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> constructor =
        p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new CommandCompletionImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final CommandCompletionTracer p_tracer, final boolean p_hideNavBar)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        CommandCompletion.this.render(jamonWriter, p_tracer, p_hideNavBar);
      }

    };
  }

  public void render(Writer jamonWriter, CommandCompletionTracer p_tracer, boolean p_hideNavBar)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_tracer, p_hideNavBar);
    jamonWriter.flush();
  }

  // The setters must run before constructImpl, because the implementation copies the tracer and
  // flag in its constructor. reset is reached only if rendering does not throw.
  public void renderNoFlush(Writer jamonWriter, CommandCompletionTracer p_tracer, boolean p_hideNavBar)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setTracer(p_tracer);
    implData.setHideNavBar(p_hideNavBar);
    CommandCompletion.Intf instance = (CommandCompletion.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Renders through renderNoFlush, so a child rendered this way leaves flushing to the caller.
  public DebugBase.ParentRenderer makeParentRenderer(final CommandCompletionTracer p_tracer, final boolean p_hideNavBar)
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        CommandCompletion.this.renderNoFlush(jamonWriter, p_tracer, p_hideNavBar);
      }

    };
  }

}
