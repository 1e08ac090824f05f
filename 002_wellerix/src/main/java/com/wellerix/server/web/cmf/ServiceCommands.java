/*
 * Jamon template proxy for a service's commands tab, adding an offset and a limit to the arguments
 * of the service base template. A caller either renders directly, supplying service, handler,
 * offset and limit, or obtains a renderer or parent renderer that defers rendering. Each render
 * stores the arguments in the proxy's ImplData, asks the template manager to construct the
 * implementation from it, renders, and then resets the proxy.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateImpl;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Method;
import org.jamon.annotations.Template;

/**
 * Commands tab for the service.
 */
@Template(
  signature = "AC8C8950AEF63F4A577F0B27D701A827",
  inheritanceDepth = 4,
  requiredArguments = {
    @Argument(name="service", type="DbService"),
    @Argument(name="serviceHandler", type="ServiceHandler"),
    @Argument(name="offset", type="int"),
    @Argument(name="limit", type="int")
  },
  optionalArguments = {
    @Argument(name="timeControlModel", type = "TimeControlModel"),
    @Argument(name="loggedIn", type = "boolean"),
    @Argument(name="breadcrumbs", type = "List<Link>"),
    @Argument(name = "selectedAppTab", type = "String"),
    @Argument(name="selectedPathType", type="CmfPath.Type")
  },
    methods = {
    @Method(
      name="title"
    ),
    @Method(
      name="bodyclass"
    )
  }
)
public class ServiceCommands
    extends ServiceBase
{



  // Argument holder that extends the base template's holder with the two paging values; both are 0
  // until set.
  public static class ImplData extends com.wellerix.server.web.cmf.ServiceBase.ImplData
  {
    private int m_offset;
    private int m_limit;

    public void setOffset(int p_offset)
    {
      m_offset = p_offset;
    }

    public int getOffset()
    {
      return m_offset;
    }

    public void setLimit(int p_limit)
    {
      m_limit = p_limit;
    }

    public int getLimit()
    {
      return m_limit;
    }
  }

  public ServiceCommands(TemplateManager p_templateManager)
  {
    super(p_templateManager);
  }

  protected ServiceCommands(String p_path)
  {
    super(p_path);
  }

  // The no-argument form names the template by its own resource path.
  public ServiceCommands()
  {
    super("/com/wellerix/server/web/cmf/ServiceCommands");
  }

  public interface Intf extends com.wellerix.server.web.cmf.ServiceBase.Intf
  {

    public void renderNoFlush(Writer jamonWriter)
      throws IOException;

  }

  // Returns this subclass so that the cast in getImplData succeeds.
  @Override
  protected AbstractTemplateProxy.ImplData makeImplData()
  {
    return new ImplData();
  }

  @Override
  public ImplData getImplData()
  {
    return (ImplData) super.getImplData();
  }

  // Reflective construction requires the implementation class to have a public constructor taking
  // a TemplateManager and this ImplData. Unchecked exceptions pass through unchanged, and checked
  // ones, such as a missing constructor, are wrapped in RuntimeException.
  @SuppressWarnings("unchecked")
  public AbstractTemplateImpl constructImpl(Class<? extends AbstractTemplateImpl> p_class)
  {
    try
    {
      return p_class.getConstructor(
        new Class [] { TemplateManager.class, ImplData.class })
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

  @Override
  protected AbstractTemplateImpl constructImpl()
  {
    return new ServiceCommandsImpl(getTemplateManager(), getImplData());
  }

  public Renderer makeRenderer(final DbService p_service, final ServiceHandler p_serviceHandler, final int p_offset, final int p_limit)
  {
    // Captures the four arguments now and renders only when renderTo is called.
    return new AbstractRenderer()
    {
      @Override
      public void renderTo(Writer jamonWriter)
        throws IOException
      {
        ServiceCommands.this.render(jamonWriter, p_service, p_serviceHandler, p_offset, p_limit);
      }
    };
  }

  public void render(Writer p_jamonWriter, final DbService p_service, final ServiceHandler p_serviceHandler, final int p_offset, final int p_limit)
    throws IOException
  {
    renderNoFlush(p_jamonWriter, p_service, p_serviceHandler, p_offset, p_limit);
    // Flushes after rendering; renderNoFlush leaves flushing to the caller.
    p_jamonWriter.flush();
  }

  public void renderNoFlush(final Writer p_jamonWriter, final DbService p_service, final ServiceHandler p_serviceHandler, final int p_offset, final int p_limit)
    throws IOException
  {
    // The arguments must be stored before constructImpl, because the implementation is built from
    // this ImplData.
    final ImplData implData = getImplData();
    implData.setService(p_service);
    implData.setServiceHandler(p_serviceHandler);
    implData.setOffset(p_offset);
    implData.setLimit(p_limit);
    Intf instance = (Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(p_jamonWriter);
    // Resets the proxy after rendering so the arguments just set do not carry into the next
    // render.
    reset();
  }

  public com.wellerix.server.web.cmf.ServiceBase.ParentRenderer makeParentRenderer(final int p_offset, final int p_limit)
  {
    // The parent supplies the service and handler when it renders its child; offset and limit are
    // fixed here.
    return new com.wellerix.server.web.cmf.ServiceBase.ParentRenderer()
    {
      @Override
      protected void renderChild(Writer jamonWriter, DbService p_service, ServiceHandler p_serviceHandler)
        throws IOException
      {
        ServiceCommands.this.renderNoFlush(jamonWriter, p_service, p_serviceHandler, p_offset, p_limit);
      }
    };
  }
}
