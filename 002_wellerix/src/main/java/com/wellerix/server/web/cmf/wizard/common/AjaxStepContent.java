/*
 * Jamon proxy for a template whose one required argument is a list of message strings.
 * renderNoFlush stores the list in ImplData, asks the template manager for the implementation
 * built from that data, writes it, and resets the data. render adds a flush of the writer
 * afterwards. makeRenderer captures the list and renders it when renderTo is called.
 */
package com.wellerix.server.web.cmf.wizard.common;

import java.util.List;

@org.jamon.annotations.Template (
  signature = "6837E30901BE0D829A1B6EA9B0349CB3",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "messages", type = "List<String>")
  }
)
public class AjaxStepContent
  extends org.jamon.AbstractTemplateProxy
{
  public AjaxStepContent(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AjaxStepContent(String p_path)
  {
    super(p_path);
  }

  public AjaxStepContent()
  {
    super("/com/wellerix/server/web/cmf/wizard/common/AjaxStepContent");
  }

  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {

    // messages { List<String> }
    private List<String> m_messages;
    /**
     * The list reference is stored as given; the implementation takes it from here when
     * constructed.
     */
    public void setMessages(List<String> p_messages)
    {
      m_messages = p_messages;
    }
    public List<String> getMessages()
    {
      return m_messages;
    }

  }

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
      // Needs a public (TemplateManager, ImplData) constructor on the implementation class;
      // reflective checked exceptions are wrapped in RuntimeException, and unchecked ones are
      // rethrown unchanged.
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    }
    catch (RuntimeException e) { throw e; }
    catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new com.wellerix.server.web.cmf.wizard.common.AjaxStepContentImpl(getTemplateManager(), getImplData());
  }

  // renderer
  public org.jamon.Renderer makeRenderer(
    final List<String> messages)
  {
    return new org.jamon.AbstractRenderer() {
        public void renderTo(java.io.Writer jamonWriter) throws java.io.IOException
        {
          // The renderer holds on to the same list object, so changes made to it before renderTo
          // show up in the output.
          AjaxStepContent.this.render(
            jamonWriter,
            messages);
        }
      };
  }

  // render
  public void render(
    java.io.Writer jamonWriter,
    final List<String> messages
  ) throws java.io.IOException
  {
    renderNoFlush(
      jamonWriter,
      messages);
    jamonWriter.flush();
  }

  // renderNoFlush
  public void renderNoFlush(
    java.io.Writer jamonWriter,
    final List<String> messages
  ) throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl, since the implementation copies messages out of ImplData
    // during construction.
    implData.setMessages(messages);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
);
    // Clears the stored list so a later render on this proxy starts from fresh data.
    reset();
  }

  public static interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }
}
