/*
 * Maps QuizLesson to and from JSON with the keys lesson_id, title and questions, reusing Moshi
 * adapters for the string, the title map and the question list. fromJson fills nullable locals in
 * whatever key order the input has. It then checks the required fields and uses a bitmask to
 * decide whether questions needs its default. toJson writes the keys back in a fixed order under
 * their JSON names.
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
class QuizLessonJsonAdapter(moshi: Moshi) : JsonAdapter<QuizLesson>() {
  /**
   * selectName returns indexes 0, 1 and 2 in this order, and it matches JSON names rather than
   * Kotlin property names.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("lesson_id", "title",
      "questions")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "lessonId")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter<Map<String, String>>(Types.newParameterizedType(Map::class.java,
      String::class.java, String::class.java), emptySet(), "title")

  private val listOfQuizQuestionAdapter: JsonAdapter<List<QuizQuestion>> =
      moshi.adapter<List<QuizQuestion>>(Types.newParameterizedType(List::class.java,
      QuizQuestion::class.java), emptySet(), "questions")

  @Volatile
  private var constructorRef: Constructor<QuizLesson>? = null

  override fun toString(): String = buildString(32) {
      append("GeneratedJsonAdapter(").append("QuizLesson").append(')') }

  override fun fromJson(reader: JsonReader): QuizLesson {
    var lessonId: String? = null
    var title: Map<String, String>? = null
    var questions: List<QuizQuestion>? = null
    // Only bit 2, for the questions parameter, is ever cleared; lessonId and title have no
    // defaults and throw instead when missing.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      // Keys that do not match return -1, and their whole values are skipped, nested objects
      // included.
      when (reader.selectName(options)) {
        0 -> {
            // Errors name both the property and the JSON key, for example lessonId and lesson_id.
            lessonId = stringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("lessonId", "lesson_id", reader)
        }
        1 -> {
            title = mapOfStringStringAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("title", "title", reader)
        }
        2 -> {
            questions = listOfQuizQuestionAdapter.fromJson(reader) ?:
                    throw Util.unexpectedNull("questions", "questions", reader)
            // Clear the default bit for the questions parameter
            mask0 = mask0 and 0x00000004.inv()
        }
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Worked value: -1 and not 4 gives -5 (0xFFFFFFFB), which is reached only after questions was
    // read, so questions!! cannot fail.
    if (mask0 == 0xFFFFFFFB.toInt()) {
      @Suppress("UNCHECKED_CAST")
      return QuizLesson(
        lessonId = lessonId ?: throw Util.missingProperty("lessonId", "lesson_id", reader),
        title = title ?: throw Util.missingProperty("title", "title", reader),
        questions = questions!!
      )
    } else {
      // When questions is absent, the defaults constructor receives null for it plus the mask with
      // bit 2 set, and it fills in emptyList().
      val localConstructor: Constructor<QuizLesson> = this.constructorRef ?:
          QuizLesson::class.java.getDeclaredConstructor(String::class.java,
          Map::class.java, List::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      return localConstructor.newInstance(
          lessonId ?: throw Util.missingProperty("lessonId", "lesson_id", reader),
          title ?: throw Util.missingProperty("title", "title", reader),
          questions,
          mask0,
          null
      )
    }
  }

  /**
   * Null input throws; callers that need null support wrap the adapter with nullSafe().
   */
  override fun toJson(writer: JsonWriter, value: QuizLesson?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("lesson_id")
    stringAdapter.toJson(writer, value.lessonId)
    writer.name("title")
    mapOfStringStringAdapter.toJson(writer, value.title)
    writer.name("questions")
    listOfQuizQuestionAdapter.toJson(writer, value.questions)
    writer.endObject()
  }
}
