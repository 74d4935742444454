/*
 * Result of checking one camera frame: Ready, or the single reason it is not, with the cut-off
 * edge when clipped.
 */
package com.zenvabex.accessibility.document

sealed interface DocumentFrameAssessment {
    data object Ready : DocumentFrameAssessment
    data object TooFar : DocumentFrameAssessment
    data object TooDark : DocumentFrameAssessment
    data object Moving : DocumentFrameAssessment
    data class EdgeClipped(val side: DocumentEdge) : DocumentFrameAssessment
}
