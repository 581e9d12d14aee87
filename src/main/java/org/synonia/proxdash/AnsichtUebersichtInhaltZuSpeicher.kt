package org.synonia.proxdash

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoView

/** Scrollt den Bereich des übergebenen BringIntoViewRequester in den sichtbaren Bereich. */
suspend fun bringIntoViewZuSpeicher(requester: BringIntoViewRequester) = requester.bringIntoView()
