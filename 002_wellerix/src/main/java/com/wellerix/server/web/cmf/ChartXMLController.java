/*
 * Serves chart renderers for two- and three-chart views. Each handler splits its comma-separated
 * request parameters into arrays and turns the value lists into long arrays through
 * parseLongArray. It then hands everything to a chart template whose renderer is wrapped as the
 * view. Key and value arrays are passed on without any check that their lengths match.
 */
package com.wellerix.server.web.cmf;

import com.wellerix.server.web.cmf.events.EventCharts;
import com.wellerix.server.web.cmf.include.LogCharts;
import com.wellerix.server.web.common.JamonModelAndView;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/*")
public class ChartXMLController extends WebController {

  @RequestMapping("twoChartXML")
  public ModelAndView twoChartXML(
      @RequestParam(value = "keys1", required = true) String keys1Str,
      @RequestParam(value = "values1", required = true) String values1Str,
      @RequestParam(value = "keys2", required = true) String keys2Str,
      @RequestParam(value = "values2", required = true) String values2Str)
      throws IOException {
    // StringUtils.split drops empty tokens, so "a,,b" gives two keys rather than three. A value
    // list of "1,2,3" paired with it then has one more entry than its keys.
    String[] keys1 = StringUtils.split(keys1Str, ",");
    String[] keys2 = StringUtils.split(keys2Str, ",");
    String[] values1Arr = StringUtils.split(values1Str, ",");
    String[] values2Arr = StringUtils.split(values2Str, ",");
    long[] values1 = parseLongArray(values1Arr);
    long[] values2 = parseLongArray(values2Arr);

    final ModelAndView mv = JamonModelAndView.of(new LogCharts()
      .makeRenderer(keys1, values1, keys2, values2));
    return mv;
  }

  @RequestMapping("threeChartXML")
  public ModelAndView threeChartXML(
      @RequestParam(value = "keys1", required = true) String keys1Str,
      @RequestParam(value = "values1", required = true) String values1Str,
      @RequestParam(value = "paramNames1", required = false) String paramNames1Str,
      @RequestParam(value = "keys2", required = true) String keys2Str,
      @RequestParam(value = "values2", required = true) String values2Str,
      @RequestParam(value = "paramNames2", required = false) String paramNames2Str,
      @RequestParam(value = "keys3", required = true) String keys3Str,
      @RequestParam(value = "values3", required = true) String values3Str,
      @RequestParam(value = "paramNames3", required = false) String paramNames3Str)
      throws IOException {
    String[] keys1 = StringUtils.split(keys1Str, ",");
    String[] keys2 = StringUtils.split(keys2Str, ",");
    String[] keys3 = StringUtils.split(keys3Str, ",");
    // The paramNames parameters are optional. When one is absent, split returns null and that null
    // array goes straight to the renderer.
    String[] paramNames1 = StringUtils.split(paramNames1Str, ",");
    String[] paramNames2 = StringUtils.split(paramNames2Str, ",");
    String[] paramNames3 = StringUtils.split(paramNames3Str, ",");
    String[] values1Arr = StringUtils.split(values1Str, ",");
    String[] values2Arr = StringUtils.split(values2Str, ",");
    String[] values3Arr = StringUtils.split(values3Str, ",");

    long[] values1 = parseLongArray(values1Arr);
    long[] values2 = parseLongArray(values2Arr);
    long[] values3 = parseLongArray(values3Arr);

    final ModelAndView mv = JamonModelAndView.of(new EventCharts()
      .makeRenderer(keys1, values1, paramNames1, keys2, values2, paramNames2, keys3, values3, paramNames3));
    return mv;
  }

  /**
   * Converts tokens to longs position by position and keeps the array length, so values stay
   * aligned with their keys. A null input gives null. Tokens that are not all digits, including
   * negatives and decimals, become 0, so "3,x,-2" yields [3, 0, 0].
   */
  private static long[] parseLongArray(String[] values) {
    long[] vals = null;
    if (values != null) {
      vals = new long[values.length];
      for (int i = 0; i < values.length; i++) {
        if (StringUtils.isNumeric(values[i])) {
          // isNumeric accepts a digit run of any length. A token too long for a long, such as
          // twenty nines, makes parseLong throw NumberFormatException out of the handler.
          vals[i] = Long.parseLong(values[i]);
        } else {
          vals[i] = 0;
        }
      }
    }
    return vals;
  }
}
