/*
 * Writes the status and health region: the shared region templates, a container element, the
 * client-side module's script tag, and an inline script that configures and starts that module.
 * Because the template has no optional arguments, the constructor only copies the two required
 * ones.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.common.include.ProdScript;

/**
 * Renders the service status and health test information.
 */
public class ServiceStatusHealthRegionImpl
  extends org.jamon.AbstractTemplateImpl
  implements ServiceStatusHealthRegion.Intf
{

  protected static ServiceStatusHealthRegion.ImplData __jamon_setOptionalArguments(ServiceStatusHealthRegion.ImplData p_implData)
  {
    return p_implData;
  }

  public ServiceStatusHealthRegionImpl(org.jamon.TemplateManager p_templateManager, ServiceStatusHealthRegion.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    service = p_implData.getService();
    key = p_implData.getKey();
  }

  private final com.wellerix.cmf.model.DbService service;
  private final String key;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The shared templates are written first, ahead of the container whose binding names
    // template-service-status-region.
    ServiceStatusHealthRegionTemplates regionTemplates = new ServiceStatusHealthRegionTemplates(getTemplateManager());
    regionTemplates.renderNoFlush(jamonWriter);
    // The container id here and the "#statusHealthTableContainer2" selector passed in options
    // below are both literals and must be kept in step.
    jamonWriter.write("\n\n<div id=\"statusHealthTableContainer2\" data-bind=\"tooltip: { selector: '.showTooltip' }\" class=\"service-health-tests-region2\">\n    <!-- ko template: 'template-service-status-region' --><!-- /ko -->\n</div><!-- statusHealthTableContainer2 -->\n\n");
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/page/ServiceStatusHealthRegion");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ \"cloudera/cmf/page/ServiceStatusHealthRegion\" ], function(ServiceStatusHealthRegion) {\n    jQuery(function($) {\n        var urlParams = {\n            ");
    // A null key leaves key out of urlParams entirely. Otherwise the key is escaped by
    // Util.escapeForJS and then again by the JAVASCRIPT escaping on output.
    if (key != null)
    {
      jamonWriter.write("key: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(key)), jamonWriter);
      jamonWriter.write("\",");
    }
    jamonWriter.write("\n            timestamp: undefined,\n            currentMode: undefined\n        };\n        var options = {\n            url: \"");
    // Both URLs are built from the same service with a null last argument; only the resource name
    // differs, one for url and one for urlMock.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service, "aggregatedStatus.json", null)), jamonWriter);
    jamonWriter.write("\",\n            urlMock: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Service.buildGetUrl(service, "aggregatedPerfectBeast.json", null)), jamonWriter);
    jamonWriter.write("\",\n            urlParams: urlParams,\n            container: \"#statusHealthTableContainer2\",\n            serviceName: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(service.getName())), jamonWriter);
    jamonWriter.write("\",\n            serviceType: \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.Util.escapeForJS(service.getServiceType())), jamonWriter);
    jamonWriter.write("\",\n            serviceId: \"");
    // The service id and cluster id are written inside quotes, so the module receives them as
    // strings.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(service.getId()), jamonWriter);
    jamonWriter.write("\",\n            ");
    // clusterId is added only when the service has a cluster; without one the options object ends
    // after serviceId.
    if (service.getCluster() != null)
    {
      jamonWriter.write("\n                clusterId: \"");
      org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(service.getCluster().getId()), jamonWriter);
      jamonWriter.write("\"\n            ");
    }
    jamonWriter.write("\n        };\n        var module = new ServiceStatusHealthRegion(options);\n\n        module.applyBindings();\n    });\n});\n</script>\n");
  }


}
