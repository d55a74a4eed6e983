/* Stand-in for Firebase's DataSnapshot (see FirebaseDatabase): the value of one node, or null. */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        return valueType.cast(valueType == String.class ? String.valueOf(value) : value);
    }
}
