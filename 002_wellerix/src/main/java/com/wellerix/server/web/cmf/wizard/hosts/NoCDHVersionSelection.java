/*
 * Proxy for a template taking one required long, disabledCdhVersion. The render methods store that
 * value in ImplData, have the template manager build an implementation that reads it, write the
 * output, then reset the proxy. makeRenderer captures the value so rendering can happen later.
 */
package com.wellerix.server.web.cmf.wizard.hosts;

@org.jamon.annotations.Template(
  signature = "853902E71D20BC037CA06705DBDA8B88",
  requiredArguments = {
    @org.jamon.annotations.Argument(name = "disabledCdhVersion", type = "long")}
)
public class NoCDHVersionSelection
  extends org.jamon.AbstractTemplateProxy
{
  public NoCDHVersionSelection(org.jamon.TemplateManager p_manager)
  { super(p_manager);
  }

  protected NoCDHVersionSelection(String p_path)
  { super(p_path);
  }

  public NoCDHVersionSelection()
  { super("/com/wellerix/server/web/cmf/wizard/hosts/NoCDHVersionSelection");
  }

  static public class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    /**
     * Holds the one required argument. It stays 0 until the setter runs.
     */
    private long m_disabledCdhVersion;
    
    public void setDisabledCdhVersion(long p_disabledCdhVersion)
    {
      m_disabledCdhVersion = p_disabledCdhVersion;
    }
    
    public long getDisabledCdhVersion()
    {
      return m_disabledCdhVersion;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(final java.io.Writer jamonWriter)
      throws java.io.IOException;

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

  // Needs a public (TemplateManager, ImplData) constructor on the class. Checked reflection
  // failures become RuntimeExceptions, and runtime ones are rethrown as they are.
  public org.jamon.AbstractTemplateImpl constructImpl(Class<? extends org.jamon.AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(org.jamon.TemplateManager.class, ImplData.class)
        .newInstance(getTemplateManager(), getImplData());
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

  protected org.jamon.AbstractTemplateImpl constructImpl()
  {
    return new NoCDHVersionSelectionImpl(getTemplateManager(), getImplData());
  }

  // The value is captured when the renderer is made, and every renderTo call renders it and
  // flushes.
  public org.jamon.Renderer makeRenderer(
    final long disabledCdhVersion
  )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override
      public final void renderTo(final java.io.Writer jamonWriter)
        throws java.io.IOException
      {
        NoCDHVersionSelection.this.render(jamonWriter
          , disabledCdhVersion
        );
      }
    };
  }

  public void render(final java.io.Writer jamonWriter
    , final long disabledCdhVersion
  )
    throws java.io.IOException
  {
    renderNoFlush(jamonWriter
      , disabledCdhVersion
    );
    jamonWriter.flush();
  }

  public void renderNoFlush(final java.io.Writer jamonWriter
    , final long disabledCdhVersion
  )
    throws java.io.IOException
  {
    ImplData implData = getImplData();
    // Must come before constructImpl, because the implementation's constructor copies the value
    // out of ImplData.
    implData.setDisabledCdhVersion(disabledCdhVersion);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter
    );
    // reset clears the stored data after writing, so each call supplies its own version value.
    reset();
  }

}
