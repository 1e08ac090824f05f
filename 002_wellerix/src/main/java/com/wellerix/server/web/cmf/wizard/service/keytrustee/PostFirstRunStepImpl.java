/*
 * Renders the HTML fragment for the step shown after a KMS service's first run, writing Jamon
 * output straight to the given Writer. The constructor copies every template argument out of
 * ImplData into final fields, and renderNoFlush only reads them. Rendering runs in a fixed order:
 * the description paragraphs, which also get a confirmation checkbox when hasOtherRoles is true,
 * then a progress line for the starting service, then a script block. That script builds the
 * client-side PostFirstRunStep module from the cluster, KMS service, HDFS service and first KMS
 * role names, and the page's data-bind attributes refer to that module's members.
 */
package com.wellerix.server.web.cmf.wizard.service.keytrustee;

import com.wellerix.cmf.model.DbRole;
import com.wellerix.cmf.model.DbService;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.jamon.AbstractTemplateImpl;
import org.jamon.TemplateManager;
import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class PostFirstRunStepImpl
  extends AbstractTemplateImpl
  implements PostFirstRunStep.Intf
{
  /**
   * The template declares no optional arguments, so ImplData comes back unchanged; it runs inside
   * the super call so the base class receives the same object.
   */
  protected static PostFirstRunStep.ImplData __jamon_setOptionalArguments(
    PostFirstRunStep.ImplData p_implData)
  {
    return p_implData;
  }

  /**
   * Each argument is read once here. A null descs would throw NullPointerException from the
   * for-each loops at render time, and a null service or role would throw when its name is read in
   * the script block.
   */
  public PostFirstRunStepImpl(TemplateManager p_templateManager, PostFirstRunStep.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hdfsService = p_implData.getHdfsService();
    kmsService = p_implData.getKmsService();
    firstKmsRole = p_implData.getFirstKmsRole();
    hasOtherRoles = p_implData.getHasOtherRoles();
    descs = p_implData.getDescs();
  }

  private final DbService hdfsService;
  private final DbService kmsService;
  private final DbRole firstKmsRole;
  private final boolean hasOtherRoles;
  private final List<String> descs;

  @Override
  public void renderNoFlush(final Writer jamonWriter)
    throws IOException
  {

          // With other roles, the descriptions sit in a div that is visible only once
          // kmsServiceIsStarted is true, followed by an alert whose class switches between success
          // and warning with confirmed. Without other roles, the same paragraphs are written with
          // no visibility binding and no checkbox.
          if (hasOtherRoles ) {
        
    jamonWriter.write("\n<div data-bind=\"visible: kmsServiceIsStarted\">\n"
  );

          for (String desc : descs) {
        
    jamonWriter.write("\n  <p>"
  );
      // Each desc is written with Escaping.NONE, so any markup it contains reaches the page as
      // HTML rather than as text.
      Escaping.NONE   .write(StandardEmitter.valueOf(desc), jamonWriter);
    jamonWriter.write("</p>\n"
  );

          }
        
    jamonWriter.write("\n</div>\n\n<div class=\"alert alert-block\" data-bind=\"css: { 'alert-success': confirmed, 'alert-warning': !confirmed() }, visible: kmsServiceIsStarted\">\n  <div class=\"checkbox\">\n    <label>\n    <input type=\"checkbox\" data-bind=\"checked: confirmed\"/> "
  );
      // The localized confirmation label is HTML-escaped before it is written inside the label
      // element.
      Escaping.HTML   .write(StandardEmitter.valueOf(I18n.t("message.wizard.service.keytrustee.postSetup.confirmation")), jamonWriter);
    jamonWriter.write("\n    </label>\n  </div>\n</div>\n"
  );

          } else {
        
    jamonWriter.write("\n"
  );

          for (String desc : descs) {
        
    jamonWriter.write("\n  <p>"
  );
      Escaping.NONE   .write(StandardEmitter.valueOf(desc), jamonWriter);
    jamonWriter.write("</p>\n"
  );

          }
        
    jamonWriter.write("\n"
  );

          }
        
    
    jamonWriter.write("\n\n<p data-bind=\"visible: kmsServiceIsStarting\">\n  "
  );
      // The KMS service's display name fills the message argument, and the whole result is
      // HTML-escaped.
      Escaping.HTML   .write(StandardEmitter.valueOf(I18n.t("message.first_run.step.start_service", kmsService.getDisplayName())), jamonWriter);
    jamonWriter.write(" <i class=\"cui-spinner cui-spinner-xs\"></i>\n  <a href=\"#\" data-bind=\"click: viewCommandDetails\">"
  );
      Escaping.HTML   .write(StandardEmitter.valueOf(I18n.t("label.viewDetails")), jamonWriter);
    jamonWriter.write("</a>\n</p>\n\n<a class=\"AjaxLink ajax-popup-link\" style=\"display: none\">popup</a>\n\n<script type=\"text/javascript\">\nrequire([\n  'cloudera/cmf/wizard/service/keytrustee/PostFirstRunStep'\n], function(PostFirstRunStep) {\n  jQuery(function($){\n    var module = new PostFirstRunStep({\n      cluster: {\n        name: '"
  );
      // The name goes through Util.escapeForJS and then Jamon's JAVASCRIPT escaping before it is
      // placed between single quotes in the script.
      Escaping.JAVASCRIPT   .write(StandardEmitter.valueOf(Util.escapeForJS(kmsService.getCluster().getName())), jamonWriter);
    jamonWriter.write("'\n      },\n      service: {\n        name: '"
  );
      Escaping.JAVASCRIPT   .write(StandardEmitter.valueOf(Util.escapeForJS(kmsService.getName())), jamonWriter);
    jamonWriter.write("'\n      },\n      hdfsService: {\n        name: '"
  );
      Escaping.JAVASCRIPT   .write(StandardEmitter.valueOf(Util.escapeForJS(hdfsService.getName())), jamonWriter);
    jamonWriter.write("'\n      },\n      firstKmsRole: {\n        name: '"
  );
      Escaping.JAVASCRIPT   .write(StandardEmitter.valueOf(Util.escapeForJS(firstKmsRole.getName())), jamonWriter);
    jamonWriter.write("'\n      },\n      hasOtherRoles: "
  );
      // StandardEmitter.valueOf turns the boolean into true or false, and it is written without
      // quotes, so the script receives a JavaScript boolean and not a string.
      Escaping.HTML   .write(StandardEmitter.valueOf(hasOtherRoles), jamonWriter);
    jamonWriter.write("\n    });\n  });\n});\n</script>\n"
  );
  }

}
