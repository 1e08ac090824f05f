/*
 * Writes the compact time range selector, choosing its layout from the model's mode. INTERACTIVE
 * mode gets clickable previous, next, now and toggle controls bound through data-bind attributes.
 * READONLY mode gets only the time label, and TIMEONLY mode gets the label plus hidden navigation
 * links that have no bindings. Every layout shares one label helper whose class depends on
 * showRange. For any other mode, only the empty outer div is written.
 */
package com.wellerix.server.web.common.include;

import com.wellerix.server.web.common.I18n;
import com.wellerix.server.web.common.TimeControlModel;

import org.jamon.emit.StandardEmitter;
import org.jamon.escaping.Escaping;

public class TimeControlMiniImpl
  extends org.jamon.AbstractTemplateImpl
  implements TimeControlMini.Intf
{
  /**
   * The template has no optional arguments, so ImplData passes through unchanged.
   */
  protected static TimeControlMini.ImplData __jamon_setOptionalArguments(TimeControlMini.ImplData p_implData)
  {
    return p_implData;
  }
  
  public TimeControlMiniImpl(org.jamon.TemplateManager p_templateManager, TimeControlMini.ImplData p_implData)
  {
    super(p_templateManager, __jamon_setOptionalArguments(p_implData));
    timeControlModel = p_implData.getTimeControlModel();
  }

  @Override
  public void renderNoFlush(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    // Both values are read once. shouldLockDuration decides between the lock icon and the range
    // toggler below.
    TimeControlModel.Mode mode = timeControlModel.getMode();
    boolean shouldLockDuration = timeControlModel.getShouldLockDuration();
    // The outer div with id timeControlMini is always written, even when no mode branch matches.
    jamonWriter.write("<div id=\"timeControlMini\" class=\"cui-flex-align-center\">\n    ");
 if (mode == TimeControlModel.Mode.INTERACTIVE) { 
    jamonWriter.write("\n    <div class=\"time-range-selector interactive\">\n        <div class=\"time-control-buttons buttons text-center\">\n            ");

            // Previous and next links appear only when a range is shown, and they bracket the
            // label.
            if (timeControlModel.getShowRange()) {
            
    jamonWriter.write("\n            <a class=\"previous\" href=\"#\" data-bind=\"click: previous\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-backward\"></i></a>\n            ");

            }
            
    jamonWriter.write("\n\n            <span class=\"content\">\n            ");

            // The label helper is shared with the other two modes, so a change to it affects all
            // three layouts.
            __jamon_innerUnit__renderTimeLabel(jamonWriter);
            
    jamonWriter.write("\n            </span>\n\n            ");

            if (timeControlModel.getShowRange()) {
            
    jamonWriter.write("\n            <a class=\"next\" href=\"#\" data-bind=\"click: next\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-forward\"></i></a>\n            ");

            }
            
    // The "now" link is written in INTERACTIVE mode whether or not a range is shown.
    jamonWriter.write("\n\n            <a class=\"now switchToCurrent\" href=\"#\" data-bind=\"click: now\" aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.switchToCurrent")), jamonWriter);
    jamonWriter.write("\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.switchToCurrent")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-fast-forward\"></i></a>\n            ");

            // This check and the !shouldLockDuration check below are exact opposites. Exactly one
            // of the lock icon or the range toggler is written in INTERACTIVE mode.
            if (shouldLockDuration) {
            
    jamonWriter.write("\n            <span aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.dashboard.lockedDurationTooltip")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"lock-duration fa fa-lock\" title=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.dashboard.lockedDurationTooltip")), jamonWriter);
    jamonWriter.write("\"></i></span>\n            ");

            }
            
    jamonWriter.write("\n        </div>\n        ");

        // The toggler is omitted when the duration is locked, so a locked view gives no way to
        // open the range slider from here.
        if (!shouldLockDuration) {
        
    jamonWriter.write("\n        <div class=\"time-slider-toggler buttons\">\n            <a href=\"#\" class=\"toggle-icon\" data-bind=\"click: toggle\">\n                <span aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.customTimeRange")), jamonWriter);
    jamonWriter.write("\"><i aria-hidden=\"true\" class=\"fa fa-area-chart\"></i></span>\n            </a>\n        </div>\n        ");

        }
        
    jamonWriter.write("\n    </div>\n    ");

 } else if (mode == TimeControlModel.Mode.READONLY) { 
    // READONLY mode writes only the label, right-aligned, with no navigation links.
    jamonWriter.write("\n    <div class=\"time-range-selector read-only\">\n        <div class=\"buttons text-right\">\n            <span class=\"content\">\n            ");

            __jamon_innerUnit__renderTimeLabel(jamonWriter);
            
    jamonWriter.write("\n            </span>\n        </div>\n    </div>\n    ");

}


else if (mode == TimeControlModel.Mode.TIMEONLY) { 
    // TIMEONLY mode writes the previous, next and now links with the "hidden" class and no
    // data-bind, so they are not bound by this markup.
    jamonWriter.write("\n    <div class=\"time-range-selector time-only\">\n        <div class=\"buttons text-right\">\n            <a aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.previous")), jamonWriter);
    jamonWriter.write("\" class=\"previous hidden\" href=\"#\"><i aria-hidden=\"true\" class=\"fa fa-backward\"></i></a>\n\n            <span class=\"content\">\n                ");

                __jamon_innerUnit__renderTimeLabel(jamonWriter);
                
    jamonWriter.write("\n            </span>\n\n            <a aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.next")), jamonWriter);
    jamonWriter.write("\" class=\"next hidden\" href=\"#\"><i aria-hidden=\"true\" class=\"fa fa-forward\"></i></a>\n\n            <a aria-label=\"");
    Escaping.STRICT_HTML.write(StandardEmitter.valueOf(I18n.t("label.switchToCurrent")), jamonWriter);
    jamonWriter.write("\" class=\"now switchToCurrent hidden\" href=\"#\"><i aria-hidden=\"true\" class=\"fa fa-fast-forward\"></i></a>\n        </div>\n    </div>\n    ");

 } 
    jamonWriter.write("\n</div><!-- #timeControlMini -->\n\n");

  }

  /**
   * Writes an empty time-label anchor bound to showDateTimeSelector. Its class is
   * selectedTimeRangeLabel when a range is shown and selectedTimeEndTimeLabel otherwise, so the
   * two label styles never appear together.
   */
  private void __jamon_innerUnit__renderTimeLabel(final java.io.Writer jamonWriter)
    throws java.io.IOException
  {
    jamonWriter.write("<a href=\"#\" data-bind=\"click: showDateTimeSelector\" class=\"time-label ");
 if (timeControlModel.getShowRange()) { 
    jamonWriter.write("selectedTimeRangeLabel");
 } else { 
    jamonWriter.write("selectedTimeEndTimeLabel");
 } 
    jamonWriter.write("\"></a>\n");

  }

  /**
   * Set once in the constructor from ImplData and read by both renderNoFlush and the label helper.
   */
  private final TimeControlModel timeControlModel;
}
