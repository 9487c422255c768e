/*
 * Change kinds; toString gives the constant name that createChange stores under type.
 */
package com.talsanix.best.cache;

public enum ChangeType {ADDED, REMOVED, UPDATED;

    @Override
    public String toString() {
        return name();
    }}
