// The Console page's words, read by console.js.
window.CONSOLE_TEXT = {
  title: "EVAx10 Console", signIn: "Sign in", signOut: "Sign out", username: "User", password: "Password",
  status: "Status", health: "Health", services: "Services", checkUpdates: "Check for updates", display: "Display",
  timezone: "Time zone", apply: "Apply", network: "Network", scan: "Scan Wi-Fi", wifi: "Wi-Fi network", ssid: "SSID",
  connect: "Connect", client: "iTScreen client", register: "Register", server: "Server", deviceName: "Device name",
  remote: "Remote access", changePassword: "Change password", currentPassword: "Current password",
  newPassword: "New password", confirmPassword: "Confirm new password", save: "Save", reboot: "Reboot",
  rebootConfirm: "Reboot the device now?", locked: "Too many failed sign-ins. Try again later.",
  cpu: "CPU usage", load: "Load average", disk: "Disk used", memory: "Memory available", uptime: "Uptime",
  release: "Release", done: "Done", failed: "Request failed", signal: "Signal", security: "Security"
};
