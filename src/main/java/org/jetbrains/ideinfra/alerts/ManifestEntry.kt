/*
 * Serializable pair of file and sha256 strings, used as the values of the Manifest services map.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class ManifestEntry(
  val file: String,
  val sha256: String,
)
