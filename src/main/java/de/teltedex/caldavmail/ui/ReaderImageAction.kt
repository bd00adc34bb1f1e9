/*
 * Ties each image action to the button it belongs to and a progress string key.
 */
package de.teltedex.caldavmail.ui

enum class ReaderImageAction(val button: ReaderImageButton, val progressKey: String) {
    LOAD_IMAGES(ReaderImageButton.LOAD_IMAGES, "mail.loading_images"),
    LOAD_PROVIDER(ReaderImageButton.MORE_CONTENT, "mail.loading_more_content"),
    /**
     * Shares its button with LOAD_PROVIDER and its key with TRUST_SENDER, so compare the action
     * itself.
     */
    TRUST_PROVIDER(ReaderImageButton.MORE_CONTENT, "mail.saving_image_origin"),
    TRUST_SENDER(ReaderImageButton.TRUST_SENDER, "mail.saving_image_origin"),
}
