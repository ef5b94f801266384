/*
 * Turns an answer callback into a no-argument action that answers "decline".
 */
package com.melbetor.angels.feature.coding

internal fun declineElicitation(onAnswer: (String) -> Unit): () -> Unit = { onAnswer("decline") }
