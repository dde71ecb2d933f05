/*
 * Defines a three-constant enum; ordinals run FULL 0, V2 1, LEGACY 2.
 */
package com.example.data.sync

enum class DocLevel { FULL, V2, LEGACY }
