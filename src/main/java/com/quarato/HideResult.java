package com.quarato;

/**
 * Outcome of hiding one file in copyAndHide or a whole batch in QuaraToTask.
 */
public enum HideResult {
    SUCCESS, CANCELLED, FAIL
}
