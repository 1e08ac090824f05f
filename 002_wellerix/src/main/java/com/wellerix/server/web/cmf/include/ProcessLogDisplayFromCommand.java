/*
 * Proxy for a template that renders process logs for a command; its only arguments are the command
 * and a ServiceHandlerRegistry. render and renderNoFlush store both arguments in the ImplData and
 * have the TemplateManager build a ProcessLogDisplayFromCommandImpl from it. That implementation
 * writes the output, and reset() is called afterwards. render also flushes the writer once the
 * output is written.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature="60D10EAA6529FAD5EA0847D3BA4E16DD",
  requiredArguments=
  {
    @org.jamon.annotations.Argument(name="command", type="DbCommand"),
    @org.jamon.annotations.Argument(name="shr", type="ServiceHandlerRegistry")
  })
public class ProcessLogDisplayFromCommand
  extends org.jamon.AbstractTemplateProxy
{
  public ProcessLogDisplayFromCommand(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ProcessLogDisplayFromCommand(String p_path)
  {
    super(p_path);
  }

  public ProcessLogDisplayFromCommand()
  {
    super("/com/wellerix/server/web/cmf/include/ProcessLogDisplayFromCommand");
  }

  // Holds the two required arguments. There are no optional ones, so no default flags are kept.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private com.wellerix.cmf.model.DbCommand m_command;
    public void setCommand(com.wellerix.cmf.model.DbCommand command) { m_command = command; }
    public com.wellerix.cmf.model.DbCommand getCommand() { return m_command; }

    private com.wellerix.cmf.service.ServiceHandlerRegistry m_shr;
    public void setShr(com.wellerix.cmf.service.ServiceHandlerRegistry shr) { m_shr = shr; }
    public com.wellerix.cmf.service.ServiceHandlerRegistry getShr() { return m_shr; }
  }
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


  // Calls the given class's (TemplateManager, ImplData) constructor through reflection. Unchecked
  // exceptions propagate as they are, and checked ones are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new ProcessLogDisplayFromCommandImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer captures both arguments and runs render, including its flush, only when
  // renderTo is called.
  public org.jamon.Renderer makeRenderer(final com.wellerix.cmf.model.DbCommand command,
      final com.wellerix.cmf.service.ServiceHandlerRegistry shr)
  {

    return new org.jamon.AbstractRenderer()
    {

      @Override
      public void renderTo(java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        render(jamonWriter, command, shr);
      }
    };
  }

  public void render(java.io.Writer jamonWriter,
      com.wellerix.cmf.model.DbCommand command,
      com.wellerix.cmf.service.ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter, command, shr);
    jamonWriter.flush();
  }

  // Both arguments are set before constructImpl, since the implementation reads them in its
  // constructor. reset() is skipped if rendering throws.
  public void renderNoFlush(java.io.Writer jamonWriter,
      com.wellerix.cmf.model.DbCommand command,
      com.wellerix.cmf.service.ServiceHandlerRegistry shr)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setCommand(command);
    implData.setShr(shr);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
