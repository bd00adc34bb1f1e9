/*
 * Value key whose record equality lets identical calendar attachments be deduplicated.
 */
package de.teltedex.caldavmail.protocol;

record AttachmentKey(String name, String mimeType, String data) {}
