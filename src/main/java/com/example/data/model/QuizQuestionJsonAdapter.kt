/*
 * Converts QuizQuestion to and from a JSON object with snake_case keys such as "q_id" and
 * "correct_option_id". Reading collects each field into a nullable local and records in a bit mask
 * which defaulted fields were present. After the object closes, it calls the constructor directly
 * when all three defaulted keys were present. Otherwise it calls the Kotlin defaults constructor
 * through reflection so the declared defaults apply. That constructor is looked up on first need
 * and cached in a field shared by all calls. Writing emits all eight keys in a fixed order.
 */
package com.example.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class QuizQuestionJsonAdapter(moshi: Moshi) : JsonAdapter<QuizQuestion>() {
  /**
   * Each key's position is the index selectName returns, and the when branches in fromJson rely on
   * this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("q_id", "difficulty", "question",
      "options", "correct_option_id", "correct_index", "explanation", "sources")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "qId")

  /**
   * Kept apart from stringAdapter because difficulty accepts a JSON null, which is stored as null
   * instead of throwing.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "difficulty")

  private val mapOfStringStringAdapter: JsonAdapter<Map<String, String>> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "question")

  private val listOfQuizOptionAdapter: JsonAdapter<List<QuizOption>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, QuizOption::class.java),
      emptySet(), "options")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType,
      emptySet(), "correctIndex")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      String::class.java), emptySet(), "explanation")

  private val nullableListOfQuestionSourceAdapter: JsonAdapter<List<QuestionSource>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, QuestionSource::class.java),
      emptySet(), "sources")

  /**
   * Shared across calls and threads; volatile makes a constructor stored by one thread visible to
   * the others. Two threads racing on the first lookup at worst both look it up and store it.
   */
  @Volatile
  private var constructorRef: Constructor<QuizQuestion>? = null

  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("QuizQuestion").append(')') }

  override fun fromJson(reader: JsonReader): QuizQuestion {
    var qId: String? = null
    var difficulty: String? = null
    var question: Map<String, String>? = null
    var options_: List<QuizOption>? = null
    var correctOptionId: String? = null
    // Boxed so that an absent key stays null and can be told apart from a real 0.
    var correctIndex: Int? = null
    var explanation: Map<String, String>? = null
    var sources: List<QuestionSource>? = null
    // All bits start set, and each bit matches a constructor parameter position. A set bit means
    // "use the default". Only bit 1 (difficulty), bit 6 (explanation) and bit 7 (sources) are ever
    // cleared.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(this.options)) {
        0 -> {
          // q_id
          qId = this.stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("qId", "q_id",
              reader)
        }
        1 -> {
          // difficulty
          difficulty = this.nullableStringAdapter.fromJson(reader)
          // The bit is cleared whenever the key is present, even with a JSON null. So
          // "difficulty": null gives a null difficulty, while a missing key gives "basic".
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // question
          question = this.mapOfStringStringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("question", "question", reader)
        }
        3 -> {
          // options
          options_ = this.listOfQuizOptionAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("options_", "options", reader)
        }
        4 -> {
          // correct_option_id
          correctOptionId = this.stringAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("correctOptionId", "correct_option_id", reader)
        }
        5 -> {
          // correct_index
          correctIndex = this.intAdapter.fromJson(reader) ?:
              throw Util.unexpectedNull("correctIndex", "correct_index", reader)
        }
        6 -> {
          // explanation
          explanation = this.nullableMapOfStringStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // sources
          sources = this.nullableListOfQuestionSourceAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // An unknown key is skipped along with its value, so extra fields in the input do not
          // make parsing fail.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xffffff3d is -1 with bits 1, 6 and 7 cleared, meaning all three defaulted keys appeared.
    // Example: input without "sources" leaves bit 7 set, so mask0 is 0xffffffbd. The reflective
    // branch then runs, and sources takes its default of null.
    if (mask0 == 0xffffff3d.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return QuizQuestion(
          qId = qId ?: throw Util.missingProperty("qId", "q_id", reader),
          difficulty = difficulty,
          question = question ?: throw Util.missingProperty("question", "question", reader),
          options = options_ ?: throw Util.missingProperty("options_", "options", reader),
          correctOptionId = correctOptionId ?: throw Util.missingProperty("correctOptionId",
              "correct_option_id", reader),
          correctIndex = correctIndex ?: throw Util.missingProperty("correctIndex",
              "correct_index", reader),
          explanation = explanation,
          sources = sources
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor, caching it.
      @Suppress("UNCHECKED_CAST")
      val localConstructor: Constructor<QuizQuestion> = this.constructorRef ?: QuizQuestion::class.java.getDeclaredConstructor(String::class.java,
          String::class.java, Map::class.java, List::class.java, String::class.java,
          Int::class.javaPrimitiveType, Map::class.java, List::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      // Arguments follow the declared parameter order, then the mask, then a null in place of the
      // constructor marker. Required fields are checked for absence before the call, exactly as in
      // the direct branch.
      return localConstructor.newInstance(
          qId ?: throw Util.missingProperty("qId", "q_id", reader),
          difficulty,
          question ?: throw Util.missingProperty("question", "question", reader),
          options_ ?: throw Util.missingProperty("options_", "options", reader),
          correctOptionId ?: throw Util.missingProperty("correctOptionId", "correct_option_id",
              reader),
          correctIndex ?: throw Util.missingProperty("correctIndex", "correct_index", reader),
          explanation,
          sources,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, `value_`: QuizQuestion?) {
    // This adapter cannot write a null question itself; the message points to nullSafe() for
    // wrapping it.
    if (`value_` == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("q_id")
    this.stringAdapter.toJson(writer, `value_`.qId)
    writer.name("difficulty")
    this.nullableStringAdapter.toJson(writer, `value_`.difficulty)
    writer.name("question")
    this.mapOfStringStringAdapter.toJson(writer, `value_`.question)
    writer.name("options")
    this.listOfQuizOptionAdapter.toJson(writer, `value_`.options)
    writer.name("correct_option_id")
    this.stringAdapter.toJson(writer, `value_`.correctOptionId)
    writer.name("correct_index")
    this.intAdapter.toJson(writer, `value_`.correctIndex)
    writer.name("explanation")
    this.nullableMapOfStringStringAdapter.toJson(writer, `value_`.explanation)
    writer.name("sources")
    this.nullableListOfQuestionSourceAdapter.toJson(writer, `value_`.sources)
    writer.endObject()
  }
}
