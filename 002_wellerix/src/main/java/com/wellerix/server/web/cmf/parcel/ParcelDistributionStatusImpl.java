/*
 * Writes the body of the parcel distribution status page. It outputs an overview template, a
 * stylesheet include and a container holding loading and empty-state messages, followed by a
 * script that starts the client-side DistributionOverview bound to that container. The constructor
 * first fills in defaults for any arguments the caller did not set. It then copies pageTitle,
 * cluster and parcelsJson into final fields that are used during rendering.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.cmf.model.DbCluster;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.Css;

public class ParcelDistributionStatusImpl
  extends com.wellerix.server.web.cmf.HardwareHostsBaseImpl
  implements ParcelDistributionStatus.Intf
{
  
  public ParcelDistributionStatusImpl(org.jamon.TemplateManager p_templateManager, ParcelDistributionStatus.ImplData p_implData)
  {
    // The static helper runs inside the super argument, so the defaults are already in place when
    // the parent constructor receives the ImplData.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    pageTitle = p_implData.getPageTitle();
    cluster = p_implData.getCluster();
    parcelsJson = p_implData.getParcelsJson();
  }
  
  /**
   * Only arguments whose __IsNotDefault flag is false get a default. For example, if
   * setParcelsJson was never called, parcelsJson becomes the empty JSON array "[]". The base
   * template's defaults are applied afterwards.
   */
  protected static ParcelDistributionStatus.ImplData __jamon_setOptionalArguments(ParcelDistributionStatus.ImplData p_implData)
  {
    if(! p_implData.getPageTitle__IsNotDefault())
    {
      p_implData.setPageTitle(I18n.t("label.parcel.distributionStatus"));
    }
    if(! p_implData.getParcelsJson__IsNotDefault())
    {
      p_implData.setParcelsJson("[]");
    }
    com.wellerix.server.web.cmf.HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  private final String pageTitle;
  private final DbCluster cluster;
  private final String parcelsJson;
  
  /**
   * Overrides child_render_4 of HardwareHostsBaseImpl to write this page's content.
   */
  @Override
  protected void child_render_4(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    DistributionOverview __jamon__var_635 = new DistributionOverview(getTemplateManager());
    __jamon__var_635.renderNoFlush(jamonWriter);
    jamonWriter.write("\n\n");
    Css __jamon__var_636 = new Css(getTemplateManager());
    __jamon__var_636.renderNoFlush(jamonWriter, "/static/cms/css/DistributionOverview.css");
    jamonWriter.write("\n<div class=\"parcel-status-container\">\n    <p data-bind=\"visible: !loaded()\"><i data-bind=\"spinner: { spin: !loaded() }\"></i></p>\n    <p data-bind=\"visible: loaded() && !hasParcels()\" style=\"display: none\">");
    // The translated message is HTML-escaped because it sits as text inside a paragraph element.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.parcel.noParcelsFound") ), jamonWriter);
    jamonWriter.write("</p>\n    <!-- ko template: \"template-parcels-distribution-status\" --><!-- /ko -->\n</div>\n\n<script type=\"text/javascript\">\nrequire([ 'cloudera/cmf/parcel/DistributionOverview', 'cloudera/cmf/CmfPath' ], function(DistributionOverview, CmfPath) {\n\tjQuery(function($) {\n        var options = {\n            container: '.parcel-status-container',\n            parcelDetailsUrl: CmfPath.getDistributionDetailsUrl(),\n            hostOverviewUrl: CmfPath.getDistributionHostOverviewUrl(),\n            updateParams: {\n                clusterId: '");
    // The cluster id and parcelsJson are JavaScript-escaped because each one goes inside a
    // single-quoted string literal in the script. As a result, parcelsJson reaches the client as a
    // string and not as a parsed array.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( cluster.getId() ), jamonWriter);
    jamonWriter.write("',\n                parcelsJson: '");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf( parcelsJson ), jamonWriter);
    // The script creates the overview only once the DOM is ready, applies its bindings, and then
    // starts it.
    jamonWriter.write("'\n            }\n        };\n        var distributionOverview = new DistributionOverview(options);\n        distributionOverview.applyBindings();\n        distributionOverview.start();\n    });\n});\n</script>\n");
  }
  
}
