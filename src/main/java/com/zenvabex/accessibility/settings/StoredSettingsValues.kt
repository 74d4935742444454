/*
 * Holds a snapshot of settings values in which every field is nullable and defaults to null, so an
 * instance can carry only the values that are present.
 */
package com.zenvabex.accessibility.settings

/**
 * Scales, sizes, side and rates are kept as raw strings, switches as nullable Booleans; copy() can
 * replace single fields.
 */
data class StoredSettingsValues(
    val magnificationScale: String? = null,
    val floatingButtonSize: String? = null,
    val floatingButtonSide: String? = null,
    val ocrTextSize: String? = null,
    val speechRate: String? = null,
    val showKakao: Boolean? = null,
    val showPhone: Boolean? = null,
    val showMessages: Boolean? = null,
    val showContacts: Boolean? = null,
    val showCamera: Boolean? = null,
    val showReader: Boolean? = null,
    val actionGuidanceEnabled: Boolean? = null,
    val messageSpeechRate: String? = null,
    val readerAutoStart: Boolean? = null,
    val readerSpeechRate: String? = null,
    val readerHistoryEnabled: Boolean? = null
)
