/*
 * Defines three fixed answer values for an invitation: accepted, tentative and declined.
 */
package de.teltedex.caldavmail.domain

enum class InvitationAnswer { ACCEPTED, TENTATIVE, DECLINED }
