/*
 * Jamon proxy for a template with one required String argument, message. Each render call stores
 * the message in ImplData, asks the TemplateManager for an implementation bound to that ImplData,
 * has it write, and then calls reset. makeRenderer captures the message so that a later renderTo
 * repeats that sequence with a flush. The ImplData object is shared state between the proxy and
 * the implementation, so the message must be set before the implementation is built.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
    signature="FD19958D3BF7F5EE9FEF3F8A02B5C730",
    requiredArguments={
      @org.jamon.annotations.Argument(name="message", type="String")
    }
)
public class ExistingHostsSelection
  extends org.jamon.AbstractTemplateProxy
{
  

  public ExistingHostsSelection(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ExistingHostsSelection(String p_path)
  {
    super(p_path);
  }
  
  public ExistingHostsSelection()
  {
    super("/com/wellerix/server/web/cmf/wizard/hosts/ExistingHostsSelection");
  }
  


  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Holds the required argument; it stays null until renderNoFlush sets it.
     */
    private String m_message;
    public void setMessage(String message)
    {
      this.m_message = message;
    }
    public String getMessage()
    {
      return m_message;
    }

  }
  
  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;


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
  
  // Reflective build that shares getImplData(), so a message set before this call is visible to
  // the new implementation.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor( new Class [] { org.jamon.TemplateManager.class, ImplData.class } )
        .newInstance ( new Object[] { getTemplateManager(), getImplData() } );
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
    return new ExistingHostsSelectionImpl(getTemplateManager(), getImplData());
  }
  
  // The message is captured when the Renderer is built and applied only when renderTo runs.
  public org.jamon.Renderer makeRenderer(
    final String message
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        ExistingHostsSelection.this.render(jamonWriter,
          message
        );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter,
    final String message)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter,
      message);
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter,
    final String message)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl, because the implementation reads the argument from this
    // ImplData.
    implData.setMessage(message);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Runs only if rendering completed; if rendering threw, the stored message is left in
    // ImplData.
    reset();
  }

}
