// Stand-in for the web framework's list paging arithmetic (the maker's page runtime is not published).
package jetbrains.mps.webr.htmlComponent.bl;

public class FilterUtil {
  // Exclusive end of the page after the skipped items: currentSkip (none: 0) plus step, at most size.
  public static int skip(Integer currentSkip, int size, int step) {
    return Math.max(0, Math.min((currentSkip == null ? 0 : currentSkip) + step, size));
  }

  public static int substract(int to, int step) {
    return Math.max(0, to - step);
  }
}
