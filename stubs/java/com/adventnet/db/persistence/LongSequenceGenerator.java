// Stand-in of the host server framework: base of key generators; names the first value of a key sequence.
package com.adventnet.db.persistence;

public class LongSequenceGenerator {
    public Object getStartValue() {
        return 1L;
    }
}
