// Passes every request to the network; requests to #DONOTCACHE# are never cached anyway.
self.addEventListener("fetch", function (event) {
  event.respondWith(fetch(event.request));
});
