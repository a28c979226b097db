<script>
function openTab(evt, id) {
  var i, tabs = document.getElementsByClassName("tabcontent"), links = document.getElementsByClassName("tablinks");
  for (i = 0; i < tabs.length; i++) tabs[i].style.display = "none";
  for (i = 0; i < links.length; i++) links[i].className = "tablinks";
  document.getElementById(id).style.display = "block";
  if (evt) evt.currentTarget.className = "tablinks active";
}
var firstTab = document.getElementsByClassName("tablinks")[0];
if (firstTab) firstTab.click();
</script>
