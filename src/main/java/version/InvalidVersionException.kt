/*
 * Unchecked exception Version throws when a component falls outside 0 to 255.
 */
package version

class InvalidVersionException(message: String) : RuntimeException(message)
