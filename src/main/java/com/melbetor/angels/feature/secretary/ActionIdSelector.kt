package com.melbetor.angels.feature.secretary

import com.melbetor.angels.data.SecretaryAction

/** `(item) -> id` key selector for secretary actions. */
internal object ActionIdSelector : (SecretaryAction) -> String {
    /**
     * Returns the id unchanged, so rows with equal ids share one key.
     */
    override fun invoke(action: SecretaryAction): String = action.id
}
