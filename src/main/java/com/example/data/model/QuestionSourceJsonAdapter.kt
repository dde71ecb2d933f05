/*
 * Converts QuestionSource to and from JSON objects with Moshi, matching fifteen keys by their
 * position in a fixed name list. fromJson reads each key into a local variable and records which
 * keys appeared in a bit mask. If every key appeared, it calls the primary constructor; otherwise
 * it calls a reflective constructor that applies the declared defaults for the missing keys. Two
 * delegate adapters handle nullable strings and nullable boxed ints, and the reflective
 * constructor is looked up once and cached in a volatile field shared across calls. toJson emits
 * the keys in the same order as the name list.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

import java.lang.reflect.Constructor

@Suppress(
    "DEPRECATION",
    "UNCHECKED_CAST",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
)
class QuestionSourceJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<QuestionSource>() {
    /**
     * The index of each name here is both its case number in fromJson's when and its bit position
     * in mask0, so reordering this list means changing both of them together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "type",
            "surah",
            "ayah",
            "surah_name_ar",
            "surah_name_en",
            "reference",
            "arabic",
            "translation_ur",
            "translation_en",
            "translation_hi",
            "translation_ur_by",
            "translation_en_by",
            "translation_hi_by",
            "collection",
            "number"
    )

    /**
     * This one adapter serves all twelve string properties, from type through collection.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "type")

    /**
     * javaObjectType requests the boxed Integer, so a JSON null becomes a Kotlin null rather than
     * failing as a primitive int would; this adapter serves surah, ayah and number.
     */
    private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
            emptySet(), "surah")

    /**
     * Volatile makes a constructor cached by one thread visible to the others; if two threads
     * race, each just repeats the lookup and stores the same constructor.
     */
    @Volatile
    private var constructorRef: Constructor<QuestionSource>? = null

    override fun toString(): String = buildString(36) {
            append("GeneratedJsonAdapter(").append("QuestionSource").append(')') }

    /**
     * Reads one JSON object and returns a new QuestionSource; keys that are absent keep the null
     * default and unknown keys are ignored.
     */
    override fun fromJson(reader: JsonReader): QuestionSource {
        var type: String? = null
        var surah: Int? = null
        var ayah: Int? = null
        var surahNameAr: String? = null
        var surahNameEn: String? = null
        var reference: String? = null
        var arabic: String? = null
        var translationUr: String? = null
        var translationEn: String? = null
        var translationHi: String? = null
        var translationUrBy: String? = null
        var translationEnBy: String? = null
        var translationHiBy: String? = null
        var collection: String? = null
        var number: Int? = null
        // All bits start set. Each key that is read clears its own bit, so any low bit still set
        // marks a parameter whose default must be used.
        var mask0 = -1
        // Throws if the next token is not an object, so a JSON array or a bare value is rejected
        // before any field is read.
        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options, or -1 when the key is not in the
            // list.
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and the whole value are consumed, even when the value is a nested
                    // object or array, so the loop moves on cleanly to the next key.
                    reader.skipValue()
                }
                0 -> {
                    // If a key appears twice, the later value overwrites the earlier one, and
                    // clearing a bit that is already clear changes nothing.
                    type = nullableStringAdapter.fromJson(reader)
                    // For example, reading only "type" turns mask0 from -1 (0xFFFFFFFF) into
                    // 0xFFFFFFFE.
                    mask0 = mask0 and (1).inv()
                }
                1 -> {
                    surah = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 1).inv()
                }
                2 -> {
                    ayah = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 2).inv()
                }
                3 -> {
                    surahNameAr = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 3).inv()
                }
                4 -> {
                    surahNameEn = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 4).inv()
                }
                5 -> {
                    reference = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 5).inv()
                }
                6 -> {
                    arabic = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 6).inv()
                }
                7 -> {
                    translationUr = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 7).inv()
                }
                8 -> {
                    translationEn = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 8).inv()
                }
                9 -> {
                    translationHi = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 9).inv()
                }
                10 -> {
                    translationUrBy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 10).inv()
                }
                11 -> {
                    translationEnBy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 11).inv()
                }
                12 -> {
                    translationHiBy = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 12).inv()
                }
                13 -> {
                    collection = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 13).inv()
                }
                14 -> {
                    number = nullableIntAdapter.fromJson(reader)
                    mask0 = mask0 and (1 shl 14).inv()
                }
            }
        }
        reader.endObject()
        // Bits 15 to 31 are never cleared, so mask0 matches this value only when all fifteen low
        // bits were cleared, that is, when every key appeared, even with a null value. If only
        // "number" is missing, bit 14 stays set, mask0 is 0xFFFFC000, and the reflective path
        // below is taken.
        if (mask0 == 0xFFFF8000.toInt()) {
            return QuestionSource(
                    type = type,
                    surah = surah,
                    ayah = ayah,
                    surahNameAr = surahNameAr,
                    surahNameEn = surahNameEn,
                    reference = reference,
                    arabic = arabic,
                    translationUr = translationUr,
                    translationEn = translationEn,
                    translationHi = translationHi,
                    translationUrBy = translationUrBy,
                    translationEnBy = translationEnBy,
                    translationHiBy = translationHiBy,
                    collection = collection,
                    number = number
            )
        } else {
            @Suppress("UNCHECKED_CAST")
            var localConstructor = constructorRef
            if (localConstructor == null) {
                // The signature lists the fifteen property types, then an int for the mask, then
                // the marker type. This matches the extra constructor Kotlin adds for classes with
                // default parameter values.
                localConstructor = QuestionSource::class.java.getDeclaredConstructor(String::class.java,
                        Int::class.javaObjectType, Int::class.javaObjectType, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, String::class.java, String::class.java,
                        String::class.java, Int::class.javaObjectType, Int::class.javaPrimitiveType,
                        Util.DEFAULT_CONSTRUCTOR_MARKER)
                this.constructorRef = localConstructor
            }
            // The constructor uses mask0 to decide which arguments to replace with their defaults,
            // and the trailing null fills the marker slot. Since every declared default is null,
            // an absent key ends up as the same null as an explicit JSON null.
            return localConstructor.newInstance(
                    type,
                    surah,
                    ayah,
                    surahNameAr,
                    surahNameEn,
                    reference,
                    arabic,
                    translationUr,
                    translationEn,
                    translationHi,
                    translationUrBy,
                    translationEnBy,
                    translationHiBy,
                    collection,
                    number,
                    mask0,
                    null
            )
        }
    }

    /**
     * Every key is written, even when its value is null. Whether a null pair actually shows up in
     * the output depends on the writer's serializeNulls setting.
     */
    override fun toJson(writer: JsonWriter, value_: QuestionSource?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("type")
        nullableStringAdapter.toJson(writer, value_.type)
        writer.name("surah")
        nullableIntAdapter.toJson(writer, value_.surah)
        writer.name("ayah")
        nullableIntAdapter.toJson(writer, value_.ayah)
        writer.name("surah_name_ar")
        nullableStringAdapter.toJson(writer, value_.surahNameAr)
        writer.name("surah_name_en")
        nullableStringAdapter.toJson(writer, value_.surahNameEn)
        writer.name("reference")
        nullableStringAdapter.toJson(writer, value_.reference)
        writer.name("arabic")
        nullableStringAdapter.toJson(writer, value_.arabic)
        writer.name("translation_ur")
        nullableStringAdapter.toJson(writer, value_.translationUr)
        writer.name("translation_en")
        nullableStringAdapter.toJson(writer, value_.translationEn)
        writer.name("translation_hi")
        nullableStringAdapter.toJson(writer, value_.translationHi)
        writer.name("translation_ur_by")
        nullableStringAdapter.toJson(writer, value_.translationUrBy)
        writer.name("translation_en_by")
        nullableStringAdapter.toJson(writer, value_.translationEnBy)
        writer.name("translation_hi_by")
        nullableStringAdapter.toJson(writer, value_.translationHiBy)
        writer.name("collection")
        nullableStringAdapter.toJson(writer, value_.collection)
        writer.name("number")
        nullableIntAdapter.toJson(writer, value_.number)
        writer.endObject()
    }
}
