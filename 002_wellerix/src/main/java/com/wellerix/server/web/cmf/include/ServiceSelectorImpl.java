/*
 * Renders an HTML table of selectable service types, one row per service handler, inside a
 * container that stays hidden until a version is chosen on the page. Each row and its input carry
 * data-bind expressions that compare selectedCDHVersion() with the handler's version, so only rows
 * for the chosen version are shown and clickable. An input is also disabled once the existing
 * count for its type has reached the handler's maximum instance count. Arguments arrive through
 * ServiceSelector.ImplData; optional defaults are applied first, and the constructor then copies
 * the arguments into final fields that renderNoFlush reads.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

import org.jamon.AbstractTemplateImpl;

public class ServiceSelectorImpl
  extends AbstractTemplateImpl
  implements com.wellerix.server.web.cmf.include.ServiceSelector.Intf
{
  /**
   * Fills in the defaults for optional arguments: if the caller never set serviceCount, it is set
   * explicitly to null. This runs inside the super call, so the constructor reads the defaulted
   * value.
   */
  protected static ServiceSelector.ImplData __jamon_setOptionalArguments(ServiceSelector.ImplData p_implData)
  {
    if(! p_implData.getServiceCount__IsNotDefault())
    {
      p_implData.setServiceCount(null);
    }
    return p_implData;
  }
  
  /**
   * Defaults must be applied before the three fields are read; they are then fixed for this
   * instance's single render.
   */
  public ServiceSelectorImpl(org.jamon.TemplateManager p_templateManager, ServiceSelector.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHandlers = p_implData.getServiceHandlers();
    selectorType = p_implData.getSelectorType();
    serviceCount = p_implData.getServiceCount();
  }
  
  /**
   * Writes the complete markup without flushing; flushing is left to the caller.
   */
  @Override public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"tableContainer\" id=\"serviceSelector\"\n    data-bind=\"visible: selectedCDHVersion() !== ''\"\n    style=\"display: none\">\n\n<table class=\"DataTable\">\n    <thead>\n        <tr>\n            <th>&nbsp;</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.serviceType")), jamonWriter);
    jamonWriter.write("</th>\n            <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.description")), jamonWriter);
    jamonWriter.write("</th>\n        </tr>\n    </thead>\n    <tbody>\n        ");
    

    // An empty collection still produces the header and an empty tbody.
    for (ServiceHandler serviceHandler : serviceHandlers)
    {
      jamonWriter.write("\n        ");
      
      
      
      String serviceType = serviceHandler.getServiceType();
      Long serviceVersion = serviceHandler.getServiceVersion();
      // Builds the per-version key used as the input id and as the target of both labels. For
      // example, type "ALPHA" with version 3 gives "ALPHA_3", so the same type under two versions
      // gets distinct ids.
      String versionedServiceType = serviceType + "_" + serviceVersion;
      

      // With no serviceCount map, every type counts as having zero existing instances.
      int count = 0;
      
      if (this.serviceCount != null) {
        count = this.serviceCount.get(serviceType).intValue();
      }
      
      // For example, a count of 1 and a maximum of 1 gives false, so the input is disabled. A
      // count of 0 and a maximum of 1 gives true.
      boolean enable = count < serviceHandler.getMaxInstanceCount();
      
      jamonWriter.write("<tr class=\"service ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceType.toString().toLowerCase()), jamonWriter);
      jamonWriter.write("Service\"\n            data-bind=\"visible: selectedCDHVersion() === '");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceVersion), jamonWriter);
      jamonWriter.write("'\"\n            style=\"display: none\">\n            <td>\n                <input type=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(selectorType), jamonWriter);
      jamonWriter.write("\"\n                    data-bind=\"click: serviceTypeClicked, enable: ");
      // The Java boolean is written as a literal true or false into the binding expression. There
      // it is ANDed with the version check, so both must hold for the input to be enabled.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(enable), jamonWriter);
      jamonWriter.write(" && selectedCDHVersion() === '");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceVersion), jamonWriter);
      jamonWriter.write("'\"\n                    name=\"serviceType\"\n                    id=\"serviceType_");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(versionedServiceType), jamonWriter);
      jamonWriter.write("\"\n                    value=\"");
      // The submitted value is the bare service type, not the versioned key, so the selected
      // version has to come from elsewhere on the page.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(serviceType), jamonWriter);
      jamonWriter.write("\"/>\n            </td>\n            <td style=\"width:15%\"><label for=\"serviceType_");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(versionedServiceType), jamonWriter);
      jamonWriter.write("\"><span class=\"icon\"></span> ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(Humanize.humanizeServiceType(serviceType)), jamonWriter);
      jamonWriter.write("</label></td>\n            <td style=\"width:85%\" class=\"description wrap\"><label for=\"serviceType_");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(versionedServiceType), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t(serviceHandler.getServiceDescriptionResourceId())), jamonWriter);
      jamonWriter.write("</label></td>\n        </tr>\n        ");
    }
    
    jamonWriter.write("\n    </tbody>\n</table>\n</div>\n");
  }
  

  /**
   * Iterated in the collection's own order, which decides the row order.
   */
  private final Collection<ServiceHandler> serviceHandlers;
  
  /**
   * Written verbatim as the input element's type attribute.
   */
  private final String selectorType;
  /**
   * Maps each service type to its existing count; null when the optional argument was not given.
   */
  private final Map<String, Integer> serviceCount;
}
