/*
 * Carries the parsed body of one message. It holds plain text and HTML, sender and recipient
 * address strings, and flags for whether the text came from HTML or was truncated. It also holds
 * attachments, inline resources, a calendar invitation and header info. The two lists are copied
 * on construction, and every other reference is stored as given.
 */
package de.teltedex.caldavmail.protocol;

import java.util.List;

public final class MessageContent {
    private final String text;
    private final String html;
    private final String senderAddress;
    private final String recipientAddresses;
    private final boolean convertedFromHtml;
    private final boolean truncated;
    private final List<AttachmentInfo> attachments;
    private final List<InlineResource> inlineResources;
    private final CalendarInvitation invitation;
    private final MailHeaderInfo headers;

    public MessageContent(
        String text,
        boolean convertedFromHtml,
        boolean truncated,
        List<AttachmentInfo> attachments,
        List<InlineResource> inlineResources,
        CalendarInvitation invitation,
        String html,
        String senderAddress,
        String recipientAddresses
    ) {
        // Defaults headers to MailHeaderInfo.empty() for callers that have no header data.
        this(text, convertedFromHtml, truncated, attachments, inlineResources, invitation, html, senderAddress, recipientAddresses, MailHeaderInfo.empty());
    }

    /**
     * Parameter order differs from field order: html, sender and recipients come after invitation,
     * so swapping the positional String arguments still compiles.
     */
    public MessageContent(
        String text,
        boolean convertedFromHtml,
        boolean truncated,
        List<AttachmentInfo> attachments,
        List<InlineResource> inlineResources,
        CalendarInvitation invitation,
        String html,
        String senderAddress,
        String recipientAddresses,
        MailHeaderInfo headers
    ) {
        this.text = text;
        this.html = html;
        this.senderAddress = senderAddress;
        this.recipientAddresses = recipientAddresses;
        this.convertedFromHtml = convertedFromHtml;
        this.truncated = truncated;
        // List.copyOf snapshots each list, so later changes by the caller don't show through; a
        // null list or a null element throws NullPointerException.
        this.attachments = List.copyOf(attachments);
        this.inlineResources = List.copyOf(inlineResources);
        this.invitation = invitation;
        this.headers = headers;
    }

    public String getText() {
        return text;
    }

    public MailHeaderInfo getHeaders() {
        return headers;
    }

    public String getHtml() {
        return html;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public String getRecipientAddresses() {
        return recipientAddresses;
    }

    public boolean isConvertedFromHtml() {
        return convertedFromHtml;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public List<AttachmentInfo> getAttachments() {
        return attachments;
    }

    public List<InlineResource> getInlineResources() {
        return inlineResources;
    }

    public CalendarInvitation getInvitation() {
        return invitation;
    }
}
