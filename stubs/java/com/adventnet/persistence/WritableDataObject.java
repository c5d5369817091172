// Stand-in of the host server framework: a data object the caller fills and saves.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
    public WritableDataObject() {
    }
}
