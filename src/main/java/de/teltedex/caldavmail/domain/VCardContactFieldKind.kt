/*
 * Lists the vCard property kinds with their component count (default 1) and whether a component
 * may hold several values; the derived properties give the written property name, group kinds into
 * media references or birth and death places, and flag which kinds need vCard 4.
 */
package de.teltedex.caldavmail.domain

enum class VCardContactFieldKind(
    val components: Int = 1,
    val multipleValues: Boolean = false,
) {
    /**
     * N takes five multi-valued components, while NICKNAME and CATEGORIES keep one multi-valued
     * component.
     */
    N(5, true), NICKNAME(multipleValues = true), EMAIL, TEL, IMPP, ORG(2), TITLE, ROLE,
    URL, ADR(7, true), NOTE, BDAY, ANNIVERSARY, RELATED, CATEGORIES(multipleValues = true), LANG, LANGUAGE, TZ, CALADRURI,
    CALURI, FBURL, GEO, GENDER(2), PRONOUNS, SOCIALPROFILE, SOURCE, LOGO, SOUND, KIND, MEMBER, KEY,
    EXPERTISE, HOBBY, INTEREST, ORG_DIRECTORY, BIRTHPLACE, DEATHPLACE, DEATHDATE, GRAMGENDER(2);

    /**
     * The written name uses a hyphen, which an enum constant name cannot contain.
     */
    val propertyName: String get() = if (this == ORG_DIRECTORY) "ORG-DIRECTORY" else name
    val isMediaReference: Boolean get() = this == LOGO || this == SOUND
    val isBirthOrDeathPlace: Boolean get() = this == BIRTHPLACE || this == DEATHPLACE
    /** Only ADR and N carry optional components beyond the base structured property. */
    val extendedComponents: Int get() = when (this) { ADR -> 18; N -> 7; else -> components }
    val requiresVCard4: Boolean get() = when (this) {
        LANG, LANGUAGE, CALADRURI, CALURI, FBURL, GENDER, PRONOUNS, SOCIALPROFILE, KIND, MEMBER,
        EXPERTISE, HOBBY, INTEREST, ORG_DIRECTORY, BIRTHPLACE, DEATHPLACE, DEATHDATE, GRAMGENDER -> true
        else -> false
    }
}
