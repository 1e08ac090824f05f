/*
 * Times of the pages' controls: toMillis(value) answers the milliseconds of a Date, a number or a
 * date text; toDate(value) the Date.
 */
define("cloudera/common/TimeUtil", [], function() {
  var TimeUtil = {
    toMillis: function(value) {
      return value instanceof Date ? value.getTime() :
          typeof value === "number" ? value : new Date(value).getTime();
    },
    toDate: function(value) {
      return new Date(TimeUtil.toMillis(value));
    }
  };
  return TimeUtil;
});
