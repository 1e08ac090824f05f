/*
 * Holds the arguments for the service selector template and hands them to ServiceSelectorImpl,
 * using the same proxy flow as the health table. An optional serviceCount map is set first through
 * the chained setter. render or renderNoFlush then stores the required handler collection and
 * selector type in ImplData, has the TemplateManager build the implementation from it, writes the
 * output and calls reset.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ServiceHandler;

import java.io.IOException;
import java.io.Writer;
import java.util.Map;

import org.jamon.AbstractRenderer;
import org.jamon.AbstractTemplateProxy;
import org.jamon.Renderer;
import org.jamon.TemplateManager;
import org.jamon.annotations.Argument;
import org.jamon.annotations.Template;

@Template(
    signature = "EA1862007AAA835A8A8C237EDD2A182D",
    requiredArguments = {
  @Argument(name = "serviceHandlers", type = "Collection<ServiceHandler>"),
  @Argument(name = "selectorType", type = "String") },
    optionalArguments = { @Argument(name = "serviceCount", type = "Map<String,Integer>") })
public class ServiceSelector extends AbstractTemplateProxy {
  protected Map<String, Integer> serviceCount;

  // Passes all three arguments to the implementation. Only serviceCount carries a flag recording
  // whether it was set.
  public static class ImplData extends AbstractTemplateProxy.ImplData {
    private java.util.Collection<ServiceHandler> m_serviceHandlers;

    public void setServiceHandlers(java.util.Collection<ServiceHandler> serviceHandlers) {
      m_serviceHandlers = serviceHandlers;
    }

    public java.util.Collection<ServiceHandler> getServiceHandlers() {
      return m_serviceHandlers;
    }

    private String m_selectorType;

    public void setSelectorType(String selectorType) {
      m_selectorType = selectorType;
    }

    public String getSelectorType() {
      return m_selectorType;
    }

    private java.util.Map<String,Integer> m_serviceCount;

    /**
     * Becomes true on any setServiceCount call, including one with null. The implementation can
     * then tell an unset map from an explicit value.
     */
    private boolean m_serviceCount__IsNotDefault;

    public void setServiceCount(java.util.Map<String,Integer> serviceCount) {
      m_serviceCount = serviceCount;
      m_serviceCount__IsNotDefault = true;
    }

    public java.util.Map<String,Integer> getServiceCount() {
      return m_serviceCount;
    }

    public boolean getServiceCount__IsNotDefault() {
      return m_serviceCount__IsNotDefault;
    }
  }

  public interface Intf extends AbstractTemplateProxy.Intf {
    void renderNoFlush(final Writer jamonWriter) throws IOException;

  }

  // Returning this subtype keeps the cast in getImplData valid.
  protected AbstractTemplateProxy.ImplData makeImplData() {
    return new ServiceSelector.ImplData();
  }

  @Override
  public ServiceSelector.ImplData getImplData() {
    return (ServiceSelector.ImplData) super.getImplData();
  }

  public ServiceSelector(TemplateManager p_manager) {
    super(p_manager);
  }

  protected ServiceSelector(String p_path) {
    super(p_path);
  }

  public ServiceSelector() {
    super("/com/wellerix/server/web/cmf/include/ServiceSelector");
  }

  // Must be called before render, because renderNoFlush resets the arguments once it has written.
  public final ServiceSelector setServiceCount(java.util.Map<String,Integer> p_serviceCount) {
    getImplData().setServiceCount(p_serviceCount);
    return this;
  }

  // Builds a replacement implementation through its (TemplateManager, ImplData) constructor.
  // Runtime exceptions are rethrown as they are, and checked reflection exceptions are wrapped in
  // RuntimeException.
  @Override
  public org.jamon.AbstractTemplateImpl constructImpl(
      Class<? extends org.jamon.AbstractTemplateImpl> p_class) {
    try {
      return p_class
          .getConstructor(
              new Class[] { org.jamon.TemplateManager.class,
                  ServiceSelector.ImplData.class }).newInstance(
              new Object[] { getTemplateManager(), getImplData() });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected org.jamon.AbstractTemplateImpl constructImpl() {
    return new ServiceSelectorImpl(getTemplateManager(), getImplData());
  }

  // Captures the two required arguments. Each renderTo call goes through render, so the writer is
  // flushed.
  public Renderer makeRenderer(final java.util.Collection<ServiceHandler> serviceHandlers, final String selectorType) {
    return new AbstractRenderer() {
      public void renderTo(final Writer jamonWriter) throws IOException {
        ServiceSelector.this.render(jamonWriter, serviceHandlers, selectorType);
      }
    };
  }

  public void render(final Writer jamonWriter, final java.util.Collection<ServiceHandler> serviceHandlers, final String selectorType) throws IOException {
    renderNoFlush(jamonWriter, serviceHandlers, selectorType);
    jamonWriter.flush();
  }

  // The required values go into the shared ImplData right before construction, so the
  // implementation reads them together with any serviceCount set earlier. reset follows the write.
  public void renderNoFlush(final Writer jamonWriter, final java.util.Collection<ServiceHandler> serviceHandlers, final String selectorType) throws IOException {
    ServiceSelector.ImplData implData = getImplData();
    implData.setServiceHandlers(serviceHandlers);
    implData.setSelectorType(selectorType);
    ServiceSelector.Intf instance = (ServiceSelector.Intf) getTemplateManager().constructImpl(this);
    instance.renderNoFlush(jamonWriter);
    reset();
  }

}
