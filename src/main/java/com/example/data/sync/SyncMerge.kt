package com.example.data.sync

import com.example.data.storage.LessonProgress

/**
 * Logica di unione remoto ↔ locale, tutta pura (senza I/O).
 *
 * QUADERNO = unione delle righe locali e remote, senza doppioni, tagliata a [HISTORY_CAP].
 *
 * PROGRESSI = last-write-wins PER CAPITOLO: per ogni chiave si tiene il più recente
 * (confronto [LessonProgress.updatedAt], poi [LessonProgress.questionIndex]); i capitoli
 * completati escono comunque dal risultato.
 *
 * SERIE = il giorno PIÙ RECENTE vince.
 */
object SyncMerge {

    /**
     * Chiave di identità di una riga del quaderno (campi separati da `|`).
     *
     * Le righe con un istante valido nel campo di indice 7 si identificano per
     * campo 1 + istante; le altre per campo 1 + campo 4 + campo 2.
     */
    fun historyKey(entry: String): String {
        val p = entry.split("|")
        // A zero, negative or non-numeric instant falls back to the field-based key; for example
        // "a|b|c|d|e" gives "b#e#c".
        val at = p.getOrNull(7)?.toLongOrNull() ?: 0L
        return if (at > 0L) "${p.getOrNull(1)}@$at" else "${p.getOrNull(1)}#${p.getOrNull(4)}#${p.getOrNull(2)}"
    }

    /** Istante della riga (campo di indice 7); 0 se manca o non è un numero. */
    private fun historyTime(entry: String): Long =
        entry.split("|").getOrNull(7)?.toLongOrNull() ?: 0L

    /** Numero massimo di righe tenute nel quaderno. */
    const val HISTORY_CAP = 100

    /**
     * Unione quaderno. La deduplica tiene, a parità di [historyKey], la riga più **ricca**
     * (con più campi).
     *
     * ORDINE: prima le righe con istante, dalla più recente, poi quelle con istante 0
     * nell'ordine d'ingresso; il tutto tagliato a [cap].
     */
    fun mergeHistory(
        local: List<String>,
        remote: List<String>,
        cap: Int = HISTORY_CAP,
    ): List<String> {
        val byKey = linkedMapOf<String, String>() // mantiene l'ordine d'ingresso
        for (entry in (local + remote).filter { it.isNotBlank() }) {
            val key = historyKey(entry)
            val prev = byKey[key]
            // The field count must be strictly greater, so on a tie the first row seen stays, and
            // local rows come before remote ones.
            if (prev == null || entry.split("|").size > prev.split("|").size) byKey[key] = entry
        }
        val all = byKey.values.toList()
        // sortedByDescending is stable, so rows with the same instant keep their input order,
        // local first.
        val stamped = all.filter { historyTime(it) > 0L }.sortedByDescending { historyTime(it) }
        val anonymous = all.filter { historyTime(it) == 0L }
        // take throws on a negative cap.
        return (stamped + anonymous).take(cap)
    }

    /** Unione progressi: per capitolo vince il [LessonProgress] più recente. */
    fun mergeProgress(
        local: Map<String, LessonProgress>,
        remote: Map<String, LessonProgress>,
        completed: Set<String>,
    ): Map<String, LessonProgress> {
        val out = local.toMutableMap()
        for ((key, r) in remote) {
            val cur = out[key]
            // When both updatedAt and questionIndex are equal, the local entry is kept.
            val takeRemote =
                cur == null || r.updatedAt > cur.updatedAt ||
                    (r.updatedAt == cur.updatedAt && r.questionIndex > cur.questionIndex)
            if (takeRemote) out[key] = r
        }
        // I capitoli completati non restano fra i progressi in corso.
        completed.forEach { out.remove(it) }
        return out
    }

    /** Unione serie: il giorno più recente (confronto fra stringhe) detta il conteggio. */
    fun mergeStreak(
        localStreak: Int,
        localDate: String,
        remoteStreak: Int,
        remoteDate: String,
    ): Pair<Int, String> = when {
        // Comparing dates as strings gives chronological order only for fixed-width, zero-padded
        // formats such as yyyy-MM-dd.
        remoteDate > localDate -> remoteStreak to remoteDate
        remoteDate < localDate -> localStreak to localDate
        else -> maxOf(localStreak, remoteStreak) to localDate
    }
}
