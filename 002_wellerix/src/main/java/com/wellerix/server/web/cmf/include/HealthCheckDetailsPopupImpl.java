/*
 * Renders the body, title and closing script of a modal popup that lists health-check details, by
 * overriding render hooks of ModalDialogBaseImpl. The markup is bound client-side to a view model
 * with description, entities and name fields. The trailing script builds a HealthCheckDetailsPopup
 * module aimed at the dialog's id. The constructor fills defaults for the three optional arguments
 * before the base constructor sees them, then copies the values into final fields.
 */
package com.wellerix.server.web.cmf.include;

public class HealthCheckDetailsPopupImpl extends
    com.wellerix.server.web.common.ModalDialogBaseImpl implements com.wellerix.server.web.cmf.include.HealthCheckDetailsPopup.Intf
{
  /**
   * Fills each optional argument the caller never set: destroyOnClose and defaultVisible become
   * false, and id becomes "healthCheckDetailsPopup". The base dialog's defaults are applied
   * afterwards. The __IsNotDefault flags tell "explicitly set" apart from "never set", so an
   * explicit false or a custom id is kept.
   */
  protected static HealthCheckDetailsPopup.ImplData __jamon_setOptionalArguments(final HealthCheckDetailsPopup.ImplData p_implData)
  {
    if (!p_implData.getDestroyOnClose__IsNotDefault())
    {
      p_implData.setDestroyOnClose(false);
    }
    if (!p_implData.getId__IsNotDefault())
    {
      p_implData.setId("healthCheckDetailsPopup");
    }
    if (!p_implData.getDefaultVisible__IsNotDefault())
    {
      p_implData.setDefaultVisible(false);
    }
    com.wellerix.server.web.common.ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HealthCheckDetailsPopupImpl(org.jamon.TemplateManager p_templateManager, HealthCheckDetailsPopup.ImplData p_implData)
  {
    // Defaults are applied inside the super call so the base constructor already receives the
    // completed data; the field reads below then see the same filled-in values.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    destroyOnClose = p_implData.getDestroyOnClose();
    id = p_implData.getId();
    defaultVisible = p_implData.getDefaultVisible();
  }
  
  private final boolean destroyOnClose;
  private final java.lang.String id;
  private final boolean defaultVisible;
  
  @Override
  protected void child_render_1(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The icon class is built from the lowercased serviceType plus 'ServiceIcon', so "WEB" gives
    // "webServiceIcon". The icon element is skipped for entities without a serviceType.
    jamonWriter.write(
      "<p data-bind=\"text: description\"></p>\n\n<ul data-bind=\"template: {name: 'health-details-entity', foreach: entities}\">\n</ul>\n\n<script type=\"text/html\" id=\"health-details-entity\">\n    <li>\n        <!-- ko if: $data.serviceType -->\n            <i data-bind=\"attr: {class: serviceType.toLowerCase() + 'ServiceIcon'}\"></i>\n        <!-- /ko -->\n        <a data-bind=\"text: name, attr: {href: entityStatusPageURL}\"></a>\n    </li>\n</script>\n\n");
  }

  
  @Override
  protected void __jamon_innerUnit__title(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<span data-bind=\"text: name\"></span>\n");
  }

  
  @Override
  protected void __jamon_innerUnit__end(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write(
      "<script type=\"text/javascript\">\nrequire([\n    'cloudera/cmf/include/HealthCheckDetailsPopup'\n], function(HealthCheckDetailsPopup) {\n    jQuery(function($) {\n        var options = {\n            container: \"#"
    );
    // The id is JavaScript-escaped because it sits inside a double-quoted JS string. The container
    // selector becomes "#" plus the id, so with the default it is "#healthCheckDetailsPopup", and
    // it must match the dialog's element id.
    org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(id), jamonWriter);
    jamonWriter.write(
      "\"\n        };\n        var module = new HealthCheckDetailsPopup(options);\n        module.applyBindings();\n    });\n});\n</script>\n"
    );
  }

  
}
