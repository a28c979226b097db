// Reads the picked file into the form's data (data URL) and dsize (byte count) fields.
// This text is a regex replacement in the server: it holds no dollar sign or backslash.
var readerLocale = "#LOCALE#";
function readFile(input) {
  var form = input.form;
  var submit = form.querySelector("input[type=submit]");
  submit.disabled = true;
  if (!input.files || input.files.length == 0) return;
  var file = input.files[0];
  var reader = new FileReader();
  reader.onload = function () {
    form.elements["data"].value = reader.result;
    form.elements["dsize"].value = file.size;
    submit.disabled = false;
  };
  reader.onerror = function () {
    alert(readerLocale.toLowerCase() == "ru_ru" ? "Не удалось прочитать файл" : "Cannot read the file");
  };
  reader.readAsDataURL(file);
}
