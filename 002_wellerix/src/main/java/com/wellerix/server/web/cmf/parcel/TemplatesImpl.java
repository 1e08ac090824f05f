/*
 * Writes the parcels stylesheet include followed by Knockout client templates that the browser
 * fills from bound view data. The templates nest: tmpl-cluster loops over statesByProduct,
 * tmpl-product loops over each entry, and tmpl-productVersion shows a heading through tmpl-version
 * and a progress bar through tmpl-combinedProgressSummary bound to state. tmpl-version adds error
 * and warning icons through tmpl-errors. It shows a spinner until the state is activated or
 * distributed.
 */
package com.wellerix.server.web.cmf.parcel;

import com.wellerix.server.web.common.include.Css;

import java.io.IOException;
import java.io.Writer;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;

public class TemplatesImpl
  extends AbstractTemplateImpl
  implements Templates.Intf

{

  /**
   * No optional arguments exist, so the data passes through unchanged.
   */
  protected static Templates.ImplData __jamon_setOptionalArguments(Templates.ImplData p_implData)
  {
    return p_implData;
  }
  public TemplatesImpl(TemplateManager p_templateManager, Templates.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final Writer jamonWriter) throws IOException
  {
    Css css = new Css(getTemplateManager());
    // The stylesheet link is written before the templates, in the same output.
    css.renderNoFlush(jamonWriter, "/static/cms/css/Parcels.css");
    // Each error or warning icon appears only when its list is non-empty, and the progress bar
    // width and text both come from combinedProgressPct.
    jamonWriter.write("\n\n<script type=\"text/html\" id=\"tmpl-cluster\">\n  <div data-bind=\"template:{name:'tmpl-product', foreach: statesByProduct}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-product\">\n  <div data-bind=\"template:{name:'tmpl-productVersion', foreach: $data}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-productVersion\">\n  <h3 class=\"inlineBlock\" data-bind=\"template:{name: 'tmpl-version', data: $data}\"></h3>\n  <div data-bind=\"template:{name: 'tmpl-combinedProgressSummary', data: state}\"></div>\n</script>\n\n<script type=\"text/html\" id=\"tmpl-version\">\n  <span data-bind=\"text: product\"></span> <span data-bind=\"text: version\"></span>\n  <span data-bind=\"template:{name: 'tmpl-errors', data: state}\"></span>\n<!-- ko ifnot: state.isActivated() || state.isDistributed() -->\n  <i class=\"IconSpinner16x16\"></i>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-errors\">\n<!-- ko if: errors().length > 0 -->\n  <a href=\"#\" data-bind=\"click: showErrors\"><i class=\"IconError16x16\"></i></a>\n<!-- /ko -->\n<!-- ko if: warnings().length > 0 -->\n  <a href=\"#\" data-bind=\"click: showWarnings\"><i class=\"IconWarning16x16\"></i></a>\n<!-- /ko -->\n</script>\n\n<script type=\"text/html\" id=\"tmpl-combinedProgressSummary\">\n  <div class=\"CapacityUsage progress\" data-bind=\"attr: {title: description}\">\n    <span class=\"reading\" data-bind=\"text: combinedProgressPct\"></span>\n    <span class=\"bluebar\" data-bind=\"style: {width: combinedProgressPct}\"></span>\n  </div>\n</script>\n");
  }
}
