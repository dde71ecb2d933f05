/*
 * Outcome of a remote user-data pull: no record, a RemoteUserData snapshot, or an error message.
 */
package com.example.data.sync

sealed interface PullResult {
    data object NotFound : PullResult
    data class Found(val data: RemoteUserData) : PullResult
    data class Error(val message: String) : PullResult
}
