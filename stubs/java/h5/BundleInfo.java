// Stand-in for the hot-update client's bundle info: the path and version of the bundle that
// a5.HotUpdater has downloaded and kept.
package h5;

public record BundleInfo(String path, String version) {}
