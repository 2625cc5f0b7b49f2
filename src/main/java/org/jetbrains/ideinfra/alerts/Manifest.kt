/*
 * Serializable manifest holding format and version fields, an optional commit that defaults to
 * null, and string-keyed ManifestEntry values.
 */
package org.jetbrains.ideinfra.alerts

import kotlinx.serialization.Serializable

@Serializable
data class Manifest(
  val formatVersion: Int,
  val version: String,
  val commit: String? = null,
  val generatedAt: String,
  val services: Map<String, ManifestEntry>,
)
