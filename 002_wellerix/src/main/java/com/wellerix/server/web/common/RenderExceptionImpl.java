/*
 * Writes an HTML exception report in one of two modes, chosen by showStacktrace. In the first mode
 * the report shows a server-error message, the request path, the product name and version, and the
 * throwable with every stack frame. The inner throwable unit then renders the cause chain by
 * calling itself. In the other mode only the exception class and message appear, plus a note that
 * points admins to the server log and asks other users to contact an administrator. Argument
 * values are copied once from the proxy's ImplData in the constructor, and exception details and
 * the path are HTML-escaped.
 */
package com.wellerix.server.web.common;

import com.wellerix.server.web.cmf.CmfPath;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class RenderExceptionImpl
  extends org.jamon.AbstractTemplateImpl
  implements RenderException.Intf
{

  /**
   * There are no optional arguments, so the data passes through unchanged.
   */
  protected static RenderException.ImplData __jamon_setOptionalArguments(RenderException.ImplData p_implData)
  {
    return p_implData;
  }
  private final Throwable e;
  private final String path;
  private final boolean isTrialOn;
  private final boolean showStacktrace;
  /**
   * Reads all four values at construction, so later changes to the ImplData do not affect this
   * instance.
   */
  public RenderExceptionImpl(org.jamon.TemplateManager p_templateManager, RenderException.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    e = p_implData.getE();
    path = p_implData.getPath();
    isTrialOn = p_implData.getIsTrialOn();
    showStacktrace = p_implData.getShowStacktrace();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"ExceptionReport\">\n    ");
 if (showStacktrace) {
    jamonWriter.write("\n    <p>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.serverError")), jamonWriter);
    jamonWriter.write("</p>\n\n    <dl class=\"dl-horizontal\">\n        <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.path")), jamonWriter);
    jamonWriter.write("</dt><dd>");
    Escaping.HTML.write(StandardEmitter.valueOf(path), jamonWriter);
    jamonWriter.write("</dd>\n        <dt>");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.version")), jamonWriter);
    jamonWriter.write("</dt><dd>");
      // Product name and version come from a nested template, which gets a new instance on each
      // render and receives the trial flag.
      com.wellerix.server.web.common.include.ProductNameAndVersion productNameAndVersion = new com.wellerix.server.web.common.include.ProductNameAndVersion(getTemplateManager());
      productNameAndVersion.renderNoFlush(jamonWriter,isTrialOn);
    jamonWriter.write("</dd>\n    </dl>\n\n    <div><!-- begin of throwable -->\n    ");
     // This is the top-level throwable, so the 'Caused by: ' prefix is not written.
     __jamon_innerUnit__throwable(jamonWriter, e, false);
    jamonWriter.write("\n    </div><!-- end of throwable -->\n    ");
  } else {
    jamonWriter.write("\n\n      ");
 // A null message drops the class-and-message line entirely, which leaves only the generic notice.
 if (e.getMessage() != null) {
    jamonWriter.write("\n      <p><strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(e.getClass().getName()), jamonWriter);
    jamonWriter.write("</strong>: ");
    Escaping.HTML.write(StandardEmitter.valueOf(e.getMessage()), jamonWriter);
    jamonWriter.write("</p>\n      ");
  }
    jamonWriter.write("\n\n      <p>\n      ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.serverError.noTrace")), jamonWriter);
    jamonWriter.write("\n\n      ");
 // Only users who hold the global ROLE_ADMIN authority get the server log link; every other user
 // is told to contact an administrator.
 if (CurrentUser.hasGlobalAuthority("ROLE_ADMIN")) {
    jamonWriter.write("\n        ");
    // The message contains the markup of the server log link, so it is written unescaped.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("message.serverError.linkToServerLog", CmfPath.getServerLogLink())), jamonWriter);
    jamonWriter.write("\n      ");
  } else {
    jamonWriter.write("\n        ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("message.serverError.contactAdmin")), jamonWriter);
    jamonWriter.write("\n      ");
  }
    jamonWriter.write("\n      </p>\n    ");
  }
    jamonWriter.write("\n\n</div><!-- ExceptionReport -->\n");
  }

  /**
   * Renders one throwable and, when stack traces are shown, recurses into its cause with isCause
   * set, nesting each cause inside the details block of the previous one. For example, an
   * exception that wraps an IOException yields two summary boxes, and the second one starts with
   * 'Caused by: '.
   */
  private void __jamon_innerUnit__throwable(final java.io.Writer jamonWriter, Throwable e, boolean isCause)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"errorSummary alert alert-danger\">\n        <strong>");
 if (isCause) {
    jamonWriter.write("Caused by: ");
 } 
    Escaping.HTML.write(StandardEmitter.valueOf(e.getClass().getName()), jamonWriter);
    jamonWriter.write("</strong>: ");
    Escaping.HTML.write(StandardEmitter.valueOf(e.getMessage()), jamonWriter);
    jamonWriter.write("<br/>\n        ");

        // The first frame is where the exception was raised and is shown in the summary line; an
        // empty trace leaves it null and skips that line.
        StackTraceElement[] frames = e.getStackTrace();
        StackTraceElement exceptionFrame = null;
        if (frames != null && frames.length > 0) {
          exceptionFrame = frames[0];
        }
jamonWriter.write("\n        ");
 if (showStacktrace && exceptionFrame != null) {
    jamonWriter.write("\n        at <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(exceptionFrame.getFileName()), jamonWriter);
    jamonWriter.write(" line ");
    Escaping.HTML.write(StandardEmitter.valueOf(exceptionFrame.getLineNumber()), jamonWriter);
    jamonWriter.write("</strong><br/>\n        in ");
    Escaping.HTML.write(StandardEmitter.valueOf(exceptionFrame.getClassName()), jamonWriter);
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(exceptionFrame.getMethodName()), jamonWriter);
    jamonWriter.write("()\n        ");
 } 
    jamonWriter.write("\n    </div>\n\n    ");
 if (showStacktrace) {
    jamonWriter.write("\n    <div class=\"errorDetails\">\n        <h3 class=\"Toggler\" data-element-direction=\"next\" data-element-selector=\"ol\">\n            <i class=\"cui-chevron cui-chevron-down\"></i> ");
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.stackTrace")), jamonWriter);
    jamonWriter.write(":\n        </h3>\n        <ol>\n            ");
 // Lists every frame, including the first one that the summary already shows.
 for (StackTraceElement frame : frames) {
    jamonWriter.write("\n            <li>\n                <strong>");
    Escaping.HTML.write(StandardEmitter.valueOf(frame.getFileName()), jamonWriter);
    jamonWriter.write(" line ");
    Escaping.HTML.write(StandardEmitter.valueOf(frame.getLineNumber()), jamonWriter);
    jamonWriter.write("</strong><br/>\n                in ");
    Escaping.HTML.write(StandardEmitter.valueOf(frame.getClassName()), jamonWriter);
    jamonWriter.write(" ");
    Escaping.HTML.write(StandardEmitter.valueOf(frame.getMethodName()), jamonWriter);
    jamonWriter.write("()\n            </li>\n            ");
 } 
    jamonWriter.write("\n        </ol>\n        ");
 // Recursion stops at the first throwable that has no cause.
 if (e.getCause() != null) {
    jamonWriter.write("\n        <div class=\"errorCauses\">\n            ");
     __jamon_innerUnit__throwable(jamonWriter, e.getCause(), true);
    jamonWriter.write("\n        </div>\n        ");
 } 
    jamonWriter.write("\n    </div>\n    ");
 } 
    jamonWriter.write("\n");
    return;
  }

}
