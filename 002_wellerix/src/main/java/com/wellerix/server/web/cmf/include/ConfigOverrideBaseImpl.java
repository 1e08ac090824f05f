/*
 * Renders the HTML page for editing per-instance overrides of one configuration parameter. The
 * page has a heading, an optional validation alert, a toolbar, a table that a subclass writes
 * through child_render_1, and the scripts that drive the page. The constructor gives unset
 * optional arguments their defaults before copying every argument into final fields, so the render
 * methods read only those fields. renderNoFlush writes the page frame and calls child_render_1
 * inside the form. Subclasses build their rows from the protected helpers renderTableHead,
 * renderCheckboxCell and renderValueCell, which keep five columns in every row for admins and
 * non-admins alike.
 */
package com.wellerix.server.web.cmf.include;

import com.wellerix.cmf.model.DbConfig;
import com.wellerix.cmf.service.Validation;
import com.wellerix.cmf.service.ValidationContext;
import com.wellerix.cmf.service.config.ParamSpec;
import com.wellerix.server.web.cmf.ConfigContext;
import com.wellerix.server.web.cmf.ConfigWidgetManager;
import com.wellerix.server.web.cmf.InheritedValueInfo;
import com.wellerix.server.web.common.CurrentUser;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.include.DataTableJS;
import com.wellerix.server.web.common.include.ListBuilderTemplate;

public abstract class ConfigOverrideBaseImpl
  extends org.jamon.AbstractTemplateImpl
implements ConfigOverrideBase.Intf
{
  
  /**
   * Gives a default to each optional argument the caller left unset: wizardMode becomes false, and
   * other, groupName, message, override and state become null. Arguments the caller did set are
   * left as they are. It runs inside the super call, so the defaults are in place before the
   * constructor reads the getters below. It returns the same object it was given.
   */
  protected static ConfigOverrideBase.ImplData __jamon_setOptionalArguments(ConfigOverrideBase.ImplData p_implData)
  {
    if(! p_implData.getWizardMode__IsNotDefault())
    {
      p_implData.setWizardMode(false);
    }
    if(! p_implData.getOther__IsNotDefault())
    {
      p_implData.setOther(null);
    }
    if(! p_implData.getGroupName__IsNotDefault())
    {
      p_implData.setGroupName(null);
    }
    if(! p_implData.getMessage__IsNotDefault())
    {
      p_implData.setMessage(null);
    }
    if(! p_implData.getOverride__IsNotDefault())
    {
      p_implData.setOverride(null);
    }
    if(! p_implData.getState__IsNotDefault())
    {
      p_implData.setState(null);
    }
    return p_implData;
  }
  
  public ConfigOverrideBaseImpl(org.jamon.TemplateManager p_templateManager, ConfigOverrideBase.ImplData p_implData)
  {
    super(p_templateManager,__jamon_setOptionalArguments(p_implData));
    // The getters are read only after the defaults were applied in the super call, so every
    // optional field below holds either the caller's value or its default.
    validationContext = p_implData.getValidationContext();
    paramSpec = p_implData.getParamSpec();
    configWidgetManager = p_implData.getConfigWidgetManager();
    returnUrl = p_implData.getReturnUrl();
    configContext = p_implData.getConfigContext();
    wizardMode = p_implData.getWizardMode();
    other = p_implData.getOther();
    groupName = p_implData.getGroupName();
    message = p_implData.getMessage();
    override = p_implData.getOverride();
    state = p_implData.getState();
  }
  
  @Override public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<h2>\n    ");
    
// Non-admin users see the heading without the edit-overrides label. The same isAdmin check decides
// the checkbox columns in the table helpers.
if (com.wellerix.server.web.common.CurrentUser.isAdmin()) {

      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.editOverrides") ), jamonWriter);
      jamonWriter.write(": ");
      
} // end if
    jamonWriter.write("\n    ");
    
// With groupName set, the heading reads label, group, " - ", then the display name; with groupName
// null it goes straight from the label to the parameter's display name.
if (groupName != null) {

      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( groupName ), jamonWriter);
      jamonWriter.write(" - ");
      
} // end if
    jamonWriter.write("\n    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( paramSpec.getDisplayName() ), jamonWriter);
    jamonWriter.write("\n</h2>\n\n<style>\n    #other .erase {\n        display: none;\n    }\n</style>\n\n<form class=\"form-horizontal\" id=\"mainForm\" method=\"POST\">\n    ");
    
// The alert needs both values, because state picks the CSS and icon classes and message supplies
// the text. A message without a state, or a state without a message, shows no alert.
if (state != null && message != null) {

      jamonWriter.write("\n        <div class=\"alert alert-block ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.getValidationStateClass(state) ), jamonWriter);
      jamonWriter.write("\">\n            <i class=\"");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( com.wellerix.server.web.common.Util.getValidationStateIconClass(state) ), jamonWriter);
      jamonWriter.write("\"></i>\n            ");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
      jamonWriter.write("\n        </div>\n    ");
      
} // end if
    jamonWriter.write("\n\n    ");
    
// The toolbar receives the page's own arguments except the heading-only groupName, message and
// state, and renders through its own proxy.
ConfigOverrideToolbar toolbar = new ConfigOverrideToolbar(getTemplateManager());
toolbar.renderNoFlush(jamonWriter, validationContext, paramSpec, configWidgetManager, returnUrl, override, other, wizardMode, configContext);
    jamonWriter.write("\n\n    ");
     // The subclass writes the table here, inside the POST form, so the row checkboxes named id
     // are submitted with that form.
     child_render_1(jamonWriter); 
    jamonWriter.write("\n\n</form>\n\n");
    
ListBuilderTemplate listBuilderTemplate = new ListBuilderTemplate(getTemplateManager());
listBuilderTemplate.renderNoFlush(jamonWriter);
    jamonWriter.write("\n");
    
DataTableJS dataTableJs = new DataTableJS(getTemplateManager());
dataTableJs.renderNoFlush(jamonWriter);
    // The page module is loaded through require and created once the DOM is ready, after the form
    // and the list-builder and data-table markup are already in the output.
    jamonWriter.write("\n\n<script type=\"text/javascript\">\nrequire([\n    \"cloudera/cmf/page/ConfigOverride\"\n], function(ConfigOverride) {\n    jQuery(function($){\n        var page = new ConfigOverride();\n    });\n});\n</script>\n");
  }
  /**
   * Hook for the concrete page: it writes the table inside the form and is called once per
   * renderNoFlush.
   */
  protected abstract void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  /**
   * Set once in the constructor and read by both the page render and the table helpers. Optional
   * fields are null, and wizardMode is false, when the caller left them unset.
   */
  private final ValidationContext validationContext;
  private final ParamSpec<?> paramSpec;
  private final ConfigWidgetManager configWidgetManager;
  private final String returnUrl;
  private final ConfigContext configContext;
  private final boolean wizardMode;
  private final String other;
  private final String groupName;
  private final String message;
  private final String override;
  private final Validation.ValidationState state;
  
  
  /**
   * Writes the first cell of a data row. Admins get a checkbox carrying the row's id; other users
   * get a hidden placeholder, so the row keeps the column count of the header. Example: an admin
   * row with id 42 yields an input named id with value 42.
   */
  protected void __jamon_innerUnit__renderCheckboxCell(final java.io.Writer jamonWriter, final long id)
    throws java.io.IOException
  {
    
if (CurrentUser.isAdmin()) {

      jamonWriter.write("\n        <td><input type=\"checkbox\" name=\"id\" value=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( id ), jamonWriter);
      jamonWriter.write("\"></td>\n    ");
      
} else { // ! CurrentUser.isAdmin()

      jamonWriter.write("\n        <td class=\"hidden\">&nbsp;</td>\n    ");
      
} // end if
    jamonWriter.write("\n");
    return;
  }
  
  
  
  /**
   * Writes a two-row header: the column titles, then a filter row with a value select and host and
   * rack search inputs prefilled from the given strings. The first two columns are real or hidden
   * depending on admin status and showRole, so header and body always line up at five columns.
   */
  protected void __jamon_innerUnit__renderTableHead(final java.io.Writer jamonWriter, final boolean showRole, final String filterValue, final String filterHost, final String filterRack)
    throws java.io.IOException
  {
    jamonWriter.write("<thead>\n    <tr>\n        ");
    
if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n            <th class=\"noSort widthMin\"><input type=\"checkbox\" title=\"");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("message.selectAllRows") ), jamonWriter);
      jamonWriter.write("\" id=\"checkAll\"></th>\n        ");
} else { 
      jamonWriter.write("\n            <th class=\"hidden\"></th>\n        ");
} 
    jamonWriter.write("\n        ");
    
if (showRole) {
      jamonWriter.write("\n            <th class=\"widthMin\"><div>");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.roleName") ), jamonWriter);
      jamonWriter.write("</div></th>\n        ");
} else { 
      jamonWriter.write("\n            <th class=\"hidden\"></th>\n        ");
} 
    jamonWriter.write("\n        <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.value") ), jamonWriter);
    jamonWriter.write("</div></th>\n        <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write("</div></th>\n        <th><div>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.rack") ), jamonWriter);
    jamonWriter.write("</div></th>\n    </tr>\n    <tr class=\"cmfTableFilterRow\">\n        ");
    
if (CurrentUser.isAdmin()) {
      jamonWriter.write("\n            <th class=\"noSort\">&nbsp;</th>\n        ");
} else { 
      jamonWriter.write("\n            <th class=\"hidden\"></th>\n        ");
} 
    jamonWriter.write("\n        ");
    
if (showRole) {
      jamonWriter.write("\n            <th class=\"noSort\">&nbsp;</th>\n        ");
} else { 
      jamonWriter.write("\n            <th class=\"hidden\"></th>\n        ");
} 
    jamonWriter.write("\n        <th class=\"noSort\">\n            <select name=\"filterValue\" id=\"filterValue\" class=\"filter\">\n                <option value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( ConfigOverrideType.NONE ), jamonWriter);
    jamonWriter.write("\"");
    
// A null filterValue selects the all-instances option. The other two options are selected only
// when filterValue exactly matches their string form. A value that matches none of them marks no
// option, and browsers then show the first one.
if (ConfigOverrideType.NONE.toString().equals(filterValue) || filterValue == null) {
      jamonWriter.write(" selected=\"selected\"");
} 
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.allInstances") ), jamonWriter);
    jamonWriter.write("</option>\n                <option value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( ConfigOverrideType.INHERIT ), jamonWriter);
    jamonWriter.write('"');
    
if (ConfigOverrideType.INHERIT.toString().equals(filterValue)) {
      jamonWriter.write(" selected=\"selected\"");
} 
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.inheritedValue") ), jamonWriter);
    jamonWriter.write("</option>\n                <option value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( ConfigOverrideType.OVERRIDE ), jamonWriter);
    jamonWriter.write('"');
    
if (ConfigOverrideType.OVERRIDE.toString().equals(filterValue)) {
      jamonWriter.write(" selected=\"selected\"");
} 
    jamonWriter.write(">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.overridesOnly") ), jamonWriter);
    jamonWriter.write("</option>\n            </select>\n        </th>\n        <th class=\"noSort\"><input class=\"input-small filter\" id=\"filterHost\" name=\"filterHost\" type=\"search\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyHost") ), jamonWriter);
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( filterHost ), jamonWriter);
    jamonWriter.write("\"></th>\n        <th class=\"noSort\"><input class=\"input-small filter\" id=\"filterRack\" name=\"filterRack\" type=\"search\" placeholder=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.anyRack") ), jamonWriter);
    jamonWriter.write("\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( filterRack ), jamonWriter);
    jamonWriter.write("\"></th>\n    </tr>\n</thead>\n");
    return;
  }
  
  
  
  /**
   * Writes the value cell for one validation. An inherited row shows only the inherited label. An
   * override row with a value renders the parameter widget in display-only mode, plus any
   * validation message. An override row without a value shows nothing visible. Every case ends
   * with a hidden span holding INHERIT or OVERRIDE, the same tokens used as option values in the
   * filter select.
   */
  protected void __jamon_innerUnit__renderValueCell(final java.io.Writer jamonWriter, final Validation validation)
    throws java.io.IOException
  {
    jamonWriter.write("<td class=\"value\">\n    <div>\n        ");
    
DbConfig dbConfig = validation.getContext().getConfig();
// A missing config and a config whose coerced value is null both leave value null.
String value = (dbConfig == null ? null : dbConfig.getValueCoercingNull());
// The row counts as an override only when the validation's inner config matches its context;
// otherwise only the inherited label is written.
boolean isOverride = validation.getContext().innerConfigMatchesContext();

if (! isOverride) {

      jamonWriter.write("\n            <span class=\"default\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.inheritedValue") ), jamonWriter);
      jamonWriter.write("</span>\n        ");
} else if (value != null) {
      jamonWriter.write("\n            ");
      
// The widget gets an inherited-value info built from an empty default, and isDisplayOnly true.
// isOverride is always true on this branch.
InheritedValueInfo info = InheritedValueInfo.createForDefaultValue("");
boolean isDisplayOnly = true;
configWidgetManager.getWidget(paramSpec).renderTo(jamonWriter, validationContext, 
        paramSpec, info, value, validation.getState(), isOverride, 
        configContext, isDisplayOnly);
        
// These locals hide the page-level message and state fields, so this block reports the row's own
// validation result rather than the page alert.
String message = validation.getMessage();
Validation.ValidationState state = validation.getState();

if (message != null) {

      jamonWriter.write("\n            <p class=\"filter");
      // The state's string form is written as is and again lower-cased, giving two class names
      // from one validation state.
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( state.toString() ), jamonWriter);
      jamonWriter.write(" cmfParamState ");
      org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( state.toString().toLowerCase() ), jamonWriter);
      jamonWriter.write("\">");
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( message ), jamonWriter);
      jamonWriter.write("</p>\n            ");
      
} // end if
    jamonWriter.write("\n        ");
 
} // end if
 
    jamonWriter.write("\n        <span class=\"hidden filterValue\">");
    
// This span is written for every row, including override rows without a value, so each row carries
// a filter token.
if (! isOverride) {
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ConfigOverrideType.INHERIT ), jamonWriter);
} else { 
      org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( ConfigOverrideType.OVERRIDE ), jamonWriter);
} 
    jamonWriter.write("</span>\n    </div>\n</td>\n");
    return;
  }
  
}
