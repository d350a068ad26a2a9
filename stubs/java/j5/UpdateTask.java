// Stand-in for the hot-update client's task handle: one update check started by
// a5.HotUpdater.checkUpdate (its description URL), passed to every UpdateListener callback.
package j5;

public record UpdateTask(String url) {}
