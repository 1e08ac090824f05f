/*
 * Writes the parcel wizard demo body. The body has the parcel Templates output, a container whose
 * parcels div binds each viewModel.data entry to the tmpl-cluster template, and a script that
 * creates a Parcels updater for that container, starts it and applies its bindings.
 */
package com.wellerix.server.web.cmf.debug;

import com.wellerix.server.web.cmf.parcel.Templates;

public class ParcelWizardDemoImpl extends DebugBaseImpl
  implements ParcelWizardDemo.Intf
{
  protected static ParcelWizardDemo.ImplData __jamon_setOptionalArguments(ParcelWizardDemo.ImplData p_implData)  {
    // No own optional arguments, so only the parent's defaults are applied.
    DebugBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  public ParcelWizardDemoImpl(org.jamon.TemplateManager p_templateManager, ParcelWizardDemo.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }
  protected void child_render_3(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    {
      // Written before the wizard markup. The tmpl-cluster name used in data-bind below must be
      // defined in the page by the time bindings are applied.
      Templates templates = new Templates(getTemplateManager());
      templates.renderNoFlush(jamonWriter);
    }
    // The updater reads from a fixed static JSON file with empty updateParams. start is called
    // before applyBindings, and both wait for DOM ready.
    jamonWriter.write(
        "\n"
+       "\n"
+       "<div id=\"parcelWizardDemo\" class=\"Wizard container\">\n"
+       "    <div class=\"parcels\" data-bind=\"template: {name: 'tmpl-cluster', foreach: viewModel.data}\"></div>\n"
+       "</div>\n"
+       "\n"
+       "<script type=\"text/javascript\">\n"
+       "require([\n"
+       "    \"cloudera/cmf/parcel/Parcels\"\n"
+       "], function(Parcels) {\n"
+       "    jQuery(function($) {\n"
+       "        var parcelsUpdater = new Parcels({\n"
+       "            container: \"#parcelWizardDemo\",\n"
+       "            updateUri: \"/static/cms/tests/cmf/parcel/inventory1.json\",\n"
+       "            updateParams: {}\n"
+       "        });\n"
+       "        parcelsUpdater.start();\n"
+       "        parcelsUpdater.applyBindings();\n"
+       "    });\n"
+       "});\n"
+       "</script>\n");
  }
}
