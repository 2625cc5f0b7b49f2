package org.jetbrains.ideinfra.alerts

import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * A service's configuration in one version: its notifications, keyed by name.
 *
 * [formatVersion] is checked so files written against an incompatible format
 * fail loudly instead of being misread.
 */
@Serializable
data class EffectiveService(
  val formatVersion: Int,
  val service: String,
  val version: String,
  /** Provenance: the commit this version was built from, when the producer recorded one. */
  val commit: String? = null,
  /** When the generator produced this file. */
  val generatedAt: String,
  val notifications: Map<String, EffectiveNotification>,
) {
  companion object {
    /**
     * Parses a service configuration, rejecting a `formatVersion` it can't read
     * with a message that names the service and version of the file.
     */
    fun parse(json: String): EffectiveService {
      try {
        val element = Json.parseToJsonElement(json)
        // Read only the header first so a format mismatch is reported before the full decode.
        val header = lenientJson.decodeFromJsonElement<Header>(element)
        // Only format 1 is accepted. The failure is thrown inside try but isn't a
        // SerializationException, so it propagates with its own message.
        require(header.formatVersion == Render.FORMAT_VERSION) {
          "${header.service} configuration ${header.version} has formatVersion ${header.formatVersion}, " +
            "this library reads ${Render.FORMAT_VERSION}"
        }
        return lenientJson.decodeFromJsonElement(element)
      }
      catch (e: SerializationException) {
        // Malformed JSON and decode failures surface as IllegalArgumentException, the same type
        // the version check throws, so callers handle one exception type.
        throw IllegalArgumentException("Not a service configuration: ${e.firstLine}", e)
      }
    }

    /**
     * The file is read as UTF-8.
     */
    fun read(file: Path): EffectiveService = parse(file.readText())
  }

  /**
   * The defaults let a file lacking service or version still produce a readable mismatch message.
   * formatVersion has no default, so a file without it fails decoding.
   */
  @Serializable
  private class Header(
    val formatVersion: Int,
    val service: String = "service",
    val version: String = "unknown version",
  )
}
