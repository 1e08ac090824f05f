/*
 * Proxy for a template with one required String argument, message. Callers render it with render
 * or renderNoFlush, or defer that with makeRenderer. Each path ends in renderNoFlush: it stores
 * message in ImplData, has the TemplateManager build an implementation from that data, writes
 * through it, and resets the proxy. NewHostsSelectionImpl receives the message through the
 * ImplData given to its constructor.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="FD19958D3BF7F5EE9FEF3F8A02B5C730", requiredArguments={
  @Argument(name="message", type="String")
})
public class NewHostsSelection extends AbstractTemplateProxy
{
  public NewHostsSelection(TemplateManager p_manager) {
    super(p_manager);
  }

  protected NewHostsSelection(String p_path) {
    super(p_path);
  }

  public NewHostsSelection() {
    super("/com/wellerix/server/web/cmf/wizard/hosts/NewHostsSelection");
  }

  // Holds the only argument; it is set on every renderNoFlush call before the implementation is
  // built.
  public static class ImplData extends AbstractTemplateProxy.ImplData
  {
    public void setMessage(String message) {
      m_message = message;
    }
    public String getMessage() {
      return m_message;
    }
    private String m_message;
  }

  public interface Intf extends AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflectively invokes a (TemplateManager, ImplData) constructor on the given class. Runtime
  // exceptions pass through, and checked ones are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class [] { TemplateManager.class, NewHostsSelection.ImplData.class }).newInstance(new Object [] { getTemplateManager(), getImplData() });
    }
    catch(RuntimeException e) { throw e; }
    catch(Exception e) { throw new RuntimeException(e); }

  }

  // Builds NewHostsSelectionImpl directly from the current data.
  protected AbstractTemplateImpl constructImpl()
  {
    return new NewHostsSelectionImpl(getTemplateManager(), getImplData());
  }

  // The message is captured when the renderer is made and passed to render each time renderTo
  // runs, so one renderer can be reused.
  public Renderer makeRenderer(String message)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        NewHostsSelection.this.render(jamonWriter, message);
      }
    }
;
  }

  // Renders, then flushes the writer.
  public void render(Writer jamonWriter, String message)
    throws IOException
  {
    renderNoFlush(jamonWriter, message);
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter, String message)
    throws IOException
  {
    // The message must be stored before constructImpl, because the implementation is built from
    // this ImplData. reset() then clears it so a later render cannot reuse a stale message.
    ImplData implData = getImplData();
    implData.setMessage(message);
    NewHostsSelection.Intf instance = (NewHostsSelection.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }
}
