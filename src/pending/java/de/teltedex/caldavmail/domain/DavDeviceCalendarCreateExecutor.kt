package de.teltedex.caldavmail.domain

/** Uses the factory's remote when it yields one, otherwise the source reader's remote for the binding id. */
internal suspend fun runDavDeviceCalendarCreateExecutor(
    source: DavDeviceCalendarSourceReader,
    remoteFactory: (suspend (DavDeviceBinding, DavDeviceOperation) -> DavDeviceCalendarRemote?)?,
    binding: DavDeviceBinding,
    operation: DavDeviceOperation,
): DavDeviceCalendarRemote? = remoteFactory?.invoke(binding, operation) ?: source.remote(binding.id, operation)
