/*
 * Holds one calendar attachment and never stores null: the constructor replaces null strings with
 * empty ones and clamps a negative size to zero, so size -5 becomes 0.
 */
package de.teltedex.caldavmail.protocol;

/** Calendar attachment with its content encoded as Base64. */
public final class CalendarAttachmentData {
    private final String fileName;
    private final String mimeType;
    private final int size;
    private final String base64Data;

    public CalendarAttachmentData(String fileName, String mimeType, int size, String base64Data) {
        this.fileName = fileName == null ? "" : fileName;
        this.mimeType = mimeType == null ? "" : mimeType;
        // size is stored as given and is not checked against the decoded length of base64Data.
        this.size = Math.max(0, size);
        this.base64Data = base64Data == null ? "" : base64Data;
    }

    public String getFileName() { return fileName; }
    public String getMimeType() { return mimeType; }

    public int getSize() { return size; }

    public String getBase64Data() { return base64Data; }
}
