/*
 * Writes the "extra options" section of the HA wizard's review step: a heading, a description and
 * a group of checkboxes. Each checkbox has value "true" and starts checked. The constructor copies
 * the two booleans out of ImplData, and renderNoFlush uses them only to decide whether the
 * disableQuorumJournal box appears. The startDependentServices and redeployClientConfig boxes are
 * always written, and all three field names match HaNsUIConstants.
 */
package com.wellerix.server.web.cmf.hdfs;

import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class HaNsExtraQuestionsImpl
  extends org.jamon.AbstractTemplateImpl
  implements HaNsExtraQuestions.Intf
{
  /**
   * There are no optional arguments, so the data is returned unchanged.
   */
  protected static HaNsExtraQuestions.ImplData __jamon_setOptionalArguments(HaNsExtraQuestions.ImplData p_implData)
  {
    return p_implData;
  }
  
  public HaNsExtraQuestionsImpl(org.jamon.TemplateManager p_templateManager, HaNsExtraQuestions.ImplData p_implData) {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    this.enableHA = p_implData.getEnableHA();
    this.isQJEnabled = p_implData.getIsQJEnabled();
  }
  
  private final boolean enableHA;
  private final boolean isQJEnabled;
  
  /**
   * Because each box starts checked with value "true", a submitted form carries "true" for every
   * box the user leaves ticked; under standard HTML form rules, an unticked box sends nothing.
   */
  public void renderNoFlush(Writer jspWriter) throws IOException {
    jspWriter.write("<h2>");
    
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.extraOptions")), jspWriter);
    jspWriter.write("</h2>\n<p>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haNsWizard.extraQuestions.desc")), jspWriter);
    jspWriter.write("</p>\n<div class=\"control-group\">\n    ");
    
    // For example, enableHA=false with isQJEnabled=true writes three checkboxes, while
    // enableHA=true writes two whatever isQJEnabled is.
    if ((!this.enableHA) && (this.isQJEnabled)) {
      jspWriter.write("\n        <div class=\"controls\">\n            <label class=\"checkbox\">\n                <input type=\"checkbox\" name=\"");
      // The name is a fixed letters-only literal, so strict escaping leaves it unchanged.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("disableQuorumJournal"), jspWriter);
      jspWriter.write("\" value=\"true\" checked=\"checked\"/>\n                ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haNsWizard.disableQuorumJournal")), jspWriter);
      jspWriter.write("\n            </label>\n        </div>\n    ");
    }
    jspWriter.write("\n    <div class=\"controls\">\n        <label class=\"checkbox\">\n            <input type=\"checkbox\" name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("startDependentServices"), jspWriter);
    jspWriter.write("\" value=\"true\" checked=\"checked\"/>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haNsWizard.startDependentServices")), jspWriter);
    jspWriter.write("\n        </label>\n    </div>\n    <div class=\"controls\">\n        <label class=\"checkbox\">\n            <input type=\"checkbox\" name=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf("redeployClientConfig"), jspWriter);
    jspWriter.write("\" value=\"true\" checked=\"checked\"/>\n            ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("message.haNsWizard.redeployClientConfig")), jspWriter);
    jspWriter.write("\n        </label>\n    </div>\n</div>\n");
  }
}
