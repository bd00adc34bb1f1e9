/*
 * Builds and filters a nested folder tree from flat IMAP mailbox lists. mailboxTree splits each
 * folder id on its hierarchy delimiter, merges shared prefixes into one node, and folds any letter
 * case of INBOX to a single id. mailboxTreeRevealIds and visibleMailboxTreeRows both walk that
 * tree. The first finds the ancestors to expand; the second flattens the tree into indented rows,
 * using either the expanded set or a search term.
 */
package de.teltedex.caldavmail.domain

/**
 * Drops blank ids, the local outbox id and any id that sameImapFolderPath pairs with the inbox.
 * distinctBy folds INBOX case, so of "inbox" and "INBOX" only the first is kept.
 */
fun additionalCalendarMailFolderIds(ids: List<String>, inboxId: String): List<String> {
    return ids
        .filter { it.isNotBlank() && it != "morga-local-outbox" && !sameImapFolderPath(it, inboxId) }
        .distinctBy { if (it.equals("INBOX", ignoreCase = true)) "INBOX" else it }
}

fun mailboxTree(folders: List<Mailbox>): List<MailboxTreeNode> {
    // Mutable node used while collecting folders; frozen into MailboxTreeNode afterwards.
    class Builder(val id: String, var label: String, var mailbox: Mailbox? = null) {
        val children = linkedSetOf<String>()
    }

    val nodes = linkedMapOf<String, Builder>()
    val roots = linkedSetOf<String>()
    folders.forEach { folder ->
        if (folder.id.isBlank()) return@forEach
        val delimiter = folder.hierarchyDelimiter
        // A non-selectable folder id can end in the delimiter. For example, "Archive/" with "/"
        // becomes "Archive", so the split yields no empty last part.
        val path = if (!folder.selectable && delimiter.isNotEmpty()) folder.id.removeSuffix(delimiter) else folder.id
        val parts = if (delimiter.isEmpty()) listOf(path) else path.split(delimiter)
        var parent: String? = null
        parts.forEachIndexed { index, part ->
            val prefix = if (delimiter.isEmpty()) path else parts.take(index + 1).joinToString(delimiter)
            // A leading delimiter produces an empty first prefix. It is skipped, and parent stays
            // null, so the next part becomes a root.
            if (prefix.isEmpty()) return@forEachIndexed
            val id = if (prefix.equals("INBOX", ignoreCase = true)) "INBOX" else prefix
            val node = nodes.getOrPut(id) { Builder(id, part.ifBlank { prefix }) }
            if (parent == null) {
                roots += id
            } else {
                nodes.getValue(parent).children += id
            }
            // A selectable folder is never replaced by a non-selectable one with the same path.
            if (index == parts.lastIndex && (node.mailbox == null || !node.mailbox!!.selectable || folder.selectable)) {
                node.mailbox = folder
                // The display name is used only when it differs from the id; otherwise the label
                // is the last path segment.
                node.label = folder.displayName.takeIf { it.isNotBlank() && it != folder.id } ?: part.ifBlank { folder.id }
            }
            parent = id
        }
    }
    // Root nodes are ordered by role first; all levels then by label and id.
    fun freeze(ids: Set<String>, root: Boolean): List<MailboxTreeNode> = ids
        .map { nodes.getValue(it) }
        .sortedWith(
            compareBy<Builder>(
                { if (root) it.mailbox?.role?.ordinal ?: MailboxRole.CUSTOM.ordinal else 0 },
                { it.label.lowercase() },
                { it.id },
            )
        )
        .map { MailboxTreeNode(it.id, it.label, it.mailbox, freeze(it.children, false)) }
    return freeze(roots, true)
}

fun mailboxTreeRevealIds(tree: List<MailboxTreeNode>, mailboxIds: Set<String>): Set<String> {
    val revealed = linkedSetOf<String>()
    fun visit(node: MailboxTreeNode): Boolean {
        val childMatch = node.children.map { visit(it) }.any { it }
        val own = node.mailbox?.id in mailboxIds || node.id in mailboxIds
        // Only nodes with children are added, because a leaf has nothing to expand. A matching
        // parent is added as well.
        if ((childMatch || own) && node.children.isNotEmpty()) revealed += node.id
        return childMatch || own
    }
    tree.forEach { visit(it) }
    return revealed
}

fun visibleMailboxTreeRows(
    tree: List<MailboxTreeNode>,
    expanded: Set<String>,
    query: String = "",
    searchCollapsed: Set<String> = emptySet(),
): List<MailboxTreeRow> {
    val term = query.trim()
    // Normalizes the spacing around ›. For example, "Work›Projects " becomes "Work › Projects",
    // the same form displayPath uses.
    val displayPathTerm = term.split('›').joinToString(" › ") { it.trim() }
    val result = mutableListOf<MailboxTreeRow>()
    // Keeps matching nodes whole; otherwise keeps only the branches that contain a match.
    fun filterNode(node: MailboxTreeNode, parentPath: String): MailboxTreeNode? {
        val displayPath = if (parentPath.isEmpty()) node.label else "$parentPath › ${node.label}"
        val mailbox = node.mailbox
        val matches = term.isEmpty() ||
            node.id.contains(term, ignoreCase = true) ||
            mailbox?.id?.contains(term, ignoreCase = true) == true ||
            displayPath.contains(displayPathTerm, ignoreCase = true) ||
            (term.contains('›') && mailbox?.let(::mailboxPathLabel)?.contains(displayPathTerm, ignoreCase = true) == true)
        if (matches) return node
        val filteredChildren = node.children.mapNotNull { filterNode(it, displayPath) }
        return if (filteredChildren.isNotEmpty()) {
            node.copy(children = filteredChildren)
        } else {
            null
        }
    }
    fun visit(node: MailboxTreeNode, depth: Int) {
        // Without a search, a node is open only if it is in expanded. During a search, every node
        // with children is open unless it is in searchCollapsed.
        val open = node.children.isNotEmpty() && if (term.isEmpty()) node.id in expanded else node.id !in searchCollapsed
        result += MailboxTreeRow(node, depth, open)
        if (open) node.children.forEach { visit(it, depth + 1) }
    }
    tree.mapNotNull { filterNode(it, "") }.forEach { visit(it, 0) }
    return result
}

fun mailboxPathLabel(folder: Mailbox): String {
    val delimiter = folder.hierarchyDelimiter
    // Empty segments are dropped. For example, "/A//B" with "/" gives "A › B".
    return if (delimiter.isEmpty()) folder.id else folder.id.split(delimiter).filter(String::isNotEmpty).joinToString(" › ")
}
