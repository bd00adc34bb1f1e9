/*
 * The three participation answers, whose constant names are written as PARTSTAT values.
 */
package de.teltedex.caldavmail.protocol;

public enum InvitationResponseStatus {
  ACCEPTED,
  TENTATIVE,
  DECLINED
}
