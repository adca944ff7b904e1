package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

/**
 * Stand-in for IAIK-CMS's entry of a DigestList: a digest algorithm with its digest value or the
 * hash engine that computes it. An entry equals the AlgorithmID (or entry) of the same algorithm.
 */
class HashEntry {

  AlgorithmID algorithm;
  byte[] digest;
  OutputStreamHashEngine hashEngine;
  private boolean active;

  /**
   * Creates an active entry whose digest is still to be computed.
   */
  HashEntry(SignedDataOutputStream owner, AlgorithmID algorithm) {
    this(owner, algorithm, null);
  }

  /**
   * Creates an entry with the given digest; it is active, so computed, only if the digest is null.
   */
  HashEntry(SignedDataOutputStream owner, AlgorithmID algorithm, byte[] digest) {
    this.algorithm = algorithm;
    this.digest = digest;
    this.active = (digest == null);
  }

  boolean isActive() {
    return active;
  }

  void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Replaces the digest value.
   */
  void update(byte[] digest) {
    this.digest = digest;
  }

  /**
   * Returns the digest value, taken from the hash engine if none is set.
   * @exception CMSRuntimeException if there is neither
   */
  byte[] getDigest() {
    if ((digest == null) && (hashEngine != null)) {
      digest = hashEngine.getHash();
    }
    if (digest == null) {
      throw new CMSRuntimeException("No digest computed for " + algorithm.getName());
    }
    return digest;
  }

  public boolean equals(Object obj) {
    if (obj instanceof HashEntry) {
      obj = ((HashEntry) obj).algorithm;
    }
    return (obj instanceof AlgorithmID)
        && algorithm.getAlgorithm().equals(((AlgorithmID) obj).getAlgorithm());
  }

  public int hashCode() {
    return algorithm.getAlgorithm().hashCode();
  }
}
