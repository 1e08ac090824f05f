/*
 * Renders the validation list: for each ValidationState in enum order it writes a group block,
 * then a script that builds a page module whose options list every state except CHECK. Within a
 * group, validations are split into non-parameter ones, listed by message, and parameter ones,
 * which are only counted and linked to add or remove a page filter. A non-null category narrows
 * both sets, and a non-null filterParamContext keeps only parameter validations whose ParamSpec is
 * in that context. The counts are written by the nested ValidationCountAndState template, each
 * time with a different message key.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationCollection;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.Util;

import java.io.Writer;
import java.util.Collection;

public class ValidationListImpl
  extends org.jamon.AbstractTemplateImpl
  implements ValidationList.Intf
{
  /**
   * Any optional argument that was never set is set to null here. Because the setter also raises
   * the flag, both values count as defined afterwards, and null means "no filter".
   */
  protected static ValidationList.ImplData __jamon_setOptionalArguments(ValidationList.ImplData p_implData)
  {
    
    if (!p_implData.getCategory__IsNotDefault())
    {
      p_implData.setCategory(null);
    }
    
    if (!p_implData.getFilterParamContext__IsNotDefault())
    {
      p_implData.setFilterParamContext(null);
    }
    
    return p_implData;
  }
  
  public ValidationListImpl(org.jamon.TemplateManager p_templateManager, ValidationList.ImplData p_implData)
  {
    // Defaults are applied before the superclass receives the data and before the fields below
    // read it.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    validations = p_implData.getValidations();
    category = p_implData.getCategory();
    filterParamContext = p_implData.getFilterParamContext();
  }
  
  
  
  @Override
  public void renderNoFlush(Writer jamonWriter)
    throws java.io.IOException
  {
    
    for (Validation.ValidationState state : Validation.ValidationState.values()) {
      jamonWriter.write("\n    ");
      __jamon_innerUnit__validationGroup(jamonWriter, state, "");
      jamonWriter.write("\n");
    }
    jamonWriter.write("\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ValidationList\"\n], function(ValidationList) {\n    jQuery(function($){\n        var options = {\n            states: []\n        };\n        ");
    
    for (Validation.ValidationState state : Validation.ValidationState.values()) {
      jamonWriter.write("\n            ");
      // CHECK is left out of the states handed to the script. The other states are pushed in enum
      // order, JavaScript-escaped inside the string literal.
      if (state != Validation.ValidationState.CHECK) {
        jamonWriter.write("\n                options.states.push(\"");
        org.jamon.escaping.Escaping.JAVASCRIPT.write(org.jamon.emit.StandardEmitter.valueOf(state), jamonWriter);
        jamonWriter.write("\");\n            ");
      }
      jamonWriter.write("\n        ");
    }
    
    jamonWriter.write("\n        var validationList = new ValidationList(options);\n    });\n});\n</script>\n");
  }
  
  private void __jamon_innerUnit__validationGroup(Writer jamonWriter, Validation.ValidationState state, String suffix)
    throws java.io.IOException
  {
    // Without a category, the overload that takes no category is used for non-parameter
    // validations. Parameter validations always go through the category overload, null included.
    Collection<Validation> filteredNonParamValidations = null == category ? 
      validations.getNonParamValidations(state) : validations.getNonParamValidations(state, category);
    Collection<Validation> filteredParamValidations = validations.getParamValidations(state, category);
    // With a param context given, only the validations of parameters in that context count.
    if (filterParamContext != null) {
      Collection<Validation> inContext = new java.util.ArrayList<Validation>();
      for (Validation v : filteredParamValidations) {
        if (v.getContext().getParamSpec().getContext() == filterParamContext) {
          inContext.add(v);
        }
      }
      filteredParamValidations = inContext;
    }
    
    int filteredNonParamValidationsCount = filteredNonParamValidations.size();
    int filteredParamValidationsCount = 0;
    // Parameter validations never count for CHECK, so a CHECK group appears only when it has
    // non-parameter validations, and its count covers those alone.
    if (state != Validation.ValidationState.CHECK) {
      filteredParamValidationsCount = filteredParamValidations.size();
    }
    // For WARNING, a listed warning whose parameter also has an error is not counted, since the
    // error is the one shown for that parameter. Only the warnings in this filtered list are
    // checked, so the count never goes below 0. For example, 5 param warnings with 2 overlaps show 3.
    if (state == Validation.ValidationState.WARNING) {
      for (Validation v : filteredParamValidations) {
        Validation top = validations.getSingleParamValidation(v.getContext().getParamSpec(),
            v.getContext());
        if (top != null && top.getState() == Validation.ValidationState.ERROR) {
          filteredParamValidationsCount--;
        }
      }
    }
    
    // A group is written only when one of the counts is positive. For example, a WARNING state
    // with no non-parameter warnings and 2 parameter warnings, both overlapping errors, gives 0
    // and 0, so only the trailing newline is written.
    if ((filteredNonParamValidationsCount > 0) || (filteredParamValidationsCount > 0)) {
      jamonWriter.write("\n        <div class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Util.getValidationStateClass(state)), jamonWriter);
      jamonWriter.write("\">\n            ");
      
      // There are two layouts. With non-parameter validations, the group gets a header with the
      // combined count and a message list. Otherwise it gets only a link carrying the parameter
      // count.
      if (filteredNonParamValidationsCount > 0) {
        jamonWriter.write("\n                ");
        __jamon_innerUnit__renderIcon(jamonWriter, state);
        jamonWriter.write("\n                ");
        
        // For CHECK, the header is wrapped in a toggler that targets the next ul element, and that
        // list is rendered hidden.
        if (state == Validation.ValidationState.CHECK) {
          jamonWriter.write("\n                <a href=\"#\" class=\"Toggler aboveConfigTable\" data-element-direction=\"next\" data-element-selector=\"ul\">\n                ");
        }
        jamonWriter.write("\n                    <strong>\n                        ");
         ValidationCountAndState validationCountAndState = 
          new ValidationCountAndState(getTemplateManager());
        // The header count adds both kinds: 2 messages and 3 parameter validations show 5,
        // although only the 2 messages are listed.
        validationCountAndState.setI18nKey("message.nValidationStates").renderNoFlush(jamonWriter, filteredNonParamValidationsCount + filteredParamValidationsCount, state);
        jamonWriter.write("\n                    </strong>\n                ");
        
        if (state == Validation.ValidationState.CHECK) {
          jamonWriter.write("\n                <i class=\"icon-chevron-right\"></i>\n                </a>\n                ");
        }
        jamonWriter.write("\n            ");
      }
      else {
        jamonWriter.write("\n                ");
        __jamon_innerUnit__renderIcon(jamonWriter, state);
        // The addFilter link and the hidden removeFilter link both carry the state name as a
        // class, so each pair is tied to its own state.
        jamonWriter.write("\n                <a href=\"#\" class=\"filteredParamValidations ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(state.toString()), jamonWriter);
        jamonWriter.write(" addFilter\">\n                    <strong>\n                    ");
         ValidationCountAndState filteredCountAndState = 
          new ValidationCountAndState(getTemplateManager());
        filteredCountAndState.setI18nKey("message.nValidationStatesBelow").renderNoFlush(jamonWriter, filteredParamValidationsCount, state);
        jamonWriter.write("\n                    </strong>\n                </a>\n                <a href=\"#\" class=\"hidden filteredParamValidations ");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(state.toString()), jamonWriter);
        jamonWriter.write(" removeFilter\">(");
        org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.removeFilter")), jamonWriter);
        jamonWriter.write(")</a>\n            ");
      }
      jamonWriter.write("\n            ");
      
      if (filteredNonParamValidationsCount > 0) {
        jamonWriter.write("\n                <ul");
        if (state == Validation.ValidationState.CHECK) {
          jamonWriter.write(" style=\"display: none\"");
        }
        jamonWriter.write(">\n                    ");
        
        for (Validation v : filteredNonParamValidations) {
          jamonWriter.write("\n\t                    <li>");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(v.getMessage()), jamonWriter);
          jamonWriter.write("</li>\n\t                ");
        }
        
        jamonWriter.write("\n\t                ");
        
        // When both kinds are present, the parameter count becomes a final list item with its own
        // add and remove filter links, instead of a separate header.
        if (filteredParamValidationsCount > 0) {
          jamonWriter.write("\n\t                    <li>\n                        <a href=\"#\" class=\"filteredParamValidations ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(state.toString()), jamonWriter);
          jamonWriter.write(" addFilter\">\n                            ");
           ValidationCountAndState moreCountAndState = 
            new ValidationCountAndState(getTemplateManager());
          moreCountAndState.setI18nKey("message.nMoreValidationStatesBelow").renderNoFlush(jamonWriter, filteredParamValidationsCount, state);
          jamonWriter.write("\n                        </a>\n                        <a href=\"#\" class=\"hidden filteredParamValidations ");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(state.toString()), jamonWriter);
          jamonWriter.write(" removeFilter\">(");
          org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf(I18n.t("label.removeFilter")), jamonWriter);
          jamonWriter.write(")</a>\n\t                    </li>\n\t                ");
        }
        jamonWriter.write("\n\t            </ul>\n\t        ");
      }
      jamonWriter.write("\n        </div>\n    ");
    }
    jamonWriter.write("\n");
  }
  
  /**
   * The icon class comes from Util for the given state and is written with STRICT_HTML escaping
   * inside the quoted class attribute.
   */
  private void __jamon_innerUnit__renderIcon(Writer jamonWriter, Validation.ValidationState state)
    throws java.io.IOException
  {
    jamonWriter.write("<i class=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf(Util.getValidationStateIconClass(state)), jamonWriter);
    jamonWriter.write("\"></i>\n");
  }
  
  /**
   * Copied from the ImplData in the constructor. category and filterParamContext below may be
   * null, and null means that filter is skipped.
   */
  private final ValidationCollection validations;
  
  private final ValidationContext.Category category;
  private final ParamSpec.ParamContext filterParamContext;
}
