/*
 * Writes the HDFS-specific fields of the replication form as HTML carrying Knockout data-bind
 * attributes: source service and path, destination path, schedule type, start time, repeat
 * interval and a toggle for further options. Before the base constructor runs, defaults for the
 * path template and splash text key are filled into the ImplData, and then the base class fills
 * its own. Label texts come from I18n.t and, with one exception, are HTML-escaped as they are
 * written. The bindings name script state ($root, $parent, hdfsArguments, startTime, interval,
 * intervalUnit), so renaming a binding here needs the matching change in that script.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.cmf.model.DbService;
import com.wellerix.cmf.service.ServiceHandler;
import com.wellerix.server.web.common.Humanize;
import com.wellerix.server.web.common.I18n;

import java.io.IOException;
import java.io.Writer;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class HdfsReplicationImpl
  extends ReplicationBaseImpl
  implements HdfsReplication.Intf
{
  /**
   * These values are copied from the ImplData after the defaults are applied, so an unset
   * pathTemplate or splashTextId arrives here as the HDFS default rather than as nothing.
   */
  private final String pathTemplate;
  private final ServiceHandler serviceHandler;
  private final DbService service;
  private final String splashTextId;
  
  protected static HdfsReplication.ImplData __jamon_setOptionalArguments(HdfsReplication.ImplData p_implData)
  {
    // A default applies only when the caller left the argument at its default. For example, a
    // caller that never set splashTextId gets message.replication.hdfs.description, while an
    // explicitly set value is kept.
    if (!p_implData.getPathTemplate__IsNotDefault()) {
      p_implData.setPathTemplate("hdfsPathTemplate");
    }
    if (!p_implData.getSplashTextId__IsNotDefault()) {
      p_implData.setSplashTextId("message.replication.hdfs.description");
    }
    // The remaining optional arguments get their defaults from the base class. The same ImplData
    // is returned so that this call can sit inside the super constructor call.
    ReplicationBaseImpl.__jamon_setOptionalArguments(p_implData);
    
    return p_implData;
  }
  
  public HdfsReplicationImpl(org.jamon.TemplateManager p_templateManager, HdfsReplication.ImplData p_implData)
  {
    // The defaults are applied inside the super call, so the base constructor already sees them.
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    pathTemplate = p_implData.getPathTemplate();
    serviceHandler = p_implData.getServiceHandler();
    service = p_implData.getService();
    splashTextId = p_implData.getSplashTextId();
  }
  
  protected void child_render_5(Writer jamonWriter)
    throws IOException
  {
    jamonWriter.write("<div class=\"control-group\">\n        <label for=\"source\" class=\"control-label\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.source")), jamonWriter);
    jamonWriter.write("</label>\n        <div class=\"controls controls-vertical\">\n          <label data-bind=\"visible: !$root.sourcesLoaded()\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.replication.loadingSourceServices")), jamonWriter);
    // The select stays hidden until $root.sourcesLoaded is true, while the loading label above
    // shows in the opposite case. Both the select and the source path input become readonly
    // whenever $root.update is truthy.
    jamonWriter.write("</label>\n          <select id=\"sourceService\" name=\"sourceService\" class=\"input-xlarge\"\n            data-bind=\"visible: $root.sourcesLoaded, attr: {readonly: $root.update},\n              options: $parent.sources, optionsText: 'displayName',\n              optionsValue: 'value', value: hdfsArguments.sourceService\"></select>\n          <input id=\"sourcePath\" name=\"sourcePath\" type=\"text\" class=\"input-xlarge\" required placeholder=\"");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.path")), jamonWriter);
    jamonWriter.write("\"\n            data-bind=\"attr: {readonly: $root.update}, value: hdfsArguments.sourcePath\" />\n        </div>\n      </div>\n      <div class=\"control-group\">\n        <label for=\"destination\" class=\"control-label\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.hdfsDestinationPath")), jamonWriter);
    // The destination side has only a path input. The span beside it is bound to
    // $root.displaySource, so it shows text rather than offering a choice.
    jamonWriter.write("</label>\n        <div class=\"controls controls-vertical\">\n          <span id=\"destinationService\" class=\"display-value input-xlarge\"\n            data-bind=\"text: $root.displaySource\"></span>\n          <input id=\"destination\" name=\"destination\" type=\"text\" class=\"input-xlarge\" required placeholder=\"");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.path")), jamonWriter);
    jamonWriter.write("\"\n            data-bind=\"value: hdfsArguments.destinationPath\" />\n        </div>\n      </div>\n      <div class=\"control-group\">\n        <label for=\"scheduleType\" class=\"control-label\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.schedule")), jamonWriter);
    // The option values IMMEDIATE, ONCE and RECURRING must match the literals that the later
    // bindings compare against $parent.type().
    jamonWriter.write("</label>\n        <div class=\"controls\">\n          <select id=\"scheduleType\" name=\"scheduleType\" class=\"input-medium\" required data-bind=\"value: $parent.type\">\n            <option value=\"IMMEDIATE\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.schedule.immediate")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"ONCE\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.schedule.once")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"RECURRING\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.schedule.recurring")), jamonWriter);
    // This group is hidden when the schedule type is IMMEDIATE, so a start time is asked for only
    // with ONCE or RECURRING.
    jamonWriter.write("</option>\n          </select>\n        </div>\n      </div>\n      <div class=\"control-group\" data-bind=\"visible: ($parent.type() !== 'IMMEDIATE')\">\n        <label for=\"startDate\" class=\"control-label\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.startTime")), jamonWriter);
    // The picker steps by 5 minutes and accepts both past and future times. It is disabled for
    // IMMEDIATE, which matches the visibility rule on the enclosing group.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n          <input id=\"startDate\" type=\"text\" class=\"input-medium\" required\n            data-bind=\"datetimepicker: {value: startTime, stepMinute: 5, allowHistoric: true, allowFuture: true}, disable: $parent.type() === 'IMMEDIATE'\"/>\n          <!-- span data-bind=\"visible: ($parent.type() === 'RECURRING')\">\n            ");
    
    
    // The separator text is written without HTML escaping, so any markup in that translation
    // reaches the page as is. It lies inside an HTML comment together with the end date input.
    Escaping.NONE.write(StandardEmitter.valueOf(I18n.t("label.startEndDateSeperator")), jamonWriter);
    jamonWriter.write("\n            <input id=\"endDate\" type=\"text\" class=\"input-medium\" placeholder=\"");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.optionalEndDate")), jamonWriter);
    jamonWriter.write("\"\n              data-bind=\"datetimepicker: {value: endTime, minDate: startTime, stepMinute: 5, allowHistoric: false, allowFuture: true}, disable: $parent.type() !== 'RECURRING'\"/>\n          </span -->\n          <span>");
    
    // The time zone name is shown next to the start time, so the entered value has a visible zone.
    Escaping.HTML.write(StandardEmitter.valueOf(Humanize.getTimezoneDisplayName()), jamonWriter);
    jamonWriter.write("</span>\n        </div>\n      </div>\n      <div class=\"control-group\" data-bind=\"visible: ($parent.type() === 'RECURRING')\">\n        <label for=\"interval\" class=\"control-label\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.interval")), jamonWriter);
    // The interval input allows numbers from 1 upward and is enabled only for RECURRING. The unit
    // option values, MINUTE through YEAR, are what intervalUnit receives.
    jamonWriter.write("</label>\n        <div class=\"controls\">\n          <input id=\"interval\" type=\"number\" class=\"input-mini\" min=\"1\" data-bind=\"value: interval, disable: $parent.type() !== 'RECURRING'\"/>\n          <select id=\"unit\" name=\"scheduleUnit\" class=\"input-small\" required data-bind=\"value: intervalUnit\">\n            <option value=\"MINUTE\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.minutes")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"HOUR\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.hours")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"DAY\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.days")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"WEEK\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.weeks")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"MONTH\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.months")), jamonWriter);
    jamonWriter.write("</option>\n            <option value=\"YEAR\">");
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.unit.years")), jamonWriter);
    jamonWriter.write("</option>\n          </select>\n        </div>\n      </div>\n      <div id=\"moreOptions\" class=\"control-group\" data-bind=\"click: function() {$root.showMore(!$root.showMore());}\">\n        <label class=\"control-label\">");
    
    
    Escaping.HTML.write(StandardEmitter.valueOf(I18n.t("label.moreOptions")), jamonWriter);
    // Clicking this row flips $root.showMore, which swaps the chevron icon and shows or hides the
    // two shared templates named in the Knockout comments below.
    jamonWriter.write("</label><i\n          data-bind=\"css: {'icon-chevron-right': !$root.showMore(), 'icon-chevron-down': $root.showMore()}\"></i>\n      </div>\n      <!-- ko template: { name: 'replicationMoreOptionsTemplate', if: $root.showMore } --><!-- /ko -->\n      <!-- ko template: { name: 'replicationAlertConfigTemplate', if: $root.showMore } --><!-- /ko -->\n");
  }
}
