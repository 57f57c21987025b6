/*
 * Bundles into one immutable value the text, flags, lists and optional preview bitmap that a query
 * view draws from; as a data class, it is updated by copying with changed fields rather than by
 * mutation.
 */
package com.obmelix.android

import android.graphics.Bitmap

/**
 * previewBitmap is the only nullable field, so readers must handle its absence; every other field
 * always carries a value.
 */
data class QueryUiState(
    val identifier: String,
    val autoQueryEnabled: Boolean,
    val deviceName: String,
    val deviceMeta: String,
    val canOpenLocalReport: Boolean,
    val deviceActionText: String,
    val services: List<SelectableServiceUi>,
    val servicesExpanded: Boolean,
    val results: List<UltraQueryQueryResult>,
    val showRawResults: Boolean,
    val emptyStateText: String,
    val templateStatus: String,
    val templateSizeLabel: String,
    val templateWidthMm: Int,
    val templateHeightMm: Int,
    val previewAspectRatio: Float,
    val printerStatus: String,
    val printActionText: String,
    val showPrintPreview: Boolean,
    val previewBitmap: Bitmap?,
    val isSubmitting: Boolean,
    val canSubmit: Boolean,
    val canClearIdentifier: Boolean
)
