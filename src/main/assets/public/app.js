// Update gate: the native updates layer takes the page over when it has a newer client to apply.
if (window.RoseNative && window.RoseNative.applyUpdate()) {
  document.getElementById("status").textContent = "Updating\u2026";
}
