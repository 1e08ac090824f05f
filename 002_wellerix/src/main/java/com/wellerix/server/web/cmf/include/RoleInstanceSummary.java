/*
 * Jamon proxy for a role instance summary fragment that takes a single DbRole. render and
 * renderNoFlush store the role in ImplData. The TemplateManager then builds a
 * RoleInstanceSummaryImpl, which writes the markup, and the proxy resets afterwards. makeRenderer
 * defers the same call until renderTo.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbRole;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.Constructor;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

/**
 * Declares the role as the only required argument, matching the parameters of render and
 * renderNoFlush.
 */
@Template(
  signature = "291B97BB4ACBCD9348CDB6F2C459B03B",
  requiredArguments = @Argument(
    name = "role",
    type = "DbRole"

  )
)
public class RoleInstanceSummary
  extends AbstractTemplateProxy
{

  /**
   * Carries the role from renderNoFlush to the implementation's constructor; it is overwritten on
   * every call.
   */
  public static class ImplData
    extends AbstractTemplateProxy.ImplData
  {
    private DbRole m_role;
    public void setRole(DbRole p_role)
    {
      m_role = p_role;
    }
    public DbRole getRole()
    {
      return m_role;
    }
  }
  public interface Intf
    extends AbstractTemplateProxy.Intf
  {

    public abstract void renderNoFlush(final Writer jamonOut)
      throws IOException;
  }
  @Override
  @SuppressWarnings("unchecked")
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }


  /**
   * Reflectively calls the (TemplateManager, ImplData) constructor. Runtime exceptions are
   * rethrown as they are, and checked ones are wrapped in RuntimeException.
   */
  @Override
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> implClass)
  {
    try
    {
      Constructor<? extends AbstractTemplateImpl> cons =
        implClass.getConstructor(new Class [] { org.jamon.TemplateManager.class, ImplData.class});
      return cons.newInstance(new Object[] { getTemplateManager(), getImplData()});
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  public RoleInstanceSummary(org.jamon.TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  protected RoleInstanceSummary(String p_path)
  {
    super(p_path);
  }
  public RoleInstanceSummary()
  {
    super("/com/wellerix/server/web/cmf/include/RoleInstanceSummary");
  }
  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceSummaryImpl(getTemplateManager(), getImplData());
  }

  /**
   * Nothing renders until renderTo; each renderTo call performs a flushing render.
   */
  public Renderer makeRenderer(final DbRole p_role)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(final Writer jamonOut)
        throws IOException
      {
        RoleInstanceSummary.this.render(jamonOut
          , p_role);
      }
    };
  }
  /**
   * Renders and then flushes; use renderNoFlush when embedding in a larger output.
   */
  public void render(final Writer jamonOut
    , final DbRole p_role)
    throws IOException
  {
    renderNoFlush(jamonOut
      , p_role);
    jamonOut.flush();
  }
  /**
   * The role must be stored before constructImpl, because the implementation copies it in its
   * constructor; reset follows the render.
   */
  public void renderNoFlush(final Writer jamonOut
    , final DbRole p_role)
    throws IOException
  {
    ImplData __jamon_implData = getImplData();
    __jamon_implData.setRole(p_role);
    RoleInstanceSummary.Intf instance = (RoleInstanceSummary.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonOut
);
    reset();
  }
}
