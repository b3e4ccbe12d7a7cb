package browser;

/**
 * LoginHelper's second constructor argument; every caller passes null, as LoginHelper opens its
 * own BrowserView.
 */
public interface BrowserManager {
}
