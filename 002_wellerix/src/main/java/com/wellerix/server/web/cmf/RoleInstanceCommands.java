/*
 * Renders a role instance's commands page by feeding a Jamon template three required values: the
 * role, an offset and a limit. A caller builds the proxy with a TemplateManager and then calls
 * render, renderNoFlush or makeRenderer. renderNoFlush stores the arguments in the shared
 * ImplData, has the manager build the implementation, renders it and then resets. Optional
 * arguments are set beforehand through the inherited RoleInstanceBase proxy, and the
 * implementation fills in whatever was left unset.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbRole;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.Renderer;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * requiredArguments match the parameters of render and renderNoFlush, while optionalArguments are
 * supplied through setters before rendering.
 */
@Template(
    signature = "D721F3473BEB8320BAA8DAF34AF7B5A6",
    inheritanceDepth = 4,
    requiredArguments = {
        @org.jamon.annotations.Argument(name = "role", type = "DbRole"),
        @org.jamon.annotations.Argument(name = "offset", type = "int"),
        @org.jamon.annotations.Argument(name = "limit", type = "int")},
    optionalArguments = {
        @org.jamon.annotations.Argument(name = "timeControlModel", type = "TimeControlModel"),
        @org.jamon.annotations.Argument(name = "loggedIn", type = "boolean"),
        @org.jamon.annotations.Argument(name = "breadcrumbs", type = "List<Link>"),
        @org.jamon.annotations.Argument(name = "selectedAppTab", type = "String"),
        @org.jamon.annotations.Argument(name = "selectedPathType", type = "CmfPath.Type")},
    methods = {
        @Method(name = "title"),
        @Method(name = "bodyclass")})
public class RoleInstanceCommands
  extends RoleInstanceBase
{
  public RoleInstanceCommands(org.jamon.TemplateManager p_manager)
  {
    super(p_manager);
  }

  protected RoleInstanceCommands(String p_path)
  {
    super(p_path);
  }

  public RoleInstanceCommands()
  {
    super("/com/wellerix/server/web/cmf/RoleInstanceCommands");
  }

  // Holds offset and limit beside the inherited role. Unlike optional values they carry no
  // not-default flag, since every render call sets them.
  public static class ImplData
    extends com.wellerix.server.web.cmf.RoleInstanceBase.ImplData
  {
    private int m_offset;
    public void setOffset(int p_offset) { m_offset = p_offset; }
    public int getOffset() { return m_offset; }

    private int m_limit;
    public void setLimit(int p_limit) { m_limit = p_limit; }
    public int getLimit() { return m_limit; }

  }
  public interface Intf
    extends RoleInstanceBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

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

  // Builds an implementation reflectively through its (TemplateManager, ImplData) constructor.
  // Unchecked exceptions pass through unchanged, while checked ones such as a missing constructor
  // are wrapped in RuntimeException.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class
        .getConstructor(new Class [] { org.jamon.TemplateManager .class, ImplData.class })
        .newInstance(new Object [] { getTemplateManager(), getImplData() });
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

  // Direct construction of the implementation, fed the same ImplData instance that this proxy
  // fills.
  protected AbstractTemplateImpl constructImpl()
  {
    return new RoleInstanceCommandsImpl(getTemplateManager(), getImplData());
  }

  // The renderer captures the three arguments and defers all work to render, so output is written
  // and flushed only when renderTo is called.
  public Renderer makeRenderer(final DbRole role, final int offset, final int limit)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        render(jamonWriter, role, offset, limit);
      }
    };
  }

  public void render(final Writer jamonWriter, final DbRole role, final int offset, final int limit)
    throws IOException
  {
    renderNoFlush(jamonWriter, role, offset, limit);
    jamonWriter.flush();
  }

  // The arguments must be on ImplData before constructImpl, because the implementation copies them
  // in its constructor.
  public void renderNoFlush(final Writer jamonWriter, final DbRole role, final int offset, final int limit)
    throws IOException
  {
    ImplData implData = getImplData();
    implData.setRole(role);
    implData.setOffset(offset);
    implData.setLimit(limit);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    // If rendering throws, the exception leaves the method first and reset is not reached.
    reset();
  }

  // Lets a parent template supply the role at render time while offset and limit are fixed now. It
  // goes through renderNoFlush, so the writer is not flushed here.
  public ParentRenderer makeParentRenderer(final int offset, final int limit)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbRole role)
        throws IOException
      {
        RoleInstanceCommands.this.renderNoFlush(jamonWriter, role, offset, limit);
      }
    };
  }

}
