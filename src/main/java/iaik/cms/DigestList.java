/*
 * Keeps an ordered list of HashEntry objects, one per digest algorithm, for an owning
 * SignedDataOutputStream. Digests are computed either at once from a byte array or by chaining
 * hash-engine streams around an output stream, and both paths skip entries that already have an
 * engine unless forced. Entries are looked up by comparing each HashEntry with an AlgorithmID
 * through equals. Both computing paths use the owner's security provider, or the default one when
 * the owner has none.
 */
package iaik.cms;

import iaik.asn1.structures.AlgorithmID;

import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Vector;

class DigestList
    extends Vector {

  private final SignedDataOutputStream owner;

  /**
   * Only active entries are hashed; an entry that already has a stream engine is left alone unless
   * force is true, so its stream-based digest is not replaced. Any provider failure is rethrown as
   * NoSuchAlgorithmException naming the algorithm.
   */
  void computeDigests(final byte[] data, final boolean force)
      throws NoSuchAlgorithmException {
    if (data == null) {
      return;
    }

    SecurityProvider provider = owner.getSecurityProvider();
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    HashEntry hash;
    for (int i = 0; i < elementCount; i++) {
      hash = (HashEntry) elementData[i];
      if (hash.isActive()) {
        if (force || hash.hashEngine == null) {
          try {
            hash.digest = provider.getHash(hash.algorithm, data);
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException(
                "No MessageDigest implementation for " +
                hash.algorithm.getAlgorithm().getName());
          }
        }
      }
    }
  }


  /**
   * Each new engine wraps the stream built so far, so the result is the outermost stream. With
   * active entries A and B, A's engine wraps source, B's wraps A's stream, and B's stream is
   * returned; bytes written to it pass through B, then A, then reach source.
   */
  OutputStream wrapWithHashStreams(final OutputStream source, final boolean force)
      throws NoSuchAlgorithmException {
    if (source == null) {
      return source;
    }

    SecurityProvider provider = owner.getSecurityProvider();
    if (provider == null) {
      provider = SecurityProvider.getSecurityProvider();
    }
    OutputStream out = source;
    HashEntry hash;
    for (int i = 0; i < elementCount; i++) {
      hash = (HashEntry) elementData[i];
      if (hash.isActive()) {
        if (force || hash.hashEngine == null) {
          try {
            OutputStreamHashEngine hashEng = provider.getOutputStreamHashEngine(hash.algorithm, out);
            hash.hashEngine = hashEng;
            out = hashEng.getOutputStream();
          } catch (Exception ex) {
            throw new NoSuchAlgorithmException(ex.toString());
          }
        }
      }
    }
    return out;
  }


  /**
   * Throws NullPointerException for a null array; algorithms already in the list are not added
   * again.
   */
  void addAlgorithms(final AlgorithmID[] newAlgorithms) {
    for (int i = 0; i < newAlgorithms.length; i++) {
      addAlgorithm(newAlgorithms[i]);
    }
  }

  /**
   * Updates the hash value for the specified AlgorithmID.
   * @param algorithm
   * @param data
   */
  void updateDigest(final AlgorithmID algorithm, final byte[] data)
      throws NoSuchAlgorithmException {
    HashEntry hash = findDigest(algorithm);
    hash.update(data);
  }

  /**
   * The returned array is newly built and keeps list order, including inactive entries.
   */
  AlgorithmID[] getAlgorithms() {
    AlgorithmID[] result = new AlgorithmID[elementCount];
    for (int i = 0; i < elementCount; i++) {
      result[i] = ((HashEntry) elementData[i]).algorithm;
    }
    return result;
  }

  private int indexOfAlgorithm(final AlgorithmID alg) {
    for (int i = 0; i < elementCount; i++) {
      if (((HashEntry) elementData[i]).equals(alg)) {
        return i;
      }
    }
    return -1;
  }


  private HashEntry findDigest(final AlgorithmID alg)
      throws NoSuchAlgorithmException {
    HashEntry temp;
    for (int i = 0; i < elementCount; i++) {
      temp = (HashEntry) elementData[i];
      if (temp.equals(alg)) {
        return temp;
      }
    }
    throw new NoSuchAlgorithmException("No such MessageDigest: " + alg.getName());
  }


  byte[] getDigestValue(final AlgorithmID alg)
      throws CMSRuntimeException, NoSuchAlgorithmException {
    return findDigest(alg).getDigest();
  }


  /**
   * Turns the lookup exception into false, so no exception escapes.
   */
  boolean containsAlgorithm(final AlgorithmID alg) {
    try {
      findDigest(alg);
      return true;
    } catch (Exception e) {
      return false;
    }
  }


  /**
   * The new entry carries the given digest value.
   */
  void addDigest(final AlgorithmID alg, final byte[] digest) {
    HashEntry newEntry = new HashEntry(owner, alg, digest);
    // For a known algorithm, the new entry replaces the old one.
    int pos = indexOfAlgorithm(alg);
    if (pos == -1) {
      addElement(newEntry);
    } else {
      setElementAt(newEntry, pos);
    }
  }


  // Returns true if the algorithm was newly added or newly activated.
  boolean addAlgorithm(final AlgorithmID alg, final boolean doDigest) {
    // For a known algorithm, doDigest false changes nothing and returns false; doDigest true
    // activates it only if it was inactive.
    boolean result = false;

    if (containsAlgorithm(alg)) {
      if (doDigest) {
        try {
          HashEntry oldEntry = findDigest(alg);
          if (!oldEntry.isActive()) {
            oldEntry.setActive(doDigest);
            result = true;
          }
        } catch (NoSuchAlgorithmException e) {   //never reached
        }
      }
    } else {
      // A new entry is added even when doDigest is false; it stays inactive and result is still
      // true.
      HashEntry newEntry = new HashEntry(owner, alg);
      newEntry.setActive(doDigest);
      addElement(newEntry);
      result = true;
    }
    return result;
  }


  boolean addAlgorithm(final AlgorithmID alg) {
    return addAlgorithm(alg, true);
  }


  /**
   * Creates a new list.
   * @param myOwner This hash list will belong to this SignedData stream.
   * @param newAlgorithms Fill in a predefined array of algorithms into this list.
   */
  DigestList(final SignedDataOutputStream myOwner, final AlgorithmID[] newAlgorithms) {
    // Passing null for newAlgorithms makes construction fail with NullPointerException.
    super();
    this.owner = myOwner;
    addAlgorithms(newAlgorithms);
  }


  /**
   * Creates a new list.
   * @param myOwner This hash list will belong to this SignedData stream.
   */
  DigestList(final SignedDataOutputStream myOwner) {
    super();
    this.owner = myOwner;
  }
}
