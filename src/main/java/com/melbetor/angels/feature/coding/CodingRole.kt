/*
 * Names three roles, User, Assistant and System, one of which tags each CodingMessage.
 */
package com.melbetor.angels.feature.coding

internal enum class CodingRole { User, Assistant, System }
