/*
 * Renders a page describing one `DbCommand` through the Jamon template machinery. A caller hands
 * the command to `render`, `renderNoFlush`, `makeRenderer` or `makeParentRenderer`, and the
 * command is stored in `ImplData`. The template manager then builds the implementation from that
 * `ImplData`, has it write to the writer, and `reset()` is called afterwards. `makeRenderer`
 * delays all of this until `renderTo` is called, while `makeParentRenderer` lets the
 * `TraditionalBase` layout call back in to write the child section.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbCommand;

import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Declares `command` as the single required argument, plus a `bytesBarGraph` method taking `num`
 * and `denom` as longs; `inheritanceDepth` 3 corresponds to the `child_render_3` section that
 * `WatchCommandImpl` overrides.
 */
@Template(
    signature="039FF3B70D532C06FE567A8A496A24B3",
    requiredArguments = { 
       @org.jamon.annotations.Argument(name = "command", type = "DbCommand"),
    },
        
    methods = {
      @Method(name = "title")
      , @Method(name = "extraheader")
      , @Method(name = "cmfJS")
      , @Method(name = "cmfCSS")
      , @Method(name = "extrafooter")
      , @Method(name = "bodyclass")

      , @Method //
        (name = "bytesBarGraph", //
         requiredArguments = {
           @org.jamon.annotations.Argument(name = "num", type = "long"),
           @org.jamon.annotations.Argument(name = "denom", type = "long")}
         ) 
    }
  , inheritanceDepth = 3
)
public class WatchCommand extends com.wellerix.server.web.common.TraditionalBase {
  public WatchCommand(org.jamon.TemplateManager p_manager)
  { 
    super(p_manager); 
  }
  
  public WatchCommand()
  { 
    super("/com/wellerix/server/web/cmf/WatchCommand"); 
  }
  
  // Carries the argument from `renderNoFlush` to the implementation's constructor, which reads it
  // once when the instance is built.
  public static class ImplData extends com.wellerix.server.web.common.TraditionalBase.ImplData {
    
    private DbCommand m_command;
    public void setCommand(DbCommand p_command)
    {
      m_command = p_command;
    }
    
    public DbCommand getCommand()
    {
      return m_command;
    }
    
  }
  
  protected interface Intf extends com.wellerix.server.web.common.TraditionalBase.Intf
  {
  
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  
  }
  
  @Override
  protected ImplData makeImplData()
  {
    return new ImplData();
  }
  
  @Override
  public ImplData getImplData() {
    return (ImplData) super.getImplData();
  }
  
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      // Looks up a constructor of exactly (`TemplateManager`, `ImplData`), so any implementation
      // class given here must declare one; reflection's checked exceptions are wrapped in
      // `RuntimeException`, and runtime ones pass through unchanged.
      return p_class.getConstructor(
        new Class [] { org.jamon.TemplateManager.class
          , ImplData.class
        })
      .newInstance(new Object [] { getTemplateManager()
         , getImplData()
        });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }
  
  // Builds the known implementation directly, with no reflective lookup.
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new WatchCommandImpl(getTemplateManager(), getImplData());
  }
  
  // The command is captured now but nothing is written until `renderTo` runs, and every such call
  // flushes the writer.
  public org.jamon.Renderer makeRenderer(DbCommand p_command)
  {
    return new org.jamon.AbstractRenderer() {
        @Override public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          render(jamonWriter, p_command);
        }
      }
    ;
  }
  
  public void render(final java.io.Writer jamonWriter, DbCommand p_command)
      throws java.io.IOException {
    renderNoFlush(jamonWriter, p_command);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter, DbCommand p_command)
      throws java.io.IOException {
    ImplData implData = getImplData();
    
    // Must come before `constructImpl`, because `WatchCommandImpl` copies the command out of
    // `ImplData` in its constructor; setting it later would not reach that instance.
    implData.setCommand(p_command);
    
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    
    // Reached only if rendering returns normally; an `IOException` from the writer leaves through
    // the `throws` clause first.
    reset();
  }

  // Wraps this template so the parent layout can write its own markup around it and call
  // `renderChild` at the point where the command page belongs.
  public com.wellerix.server.web.common.TraditionalBase.ParentRenderer makeParentRenderer(final DbCommand p_command)
  {
    return new com.wellerix.server.web.common.TraditionalBase.ParentRenderer()
    {
      @Override
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        WatchCommand.this.renderNoFlush(jamonWriter, p_command);
      }
    };
  }

}
