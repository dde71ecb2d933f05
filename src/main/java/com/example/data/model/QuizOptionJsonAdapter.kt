/*
 * Converts QuizOption to and from a JSON object with the keys "id" and "text" using Moshi's reader
 * and writer. Reading walks the object's names and passes each known value to a String or
 * Map<String, String> adapter. Those adapters are fetched once from the Moshi instance when this
 * adapter is built. The option is created only after the object closes, and writing emits both
 * keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

class QuizOptionJsonAdapter(moshi: Moshi) : JsonAdapter<QuizOption>() {
  /**
   * The key order sets the indices that selectName returns: 0 is "id" and 1 is "text", matching
   * the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "text")

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("QuizOption").append(')') }

  override fun fromJson(reader: JsonReader): QuizOption {
    var id: String? = null
    var text: Map<String, String>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value, while a JSON null for either key throws at
      // once instead of being stored.
      when (reader.selectName(this.options)) {
        0 -> {
          // id
          id = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
              reader)
        }
        1 -> {
          // text
          text = this.mapOfStringStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text",
              "text", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key is consumed along with its value and dropped, so extra fields in the
          // input do not make parsing fail.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared is only detected here, after endObject, and throws a
    // missing-property error.
    return QuizOption(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        text = text ?: throw Util.missingProperty("text", "text", reader)
    )
  }

  override fun toJson(writer: JsonWriter, `value_`: QuizOption?) {
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    this.stringAdapter.toJson(writer, `value_`.id)
    writer.name("text")
    this.mapOfStringStringAdapter.toJson(writer, `value_`.text)
    writer.endObject()
  }
}
