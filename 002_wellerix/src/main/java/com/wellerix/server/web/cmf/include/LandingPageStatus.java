/*
 * Holds the two arguments of the landing-page status template, a content URL and the
 * embedded-DB-check flag, and renders that template through the Jamon framework. A caller builds
 * an instance with a TemplateManager or with the default template path. It then calls render,
 * renderNoFlush or makeRenderer. renderNoFlush stores the arguments in this proxy's ImplData and
 * has the manager build an implementation, LandingPageStatusImpl by default via constructImpl,
 * which reads them and writes the markup. Because the arguments sit in shared ImplData between the
 * setters and the render, concurrent renders on one instance would use the same holder.
 */
package com.wellerix.server.web.cmf.include;

@org.jamon.annotations.Template(
  signature = "BD6BD1FD15BA54B46AA8679E501E4013",
  requiredArguments =
  {
    @org.jamon.annotations.Argument(name = "contentURL", type = "String")
    , @org.jamon.annotations.Argument(name = "enableEmbeddedDBCheck", type = "boolean")
  })
public class LandingPageStatus
  extends org.jamon.AbstractTemplateProxy
{
  // Per-render argument holder handed to the implementation's constructor; renderNoFlush sets both
  // values right before each render.
  public static class ImplData extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private String m_contentURL;
    public void setContentURL(String contentURL)
    {
      m_contentURL = contentURL;
    }
    public String getContentURL()
    {
      return m_contentURL;
    }

    private boolean m_enableEmbeddedDBCheck;
    public void setEnableEmbeddedDBCheck(boolean enableEmbeddedDBCheck)
    {
      m_enableEmbeddedDBCheck = enableEmbeddedDBCheck;
    }
    public boolean getEnableEmbeddedDBCheck()
    {
      return m_enableEmbeddedDBCheck;
    }

  }
  public LandingPageStatus(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected LandingPageStatus(String p_path)
  {
    super(p_path);
  }

  public LandingPageStatus()
  {
    super("/com/wellerix/server/web/cmf/include/LandingPageStatus");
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


  // Builds the implementation class chosen by the manager by reflection, so that class needs a
  // public constructor taking exactly (TemplateManager, ImplData); runtime exceptions pass through
  // unchanged, and checked reflection failures are wrapped in a RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] {
            org.jamon.TemplateManager.class,
            ImplData.class })
        .newInstance(new Object[] {
            getTemplateManager(),
            getImplData() });
    }
    catch (final RuntimeException e)
    {
      throw e;
    }
    catch (final Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new LandingPageStatusImpl(getTemplateManager(), getImplData());
  }

  // Captures both arguments so the page can be written later; each renderTo call goes through
  // render and therefore flushes the writer.
  public org.jamon.Renderer makeRenderer(final String contentURL, final boolean enableEmbeddedDBCheck) {
      return new org.jamon.AbstractRenderer() {
        @Override
        public void renderTo(java.io.Writer jamonWriter)
          throws java.io.IOException
        {
          LandingPageStatus.this.render(jamonWriter
            , contentURL
            , enableEmbeddedDBCheck
          );
        }

      };

  }

  public void render(java.io.Writer jamonWriter, String contentURL, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter    , contentURL, enableEmbeddedDBCheck);
    jamonWriter.flush();
  }

  public void renderNoFlush(java.io.Writer jamonWriter, String contentURL, boolean enableEmbeddedDBCheck)
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    implData.setContentURL(contentURL);
    implData.setEnableEmbeddedDBCheck(enableEmbeddedDBCheck);

    // The cast holds only when the manager returns an implementation of this template's Intf, such
    // as LandingPageStatusImpl.
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // Resets the proxy's argument state after output; if rendering throws, this line is skipped
    // and the old values stay until the next render sets new ones.
    reset();
  }


  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {

    void renderNoFlush(java.io.Writer jamonWriter)
      throws java.io.IOException;
  }

}
