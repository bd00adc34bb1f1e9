/*
 * Names the side a copy starts from: local store or DAV.
 */
package de.teltedex.caldavmail.domain

enum class MorgaDavCopySource { LOCAL, DAV }
