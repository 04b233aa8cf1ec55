// Passes messages between the player page and the app's native port "seldenix", both ways:
// the page's window messages that name a function go to the app, the app's messages to the page.
const port = browser.runtime.connectNative("seldenix");

port.onMessage.addListener(message => {
  window.postMessage(message, "*");
});

window.addEventListener("message", event => {
  if (event.source === window && event.data && event.data.function) {
    port.postMessage(event.data);
  }
});
