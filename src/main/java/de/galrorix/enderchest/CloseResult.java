package de.galrorix.enderchest;

/**
 * Result of a {@code closeFor} call.
 */
public enum CloseResult {
    /** Viewer removed, but other viewers remain. */
    VIEWER_REMOVED,
    /** Last viewer closed and save succeeded. */
    LAST_VIEWER_SAVED,
    /** Last viewer closed but save failed — lock retained. */
    LAST_VIEWER_SAVE_FAILED,
    /** Async save started, callback will report. */
    SAVE_STARTED
}
