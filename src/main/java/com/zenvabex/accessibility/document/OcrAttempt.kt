/*
 * Names the three recognition passes an engine can be asked to run.
 */
package com.zenvabex.accessibility.document

enum class OcrAttempt { Base, Enlarged, Segmented }
