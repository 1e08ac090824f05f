/*
 * Serves as the handle that callers use for the command-details wizard step. Three optional
 * arguments are set through chained setters and stored, with "was set" flags, in the nested
 * ImplData. On render, the template manager turns that ImplData into an implementation object,
 * such as the CommandDetailsStepImpl that constructImpl() builds. That object fills in defaults
 * and writes the markup. render flushes the writer when done and renderNoFlush does not.
 */
package com.wellerix.server.web.cmf.wizard;

import org.jamon.annotations.Template;

@Template(signature = "2AF3EA66610EFA704C29B9A2AF6505E1", inheritanceDepth = 1, optionalArguments = { @org.jamon.annotations.Argument(name = "showAbortCommand", type = "boolean"), @org.jamon.annotations.Argument(name = "title", type = "String"), @org.jamon.annotations.Argument(name = "showChildCommands", type = "boolean") })
public class CommandDetailsStep extends WizardStepBase
{
  public CommandDetailsStep(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected CommandDetailsStep(String p_path)
  {
    super(p_path);
  }

  public CommandDetailsStep()
  {
    // Passes this template's own path to the base; subclasses pass theirs through the protected
    // path constructor instead.
    super("/com/wellerix/server/web/cmf/wizard/CommandDetailsStep");
  }

  protected boolean showAbortCommand;

  protected String title;

  protected boolean showChildCommands;

  // Every setter also raises its __IsNotDefault flag, so the implementation's defaulting can tell
  // a chosen value from an unset one; setShowAbortCommand(false) still counts as set even though
  // false is also the default.
  public static class ImplData extends com.wellerix.server.web.cmf.wizard.WizardStepBase.ImplData
  {
    private boolean m_showAbortCommand;

    public void setShowAbortCommand(boolean p_showAbortCommand)
    {
      m_showAbortCommand = p_showAbortCommand;
      m_showAbortCommand__IsNotDefault = true;
    }

    public boolean getShowAbortCommand()
    {
      return m_showAbortCommand;
    }

    private boolean m_showAbortCommand__IsNotDefault;

    public boolean getShowAbortCommand__IsNotDefault()
    {
      return m_showAbortCommand__IsNotDefault;
    }

    private String m_title;

    public void setTitle(String p_title)
    {
      m_title = p_title;
      m_title__IsNotDefault = true;
    }

    public String getTitle()
    {
      return m_title;
    }

    private boolean m_title__IsNotDefault;

    public boolean getTitle__IsNotDefault()
    {
      return m_title__IsNotDefault;
    }

    private boolean m_showChildCommands;

    public void setShowChildCommands(boolean p_showChildCommands)
    {
      m_showChildCommands = p_showChildCommands;
      m_showChildCommands__IsNotDefault = true;
    }

    public boolean getShowChildCommands()
    {
      return m_showChildCommands;
    }

    private boolean m_showChildCommands__IsNotDefault;

    public boolean getShowChildCommands__IsNotDefault()
    {
      return m_showChildCommands__IsNotDefault;
    }
  }

  public interface Intf extends com.wellerix.server.web.cmf.wizard.WizardStepBase.Intf
  {
    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // The cast in getImplData holds only while this returns a CommandDetailsStep.ImplData; any other
  // type makes getImplData throw ClassCastException.
  protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Returns this so calls chain, e.g. new CommandDetailsStep().setTitle("Step
  // 2").setShowChildCommands(true).render(out).
  public final CommandDetailsStep setShowAbortCommand(boolean p_showAbortCommand)
  {
    getImplData().setShowAbortCommand(p_showAbortCommand);
    return this;
  }

  public final CommandDetailsStep setTitle(String p_title)
  {
    getImplData().setTitle(p_title);
    return this;
  }

  public final CommandDetailsStep setShowChildCommands(boolean p_showChildCommands)
  {
    getImplData().setShowChildCommands(p_showChildCommands);
    return this;
  }

  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      // Reflection finds only a public constructor taking exactly TemplateManager and this class's
      // ImplData; checked failures such as a missing constructor are wrapped in RuntimeException,
      // while unchecked ones pass through unchanged.
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new CommandDetailsStepImpl(getTemplateManager(), getImplData());
  }

  public org.jamon.Renderer makeRenderer()
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandDetailsStep.this.render(jamonWriter);
      }
    };
  }

  public void render(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter);
    // The flush comes only after the whole step is written; renderNoFlush leaves flushing to a
    // caller that keeps the writer open.
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The cast needs the manager's object to implement this Intf; CommandDetailsStepImpl does,
    // taking renderNoFlush from WizardStepBaseImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Skipped when rendering throws, because the exception leaves the method first.
    reset();
  }

  public ParentRenderer makeParentRenderer()
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandDetailsStep.this.renderNoFlush(jamonWriter);
      }
    };
  }
}
