package com.example.data.sync

/**
 * Stato del motore di sync.
 */
enum class SyncState {
    /** Le regole remote non sono aggiornate. */
    RULES_OUTDATED,

    /** I dati sono allineati. */
    SYNCED,

    /** Una sincronizzazione è in corso. */
    SYNCING,

    /** Nessuna connessione. */
    OFFLINE,

    /** La sincronizzazione è fallita. */
    ERROR,
}
