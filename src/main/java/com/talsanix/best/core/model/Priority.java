/*
 * Task priority levels whose ordinals, from HIGH as 0 to NONE as 3, are what Filter stores, so the
 * order of the constants matters.
 */
package com.talsanix.best.core.model;

public enum Priority {
    HIGH,
    MEDIUM,
    LOW,
    NONE
}
