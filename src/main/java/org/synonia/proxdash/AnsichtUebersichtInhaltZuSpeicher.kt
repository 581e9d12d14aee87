package org.synonia.proxdash

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrollt den Bereich des übergebenen BringIntoViewRequester in den sichtbaren Bereich. */
suspend fun bringIntoViewZuSpeicher(requester: BringIntoViewRequester) = requester.bringIntoView()
