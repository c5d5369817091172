// Stand-in of the host server framework: the generated key of a row not saved yet; filled when its row is inserted.
package com.adventnet.persistence;

import com.adventnet.ds.query.ValueHolder;

public class UniqueValueHolder implements ValueHolder {
    private final Row owner;
    private final String column;
    private Object value;

    UniqueValueHolder(Row owner, String column) {
        this.owner = owner;
        this.column = column;
    }

    Row getOwner() {
        return owner;
    }

    String getColumn() {
        return column;
    }

    @Override
    public Object getValue() {
        return value;
    }

    void setValue(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value != null ? value.toString() : "<" + owner.getTableName() + "." + column + " not generated yet>";
    }
}
