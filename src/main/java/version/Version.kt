/*
 * Holds a three-part version and compares, equates and hashes it through one packed integer.
 */
package version

class Version(private val major: Int, private val minor: Int, private val patch: Int) :
    Comparable<Version> {

    companion object {
        val CURRENT = Version(1, 3, 61)
    }

    /**
     * Each part fits 8 bits, so order is kept: 1.3.61 packs to 65536+768+61=66365.
     */
    private val code: Int = major.shl(16) + minor.shl(8) + patch

    init {
        if (major < 0 || major > 255 || minor < 0 || minor > 255 || patch < 0 || patch > 255)
            throw InvalidVersionException("Version components are out of range: $major.$minor.$patch")
    }

    /**
     * Codes never exceed 16777215, so this subtraction cannot overflow.
     */
    override fun compareTo(other: Version) = code - other.code

    override fun equals(other: Any?) = if (other is Version) code == other.code else false

    override fun hashCode() = code

    override fun toString(): String {
        return "$major.$minor.$patch"
    }

}
