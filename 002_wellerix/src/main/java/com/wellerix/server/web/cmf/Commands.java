/*
 * Front end for the commands page template. A caller passes a collection of DbCommand objects to
 * render, renderNoFlush, makeRenderer or makeParentRenderer. renderNoFlush stores the collection
 * in this object's ImplData, asks the TemplateManager to build the implementation, renders it, and
 * then resets. The implementation reads the collection from the shared ImplData in its
 * constructor, so the argument must be stored before the implementation is constructed. render
 * adds a flush after renderNoFlush. The renderer factories defer that same call until later.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;

/**
 * The annotation declares the one required argument, commands, and the template methods inherited
 * from the base, including bytesBarGraph with two long arguments.
 */
@org.jamon.annotations.Template(
    signature = "2820BA24A620C310EE523E45EE68927F"
  , requiredArguments = 
    {  @org.jamon.annotations.Argument(name = "commands", type = "Collection<DbCommand>")}
  , methods = 
    {  @org.jamon.annotations.Method(name = "title")
     , @org.jamon.annotations.Method(name = "extraheader")
     , @org.jamon.annotations.Method(name = "cmfJS")
     , @org.jamon.annotations.Method(name = "cmfCSS")
     , @org.jamon.annotations.Method(name = "extrafooter")
     , @org.jamon.annotations.Method(name = "bodyclass")
     , @org.jamon.annotations.Method(name = "bytesBarGraph", requiredArguments = 
         {  @org.jamon.annotations.Argument(name = "num", type = "long")
          , @org.jamon.annotations.Argument(name = "denom", type = "long")})}
  , inheritanceDepth = 3
  )
public class Commands
  extends com.wellerix.server.web.common.TraditionalBase
{
  // Uses the given TemplateManager to construct implementations.
  public Commands(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Passes this template's path to the base class instead of a manager.
  public Commands()
  {
    super("/com/wellerix/server/web/cmf/Commands");
  }

  // Carries the commands argument from the proxy to CommandsImpl.
  public static class ImplData
    extends com.wellerix.server.web.common.TraditionalBase.ImplData
  {
    public void setCommands(java.util.Collection<DbCommand> p_commands)
    {
      m_commands = p_commands;
    }
    private java.util.Collection<DbCommand> m_commands;
    public java.util.Collection<DbCommand> getCommands()
    {
      return m_commands;
    }
  }
  protected interface Intf
    extends com.wellerix.server.web.common.TraditionalBase.Intf
  {
    void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
  @Override
  protected ImplData makeImplData()
  {
    ImplData d = new ImplData();
    return d;
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective path: the target class needs a public constructor that takes a TemplateManager and
  // a Commands.ImplData. Runtime exceptions pass through unchanged, and checked exceptions are
  // wrapped in a RuntimeException.
  public AbstractTemplateImpl constructImpl(java.lang.Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new java.lang.Class[] { org.jamon.TemplateManager.class, Commands.ImplData.class }).newInstance(new java.lang.Object[] { getTemplateManager(), getImplData() });
    }
    catch(java.lang.RuntimeException e) { throw e; }
    catch(java.lang.Exception e) { throw new java.lang.RuntimeException(e); }
  }

  // Direct path, which always builds CommandsImpl.
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.CommandsImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures the commands and calls render, with its flush, only when
  // renderTo is invoked.
  public Renderer makeRenderer(final java.util.Collection<DbCommand> commands)
  {
    return new AbstractRenderer() {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Commands.this.render(jamonWriter, commands);
      }
    };
  }

  public void render(final java.io.Writer jamonWriter, java.util.Collection<DbCommand> commands)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, commands);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, java.util.Collection<DbCommand> commands)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // This step must come first, because CommandsImpl copies getCommands() in its constructor.
    implData.setCommands(commands);
    Commands.Intf instance = (Commands.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Called after rendering so that the next call starts from fresh argument data.
    reset();
  }

  // Used when a parent template wraps this one. It calls renderNoFlush, so the parent decides when
  // to flush.
  public Commands.ParentRenderer makeParentRenderer(final java.util.Collection<DbCommand> commands)
  {
    return new Commands.ParentRenderer() {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        Commands.this.renderNoFlush(jamonWriter, commands);
      }
    };
  }

}
