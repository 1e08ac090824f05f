/*
 * Writes a status block for a client-side table: a spinner shown until loaded() is true, a
 * no-entries paragraph shown when loading finished with no entries and no error, and an error
 * paragraph shown when the response was an error. Both paragraphs start with display:none so they
 * stay hidden until Knockout binds them.
 */
package com.wellerix.server.web.cmf.include;

public class FilterTableGetStatusImpl
  extends org.jamon.AbstractTemplateImpl
  implements FilterTableGetStatus.Intf
{
  /**
   * Fills defaults only for arguments whose setter was never called: shortError becomes false and
   * colspan becomes 1.
   */
  protected static FilterTableGetStatus.ImplData __jamon_setOptionalArguments(FilterTableGetStatus.ImplData p_implData)
  {
    if(! p_implData.getShortError__IsNotDefault()) {
      p_implData.setShortError(false);
    }
    if(! p_implData.getColspan__IsNotDefault()) {
      p_implData.setColspan(1);
    }
    return p_implData;
  }

  public FilterTableGetStatusImpl(org.jamon.TemplateManager p_templateManager, FilterTableGetStatus.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    noEntriesFoundMessage = p_implData.getNoEntriesFoundMessage();
    shortError = p_implData.getShortError();
    colspan = p_implData.getColspan();
  }

  private final String noEntriesFoundMessage;
  private final boolean shortError;
  private final int colspan;

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<div class=\"cmf-body-placeholder\" data-bind=\"visible: !loaded()\"><i data-bind=\"spinner: { spin: !loaded(), size: 'md' }\"></i></div>\n<p data-bind=\"visible: loaded() && !hasEntries() && !responseWasError()\" style=\"display: none;\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(noEntriesFoundMessage), jamonWriter);
    jamonWriter.write("</p>\n<p data-bind=\"visible: loaded() && responseWasError()\" style=\"display: none;\">");
    // With shortError, the paragraph shows the fixed translated error label; otherwise it binds to
    // the view model's errorMessage text.
    if ( shortError ) { 
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(com.wellerix.server.web.common.I18n.t("label.error")), jamonWriter);
    } else { 
      jamonWriter.write("<!-- ko text: errorMessage --><!-- /ko -->");
     }
    jamonWriter.write("</p>\n");
  }

}
