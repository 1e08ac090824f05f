/*
 * The choice of a table's columns (include/DataGridColumnFilter): a click on the element with
 * options.id opens a dialog (options.dialogTitle) with a check box per column of the table with
 * options.tableId (the header's data-name, else its text; options.descriptionTitle heads the
 * list); OK shows the checked columns, hides the others and POSTs the checked names, joined
 * by ",", as selected to options.updateUrl.
 */
define("cloudera/form/DataTableColumnFilter", ["jquery", "wellerix/cmf/common/SimpleModal"],
    function($, SimpleModal) {
  function DataTableColumnFilter(options) {
    $(document).on("click", "#" + options.id, function() {
      var $table = $("#" + options.tableId);
      var $list = $("<ul class='unstyled'></ul>");
      $table.find("thead tr").first().children("th").each(function(i) {
        var $th = $(this);
        var name = $th.attr("data-name") || $.trim($th.text());
        if (name) {
          $("<li><label class='checkbox'><input type='checkbox'> <span></span></label></li>")
              .find("input").val(name).data("column", i).prop("checked", $th.is(":visible")).end()
              .find("span").text(name).end().appendTo($list);
        }
      });
      SimpleModal.confirm({
        title: options.dialogTitle, body: $("<div></div>").append($("<h4></h4>").text(options.descriptionTitle), $list),
        ok: function() {
          var selected = [];
          $list.find("input").each(function() {
            var column = $(this).data("column") + 1;
            $table.find("tr > :nth-child(" + column + ")").toggle(this.checked);
            if (this.checked) {
              selected.push(this.value);
            }
          });
          return $.post(options.updateUrl, { selected: selected.join(",") });
        },
        done: $.noop
      });
    });
  }
  return DataTableColumnFilter;
});
