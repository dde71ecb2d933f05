package com.example.ui.viewmodel

// Forwards whether each incoming string is non-blank.
class NotBlankCollector(
    private val collector: kotlinx.coroutines.flow.FlowCollector<Boolean>
) : kotlinx.coroutines.flow.FlowCollector<String> {
    override suspend fun emit(value: String) = collector.emit(value.isNotBlank())
}
