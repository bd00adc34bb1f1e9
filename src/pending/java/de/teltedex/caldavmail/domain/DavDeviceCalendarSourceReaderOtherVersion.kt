package de.teltedex.caldavmail.domain

// The other version of the remote built in DavDeviceCalendarSourceReader.remote: an object for a
// DavDeviceCalendarRemote with generic read/write blocks. The build uses
// DavDeviceCalendarSourceReaderRemote, which implements the interface declared here.
//
// Its lines, as they stood after the local checkpoint(writing, administrativeDelete) in remote():

        object : DavDeviceCalendarRemote {
            /**
             * The block gets the reader, account and calendar held by this remote.
             */
            override suspend fun <T> read(
                block: suspend (AccountCalendarEventReader, AccountDraft, CalendarCollection) -> T
            ): T {
                // Reads check after the block, so a result obtained across a binding change is
                // thrown away.
                val value = block(reader, selectedAccount, selectedCalendar)
                checkpoint(false)
                return value
            }

            /**
             * administrativeDelete reaches only the checkpoint; the block never sees it.
             */
            override suspend fun <T> write(
                administrativeDelete: Boolean,
                block: suspend (AccountCalendarEventReader, AccountDraft, CalendarCollection, DavDeviceOperation) -> T
            ): T {
                // Writes check before the block, because a write cannot be taken back after it
                // reached the server.
                checkpoint(true, administrativeDelete)
                return block(reader, selectedAccount, selectedCalendar, operation)
            }
        }
