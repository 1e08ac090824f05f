/*
 * Proxy for a template that renders a DiffConfigInfo together with a hasAnyAuthority flag. Both
 * arguments are required. renderNoFlush copies them into ImplData and has the TemplateManager
 * construct the implementation, which is ConfigRevisionDiffConfigsImpl by default. It renders that
 * into the writer and then resets the proxy. render adds a flush, and makeRenderer captures both
 * values for a later render.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.DiffConfigInfo;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
  signature = "3D23F0CBE583DE8DAE7C467A3E7D9C03",
  requiredArguments =
  {
    @Argument( name = "configInfo", type = "DiffConfigInfo" ),
    @Argument( name = "hasAnyAuthority", type = "boolean" ),
  }
)
public class ConfigRevisionDiffConfigs
  extends org.jamon.AbstractTemplateProxy
{
  public ConfigRevisionDiffConfigs(TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected ConfigRevisionDiffConfigs(String p_path)
  {
    super(p_path);
  }

  public ConfigRevisionDiffConfigs()
  {
    super("/com/wellerix/server/web/cmf/include/ConfigRevisionDiffConfigs");
  }

  // Holds the two required arguments between renderNoFlush and construction of the implementation.
  // configInfo is stored as given, with no null check.
  public static class ImplData
    extends org.jamon.AbstractTemplateProxy.ImplData
  {
    private DiffConfigInfo m_configInfo;
    public void setConfigInfo(DiffConfigInfo p_configInfo)
    {
      m_configInfo = p_configInfo;
    }
    public DiffConfigInfo getConfigInfo()
    {
      return m_configInfo;
    }
    private boolean m_hasAnyAuthority;
    public void setHasAnyAuthority(boolean p_hasAnyAuthority)
    {
      m_hasAnyAuthority = p_hasAnyAuthority;
    }
    public boolean getHasAnyAuthority()
    {
      return m_hasAnyAuthority;
    }
  }

  public interface Intf
    extends org.jamon.AbstractTemplateProxy.Intf
  {
    public void renderNoFlush(Writer jamonWriter)
      throws IOException;
  }

  @Override protected org.jamon.AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ConfigRevisionDiffConfigs.ImplData();
  }
  @Override public ConfigRevisionDiffConfigs.ImplData getImplData() { return (ConfigRevisionDiffConfigs.ImplData) super.getImplData(); }

  // Needs a public (TemplateManager, ConfigRevisionDiffConfigs.ImplData) constructor. Checked
  // reflection failures are wrapped in RuntimeException, and runtime exceptions pass through.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(TemplateManager.class, ConfigRevisionDiffConfigs.ImplData.class).newInstance(getTemplateManager(), getImplData());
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

  protected AbstractTemplateImpl constructImpl()
  {
    return new ConfigRevisionDiffConfigsImpl(getTemplateManager(), getImplData());
  }

  // The returned Renderer keeps both values and calls render, so it flushes the writer.
  public org.jamon.Renderer makeRenderer(
    DiffConfigInfo configInfo,
    boolean hasAnyAuthority     )
  {
    return new org.jamon.AbstractRenderer()
    {
      @Override public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ConfigRevisionDiffConfigs.this.render(jamonWriter,
          configInfo,
          hasAnyAuthority        );
      }
    };
  }

  public void render(Writer jamonWriter,
    DiffConfigInfo configInfo,
    boolean hasAnyAuthority     )
    throws IOException
  {
    renderNoFlush(jamonWriter,
      configInfo,
      hasAnyAuthority    );
    jamonWriter.flush();
  }

  public void renderNoFlush(Writer jamonWriter,
    DiffConfigInfo configInfo,
    boolean hasAnyAuthority     )
    throws IOException
  {
    ConfigRevisionDiffConfigs.ImplData implData = getImplData();
    // Both arguments must be stored before constructImpl, because the implementation reads them
    // from ImplData when it is built.
    implData.setConfigInfo(configInfo);
    implData.setHasAnyAuthority(hasAnyAuthority);
    ConfigRevisionDiffConfigs.Intf instance = (ConfigRevisionDiffConfigs.Intf) getTemplateManager().constructImpl(this      );
    instance.renderNoFlush(jamonWriter
      );
    // Resets the argument state after rendering, so each render must supply both values again.
    reset();
  }
}
