/*
 * Resumes one pending device calendar operation for a binding and reports into a shared failure
 * state when it cannot be completed. The when sends the operation to the first handler whose check
 * matches the binding and operation: import restore, reconnect import, recreation or reconnect
 * update, and otherwise calendar creation. Each branch yields a Boolean meaning the operation
 * finished. The recreation and reconnect-update branches also use the kept-native helper built up
 * front to acknowledge or confirm the native side. A false result sets a fixed failure key, and a
 * true one leaves the failure state as it was.
 */
package de.teltedex.caldavmail.ui

import androidx.compose.runtime.MutableState
import de.teltedex.caldavmail.domain.CalendarOriginalDocuments
import de.teltedex.caldavmail.domain.DavDeviceBinding
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarContents
import de.teltedex.caldavmail.domain.DavDeviceCalendarCreate
import de.teltedex.caldavmail.domain.readDefaultDavCalendarPrincipal
import de.teltedex.caldavmail.domain.DavDeviceCalendarKeptNative
import de.teltedex.caldavmail.domain.DavDeviceCalendarPendingImportRestore
import de.teltedex.caldavmail.domain.davCalendarImportRestoreOperation
import de.teltedex.caldavmail.domain.DavDeviceCalendarPush
import de.teltedex.caldavmail.domain.DavDeviceCalendarPushResult
import de.teltedex.caldavmail.domain.DavDeviceCalendarReconnectImport
import de.teltedex.caldavmail.domain.davCalendarReconnectImportOperation
import de.teltedex.caldavmail.domain.davCalendarReconnectUpdateOperation
import de.teltedex.caldavmail.domain.DavDeviceCalendarRecreate
import de.teltedex.caldavmail.domain.davCalendarRecreationOperation
import de.teltedex.caldavmail.domain.DavDeviceCalendarSourceReader
import de.teltedex.caldavmail.domain.defaultDavDeviceCalendarWriter
import de.teltedex.caldavmail.domain.DavDeviceOperation
import de.teltedex.caldavmail.domain.DavDeviceOperationState
import de.teltedex.caldavmail.domain.EncryptedDavDeviceBindings

internal suspend fun checkDavDeviceOperationPending(
    bindings: EncryptedDavDeviceBindings,
    device: String,
    source: DavDeviceCalendarSourceReader,
    originals: CalendarOriginalDocuments,
    binding: DavDeviceBinding,
    op: DavDeviceOperation,
    failure: MutableState<String>
) {
                                // Built before the when because both the recreation and
                                // reconnect-update branches use it; the other branches ignore it.
                                val keptNative = DavDeviceCalendarKeptNative(bindings, device, source, originals)
                                // The checks run top to bottom, so an operation matching several
                                // predicates goes to the first one, and an operation matching none
                                // falls through to creation.
                                val completed = when {
                                    davCalendarImportRestoreOperation(binding, op) -> {
                                        val restore = DavDeviceCalendarPendingImportRestore(
                                            bindings,
                                            device,
                                            originals
                                        )
                                        // Unlike the other handlers, the restore is built without
                                        // the source reader, and the result of run is used
                                        // directly as the completion flag.
                                        restore.run(binding.id, op.id)
                                    }

                                    davCalendarReconnectImportOperation(binding, op) -> {
                                        val reconnectImport = DavDeviceCalendarReconnectImport(
                                            bindings,
                                            device,
                                            source,
                                            originals
                                        )
                                        reconnectImport.run(binding.id, op.id)
                                    }

                                    davCalendarRecreationOperation(binding, op) -> {
                                        val recreate = DavDeviceCalendarRecreate(
                                            bindings,
                                            device,
                                            source,
                                            originals
                                        )
                                        val result = recreate.runServer(binding.id, op.id)
                                        // single throws if the returned operations hold no entry
                                        // or more than one entry with this op id, so the result
                                        // must list exactly one.
                                        val confirmed =
                                            result.operations.single { it.id == op.id }.state ==
                                                DavDeviceOperationState.CONFIRMED
                                        if (confirmed) {
                                            // Native recreation is acknowledged only after the
                                            // server state is CONFIRMED; any other state returns
                                            // false and leads to the pending failure.
                                            keptNative.acknowledgeRecreation(binding.id, op.id)
                                        }
                                        confirmed
                                    }

                                    davCalendarReconnectUpdateOperation(binding, op) -> {
                                        val push = DavDeviceCalendarPush(
                                            bindings,
                                            device,
                                            source,
                                            originals
                                        )
                                        // A PREPARED operation is resumed, and every other state
                                        // goes through recover.
                                        val result = if (op.state == DavDeviceOperationState.PREPARED) {
                                            push.resumePrepared(binding.id, op.id)
                                        } else {
                                            push.recover(binding.id, op.id)
                                        }
                                        // AwaitingNative counts as done once the kept-native side
                                        // is confirmed; otherwise only Unchanged is success. For
                                        // example, recover returning Unchanged gives true without
                                        // calling confirm, while any other result reports pending.
                                        if (result is DavDeviceCalendarPushResult.AwaitingNative) {
                                            keptNative.confirm(binding.id, op.id)
                                            true
                                        } else {
                                            result == DavDeviceCalendarPushResult.Unchanged
                                        }
                                    }

                                    else -> {
                                        // Creation also gets the default contents, the default
                                        // writer and the principal reader, which is passed as a
                                        // function reference.
                                        val create = DavDeviceCalendarCreate(
                                            bindings,
                                            device,
                                            source,
                                            originals,
                                            defaultDavDeviceCalendarContents(),
                                            defaultDavDeviceCalendarWriter(),
                                            ::readDefaultDavCalendarPrincipal
                                        )
                                        // PREPARED resumes and DISPATCHING recovers, both with the
                                        // op id; any other state calls claimKnown with only the
                                        // binding id.
                                        when (op.state) {
                                            DavDeviceOperationState.PREPARED -> create.resumePrepared(binding.id, op.id)
                                            DavDeviceOperationState.DISPATCHING -> create.recover(binding.id, op.id)
                                            else -> create.claimKnown(binding.id)
                                        }
                                    }
                                }
                                // The failure state only ever receives this fixed key here and is
                                // never cleared on success, so an earlier message stays in place.
                                if (!completed) failure.value = "dav_device.pending"
}
