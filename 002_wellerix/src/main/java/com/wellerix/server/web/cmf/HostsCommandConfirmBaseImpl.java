/*
 * Renders a modal confirmation dialog whose body is a POST form listing the chosen hosts with
 * their humanized role types, and whose footer holds a confirm button bound to that form plus the
 * inherited cancel button. Optional arguments get their defaults in a static step that runs before
 * the superclass constructor, and the constructor then copies every argument into final fields
 * read by the render methods. Subclasses supply child_render_2, which is written between the host
 * table and the hidden commandName input.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbHost;
import com.wellerix.cmf.model.DbRole;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.ModalDialogBaseImpl;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.Set;

public abstract class HostsCommandConfirmBaseImpl
  extends ModalDialogBaseImpl
  implements HostsCommandConfirmBase.Intf
{
  
  
  /**
   * Fills each optional argument the caller left unset, then lets ModalDialogBaseImpl fill its
   * own; for example an unset action becomes "execute" and an unset buttonClass becomes
   * "btn-primary", while confirmMessage, commandName and title default to empty strings.
   */
  protected static HostsCommandConfirmBase.ImplData __jamon_setOptionalArguments(HostsCommandConfirmBase.ImplData p_implData)
  {
    if(!p_implData.getFormId__IsNotDefault()) p_implData.setFormId("hostsCommandConfirmForm");
    if(!p_implData.getConfirmMessage__IsNotDefault()) p_implData.setConfirmMessage("");
    if(!p_implData.getCommandName__IsNotDefault()) p_implData.setCommandName("");
    if(!p_implData.getButtonClass__IsNotDefault()) p_implData.setButtonClass("btn-primary");
    if(!p_implData.getTitle__IsNotDefault()) p_implData.setTitle("");
    if(!p_implData.getAction__IsNotDefault()) p_implData.setAction("execute");
    ModalDialogBaseImpl.__jamon_setOptionalArguments(p_implData);
    return p_implData;
  }
  
  public HostsCommandConfirmBaseImpl(org.jamon.TemplateManager p_templateManager, HostsCommandConfirmBase.ImplData p_implData)
  {
    // Defaults are applied inside the super call, so both the parent and the field assignments
    // below read completed data.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    hosts = p_implData.getHosts();
    formId = p_implData.getFormId();
    confirmMessage = p_implData.getConfirmMessage();
    commandName = p_implData.getCommandName();
    buttonClass = p_implData.getButtonClass();
    title = p_implData.getTitle();
    action = p_implData.getAction();
  }
  
  private final java.util.Collection<DbHost> hosts;
  private final String formId;
  private final String confirmMessage;
  private final String commandName;
  private final String buttonClass;
  private final String title;
  private final String action;
  
  protected void child_render_1(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<form id=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( formId ), jamonWriter);
    jamonWriter.write("\" action=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( action ), jamonWriter);
    jamonWriter.write("\" method=\"POST\">\n\n");
    // The paragraph is emitted only for a non-empty message, and the message itself is written
    // without escaping.
    if (!"".equals(confirmMessage)) {
      jamonWriter.write("\n<p>");
      org.jamon.escaping.Escaping.NONE.write(org.jamon.emit.StandardEmitter.valueOf( confirmMessage ), jamonWriter);
      jamonWriter.write("</p>\n");
    }
    jamonWriter.write("\n\n    <table class=\"DataTable\">\n        <thead>\n            <tr>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.host") ), jamonWriter);
    jamonWriter.write("</th>\n                <th>");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.role") ), jamonWriter);
    jamonWriter.write("</th>\n            </tr>\n        </thead>\n        <tbody>\n        ");
  // Each host contributes one hidden hostId input, so the posted form carries one hostId value per
  // listed host.
  for (DbHost host : hosts) {
    jamonWriter.write("\n            <tr>\n                <td>\n                    <input type=\"hidden\" name=\"hostId\" value=\"");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getId() ), jamonWriter);
    jamonWriter.write("\">\n                    ");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( host.getDisplayName() ), jamonWriter);
    jamonWriter.write("\n                </td>\n                <td class=\"wrap\">\n                ");
    Set<DbRole> roles = host.getRoles();
// Collecting into a set lists a role type once even when a host has several roles of that type;
// the set has no fixed order, and a host with no roles gets an empty cell.
Set<String> roleTypes = Sets.newHashSet();
for (DbRole r : roles) {
  roleTypes.add(Humanize.humanizeRoleType(r.getRoleType()));
}
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( Joiner.on(", ").join(roleTypes) ), jamonWriter);
    jamonWriter.write("\n                </td>\n            </tr>\n        ");
  }
    jamonWriter.write("\n        </tbody>\n    </table>\n    ");
    // Subclass hook; whatever it writes lands inside the form, after the table and before
    // commandName.
    child_render_2(jamonWriter);
    jamonWriter.write("\n\n<input type=\"hidden\" name=\"commandName\" value=\"");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( commandName ), jamonWriter);
    jamonWriter.write("\" />\n</form>\n\n");
  }
  protected abstract void child_render_2(java.io.Writer jamonWriter)
    throws java.io.IOException;
  
  protected void __jamon_innerUnit__title(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( title ), jamonWriter);
    jamonWriter.write("\n");
  }
  
  /**
   * The confirm button finds its form through data-form-selector, so with the default formId it
   * targets "#hostsCommandConfirmForm"; a changed formId has to remain a valid element id for that
   * selector to match.
   */
  protected void __jamon_innerUnit__footer(java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<button class=\"AjaxLink btn ");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( buttonClass ), jamonWriter);
    jamonWriter.write("\"\n    data-dismiss=\"modal\"\n    data-form-selector=\"#");
    org.jamon.escaping.Escaping.STRICT_HTML.write(org.jamon.emit.StandardEmitter.valueOf( formId ), jamonWriter);
    jamonWriter.write("\">");
    org.jamon.escaping.Escaping.HTML.write(org.jamon.emit.StandardEmitter.valueOf( I18n.t("label.confirm") ), jamonWriter);
    jamonWriter.write("</button>\n");
    __jamon_innerUnit__cancelButton(jamonWriter);
    jamonWriter.write("\n");
  }
  
}
