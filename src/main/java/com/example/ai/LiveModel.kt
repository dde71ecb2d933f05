package com.example.ai

/** A Live model id and whether its setup accepts a languageCode hint. */
data class LiveModel(val name: String, val acceptsLanguageCode: Boolean)
