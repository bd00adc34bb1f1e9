/*
 * Keeps the app-wide translation snapshot in a state flow and a cached copy in secure text
 * storage. A mutex serialises restoring and accepting. refreshMorgaTranslations first restores the
 * cache if nothing has been published yet. It then fetches the public translations and passes them
 * to acceptMorgaTranslations, which publishes them and rewrites the cache. Publishing never lowers
 * the revision, and failures other than cancellation are swallowed.
 */
package de.teltedex.caldavmail.domain

import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

val bundledMorgaLanguages = listOf(
    MorgaLanguagePack("de", "Deutsch", "🇩🇪"),
    MorgaLanguagePack("en", "English", "🇬🇧"),
)

/**
 * The initial revision is -1, so any real snapshot, even revision 0, counts as newer. It also
 * tells restoreMorgaTranslations that nothing has been published yet.
 */
private val translationState = MutableStateFlow(MorgaTranslationSnapshot(-1L, emptyMap()))
val morgaTranslations: StateFlow<MorgaTranslationSnapshot> = translationState.asStateFlow()
private val translationsMutex = Mutex()
private const val TRANSLATION_CACHE = "morga-published-languages-v1"

/**
 * Falls back to the bundled German and English packs while the published language list is empty.
 */
fun MorgaTranslationSnapshot.availableLanguages(): List<MorgaLanguagePack> =
    languages.ifEmpty { bundledMorgaLanguages }

private fun publishMorgaTranslations(snapshot: MorgaTranslationSnapshot) {
    // A tie goes to the incoming snapshot, so an equal revision replaces the current one.
    translationState.update { current ->
        if (snapshot.revision >= current.revision) snapshot else current
    }
}

suspend fun acceptMorgaTranslations(snapshot: MorgaTranslationSnapshot): Unit = translationsMutex.withLock {
    try {
        // Returning inside withLock releases the mutex, and an older revision is dropped without
        // touching the cache.
        if (snapshot.revision < translationState.value.revision) return
        // The third snapshot field is not part of the cache and is cleared before publishing.
        val packed = MorgaTranslationSnapshot(snapshot.revision, snapshot.overrides, emptyMap(), snapshot.languages, snapshot.packs)
        val current = translationState.value
        // A snapshot without languages keeps the languages and packs already published. For
        // example, revision 5 carrying only overrides keeps the packs from revision 4.
        val published = if (packed.languages.isEmpty()) {
            packed.copy(languages = current.languages, packs = current.packs)
        } else {
            packed
        }
        publishMorgaTranslations(published)
        platformSecureTextStorage().write(TRANSLATION_CACHE, encodeMorgaTranslationCache(published))
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        // Failures are ignored.
    }
}

/**
 * Encodes the revision, the flattened language quadruples, the overrides JSON and the packs JSON,
 * in the order decodeMorgaTranslationCache reads them back.
 */
fun encodeMorgaTranslationCache(snapshot: MorgaTranslationSnapshot): String =
    CollectionFields.encode(
        snapshot.revision.toString(),
        CollectionFields.encode(*snapshot.languages.flatMap { listOf(it.code, it.label, it.flag, it.direction) }.toTypedArray()),
        Json.encodeToString<Map<String, Map<String, String>>>(snapshot.overrides),
        Json.encodeToString(snapshot.packs),
    )

fun decodeMorgaTranslationCache(text: String): MorgaTranslationSnapshot {
    val fields = CollectionFields.decode(text)
    // Any other field count throws, and restoreMorgaTranslations ignores the failure.
    require(fields.size == 4)
    return MorgaTranslationSnapshot(
        revision = fields[0].toLong(),
        overrides = Json.decodeFromString(fields[2]),
        languages = CollectionFields.decode(fields[1]).chunked(4) { entry -> MorgaLanguagePack(entry[0], entry[1], entry[2], entry[3]) },
        packs = Json.decodeFromString(fields[3]),
    )
}

suspend fun restoreMorgaTranslations(): Unit = translationsMutex.withLock {
    try {
        // Restores only before the first publish, so a cached copy never replaces a snapshot that
        // was already accepted.
        if (translationState.value.revision >= 0L) return
        platformSecureTextStorage().read(TRANSLATION_CACHE)?.let { publishMorgaTranslations(decodeMorgaTranslationCache(it)) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        // A missing or unreadable cache is ignored.
    }
}

suspend fun refreshMorgaTranslations() {
    // Because the cache is restored first, a failed fetch still leaves the cached translations in
    // place.
    restoreMorgaTranslations()
    try {
        defaultMorgaCloudService().publicTranslations().also { acceptMorgaTranslations(it) }
    } catch (exception: CancellationException) {
        throw exception
    } catch (_: Exception) {
        // Keep the current translations if fetching fails.
    }
}
