/*
 * Outcome of a save: success, or which of the online and offline paths failed.
 */
package de.galrorix.enderchest;

public enum SaveResult {
    SUCCESS,
    ONLINE_FAILED,
    OFFLINE_FAILED
}
