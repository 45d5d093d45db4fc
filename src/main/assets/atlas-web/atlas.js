// Called by the app on Back: an open region closes and the page reports that it handled Back.
window.DALTALIO_ATLAS_BACK = function () {
  var open = document.querySelector('details[open]');
  if (!open) return false;
  open.open = false;
  return true;
};
