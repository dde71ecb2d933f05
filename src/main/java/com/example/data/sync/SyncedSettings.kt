package com.example.data.sync

/**
 * Impostazioni sincronizzate fra i dispositivi.
 */
data class SyncedSettings(
    val language: String,
    val theme: String,
    val textScale: Float,
    val sound: Boolean,
    val haptics: Boolean,
    val music: Boolean,
    val autoplay: Boolean,
    val updatedAt: Long,
    /**
     * LA VOCE, come id. Stringa VUOTA = nessuna voce ancora scelta.
     */
    val voice: String = "",
)
