/*
 * Converts the top-level quiz JSON object to and from QuizDataRoot, passing the categories list to
 * a Moshi list adapter. fromJson ignores any key other than categories and records in a bitmask
 * whether categories appeared. From that mask it chooses the plain constructor or the cached
 * defaults constructor.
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
class QuizDataRootJsonAdapter(moshi: Moshi) : JsonAdapter<QuizDataRoot>() {
  private val options: JsonReader.Options = JsonReader.Options.of("categories")

  private val listOfQuizCategoryAdapter: JsonAdapter<List<QuizCategory>> =
      moshi.adapter<List<QuizCategory>>(Types.newParameterizedType(List::class.java,
      QuizCategory::class.java), emptySet(), "categories")

  /**
   * Cached handle to the defaults constructor, read and written without locking.
   */
  @Volatile
  private var constructorRef: Constructor<QuizDataRoot>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("QuizDataRoot").append(')') }

  override fun fromJson(reader: JsonReader): QuizDataRoot {
    var categories: List<QuizCategory>? = null
    // Bit 0 stands for categories; it stays set, so the default applies, unless the key is read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            categories = listOfQuizCategoryAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("categories", "categories", reader)
            // Clear the default bit for the categories parameter
            mask0 = mask0 and 0x00000001.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // -1 with bit 0 cleared is 0xFFFFFFFE (-2), meaning categories was read and is non-null.
    if (mask0 == 0xFFFFFFFE.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return QuizDataRoot(
        categories = categories!!
      )
    } else {
      // An absent key reaches here; the mask passed keeps bit 0 set, so the constructor uses
      // emptyList().
      val localConstructor: Constructor<QuizDataRoot> = this.constructorRef ?:
          QuizDataRoot::class.java.getDeclaredConstructor(List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          categories,
          mask0,
          null
      )
    }
  }

  /**
   * A categories key is always written, so an empty list comes out as [].
   */
  override fun toJson(writer: JsonWriter, value: QuizDataRoot?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("categories")
    listOfQuizCategoryAdapter.toJson(writer, value.categories)
    writer.endObject()
  }
}
