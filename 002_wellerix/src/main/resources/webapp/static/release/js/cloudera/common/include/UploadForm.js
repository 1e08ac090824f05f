/*
 * The upload forms (common/include/UploadForm, e.g. a licence file): the button first opens the
 * file choice, whose name then shows in the text field; once a file is chosen it sends the form
 * into its hidden iframe, whose answer (a JsonResponse, or a page) shows as .success when its
 * message is "OK", else in .error. options.container: the forms (default form.upload-form).
 */
define("cloudera/common/include/UploadForm", ["jquery"], function($) {
  function UploadForm(options) {
    $((options && options.container) || "form.upload-form").each(function() {
      var $form = $(this);
      var $file = $form.find("input[name='file']");
      var $iframe = $("iframe[name='" + $form.attr("target") + "']");
      $file.change(function() {
        $form.find(".filename").val(($file.val() || "").replace(/^.*[\\\/]/, ""));
      });
      $form.find(".filename").click(function() {
        $file.click();
      });
      $form.find(".upload-btn").click(function(e) {
        e.preventDefault();
        if (!$file.val()) {
          $file.click();
          return;
        }
        $form.find(".success, .error").hide();
        $iframe.one("load", function() {
          var text = $($iframe[0].contentWindow.document.body).text();
          var answer;
          try {
            answer = JSON.parse(text);
          } catch (ex) {
            answer = { message: text };
          }
          if (answer.message === "OK") {
            $form.find(".success").show();
          } else {
            $form.find(".error").text(answer.message).show();
          }
        });
        $form.submit();
      });
    });
  }
  return UploadForm;
});
