/*
 * Proxy for the user limits table template, whose one required argument says whether the viewer
 * may change service configuration. Each render stores that flag in the ImplData and has the
 * template manager build the implementation. The implementation copies the flag and writes the
 * output, and then the proxy resets. A Renderer can capture the flag for a later render.
 */
package com.wellerix.server.web.cmf.rman.pools.include;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(signature="24614E6771F7F152AF2534BDFAC15865", requiredArguments={@Argument(name="hasServiceConfigAuthority", type="boolean")})
public class UserLimitsTable
  extends AbstractTemplateProxy
{
  public UserLimitsTable(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected UserLimitsTable(String p_path)
  {
    super(p_path);
  }
  
  public UserLimitsTable()
  {
    super("/com/wellerix/server/web/cmf/rman/pools/include/UserLimitsTable");
  }
  
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }
  
  public ImplData getImplData()
  {
    return (ImplData)super.getImplData();
  }
  
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      // Requires a public constructor taking exactly a TemplateManager and this class's ImplData,
      // as UserLimitsTableImpl has. Checked reflection failures are rethrown as RuntimeException,
      // and unchecked ones pass through.
      Constructor<? extends AbstractTemplateImpl> constructor = p_class.getConstructor(new Class[] { TemplateManager.class, ImplData.class });
      return (AbstractTemplateImpl)constructor.newInstance(new Object[] { getTemplateManager(), getImplData() });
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
    return new UserLimitsTableImpl(getTemplateManager(), getImplData());
  }
  
  public void render(Writer jamonWriter, boolean hasServiceConfigAuthority)
    throws IOException
  {
    renderNoFlush(jamonWriter, hasServiceConfigAuthority);
    jamonWriter.flush();
  }
  
  public void renderNoFlush(Writer jamonWriter, boolean hasServiceConfigAuthority)
    throws IOException
  {
    ImplData implData = getImplData();
    // The flag must be set before the implementation is built, because its constructor copies the
    // flag once and never reads it again.
    implData.setHasServiceConfigAuthority(hasServiceConfigAuthority);
    Intf instance = (Intf)getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // This call is skipped if rendering throws.
    reset();
  }
  
  public Renderer makeRenderer(final boolean hasServiceConfigAuthority)
  {
    return new AbstractRenderer()
    {
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        UserLimitsTable.this.render(jamonWriter, hasServiceConfigAuthority);
      }
    };
  }
  
  public static abstract interface Intf
    extends AbstractTemplateProxy.Intf
  {
    public abstract void renderNoFlush(Writer paramWriter)
      throws IOException;
  }
  
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    /**
     * Defaults to false until set. renderNoFlush always sets it before an implementation is built.
     */
    private boolean m_hasServiceConfigAuthority;
    
    public void setHasServiceConfigAuthority(boolean p_hasServiceConfigAuthority)
    {
      m_hasServiceConfigAuthority = p_hasServiceConfigAuthority;
    }
    
    public boolean getHasServiceConfigAuthority()
    {
      return m_hasServiceConfigAuthority;
    }
  }
}
