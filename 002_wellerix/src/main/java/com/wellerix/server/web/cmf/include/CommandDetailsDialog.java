/*
 * Serves as the Jamon proxy for a modal dialog that shows one command's details. Callers pass a
 * command, a service handler registry and a list of progress summaries, and may first call
 * setSwitchToCurrent. Rendering copies those arguments into the proxy's single ImplData, has the
 * template manager build an implementation bound to that data, writes through it, then calls
 * reset. Optional arguments inherited from ModalDialogBase live in the base ImplData, and only
 * switchToCurrent is added here. Because one ImplData holds every argument, optional setters must
 * run before render, and two renders on one instance at the same time would overwrite each other's
 * arguments.
 */
package com.wellerix.server.web.cmf.include;

import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;

/**
 * Declares three required and seven optional arguments plus the overridable methods. The order of
 * the required arguments matches the parameter order of render, renderNoFlush and the renderer
 * factories below, and inheritanceDepth 1 goes with extending ModalDialogBase.
 */
@org.jamon.annotations.Template
(
    signature="4B0CC4D900FFE9689354D78AAA832A01",
    inheritanceDepth=1,
    requiredArguments={
        @org.jamon.annotations.Argument(name="command", type="DbCommand"),
        @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry"),
        @org.jamon.annotations.Argument(name="progressSummaryList", type="List<ProgressSummary>")
    },
    optionalArguments={
        @org.jamon.annotations.Argument(name="focusFooterButton", type="boolean"),
        @org.jamon.annotations.Argument(name="destroyOnClose", type="boolean"),
        @org.jamon.annotations.Argument(name="id", type="String"),
        @org.jamon.annotations.Argument(name="defaultVisible", type="boolean"),
        @org.jamon.annotations.Argument(name="showCloseButton", type="boolean"),
        @org.jamon.annotations.Argument(name="dialogClass", type="String"),
        @org.jamon.annotations.Argument(name="switchToCurrent", type="boolean")
    },
    methods={
        @org.jamon.annotations.Method(name="footer"),
        @org.jamon.annotations.Method(name="title"),
        @org.jamon.annotations.Method(name="cancelButton"),
        @org.jamon.annotations.Method(name="closeButton", optionalArguments={
            @org.jamon.annotations.Argument(name="clazz", type="String")
        }),
        @org.jamon.annotations.Method(name="end"),
        @org.jamon.annotations.Method(name="dismissButton", requiredArguments={
            @org.jamon.annotations.Argument(name="label", type="String"),
            @org.jamon.annotations.Argument(name="clazz", type="String")
        })
    }
)
public class CommandDetailsDialog
  extends com.wellerix.server.web.common.ModalDialogBase
{
  // The manager passed here is the one renderNoFlush later asks to construct the implementation.
  public CommandDetailsDialog(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  // Lets a subclass bind the proxy to its own template path instead of this one.
  protected CommandDetailsDialog(String p_path)
  {
    super(p_path);
  }

  // Binds to this template's own path.
  public CommandDetailsDialog()
  {
    super("/com/wellerix/server/web/cmf/include/CommandDetailsDialog");
  }

  //
  // Template data
  //
  public static class ImplData
    extends com.wellerix.server.web.common.ModalDialogBase.ImplData
  {
    /**
     * Required-argument setters record no IsNotDefault flag, because these values have no default
     * and are always overwritten by renderNoFlush.
     */
    public void setCommand(com.wellerix.cmf.model.DbCommand p_command)
    {
      m_command = p_command;
    }
    private com.wellerix.cmf.model.DbCommand m_command;
    public com.wellerix.cmf.model.DbCommand getCommand() { return m_command; }

    public void setShr(com.wellerix.cmf.service.ServiceHandlerRegistry p_shr)
    {
      m_shr = p_shr;
    }
    private com.wellerix.cmf.service.ServiceHandlerRegistry m_shr;
    public com.wellerix.cmf.service.ServiceHandlerRegistry getShr() { return m_shr; }

    public void setProgressSummaryList(java.util.List<com.wellerix.cmf.command.ProgressSummary> p_progressSummaryList)
    {
      m_progressSummaryList = p_progressSummaryList;
    }
    private java.util.List<com.wellerix.cmf.command.ProgressSummary> m_progressSummaryList;
    public java.util.List<com.wellerix.cmf.command.ProgressSummary> getProgressSummaryList() { return m_progressSummaryList; }

    /**
     * Setting the flag is what keeps an explicit value. For example, calling this with false
     * leaves false in place, while never calling it leaves the flag false, and the implementation
     * then substitutes true.
     */
    public void setSwitchToCurrent(boolean p_switchToCurrent)
    {
      m_switchToCurrent = p_switchToCurrent;
      m_switchToCurrent__IsNotDefault = true;
    }
    private boolean m_switchToCurrent;
    public boolean getSwitchToCurrent() { return m_switchToCurrent; }
    private boolean m_switchToCurrent__IsNotDefault;
    public boolean getSwitchToCurrent__IsNotDefault() { return m_switchToCurrent__IsNotDefault; }
  }
  // Returns this subclass so the cast in getImplData always succeeds.
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  // Looks up a constructor taking (TemplateManager, ImplData) and invokes it reflectively. Runtime
  // exceptions pass through unchanged, and checked ones, such as a missing constructor, are
  // wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance(new Object [] { getTemplateManager(), getImplData() } );
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    // Builds the implementation directly, without reflection.
    return new CommandDetailsDialogImpl(getTemplateManager(), getImplData());
  }

  // Captures the arguments now but renders only when renderTo is called, and then flushes, since
  // it goes through render.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
  {
    return new org.jamon.AbstractRenderer()
    {
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandDetailsDialog.this.render(jamonWriter, command, shr, progressSummaryList);
      }
    };
  }
  public void render(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, command, shr, progressSummaryList);
    // Flushes only after the whole dialog has been written; renderNoFlush leaves flushing to the
    // caller.
    jamonWriter.flush();
  }
  public void renderNoFlush(final java.io.Writer jamonWriter, final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // The arguments must be in ImplData before constructImpl, because the implementation's
    // constructor reads them into final fields.
    implData.setCommand(command);
    implData.setShr(shr);
    implData.setProgressSummaryList(progressSummaryList);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering did not throw, so the proxy can be used for another render.
    reset();
  }

  public interface Intf
    extends com.wellerix.server.web.common.ModalDialogBase.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

  // Used when another template renders this one as its parent body; the child is written without a
  // flush.
  public ParentRenderer makeParentRenderer(final com.wellerix.cmf.model.DbCommand command, final com.wellerix.cmf.service.ServiceHandlerRegistry shr, final java.util.List<com.wellerix.cmf.command.ProgressSummary> progressSummaryList)
  {
    return new ParentRenderer()
    {
      protected void renderChild(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        CommandDetailsDialog.this.renderNoFlush(jamonWriter, command, shr, progressSummaryList);
      }
    };
  }

  // Returns this so the call can be chained in front of render.
  public final CommandDetailsDialog setSwitchToCurrent(boolean p_switchToCurrent)
  {
    getImplData().setSwitchToCurrent(p_switchToCurrent);
    return this;
  }
  protected boolean switchToCurrent;
}
