/*
 * A Bootstrap table of rows for the pages' own modules: columns are [header, field] pairs, field
 * a member name or a function of the row that answers text or an element.
 */
define("wellerix/cmf/common/SimpleTable", ["jquery"], function($) {
  return function SimpleTable(columns, rows) {
    var $table = $('<table class="table table-striped table-condensed"><thead><tr></tr></thead><tbody></tbody></table>');
    $.each(columns, function(i, column) {
      $table.find("thead tr").append($("<th></th>").text(column[0]));
    });
    $.each(rows || [], function(i, row) {
      var $tr = $("<tr></tr>").appendTo($table.find("tbody"));
      $.each(columns, function(j, column) {
        var value = $.isFunction(column[1]) ? column[1](row) : row[column[1]];
        var $td = $("<td></td>").appendTo($tr);
        if (value instanceof $) {
          $td.append(value);
        } else {
          $td.text(value === undefined || value === null ? "" : value);
        }
      });
    });
    return $table;
  };
});
