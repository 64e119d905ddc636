package com.quarato;

/**
 * Kinds of file; the hide task passes one with each media store removal.
 */
public enum FileType {
    VIDEO, PHOTO, AUDIO, TEXT, FILE, UNKNOWN, DOC, CONTACTS, PDF, EXCEL, APP
}
