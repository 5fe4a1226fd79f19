/*
 * Represents a search result with an id, a name, a set of typed phone numbers and a chat flag. The
 * factory drops empty numbers. Lookups return the first number overall, the first that matches a
 * predicate, or the first of Extension type.
 */
package org.linphone.ui

data class FastSearchItem(
    val id: String,
    val name: String,
    val phoneNumbers: Set<PhoneNumber>,
    val isChatEnabled: Boolean
) {
    data class PhoneNumber(
        val number: String,
        val type: Type,
        val label: String? = null
    ) {
        enum class Type {
            Extension,
            Phone,
            Home,
            HomeMobile,
            Mobile,
            Fax,
            Office,
            TwoWaySms,
            LocalContact
        }
    }

    companion object {
        @JvmStatic
        fun createWithoutEmptyNumbers(
            id: String,
            name: String,
            phoneNumbers: Collection<PhoneNumber>,
            isChatEnabled: Boolean
        ): FastSearchItem {
            // Empty numbers are filtered out before the set is built. Entries with equal number,
            // type and label collapse into one.
            return FastSearchItem(
                id,
                name,
                phoneNumbers
                    .filter { it.number.isNotEmpty() }
                    .toSet(),
                isChatEnabled
            )
        }
    }

    /**
     * Which entry counts as first depends on the set's iteration order; if there is no Extension
     * entry, the result is null.
     */
    val extension: String? get() = phoneNumbers.firstOrNull { it.type == PhoneNumber.Type.Extension }?.number

    fun firstPhoneNumberOrNull(predicate: ((number: PhoneNumber) -> Boolean)): PhoneNumber? {
        return phoneNumbers.firstOrNull(predicate)
    }

    fun firstPhoneNumberOrNull(): PhoneNumber? {
        return phoneNumbers.firstOrNull()
    }
}
