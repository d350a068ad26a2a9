// Stand-in for the hot-update client's URL builder: joins a base URL and its non-null parts with
// "/". The system property "growth.hotupdate.base", when set and not empty, replaces the base the
// caller names (a fixed host), so runs and tests point the client at a server on this machine,
// e.g. -Dgrowth.hotupdate.base=http://127.0.0.1:8080/
package d5;

public final class UrlBuilder {
  public static final String BASE_PROPERTY = "growth.hotupdate.base";

  private UrlBuilder() {}

  public static String build(String base, String... parts) {
    String override = System.getProperty(BASE_PROPERTY);
    StringBuilder url = new StringBuilder(
        override != null && !override.isEmpty() ? override : base == null ? "" : base);
    for (String part : parts) {
      if (part == null || part.isEmpty()) {
        continue;
      }
      if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
        url.append('/');
      }
      url.append(part.startsWith("/") ? part.substring(1) : part);
    }
    return url.toString();
  }
}
