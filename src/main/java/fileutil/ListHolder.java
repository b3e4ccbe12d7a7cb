/*
 * Generic holder whose constructor builds an empty ArrayList of its element type.
 */
package fileutil;

import java.util.ArrayList;

public class ListHolder<T> {

    public ListHolder() {
        new ArrayList<T>();
    }
}
