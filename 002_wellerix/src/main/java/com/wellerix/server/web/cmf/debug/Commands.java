/*
 * Front object for the debug commands table. The caller's collection of commands is stored on a
 * data object, the template manager builds the implementation from it, and that implementation
 * writes the page. render flushes after writing and renderNoFlush does not. makeRenderer and
 * makeParentRenderer wrap the same calls for later use with a writer.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.model.DbCommand;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.util.Collection;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * There is one required argument, the command collection. The optional page arguments and four
 * methods match those declared for the command completion page.
 */
@Template(
  signature = "C695529F9DE13BAA574FA86309B88411",
  inheritanceDepth = 3,
  requiredArguments = {
        @Argument(name = "commands", type = "Collection<DbCommand>")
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
public class Commands extends DebugBase
{
  public Commands(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected Commands(String p_path)
  {
    super(p_path);
  }

  public Commands()
  {
    super("/com/wellerix/server/web/cmf/debug/Commands");
  }

  public static interface Intf extends DebugBase.Intf
  {

    public abstract void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Carries the collection from renderNoFlush to the implementation's constructor, storing the
  // reference it is given.
  public static class ImplData extends DebugBase.ImplData
  {

    public void setCommands(Collection<DbCommand> p_commands)
    {
      m_commands = p_commands;
    }
    public Collection<DbCommand> getCommands()
    {
      return m_commands;
    }
    private Collection<DbCommand> m_commands;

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


  // The class passed in must have a public (TemplateManager, ImplData) constructor. A failed
  // lookup, or a checked exception from that constructor, becomes a RuntimeException.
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
    return new CommandsImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final Collection<DbCommand> p_commands)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        Commands.this.render(jamonWriter, p_commands);
      }

    };
  }

  public void render(Writer jamonWriter, Collection<DbCommand> p_commands)
    throws IOException
  {
    renderNoFlush(jamonWriter, p_commands);
    jamonWriter.flush();
  }

  // The data is set before construction because CommandsImpl reads the collection in its
  // constructor. If rendering throws, reset is skipped.
  public void renderNoFlush(Writer jamonWriter, Collection<DbCommand> p_commands)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setCommands(p_commands);
    Commands.Intf instance = (Commands.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // The child is rendered without a flush.
  public DebugBase.ParentRenderer makeParentRenderer(final Collection<DbCommand> p_commands)
  {
    return new DebugBase.ParentRenderer()
    {
      protected void renderChild(Writer jamonWriter)
        throws IOException
      {
        Commands.this.renderNoFlush(jamonWriter, p_commands);
      }

    };
  }

}
