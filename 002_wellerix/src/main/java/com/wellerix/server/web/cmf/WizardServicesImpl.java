/*
 * Renders the wizard page for adding services. It writes a heading and a tip, then a form posting
 * to create that holds a checkbox-mode service selector over the handlers supplied in the template
 * data, followed by wizard buttons that offer to add and continue or to skip. The constructor
 * fills in WizardBaseImpl's optional defaults before the base class reads the data, and keeps the
 * handler collection for the render step.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.cmf.include.ServiceSelector;
import com.wellerix.server.web.cmf.include.WizardButtons;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

/**
 * Template to add services.
 */
public class WizardServicesImpl extends WizardBaseImpl implements
    WizardServices.Intf {

  /**
   * Taken from the ImplData at construction; whatever it holds, including null or an empty
   * collection, is passed to ServiceSelector unchanged on each render.
   */
  private final Collection<ServiceHandler> serviceHandlers;

  /**
   * Static so it can run inside the super(...) argument, before any instance exists. It applies
   * only the base template's defaults, since this page adds no optional arguments of its own.
   */
  protected static WizardServices.ImplData __jamon_setOptionalArguments(
      WizardServices.ImplData p_implData) {
    WizardBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }

  public WizardServicesImpl(org.jamon.TemplateManager p_templateManager,
      WizardServices.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    serviceHandlers = p_implData.getServiceHandlers();
  }

  @Override
  protected void child_render_4(Writer _jamon_finalWriter) throws IOException {
    _jamon_finalWriter.write("<h1>");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.wizardServicesTip1")), _jamon_finalWriter);
    _jamon_finalWriter.write("</h1>\n\n<p>");
    org.jamon.escaping.Escaping.HTML.write(
        org.jamon.emit.StandardEmitter.valueOf(I18n
            .t("message.wizardServicesTip2")), _jamon_finalWriter);
    _jamon_finalWriter.write("</p>\n\n<form action=\"create\" method=POST>\n    ");
    _jamon_finalWriter.write("<div class=\"tableContainer\">\n        ");
    ServiceSelector _jamon_0 = new ServiceSelector(getTemplateManager());
    _jamon_0.renderNoFlush(_jamon_finalWriter, serviceHandlers, "checkbox");
    _jamon_finalWriter.write("\n    </div>\n    ");
    WizardButtons _jamon_1 = new WizardButtons(getTemplateManager());
    _jamon_1.setContinueLabel("Add and Continue");
    _jamon_1.setSkipEnabled(true);
    _jamon_1.renderNoFlush(_jamon_finalWriter);
    _jamon_finalWriter.write("\n</form>\n");
  }
}
