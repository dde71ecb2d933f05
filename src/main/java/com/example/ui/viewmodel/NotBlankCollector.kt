package com.example.ui.viewmodel

// Forwards whether each incoming string is non-blank.
class NotBlankCollector<T>(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    /**
     * Throws ClassCastException on emit when a value is not a String.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: T) = collector.emit((value as String).isNotBlank())
}
