package de.teltedex.caldavmail.domain

/**
 * Repository claim pairing a binding with one of its operations and the decoded push reference.
 */
data class DavDeviceContactRepositoryClaim(
    val binding: DavDeviceBinding,
    val operation: DavDeviceOperation,
    val reference: DavDeviceContactPushReference,
) {
    /**
     * Returns the native baseline of the reference after checking it against the binding, the
     * operation, existing mappings and other pending pushes for the same raw contact. Fails when
     * the reference carries no baseline.
     */
    fun requireNativeContext(): DavDeviceContactPushContext {
        val context = requireNotNull(reference.nativeContext) { "contacts.device_bridge_baseline_missing" }
        context.validate()
        // The baseline must belong to this binding and match the provider version the operation
        // expects.
        require(
            context.candidate.bindingId == binding.id &&
                context.candidate.nativeRevision == operation.expectedProviderVersion,
        )
        // Recovery references skip the deleted-baseline check.
        if (!reference.recovery) {
            require(
                if (reference.sourceEditor && reference.reviewMappingDigest.isEmpty()) {
                    !context.deleted
                } else {
                    !context.deleted || operation.kind == DavDeviceOperationKind.PUSH_DELETE
                },
            )
        }
        if (!reference.sourceEditor) {
            // Outside the source editor, the baseline's deleted flag must match the operation kind
            // exactly: deleted only for PUSH_DELETE.
            require(context.deleted == (operation.kind == DavDeviceOperationKind.PUSH_DELETE))
        }
        // A raw id already mapped to a different contact fails the claim, so one raw contact never
        // backs two entities.
        require(binding.mappings.none { mapping ->
            mapping.entityKey != reference.contactId &&
                mapping.providerId == context.candidate.rawId.toString()
        })
        // Another unconfirmed, unsuperseded push for the same raw contact under this binding fails
        // the claim, so only one pending upsert or delete can target a raw id at a time.
        require(
            binding.operations.none { other ->
                other.id != operation.id &&
                    binding.currentContactOperation(other) &&
                    other.state != DavDeviceOperationState.CONFIRMED &&
                    !davDeviceContactSuperseded(binding, other) &&
                    other.kind in setOf(
                        DavDeviceOperationKind.PUSH_UPSERT,
                        DavDeviceOperationKind.PUSH_DELETE,
                    ) &&
                    DavDeviceContactPushReference.decode(other.payloadReference)
                        .nativeContext?.candidate?.rawId ==
                    context.candidate.rawId
            },
        )
        return context
    }

    /**
     * Source-only references carry no native baseline and yield null once the source editor may
     * start; all other references require the checked native context.
     */
    fun writeContext(): DavDeviceContactPushContext? {
        if (!reference.sourceOnly) return requireNativeContext()
        require(
            davDeviceContactSourceEditorCanStart(
                binding,
                operation.copy(state = DavDeviceOperationState.PREPARED),
            ),
        )
        return null
    }

    /** Checks that the binding and the operation still allow a provider write. */
    fun requireWriteAuthority() {
        binding.validate()
        require(binding.phase == DavDevicePhase.ACTIVE && binding.initialSeedComplete && binding.provider != null)
        // A DAV_TO_DEVICE binding allows provider writes only for source-editor references.
        require(binding.direction != DavDeviceDirection.DAV_TO_DEVICE || reference.sourceEditor)
        // The operation must be DISPATCHING and from the binding's current generation.
        require(binding.generation == operation.generation && operation.state == DavDeviceOperationState.DISPATCHING)
    }
}
