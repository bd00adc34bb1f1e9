package de.teltedex.caldavmail.ui

// The sync loop of AutomaticVaultSync (ui/VaultSyncUi.kt) from another version: it calls syncMorgaCloud,
// morgaDiagnosticEvent and MORGA_SYNC_INTERVAL_MS, which no file declares, and reads a result that is
// both a snapshot and a conflict report. The loop now runs vaultSyncPeriodic() with
// AutomaticVaultSyncCollector, this version's collector; the replaced lines are kept here:
//         merge(flow { while (true) { delay(MORGA_SYNC_INTERVAL_MS); emit(Unit) } }, vaultSyncRequests, morgaCloudSessionChanges.drop(1).map { Unit }).conflate().collect {
//             runCatching {
//                 // The resolutions are copied before the call, so choices made while a sync is in
//                 // flight wait for the next run.
//                 val decision = decisions.values.toList()
//                 val result = de.teltedex.caldavmail.domain.syncMorgaCloud(controller, decision)
//                 // When the sync returns null, the previous user id is kept only while local vault
//                 // preferences still exist; otherwise it is cleared.
//                 userId = result?.userId ?: userId.takeIf { it != null && controller.localVaultPreferences() != null }
//                 // Only resolutions the sync reports as applied are dropped, so a choice the server
//                 // did not take is resent on the next run.
//                 decisions.keys.removeAll(result?.appliedConflictKeys.orEmpty().toSet())
//                 // Read through rememberUpdatedState so a recomposed caller's newest callback is
//                 // used without restarting the sync loop.
//                 result?.let(latestOnApplied.value)
//                 // A conflict the user dismissed stays hidden only while its key and revision both
//                 // match; a newer revision of the same key is shown again.
//                 val next = result?.conflicts?.firstOrNull { it.key != dismissed?.first || it.revision != dismissed?.second }
//                 conflict = next
//                 if (result?.changed == true || result?.conflicts?.isNotEmpty() == true) {
//                     showNotice = true
//                     notice += 1
//                 }
//                 de.teltedex.caldavmail.domain.morgaDiagnosticEvent(
//                     controller,
//                     userId,
//                     diagnostics,
//                     "morgaVaultSync",
//                 )
//             }.onFailure { throwable ->
//                 de.teltedex.caldavmail.domain.morgaDiagnosticEvent(
//                     controller,
//                     userId,
//                     diagnostics,
//                     "morgaVaultSyncFailure",
//                     throwable,
//                 )
//             }
//         }
//     }
