/*
 * Template proxy for the managed-ports debug page. A caller passes the list of port descriptions
 * to `render` or `renderNoFlush`, which stores it in this proxy's `ImplData`. The proxy then asks
 * the `TemplateManager` to build the implementation, renders it and resets the proxy. The renderer
 * factories capture the list so that rendering can be deferred or embedded in a parent template.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.cmf.service.PortGatherer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

@Template(signature = "1DBB2935B4C1D7176E170BB884F638C1", inheritanceDepth = 3,
  requiredArguments = { @Argument(name = "ports", type = "List<PortInfo>") },
  optionalArguments = { @Argument(name = "pageId", type = "String"),
    @Argument(name = "pageClass", type = "String"), @Argument(name = "loggedIn", type = "boolean"),
    @Argument(name = "allowNoLicense", type = "boolean"), @Argument(name = "bodyClass", type = "String"),
    @Argument(name = "selectedAppTab", type = "String") },
  methods = { @Method(name = "bodyclass"), @Method(name = "renderTitleBar"),
    @Method(name = "pageclass"), @Method(name = "title") })
public class ScmPorts extends DebugBase
{
  // Carries the required ports list from the proxy to the implementation, alongside the optional
  // arguments held by the base ImplData.
  public static class ImplData extends DebugBase.ImplData
  {
    private List<PortGatherer.PortInfo> m_ports;

    public void setPorts(List<PortGatherer.PortInfo> ports)
    {
      m_ports = ports;
    }

    public List<PortGatherer.PortInfo> getPorts()
    {
      return m_ports;
    }
  }

  public ScmPorts(TemplateManager p_manager)
  {
    super(p_manager);
  }
  
  protected ScmPorts(String path)
  {
    super(path);
  }

  public ScmPorts()
  {
    // The no-argument form names the template by its fixed classpath path instead of taking a
    // manager.
    super("/com/wellerix/server/web/cmf/debug/ScmPorts");
  }

  public static interface Intf extends DebugBase.Intf
  {
    public void renderNoFlush(Writer jamonWriter) throws IOException;
  }

  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction requires a public constructor taking `(TemplateManager, ImplData)`;
  // runtime exceptions are rethrown unchanged and checked reflection failures are wrapped in
  // `RuntimeException`.
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(new Class[] {org.jamon.TemplateManager.class, ImplData.class}).newInstance(new Object[] {getTemplateManager(), getImplData()});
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
    return new ScmPortsImpl(getTemplateManager(), getImplData());
  }

  // The returned renderer captures `ports`, and each `renderTo` call goes through `render`, so it
  // flushes the writer.
  public Renderer makeRenderer(final List<PortGatherer.PortInfo> ports)
  {
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter) throws IOException
      {
        ScmPorts.this.render(jamonWriter, ports);
      }
    };
  }

  public void render(Writer jamonWriter, List<PortGatherer.PortInfo> ports) throws IOException
  {
    renderNoFlush(jamonWriter, ports);
    jamonWriter.flush();
  }

  // The ports must be stored before `constructImpl` because the implementation copies them in its
  // constructor. `reset()` afterwards gives the proxy fresh ImplData so arguments do not carry
  // over into the next render.
  public void renderNoFlush(Writer jamonWriter, List<PortGatherer.PortInfo> ports) throws IOException
  {
    ImplData implData = getImplData();
    implData.setPorts(ports);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

  // Unlike `makeRenderer`, the parent renderer calls `renderNoFlush`, leaving flushing to the
  // enclosing template.
  public ParentRenderer makeParentRenderer(final List<PortGatherer.PortInfo> ports)
  {
    return new ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter) throws IOException
      {
        ScmPorts.this.renderNoFlush(jamonWriter, ports);
      }
    };
  }
}
