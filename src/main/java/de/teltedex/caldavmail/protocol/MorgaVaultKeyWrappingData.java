/*
 * Immutable record of one wrapped key: its identity (id, type, device id), the parameters of a
 * key-derivation step (algorithm, salt, iteration count, key length) and those of a wrap step
 * (algorithm, nonce, wrapped key), each exposed by a getter that returns the stored field.
 */
package de.teltedex.caldavmail.protocol;

public final class MorgaVaultKeyWrappingData {
  private final String id;
  private final String type;
  private final String deviceId;
  private final String kdfAlgorithm;
  private final String kdfSalt;
  private final int kdfIterations;
  private final int kdfKeyLength;
  private final String wrapAlgorithm;
  private final String wrapNonce;
  private final String wrappedKey;

  /**
   * Every argument is stored exactly as given, with no checks: nulls, empty strings and zero or
   * negative counts all pass through, so any validation belongs to the code that builds or reads
   * this record.
   */
  public MorgaVaultKeyWrappingData(String id, String type, String deviceId,
      String kdfAlgorithm, String kdfSalt, int kdfIterations, int kdfKeyLength,
      String wrapAlgorithm, String wrapNonce, String wrappedKey) {
    this.id = id;
    this.type = type;
    this.deviceId = deviceId;
    this.kdfAlgorithm = kdfAlgorithm;
    this.kdfSalt = kdfSalt;
    this.kdfIterations = kdfIterations;
    this.kdfKeyLength = kdfKeyLength;
    this.wrapAlgorithm = wrapAlgorithm;
    this.wrapNonce = wrapNonce;
    this.wrappedKey = wrappedKey;
  }

  public String getId() { return id; }

  public String getType() { return type; }

  public String getDeviceId() { return deviceId; }

  public String getKdfAlgorithm() { return kdfAlgorithm; }

  public String getKdfSalt() { return kdfSalt; }

  public int getKdfIterations() { return kdfIterations; }

  public int getKdfKeyLength() { return kdfKeyLength; }

  public String getWrapAlgorithm() { return wrapAlgorithm; }

  public String getWrapNonce() { return wrapNonce; }

  public String getWrappedKey() { return wrappedKey; }
}
