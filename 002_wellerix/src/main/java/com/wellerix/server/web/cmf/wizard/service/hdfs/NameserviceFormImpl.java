/*
 * Renders the HTML fragment of a form for naming a nameservice and editing its list of mount
 * points. It writes fixed markup mixed with HTML-escaped localized strings. The markup carries
 * Knockout data-bind attributes (isAddMode, nameserviceName, isNameserviceValid, _mountPoints), so
 * a client-side view model supplies all behavior while the Java side only emits text. The
 * constructor takes the template manager and a NameserviceForm.ImplData and hands both to the
 * Jamon base class.
 */
package com.wellerix.server.web.cmf.wizard.service.hdfs;

import com.wellerix.server.web.common.I18n;

public class NameserviceFormImpl
  extends org.jamon.AbstractTemplateImpl
  implements NameserviceForm.Intf
{
    /**
     * Returns the data unchanged, because this form sets no defaults; the constructor passes its
     * data through this step before the superclass receives it.
     */
    protected static NameserviceForm.ImplData __jamon_setOptionalArguments(NameserviceForm.ImplData p_implData)
    {
      return p_implData;
    }
    
    public NameserviceFormImpl(org.jamon.TemplateManager p_templateManager, NameserviceForm.ImplData p_implData)
    {
      super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    }
    
  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // The name row is bound to isAddMode, so it is hidden on the client whenever that observable
    // is false, though it is still written to the page.
    jamonWriter.write("<div class=\"well form-horizontal\">\n    <div class=\"control-group required-field\" data-bind=\"visible: isAddMode\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.nameserviceName")), jamonWriter);
    // The pattern admits only letters, digits and hyphens, so "ns-1" passes in the browser and
    // "ns_1" fails; the error span is shown while isNameserviceValid() returns false.
    jamonWriter.write("\n        </label>\n\n        <div class=\"controls\">\n            <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: nameserviceName, valueUpdate: 'afterkeydown'\" required pattern=\"[a-zA-Z0-9-]+\"/>\n            <span class=\"help-block error\" data-bind=\"visible: !isNameserviceValid()\">\n                ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.enableHA.nameservice.error")), jamonWriter);
    jamonWriter.write("</span>\n        </div>\n    </div>\n\n   <div class=\"control-group\">\n        <label class=\"control-label\">\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.hdfs.nameservice.mountPoints")), jamonWriter);
    // An empty _mountPoints list gets a single plus link, so the user can add a first entry;
    // otherwise each entry gets its own text field with links to remove it or insert after it.
    jamonWriter.write("\n        </label>\n\n        <div class=\"controls form-inline\">\n            <ul class=\"list-unstyled unstyled cui-add-remove-list\">\n                <!-- ko if: _mountPoints().length === 0 -->\n                <li class=\"input-row\">\n                    <div class=\"add-remove-controls inlineBlock\">\n                        <a href=\"#\" data-bind=\"click: function() { _mountPoints.insertAfter({}, $element); }\"><i class=\"fa fa-plus-square-o\"></i></a>\n                    </div>\n                </li>\n                <!-- /ko -->\n                <!-- ko foreach: _mountPoints -->\n                <li class=\"input-row\">\n                    <input type=\"text\" class=\"form-control input-xlarge\" data-bind=\"value: value\"/>\n                    <div class=\"add-remove-controls inlineBlock\">\n                      <a href=\"#\" data-bind=\"click: function() { $parent._mountPoints.removeItem($data, $element); }\"><i class=\"fa fa-minus-square-o\"></i></a>\n                      <a href=\"#\" data-bind=\"click: function() { $parent._mountPoints.insertAfter($data, $element); }\"><i class=\"fa fa-plus-square-o\"></i></a>\n                    </div>\n                </li>\n                <!-- /ko -->\n            </ul>\n        </div>\n    </div>\n</div>\n");
  }
  
}
