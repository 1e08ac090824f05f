/*
 * The top bar's menu tabs (AppTabSet: li.dropdown#{key}Links with an empty .dropdown-menu): the
 * menu's items are what /cmf/{key}/menu answers, loaded when the menu is first opened.
 */
define("cloudera/GlobalDropdownMenus", ["jquery"], function($) {
  function GlobalDropdownMenus() {
    $(".AppTabSet li.dropdown[id$='Links']").each(function() {
      var $tab = $(this);
      $tab.one("click", ".dropdown-toggle", function() {
        $tab.find(".dropdown-menu").load("/cmf/" + $tab.attr("id").replace(/Links$/, "") + "/menu");
      });
    });
  }

  return GlobalDropdownMenus;
});
