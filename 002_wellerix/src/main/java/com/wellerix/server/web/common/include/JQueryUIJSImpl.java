/*
 * Emits jQuery UI script tags whose set depends on the environment's dev mode flag.
 */
package com.wellerix.server.web.common.include;

public class JQueryUIJSImpl
  extends org.jamon.AbstractTemplateImpl
  implements JQueryUIJS.Intf
{

  /**
   * Passes the data through unchanged, since the template defines no optional arguments to fill
   * in.
   */
  protected static JQueryUIJS.ImplData __jamon_setOptionalArguments(JQueryUIJS.ImplData p_implData)
  {
    return p_implData;
  }

  public JQueryUIJSImpl(org.jamon.TemplateManager p_templateManager, JQueryUIJS.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // In dev mode the output is 21 script tags in a fixed order. First comes the jQuery UI core
    // bundle, then the timepicker addon, then ten datepicker locale files (de, en-GB, es, fr, it,
    // ja, ko, pt-BR, zh-CN, zh-TW), then nine timepicker locale files covering the same languages
    // except en-GB. The locale files come after the core and the addon they extend, so keep new
    // entries after those two when adding a language.
    if (com.wellerix.cmf.Environment.getDevMode()) {
    jamonWriter.write("\n<script type=\"text/javascript\" src=\"/static/ext/jquery/js/jquery-ui-1.8.16.custom.min.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-addon.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-de.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-en-GB.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-es.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-fr.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-it.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-ja.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-ko.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-pt-BR.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-zh-CN.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery.ui.datepicker-zh-TW.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-de.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-es.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-fr.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-it.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-ja.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-ko.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-pt-BR.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-zh-CN.js\"></script>\n<script type=\"text/javascript\" src=\"/static/ext/jquery/plugins/jquery-ui-timepicker-zh-TW.js\"></script>\n");
    }
    else {
    // Outside dev mode only a newline is written, so this include loads no jQuery UI script at
    // all.
    jamonWriter.write("\n");
    }
    // Both branches end with this extra newline.
    jamonWriter.write("\n");
  }

}
