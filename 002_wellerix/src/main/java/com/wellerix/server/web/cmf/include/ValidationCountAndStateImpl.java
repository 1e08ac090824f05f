/*
 * Writes the validation count sentence: it fills in a default message key, picks a singular or
 * plural state label, and inserts both the count and the label into the HTML-escaped message.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

public class ValidationCountAndStateImpl
  extends org.jamon.AbstractTemplateImpl
  implements ValidationCountAndState.Intf
{
  protected static ValidationCountAndState.ImplData __jamon_setOptionalArguments(ValidationCountAndState.ImplData p_implData)
  {
    // Only an unset key gets the default; a key the caller set, even to null, is left as is.
    if (!p_implData.getI18nKey__IsNotDefault()) {
      p_implData.setI18nKey("message.nValidationStates");
    }
    return p_implData;
  }
  
  public ValidationCountAndStateImpl(org.jamon.TemplateManager p_templateManager, ValidationCountAndState.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    count = p_implData.getCount();
    state = p_implData.getState();
    i18nKey = p_implData.getI18nKey();
  }
  
  private final int count;
  private final Validation.ValidationState state;
  private final String i18nKey;
  
  public void renderNoFlush(Writer jamonWriter) throws IOException
  {
    String stateStr = state.toString().toLowerCase();
    String i18nState = "";
    // Plural labels add an s to the key, so count 3 reads label.validationState.<lowercased
    // state>s while 0 and 1 both use the singular key; a null state fails at toString.
    if (count > 1) {
      i18nState = I18n.t("label.validationState." + stateStr + "s");
    } else {
      i18nState = I18n.t("label.validationState." + stateStr);
    }
    String message = I18n.t(i18nKey, new Object[] { Integer.valueOf(count), i18nState });
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(message), jamonWriter);
    jamonWriter.write("\n");
  }
}
