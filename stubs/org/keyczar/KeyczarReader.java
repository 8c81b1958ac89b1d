// Stand-in for Keyczar (not served by a registry here): where a key set is read from. The set is a
// metadata document naming the primary version, and one key document per version.
package org.keyczar;

import org.keyczar.exceptions.KeyczarException;

public interface KeyczarReader {
    String getMetadata() throws KeyczarException;

    String getKey(int version) throws KeyczarException;
}
