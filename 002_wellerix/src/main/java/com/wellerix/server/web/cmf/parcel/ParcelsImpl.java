/*
 * Renders the body of the parcels page: a container div holding Knockout component and template
 * placeholders and a restart-info dialog, a script include for the client module, and an inline
 * script. That script passes the cluster infos as JSON, both authority flags and a details URL to
 * the module, then starts it. The constructor defaults the page title to the localized parcels
 * label and copies the arguments into fields.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.server.web.cmf.ClusterInfo;
import com.wellerix.server.web.cmf.CmfPath;
import com.wellerix.server.web.cmf.HardwareHostsBaseImpl;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;
import com.wellerix.server.web.common.include.ProdScript;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.TemplateManager;

public class ParcelsImpl extends HardwareHostsBaseImpl
  implements Parcels.Intf
{
  private final String pageTitle;
  private final List<ClusterInfo> clusterInfos;
  private final boolean hasGlobalParcelAuthority;
  private final boolean hasParcelAuthority;

  /**
   * Fills the page title only when the caller left it at its default, then applies the parent's
   * defaults to the same object and returns it for use inside super(...).
   */
  protected static Parcels.ImplData __jamon_setOptionalArguments(Parcels.ImplData p_implData)
  {
    if (! p_implData.getPageTitle__IsNotDefault()) {
      p_implData.setPageTitle(I18n.t("label.parcels"));
    }
    HardwareHostsBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public ParcelsImpl(TemplateManager p_manager, Parcels.ImplData p_implData)
  {
    // Defaulting happens inside the super(...) argument so the parent constructor sees the filled
    // data; the fields below are read afterwards.
    super(p_manager, __jamon_setOptionalArguments(p_implData));
    this.pageTitle = p_implData.getPageTitle();
    this.clusterInfos = p_implData.getClusterInfos();
    this.hasGlobalParcelAuthority = p_implData.getHasGlobalParcelAuthority();
    this.hasParcelAuthority = p_implData.getHasParcelAuthority();
  }

  /**
   * Writes the container, then the script include, then the bootstrap script; the module must be
   * included before the require call that loads it.
   */
  protected void child_render_4(Writer jamonWriter)
    throws IOException
  {
    String id = "parcels";
    jamonWriter.write("<div id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\" class=\"parcels\">\n  <!-- ko component: { name: 'cmf-parcel-templates' } --><!-- /ko -->\n  <!-- ko template: { name: 'tmpl-parcel-main' } --><!-- /ko -->\n  <!-- ko with: parcelRestartInfoDialog -->\n  ");
    // The dialog's markup sits inside the ko with: block, so its bindings resolve against
    // parcelRestartInfoDialog rather than the page model.
    ParcelRestartInfoDialog restartInfoDialog = new ParcelRestartInfoDialog(getTemplateManager());
    restartInfoDialog.renderNoFlush(jamonWriter);
    jamonWriter.write("\n  <!-- /ko -->\n</div>\n\n");
    ProdScript prodScript = new ProdScript(getTemplateManager());
    prodScript.renderNoFlush(jamonWriter, "cloudera/cmf/parcel/ParcelsV2");
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([ 'cloudera/cmf/parcel/ParcelsV2' ], function(ParcelsV2) {\n    jQuery(function($) {\n        var id = \"");
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write("\";\n        var options = {\n            container: \"#\" + id,\n            popoverContent: '#stillInUsePopover',\n            clusterInfos: ");
    // The list is serialized to JSON, passed through Util.escapeForJS, and written with no further
    // escaping, so it appears as a JavaScript value and not as a quoted string.
    org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf(Util.escapeForJS(JsonUtil2.valueAsString(this.clusterInfos))), jamonWriter);
    jamonWriter.write(",\n            hasGlobalParcelAuthority: ");
    // The boolean is written as the literal true or false.
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.hasGlobalParcelAuthority), jamonWriter);
    jamonWriter.write(",\n            hasParcelAuthority: ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(this.hasParcelAuthority), jamonWriter);
    jamonWriter.write(",\n            updateUri: \"");
    // The details URL is built with no parameters and written inside a double-quoted string.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(CmfPath.Parcel.buildGetUrl("details")), jamonWriter);
    jamonWriter.write("\"\n        };\n        var module = new ParcelsV2(options);\n        module.start();\n        module.applyBindings();\n    });\n});\n</script>\n");
  }
}
