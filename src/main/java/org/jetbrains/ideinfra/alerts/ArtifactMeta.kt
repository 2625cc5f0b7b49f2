/*
 * Holds version, generation time and a nullable commit, all as plain strings.
 */
package org.jetbrains.ideinfra.alerts

data class ArtifactMeta(val version: String, val commit: String?, val generatedAt: String)
