/*
 * Turns an answer callback into a no-argument action that answers "accept".
 */
package com.melbetor.angels.feature.coding

internal fun acceptElicitation(onAnswer: (String) -> Unit): () -> Unit = { onAnswer("accept") }
