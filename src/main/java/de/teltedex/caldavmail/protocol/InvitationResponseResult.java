/*
 * Holds the immutable outcome of an invitation response: the status, a detail text, and whether
 * the event was moved. The two-argument constructor sets moved to false.
 */
package de.teltedex.caldavmail.protocol;

public final class InvitationResponseResult {
  private final InvitationResponseStatus status;
  private final String detail;
  private final boolean moved;

  InvitationResponseResult(InvitationResponseStatus status, String detail) {
    this(status, detail, false);
  }

  InvitationResponseResult(InvitationResponseStatus status, String detail, boolean moved) {
    this.status = status;
    this.detail = detail;
    this.moved = moved;
  }

  public InvitationResponseStatus getStatus() {
    return status;
  }

  public String getDetail() {
    return detail;
  }

  public boolean wasMoved() {
    return moved;
  }
}
