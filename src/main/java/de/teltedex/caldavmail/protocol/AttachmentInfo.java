/*
 * Immutable holder for one mail attachment's part id, file name, MIME type, size and inline flag.
 * The constructor sets them all, the getters return them unchanged, and nothing is validated.
 */
package de.teltedex.caldavmail.protocol;

/**
 * Metadata for an email attachment.
 */
public final class AttachmentInfo {
    private final String partId;
    private final String fileName;
    private final String mimeType;
    private final int size;
    private final boolean inline;

    public AttachmentInfo(String partId, String fileName, String mimeType, int size, boolean inline) {
        this.partId = partId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.inline = inline;
    }

    public String getPartId() { return partId; }
    public String getFileName() { return fileName; }
    public String getMimeType() { return mimeType; }
    public int getSize() { return size; }
    public boolean isInline() { return inline; }
}
