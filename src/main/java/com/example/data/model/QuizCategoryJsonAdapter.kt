/*
 * Reads and writes QuizCategory JSON through Moshi, passing the id string, the name map and the
 * lesson list to adapters taken from the Moshi instance at construction. fromJson collects fields
 * into nullable locals and uses a bitmask to record whether the defaulted lessons parameter was
 * supplied. It then calls either the plain constructor or Kotlin's defaults constructor, whose
 * reflective handle is cached after first use. toJson writes all three fields in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

@Suppress("DEPRECATION", "UNCHECKED_CAST", "PLATFORM_CLASS_MAPPED_TO_KOTLIN")
class QuizCategoryJsonAdapter(moshi: Moshi) : JsonAdapter<QuizCategory>() {
  /**
   * The order here fixes the indexes selectName returns: 0 for id, 1 for name and 2 for lessons.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "name", "lessons")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "name")

  private val listOfQuizLessonAdapter: JsonAdapter<List<QuizLesson>> =
      moshi.adapter<List<QuizLesson>>(Types.newParameterizedType(List::class.java,
      QuizLesson::class.java), emptySet(), "lessons")

  @Volatile
  private var constructorRef: Constructor<QuizCategory>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("QuizCategory").append(')') }

  override fun fromJson(reader: JsonReader): QuizCategory {
    var id: String? = null
    var name: Map<String, String>? = null
    var lessons: List<QuizLesson>? = null
    // All bits set means every parameter still wants its default; reading lessons clears bit 2
    // (value 4).
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Unknown keys come back as -1, and a repeated key overwrites the earlier value.
      when (reader.selectName(options)) {
        0 -> {
            // An explicit JSON null throws here rather than leaving id unset.
            id = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id", reader)
        }
        1 -> {
            name = mapOfStringStringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("name", "name", reader)
        }
        2 -> {
            lessons = listOfQuizLessonAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("lessons", "lessons", reader)
            // Clear the default bit for the lessons parameter
            mask0 = mask0 and 0x00000004.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This equals -1 and not 4, which is 0xFFFFFFFB (-5), only when lessons was present, so every
    // value is known and the direct constructor applies.
    if (mask0 == 0xFFFFFFFB.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return QuizCategory(
        id = id ?: throw Util.missingProperty("id", "id", reader),
        name = name ?: throw Util.missingProperty("name", "name", reader),
        lessons = lessons!!
      )
    } else {
      // Otherwise lessons was absent, and Kotlin's defaults constructor takes the mask plus a
      // marker and substitutes emptyList() for the bit that is still set.
      val localConstructor: Constructor<QuizCategory> = this.constructorRef ?:
          QuizCategory::class.java.getDeclaredConstructor(String::class.java,
          Map::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          id ?: throw Util.missingProperty("id", "id", reader),
          name ?: throw Util.missingProperty("name", "name", reader),
          lessons,
          mask0,
          null
      )
    }
  }

  /**
   * A null value throws, and lessons is written even when it is empty.
   */
  override fun toJson(writer: JsonWriter, value: QuizCategory?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("name")
    mapOfStringStringAdapter.toJson(writer, value.name)
    writer.name("lessons")
    listOfQuizLessonAdapter.toJson(writer, value.lessons)
    writer.endObject()
  }
}
