// Stand-in of the host server framework: a value not known yet (a generated key before its row is saved).
package com.adventnet.ds.query;

public interface ValueHolder {
    /** The real value, or null while it is not known. */
    Object getValue();
}
