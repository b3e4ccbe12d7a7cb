/*
 * Receives the new orientation value each time OrientationDispatcher sees it change.
 */
package carrier.auth;

public  interface OrientationListener {
    void onOrientationChanged(int orientation);
}
