/*
 * Proxy for a template that takes a recipients array and the URL of an alert publisher's
 * configuration. render, renderNoFlush and makeRenderer all end in renderNoFlush. It stores both
 * values in ImplData, has the template manager build an AllAlertsRecipientsImpl from that
 * ImplData, renders it, then resets the proxy. The template has no optional arguments, so nothing
 * needs setting before a render.
 */
package com.wellerix.server.web.cmf.include;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares exactly two required arguments and no optional ones.
 */
@Template(
    signature = "179848BC1AE99C86A96847BCC83579C3",
    requiredArguments = {
      @Argument(name = "recipients", type = "String[]"),
      @Argument(name = "alertPublisherConfigUrl", type = "String")})
public class AllAlertsRecipients
  extends AbstractTemplateProxy
{

  public AllAlertsRecipients(final TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected AllAlertsRecipients(final String p_path)
  {
    super(p_path);
  }

  public AllAlertsRecipients()
  {
    super("/com/wellerix/server/web/cmf/include/AllAlertsRecipients");
  }

  // Holds the two arguments of one render. Neither setter keeps a "not default" flag, since both
  // arguments are required.
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {

    public void setRecipients(final String[] p_recipients)
    {
      m_recipients = p_recipients;
    }

    public String[] getRecipients()
    {
      return m_recipients;
    }

    private String[] m_recipients;

    public void setAlertPublisherConfigUrl(final String p_alertPublisherConfigUrl)
    {
      m_alertPublisherConfigUrl = p_alertPublisherConfigUrl;
    }

    public String getAlertPublisherConfigUrl()
    {
      return m_alertPublisherConfigUrl;
    }

    private String m_alertPublisherConfigUrl;
  }


  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

    public void renderNoFlush(final Writer jamonWriter)
      throws IOException;

  }

  // The base proxy calls this to create its ImplData, so the cast in getImplData always holds.
  @SuppressWarnings("unchecked")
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

  // Builds the manager-chosen implementation class through a (TemplateManager, ImplData)
  // constructor. Runtime exceptions pass through, and checked reflection failures are wrapped in
  // RuntimeException.
  @Override
  public AbstractTemplateImpl constructImpl(final Class<? extends AbstractTemplateImpl> p_class)
  {
    try {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class })
        .newInstance(new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) { throw e; } catch (Exception e) { throw new RuntimeException(e); }
  }

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new AllAlertsRecipientsImpl(getTemplateManager(), getImplData());
  }

  // Captures the recipients and URL now and renders only when renderTo is called, flushing at the
  // end through render.
  public Renderer makeRenderer(final String[] recipients, final String alertPublisherConfigUrl)
  {
    return new AbstractRenderer()
      {

        @Override
        public void renderTo(final Writer jamonWriter)
          throws IOException
        {
          AllAlertsRecipients.this.render(jamonWriter, recipients, alertPublisherConfigUrl);
        }
      };
  }

  // Renders without flushing, then flushes the writer.
  public void render(final Writer jamonWriter, final String[] recipients, final String alertPublisherConfigUrl)
    throws IOException
  {
    renderNoFlush(jamonWriter, recipients, alertPublisherConfigUrl);
    jamonWriter.flush();
  }

  public void renderNoFlush(final Writer jamonWriter, final String[] recipients, final String alertPublisherConfigUrl)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRecipients(recipients);
    implData.setAlertPublisherConfigUrl(alertPublisherConfigUrl);
    // The manager constructs the implementation only after both values are in ImplData, because
    // the implementation reads them from there.
    AllAlertsRecipients.Intf instance = (AllAlertsRecipients.Intf)(getTemplateManager().constructImpl(this));
    instance.renderNoFlush(jamonWriter);
    // Clears this render's arguments so the proxy can be reused for the next render.
    reset();
  }

}
